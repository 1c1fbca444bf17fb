package site.obvoro.common.admin.options;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The settings of a company, kept in the table CorpOptions by the setting's name. */
public class CorpOptions {

    /** The company's value of the setting; def when it has none. */
    public static String getValue(IHandle handle, String code, String def) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from %s", "CorpOptions");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        query.openReadonly();
        return query.eof() ? def : query.getString("Value_");
    }
}
