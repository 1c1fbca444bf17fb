package site.obvoro.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The stock of parts (PartStock). */
public class GetStockTotal {

    /** The company's available stock of the part (AvaiStock_); 0 when it has none. */
    public static double getAvaiNum(IHandle handle, String corpNo, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select AvaiStock_ from %s", "PartStock");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", partCode).build();
        query.openReadonly();
        return query.getDouble("AvaiStock_");
    }

    /** The company's stock of the part; 0 when it has none. */
    public static double getStockNum(IHandle handle, String corpNo, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Stock_ from %s", "PartStock");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", partCode).build();
        query.openReadonly();
        return query.getDouble("Stock_");
    }
}
