package site.obvoro.common;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The shared tables of the program, read by code. */
public class AppDB {

    /** A table of a company's records found by Code_. */
    public static class CodeTable {
        private final IHandle handle;
        private final String table;
        private final String field;

        CodeTable(IHandle handle, String table) {
            this(handle, table, "Code_");
        }

        CodeTable(IHandle handle, String table, String field) {
            this.handle = handle;
            this.table = table;
            this.field = field;
        }

        public boolean exists(String code) {
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select %s from %s", field, table);
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq(field, code).build();
            return !query.setMaximum(1).openReadonly().eof();
        }
    }

    /** The processes that the company's BOMs use (BOML2). */
    public static CodeTable getProcTable(IHandle handle) {
        return new CodeTable(handle, "BOML2", "ProcCode_");
    }

    /** The departments of the company. */
    public static CodeTable getDeptTable(IHandle handle) {
        return new CodeTable(handle, "dept");
    }
}
