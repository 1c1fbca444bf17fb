package site.obvoro.common.pdm;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.core.IHandle;
import site.obvoro.common.admin.options.Options;

/** Helpers of the product-data module. */
public class PdmTools {

    /** The company limits its users to the customer categories granted to them (UserAccredit). */
    public static boolean enableUserAccredit(IHandle handle) {
        return Options.isOn(Options.corp(handle, "EnableUserAccredit"));
    }

    /** The next free number code of the company: one above the largest one. */
    public static String createPartCode(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(cast(Code_ as unsigned)) as Max_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.add("and Code_ regexp '^[0-9]{1,18}$'");
        query.openReadonly();
        long max = query.getLong("Max_");
        return String.valueOf(max < 100000 ? 100001 : max + 1);
    }
}
