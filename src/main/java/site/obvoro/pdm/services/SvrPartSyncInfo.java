/*
 * Lists product sync records from part_sync_info for the caller's corporation, optionally narrowed
 * by shop code and by code, newest first.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Description("电商库存同步商品服务")
@Component
@Scope("prototype")
public class SvrPartSyncInfo extends CustomService {

    public DataSet search(IHandle handle, DataRow headIn) {
        var sql = new MysqlQuery(handle);
        sql.add("select * from %s", "part_sync_info");
        SqlWhere sw = sql.addWhere();
        sw.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("shop_code_")) {
            sw.eq("shop_code_", headIn.getString("shop_code_"));
        }
        if (headIn.hasValue("code_")) {
            sw.eq("code_", headIn.getString("code_"));
        }
        sw.build();
        sql.add("order by create_time_ desc");
        // The row count is capped at maxRecord when the input supplies it, otherwise at 100. The
        // result is detached from storage and returned with state 1.
        sql.setMaximum(headIn.hasValue("maxRecord") ? headIn.getInt("maxRecord") : 100);
        sql.open().disableStorage();
        return sql.setState(1);
    }

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrPartSyncInfo.class);
    }
}
