package site.obvoro.common.admin.options;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The values of the options a company (corp_options) and its users (user_options) have set, by option code. */
public class Options {

    /** The value the signed-in user set for the option; empty when unset. */
    public static String user(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from user_options");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).eq("Code_", code)
                .build();
        return query.openReadonly().getString("Value_");
    }

    /** The value the company set for the option; empty when unset. */
    public static String corp(IHandle handle, String code) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from corp_options");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        return query.openReadonly().getString("Value_");
    }

    /** "1" or "on" turns an option on. */
    public static boolean isOn(String value) {
        return "1".equals(value) || "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
    }
}
