/*
 * Deletes one customer-salesperson row and renumbers the customer's remaining rows, all in one
 * transaction. A missing row raises a DataValidateException naming the sales code. Each remaining
 * row then gets Level_ set to its record position. The salesperson in position 1 is written onto
 * the customer through SvrCusSalesAppend.updateCusSalesCode.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Strict;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.Cussales;
import site.obvoro.common.crm.bo.CusNotFindException;

@Component
@Scope("prototype")
@Description("删除客户主责业务")
@LastModified(name = "李四", date = "2023-10-16")
public class SvrCusSalesDelete extends CustomEntityService<SvrCusSalesDelete.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "客户代码", length = 10, nullable = false)
        private String CusCode_;
        @Column(name = "业务代码", length = 30, nullable = false)
        private String SalesCode_;

    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            var cusSales = EntityOne
                    .open(handle, Cussales.class, new String[]{headIn.CusCode_, headIn.SalesCode_})
                    .isEmptyThrow(() -> new DataValidateException(String.format("客户主责业务 %s 不存在，请核查", headIn.SalesCode_)));
            cusSales.delete();
            // Example: with rows A, B and C left in load order, they get Level_ "1", "2" and "3",
            // and A's sales code goes onto the customer; if no rows remain, the customer is not
            // changed.
            EntityMany.open(handle, Cussales.class, new String[]{headIn.CusCode_}).updateAll(item -> {
                var recNo = item.findRecNo();
                if (recNo == 1) {
                    try {
                        // The service is created with new rather than through Spring;
                        // updateCusSalesCode works on the handle passed in.
                        new SvrCusSalesAppend().updateCusSalesCode(handle, headIn.CusCode_, item.getSalesCode_());
                    } catch (CusNotFindException e) {
                        // The lambda cannot throw the checked exception, so only its message is
                        // carried out in an unchecked one, and the commit is skipped.
                        throw new RuntimeException(e.getMessage());
                    }
                }
                item.setLevel_(String.valueOf(recNo));
            });
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
