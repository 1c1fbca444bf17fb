/*
 * Changes the brand of one part found by PartCode_ and fails with PartNotFindException when the
 * code is unknown. When the new brand differs, the row is updated and the part is pushed to the
 * B2C mall and to TAppPartStock's class data; an unchanged brand writes and pushes nothing.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.other.PushMallB2C;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.stock.services.TAppPartStock;

@Component
@Scope("prototype")
// 商品品牌档案
public class TAppPartBrand extends CustomService {

    public boolean UpdateBrand() throws PartNotFindException {
        String partCode = dataIn().head().getString("PartCode_");
        String brand = dataIn().head().getString("Brand_");

        // 判断代码是否存在

        var dsPart = EntityOne.open(this, PartinfoEntity.class, partCode);

        PartinfoEntity partInfo = dsPart.getElseThrow(() -> new PartNotFindException(partCode));

        // Comparing first avoids the update and both outward pushes when the brand is already set.
        if (!partInfo.getBrand_().equals(brand)) {
            dsPart.update(item -> {
                item.setBrand_(brand);
            });
            PushMallB2C.updatePartInfo(getSession(), new DataRow().loadFromEntity(partInfo));
            TAppPartStock.updateMongoPartClass(this, partInfo.getBrand_(), partInfo.getClass1_(), partInfo.getClass2_(), partInfo.getClass3_());
        }

        // 返回
        return true;
    }

}
