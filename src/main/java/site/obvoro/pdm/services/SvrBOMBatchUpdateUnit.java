/*
 * Sets the unit on selected BOM material lines to the unit now recorded on each line's part, after
 * checking that the caller may update make.base.data. Each input row names one line by document
 * number and sequence. Lines or parts that cannot be found are skipped. Each real change writes a
 * change-log entry before the line is updated, all inside one transaction that is committed after
 * the loop.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.SecurityPolice;

import java.util.List;
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.BomL1Entity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.trade.TBChangeLog;

@Component
@LastModified(name = "李华", date = "2024-03-25")
@Description("批次修改BOM材料单位")
public class SvrBOMBatchUpdateUnit extends CustomEntityService<EmptyEntity, SvrBOMBatchUpdateUnit.DataInEntity, EmptyEntity, EmptyEntity> {

    /**
     * Names one target BOM line; TBNo_ and It_ together form the key passed to EntityOne.open.
     */
    public static class DataInEntity extends CustomEntity {

        @Column(name = "单据编号", nullable = false)
        String TBNo_;

        @Column(name = "单序", nullable = false)
        String It_;
    }

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<DataInEntity> bodyIn) throws DataException {
        if (!SecurityPolice.check(handle, "make.base.data", "update"))
            throw new DataValidateException("您没有BOM表修改权限，无法修改材料清单！");
        // 产品料号数据源
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        try (Transaction tx = new Transaction(handle)) {
            for (DataInEntity entity : bodyIn) {
                String tbNo = entity.TBNo_;
                String it = entity.It_;
                EntityOne<BomL1Entity> one = EntityOne.open(handle, BomL1Entity.class, new String[]{tbNo, it});
                if (one.isEmpty())
                    continue;
                BomL1Entity bomL1Entity = one.get();
                // 当前BOM清单对应产品料号信息
                Optional<PartinfoEntity> optional = partList.get(bomL1Entity.getPartCode_());
                if (optional.isEmpty())
                    continue;
                String newUnit = optional.get().getUnit_();

                // 更新单位
                if (Utils.isNotEmpty(newUnit) && !newUnit.equals(bomL1Entity.getUnit_())) {
                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(TBType.OM.name());
                    obj.setTbNo(tbNo);
                    // It_ must be numeric here; a non-numeric value throws and ends the loop
                    // before tx.commit runs.
                    obj.setIt(Integer.parseInt(it));
                    obj.setLog("更新BOM使用材料单位");
                    obj.setField("Unit_");
                    obj.setFieldName("单位");
                    obj.setOldValue(bomL1Entity.getUnit_());
                    obj.setNewValue(newUnit);
                    obj.save(handle);
                    one.update(item -> item.setUnit_(newUnit));
                }
            }
            // The commit runs once after all rows, so the logs and unit updates from one call are
            // committed together.
            tx.commit();
        }

        return new DataSet().setOk();
    }
}
