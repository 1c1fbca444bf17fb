package site.obvoro.common.crm.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The brands a supplier shares with its customers, and the codes they know each other by. */
@Component
public class TAppCusShareBrand implements IService {

    /** The code the supplier's company gives the calling company among its customers; empty when none. */
    public static String GetMyCusCode(IHandle handle, String supCorpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", supCorpNo).eq("VineCorp_", handle.getCorpNo()).build();
        query.openReadonly();
        return query.getString("Code_");
    }

    /**
     * The suppliers in use; with Filter only the ones linked to a company of this program
     * (VineCorp_), whose shared data (their BOMs, say) can be read.
     */
    @Description("上游供应商")
    public DataSet GetSupList(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_,ShortName_,VineCorp_,Contact_,Mobile_,Tel1_ from %s", "supinfo");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", false);
        if (headIn.getBoolean("Filter"))
            where.neq("VineCorp_", "");
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        return query.setOk();
    }
}
