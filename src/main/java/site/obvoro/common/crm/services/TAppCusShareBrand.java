package site.obvoro.common.crm.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The brands a supplier shares with its customers, and the codes they know each other by. */
public class TAppCusShareBrand {

    /** The code the supplier's company gives the calling company among its customers; empty when none. */
    public static String GetMyCusCode(IHandle handle, String supCorpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", supCorpNo).eq("VineCorp_", handle.getCorpNo()).build();
        query.openReadonly();
        return query.getString("Code_");
    }
}
