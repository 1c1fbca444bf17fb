/*
 * Serves bar-chart card data for product major classes. process first looks for stored sample data
 * under the key CardProductClass1 and returns it unchanged when it is present. Otherwise it reads
 * line data from SvrPdmStatis, copies name_ and value_ into key_ and value_ rows, and attaches
 * field captions built from BodyOutEntity.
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
import java.util.Optional;

import javax.persistence.Column;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.SysMenuList;
import site.obvoro.common.core.CardGroup;
import site.obvoro.common.core.IVuiReport;
import site.obvoro.common.core.IVuiReportBar;
import site.obvoro.pdm.services.SvrPdmStatis;

/**
 * 商品大类统计数据
 */
@Description(value = "商品大类统计数据")
@Component
@Permission(value = "base.product.manage")
@CardGroup(value = "Pdm")
@LastModified(name = "王小明", date = "2023-09-25")
public class SvrCardProductClass1
        extends CustomEntityService<EmptyEntity, EmptyEntity, EmptyEntity, SvrCardProductClass1.BodyOutEntity>
        implements IVuiReportBar {
    public static final String title = "商品大类统计数据";

    @Override
    protected DataSet process(IHandle handle, EmptyEntity headIn, List<EmptyEntity> bodyIn) {
        // 加载示例数据
        SysMenuList sampleData = new SysMenuList();
        // Sample data takes priority: when it is present, no statistics query runs and no field
        // captions are added here.
        Optional<DataSet> dataOut = sampleData.getSampleData(handle, "CardProductClass1");
        if (dataOut.isPresent()) {
            return dataOut.get().setOk();
        }

        SvrPdmStatis service = new SvrPdmStatis();
        DataSet origin = service.getLineData1(handle, DataRow.of());
        // An empty statistics result is returned as it is, so the caller gets neither renamed
        // columns nor the field captions added below.
        if (origin.eof()) {
            return origin.setOk();
        }

        DataSet dataOut1 = new DataSet().setMeta(true);
        while (origin.fetch()) {
            dataOut1.append();
            dataOut1.setValue("key_", origin.getString("name_"))
                    .setValue("value_", origin.getInt("value_"));
        }

        // 构建字段的说明信息
        IVuiReport.buildFields(BodyOutEntity.class).forEach((field, name) -> {
            dataOut1.fields().add(field).setName(name);
        });

        return dataOut1.setOk();
    }

    public static class BodyOutEntity extends CustomEntity {
        @Column(length = 20, name = "大类")
        String key_;
        @Column(length = 20, name = "商品数")
        Integer value_;
    }

}
