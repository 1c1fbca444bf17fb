package site.obvoro.common.core.cache;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Lookups of the users of a company. */
public class UserTool {

    /** The first user (by code) of the company; empty when it has none. */
    public static String getFirstUserCode(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from s_userinfo");
        query.addWhere().eq("CorpNo_", corpNo).build();
        query.add("order by Code_");
        query.setMaximum(1);
        return query.openReadonly().getString("Code_");
    }
}
