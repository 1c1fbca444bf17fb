/*
 * Serves pie-chart card data for product brands. process asks SvrPdmStatis for its first pie data
 * set and copies each row into a new key/value data set, taking the brand name from name_ and the
 * count from value_. BodyOutEntity declares those two output columns and their display labels.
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
import site.obvoro.common.core.IVuiReportPie;
import site.obvoro.pdm.services.SvrPdmStatis;

/**
 * 商品品牌统计数据
 */
@Description(value = "商品品牌统计数据")
@Component
@Permission(value = "base.product.manage")
@CardGroup(value = "Pdm")
@LastModified(name = "王小明", date = "2023-09-25")
public class SvrCardProductBrand
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardProductBrand.BodyOutEntity>
        implements IVuiReportPie {
    public static final String title = "商品品牌统计数据";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) {
        SvrPdmStatis service = new SvrPdmStatis();
        // DataRow.of() with no arguments gives the statistics query no parameters, so SvrPdmStatis
        // alone decides which rows come back.
        DataSet origin = service.getPieData1(handle, DataRow.of());
        DataSet dataOut = new DataSet();
        // fetch moves to the next row and returns false after the last one, so an empty origin
        // gives an empty data set that is still marked ok.
        while (origin.fetch()) {
            dataOut.append().setValue("key", origin.getString("name_")) //
                    .setValue("value", origin.getInt("value_"));
        }
        return dataOut.setOk();
    }

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "品牌")
        String key;
        @Column(length = 20, name = "数量")
        Integer value;
    }

}
