/*
 * Serves the product summary card. process returns the result of SvrPdmStatis.getData directly
 * when it has at least one row, and otherwise a new empty data set; both are marked ok. Rows pass
 * through without renaming, while BodyOutEntity names the key_ and value_ columns and their
 * labels.
 */
package site.obvoro.pdm.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.Permission;

import java.util.List;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReportGroup;
import site.obvoro.pdm.services.SvrPdmStatis;

/**
 * 产品数据摘要
 */
@Description(value = "产品数据摘要")
@Component
@Permission(value = "base.product.manage")
@CardGroup(value = "Pdm")
@LastModified(name = "王小明", date = "2023-09-25")
public class SvrCardProductSummary
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardProductSummary.BodyOutEntity>
        implements IVuiReportGroup {
    public static final String title = "产品数据摘要";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) {
        DataSet dataOut = new DataSet();

        SvrPdmStatis service = new SvrPdmStatis();
        DataSet origin = service.getData(handle, DataRow.of());
        // eof is true when getData returned no rows. In that case the fresh data set created above
        // is returned in place of origin.
        if (!origin.eof()) {
            dataOut = origin;
        }
        return dataOut.setOk();
    }

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "键")
        String key_;
        @Column(length = 20, name = "值")
        Integer value_;
    }

}
