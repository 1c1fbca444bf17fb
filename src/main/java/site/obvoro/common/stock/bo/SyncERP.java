package site.obvoro.common.stock.bo;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.admin.options.corp.EnableSyncERP;

/**
 * Keeps a company's outside ERP in step (option EnableSyncERP): each document uploaded is queued in
 * sync_erp (its kind, number and data as JSON) for the ERP to fetch. Nothing is queued for companies
 * without the option, nor for calls that came from the ERP itself (SyncERPToVine in the head).
 */
public class SyncERP {
    private final IHandle handle;

    public SyncERP(IHandle handle) {
        this.handle = handle;
    }

    public boolean upload(DataSet dataIn, String tranType, DataSet data) {
        if (!EnableSyncERP.isOn(handle) || dataIn.head().exists("SyncERPToVine"))
            return false;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "sync_erp");
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("TranType_", tranType);
        query.setValue("TBNo_", data.head().getString("TBNo_"));
        query.setValue("Data_", data.json());
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
        return true;
    }
}
