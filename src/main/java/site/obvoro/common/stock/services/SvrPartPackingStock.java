/*
 * Lists each distinct site group (Group_) that the company's warehouses in stockcwlist belong to,
 * read only.
 */
package site.obvoro.common.stock.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The stocking sheet (备货表) of the consignment sites: the groups (站点) of the warehouses. */
@Component
public class SvrPartPackingStock implements IService {

    @Description("仓别站点列表")
    public DataSet getGroups(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select distinct Group_ from stockcwlist");
        // Warehouses with an empty group are left out, so the list never holds a blank site.
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).neq("Group_", "").build();
        query.openReadonly();
        return query.setOk();
    }
}
