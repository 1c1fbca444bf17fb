/*
 * Adds customer-salesperson rows from the body list and gives each the status from the head, all
 * in one transaction committed after the last item. An item whose cussales row already exists,
 * keyed by customer and sales code, only gets the new status; otherwise a new row is inserted.
 * When an item's level is 1, or "0", updateCusSalesCode writes that salesperson onto the customer
 * record and pushes the change through PushMallB2C. For one corporation it also updates the
 * current year's customer target. SvrCusSalesDelete reuses updateCusSalesCode.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.entity.Cussales;
import site.obvoro.common.core.entity.Custarget;
import site.obvoro.common.core.other.PushMallB2C;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;

@Component
@Scope("prototype")
@Description("添加客户主责业务")
@LastModified(name = "李四", date = "2023-10-16")
public class SvrCusSalesAppend extends CustomEntityService<SvrCusSalesAppend.HeadInEntity, SvrCusSalesAppend.BodyInEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        @Column(name = "状态", nullable = false)
        String status_;
    }

    @Strict(false)
    public static class BodyInEntity extends CustomEntity {
        @Column(name = "客户代码", length = 10, nullable = false)
        String CusCode_;
        @Column(name = "业务代码", length = 30, nullable = false)
        String SalesCode_;
        @Column(name = "层级", length = 2, nullable = false)
        String Level_;
        @Column(name = "来源", length = 4, nullable = false)
        int Source_;
        @Column(name = "备注", length = 100)
        String Remark_;
        @Column(name = "创建用户", length = 10)
        String AppUser_;
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<BodyInEntity> bodyIn) throws ServiceException {
        // A missing or non-numeric status becomes 0, for example "2" gives 2 and "x" gives 0.
        int status = Utils.strToIntDef(headIn.status_, 0);
        // commit runs only after the loop, so an exception from any item, such as a missing
        // customer, leaves the method before the commit.
        try (Transaction tx = new Transaction(handle)) {
            for (var item : bodyIn) {
                // A level of "0" counts as 1, as on insert. A non-numeric level parses as 0, so
                // the write-back below runs only when the level is 1 or "0".
                int level = Utils.strToIntDef("0".equals(item.Level_) ? "1" : item.Level_, 0);
                // The key order is customer code then sales code, matching the key used by
                // SvrCusSalesDelete.
                EntityOne.open(handle, Cussales.class, new String[]{item.CusCode_, item.SalesCode_})
                        .update(entity -> entity.setStatus_(status))
                        .orElseInsert(entity -> {
                            entity.setCusCode_(item.CusCode_);
                            entity.setSalesCode_(item.SalesCode_);
                            // A level of "0" is stored as "1"; any other level is stored as given.
                            entity.setLevel_("0".equals(item.Level_) ? "1" : item.Level_);
                            entity.setSource_(item.Source_);
                            entity.setStatus_(status);
                            entity.setSource_(item.Source_);
                            // AppUser_ is set only when supplied, so an empty value leaves the
                            // entity's own default in place.
                            if (!Utils.isEmpty(item.AppUser_)) {
                                entity.setAppUser_(item.AppUser_);
                            }
                        });

                //客户信息主责业务回写
                if (level == 1) {
                    // A CusNotFindException here propagates out of process and skips the commit
                    // for every item.
                    this.updateCusSalesCode(handle, item.CusCode_, item.SalesCode_);
                }
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Loads the customer by code and throws CusNotFindException when it is absent. The update, the
     * push and the target sync run only when the salesperson differs, so repeating the same code
     * does nothing.
     */
    void updateCusSalesCode(IHandle handle, String cusCode, String salesCode) throws CusNotFindException {
        var cdsCus = EntityOne.open(handle, CusInfoEntity.class, new String[]{cusCode});
        var cusInfo = cdsCus.getElseThrow(() -> new CusNotFindException(cusCode));
        if (!salesCode.equals(cusInfo.getSalesCode_())) {
            cdsCus.update(item -> item.setSalesCode_(salesCode));
            PushMallB2C.updateCusInfo(handle.getSession(), cdsCus.current());
            // Only this corporation keeps the yearly customer target in step with the customer's
            // salesperson.
            if ("131001".equals(handle.getCorpNo())) {
                updateCusArea(handle, salesCode, cusCode);
            }
        }
    }

    // 同步更新当年客户目标记录的业务代码
    private void updateCusArea(IHandle handle, String salesCode, String cusCode) {
        // The year comes from the current date, so only the target row for the running year is
        // touched.
        var cusTarget = EntityOne.open(handle, Custarget.class, (SqlWhere where) -> {
            where.eq("Year_", new Datetime().getYear()).eq("CusCode_", cusCode);
        });

        // Nothing happens when no target exists for this year or when the sales code is empty.
        if (cusTarget.isPresent() && !Utils.isEmpty(salesCode)) {
            cusTarget.update(item -> item.setSalesCode_(salesCode));
        }
    }
}
