/*
 * Adds a brand to SCMSupBrand for the current corp inside a transaction: the head's Brand_ is
 * looked up first, a new row is posted only when it is absent, and the change is committed at the
 * end. The new row names this corp as brand owner, is marked not public, takes ShareMode_,
 * Disable_ and Remark_ from the head, and gets a PyIme short code, user and date stamps and a new
 * GUID as UpdateKey_.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.PyIme;

/**
 * 商品品牌
 *
 */
@Component
@Scope("prototype")
public class TAppBrandInfo extends CustomService {

    public boolean Append() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            String Brand = dataIn().head().getString("Brand_");

            BuildQuery f = new BuildQuery(this);
            f.byField("CorpNo_", getCorpNo());
            f.byField("Brand_", Brand);
            f.add("select * from %s", "SCMSupBrand");
            MysqlQuery cdsBrand = f.open();
            if (cdsBrand.eof()) {
                cdsBrand.append();
                cdsBrand.setValue("CorpNo_", getCorpNo());
                cdsBrand.setValue("BrandCorpNo_", getCorpNo());
                cdsBrand.setValue("Brand_", Brand);
                cdsBrand.setValue("Public_", 0);
                cdsBrand.copyRecord(dataIn().head(), "ShareMode_", "Disable_", "Remark_");
                cdsBrand.setValue("PYCode_", PyIme.GetShortCode(Brand));
                // 记录者
                cdsBrand.setValue("UpdateUser_", getUserCode());
                cdsBrand.setValue("UpdateDate_", new Datetime());
                cdsBrand.setValue("AppUser_", getUserCode());
                cdsBrand.setValue("AppDate_", new Datetime());
                // 产生GUID
                cdsBrand.setValue("UpdateKey_", Utils.newGuid());
                cdsBrand.post();
            } else if (!dataIn().head().getBoolean("IgnoreError")) {
                throw new DataValidateException(String.format("此品牌 %s 已经存在，无法继续增加！", Brand));
            }
            tx.commit();
        }
        return true;
    }
}
