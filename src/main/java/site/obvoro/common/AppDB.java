package site.obvoro.common;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The shared tables of the program, read by code. */
public class AppDB {

    /** A table of a company's records found by Code_. */
    public static class CodeTable {
        private final IHandle handle;
        private final String table;

        CodeTable(IHandle handle, String table) {
            this.handle = handle;
            this.table = table;
        }

        public boolean exists(String code) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select Code_ from %s", table);
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
            return !query.setMaximum(1).openReadonly().eof();
        }
    }

    /** The departments of the company. */
    public static CodeTable getDeptTable(IHandle handle) {
        return new CodeTable(handle, "dept");
    }
}
