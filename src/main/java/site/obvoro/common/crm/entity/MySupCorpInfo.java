package site.obvoro.common.crm.entity;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.scm.bo.SupNotFindException;

/** The company (帐套) a supplier of a company runs on the program, when it is linked. */
public class MySupCorpInfo {

    /** The linked company of the supplier (supinfo.VineCorp_); empty when the supplier is not linked. */
    public static String getSupCorpNo(IHandle handle, String corpNo, String supCode) throws SupNotFindException {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select VineCorp_ from %s", "supinfo");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", supCode).build();
        query.openReadonly();
        if (query.eof())
            throw new SupNotFindException(supCode);
        return query.getString("VineCorp_");
    }
}
