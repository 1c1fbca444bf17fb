package site.obvoro.common.pdm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The price of a part for a member: the part's member price (VipUP_) when the code is a member card. */
public class GetVipProductPrice {
    private final IHandle handle;

    public GetVipProductPrice(IHandle handle) {
        this.handle = handle;
    }

    /** The member price of the part for the card; the given price when the code is no card or the part has none. */
    public double get(String cardNo, String partCode, double defaultPrice) {
        if (cardNo == null || cardNo.isEmpty())
            return defaultPrice;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.VipUP_ from %s vc inner join %s pi on pi.CorpNo_=vc.CorpNo_", "vipcard", "PartInfo");
        query.addWhere().eq("vc.CorpNo_", handle.getCorpNo()).eq("vc.Code_", cardNo).eq("pi.Code_", partCode).build();
        query.openReadonly();
        double price = query.getDouble("VipUP_");
        return price > 0 ? price : defaultPrice;
    }
}
