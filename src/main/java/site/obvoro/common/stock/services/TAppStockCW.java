/*
 * Lists the warehouse codes of the caller's company from stockcwlist, sorted by code, as a
 * read-only data set marked ok.
 */
package site.obvoro.common.stock.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The warehouses (仓别) of the company (stockcwlist). */
@Component
public class TAppStockCW implements IService {

    @Description("仓别列表")
    public DataSet GetPartCWList(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CWCode_ from stockcwlist");
        // The company filter keeps each company's warehouses apart, since the table holds the rows
        // of all companies.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.add("order by CWCode_");
        query.openReadonly();
        return query.setOk();
    }
}
