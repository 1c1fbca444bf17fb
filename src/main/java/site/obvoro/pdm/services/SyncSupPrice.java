/*
 * Writes new purchase, factory, wholesale, retail and VIP prices for a list of parts from one
 * supplier back into the company's PartInfo rows. The constructor is initialised from the owning
 * service and builds one PriceRecord per price column, marking each read-only from the user's
 * price permissions. exec requires write access to all five columns, checks the input shape, then
 * calls syncPrice for each row. syncPrice loads the part, fills the shared records with old and
 * new prices according to the row's OutUpLevel_, and saves only when something changed: it logs
 * the change, updates the part, then deletes that part's part_gre rows for the supplier.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.HashMap;
import java.util.Map;

import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.stock.services.TAppPartStock;
import site.obvoro.pdm.PriceRecord;

public class SyncSupPrice extends CustomService {
    private final DataRow headIn;
    private final DataSet dataIn;
    /**
     * Keyed by PartInfo column name; the same keys are used to read old prices, write new ones and
     * fill the log, so each key must match a PartInfo column.
     */
    private final Map<String, PriceRecord> items = new HashMap<>();

    public SyncSupPrice(CustomService owner) {
        super.init(owner, true);
        // 初始化
        dataIn = dataIn();
        headIn = dataIn.head();

        ReportOptions conf = new ReportOptions(this);
        // 初始化各列的只可读状态
        items.clear();
        // A column is read-only unless its permission is exactly upReadWrite; ListUP_ and VipUP_
        // both follow the ShowOutUP setting.
        items.put("InUP_", new PriceRecord().setReadOnly(conf.getShowInUP() != TUserUPControl.upReadWrite));
        items.put("OutUP_", new PriceRecord().setReadOnly(conf.getShowBottomUP() != TUserUPControl.upReadWrite));
        items.put("OutUP2_", new PriceRecord().setReadOnly(conf.getShowWholesaleUP() != TUserUPControl.upReadWrite));
        items.put("ListUP_", new PriceRecord().setReadOnly(conf.getShowOutUP() != TUserUPControl.upReadWrite));
        items.put("VipUP_", new PriceRecord().setReadOnly(conf.getShowOutUP() != TUserUPControl.upReadWrite));
    }

    public boolean exec() throws SupNotFindException, WorkingException, DataException {
        for (var key : items.keySet()) {
            var item = items.get(key);
            // A single read-only column is enough to refuse the whole sync.
            if (item.isReadOnly()) {
                throw new WorkingException("对不起，您没有修改价格的权限，无法同步！");
            }
        }

        // Any of these head fields rejects the call, so only syncs that cover every column are
        // processed, as the message tells older clients.
        if (headIn.exists("OutUp_") || headIn.exists("OutUp2_") || headIn.exists("ListUp_")
                || headIn.exists("WitSync_")) {
            throw new WorkingException("抱歉，系统现只支持各栏位全部同步，请更新您的客户端！");
        }

        dataIn.first();
        // An empty input list returns true at once, before the column and supplier checks run.
        if (dataIn.eof()) {
            return true;
        }

        FieldDefs defs = dataIn.fields();
        // These checks test field definitions, not values, so a column that is present but empty
        // passes; VipUP_ is not required.
        if (!defs.exists("InUP_")) {
            throw new WorkingException("进货价不允许为空！");
        }
        if (!defs.exists("OutUP_")) {
            throw new WorkingException("出厂价不允许为空！");
        }
        if (!defs.exists("OutUP2_")) {
            throw new WorkingException("批发价不允许为空！");
        }
        if (!defs.exists("ListUP_")) {
            throw new WorkingException("零售价不允许为空！");
        }
        if (!defs.exists("OutUpLevel_")) {
            throw new WorkingException("取价类别不允许为空！");
        }

        String supCode = headIn.getString("SupCode_");
        if ("".equals(supCode)) {
            throw new WorkingException("供应商代码不允许为空！");
        }
        // The supplier's company number is resolved once, passed to every row, and decides whether
        // VipUP_ is synced.
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
        while (dataIn.fetch()) {
            String partCode = dataIn.current().getString("Code_");
            if ("".equals(partCode)) {
                throw new WorkingException("错误的调用，料号不允许为空！");
            }
            // The return value is ignored; an exception on any row stops the rows after it.
            syncPrice(partCode, dataIn.current(), supCorpNo);
        }
        return true;
    }

    protected int syncPrice(String partCode, DataRow record, String supCorpNo)
            throws DataException, SupNotFindException, WorkingException {
        double inUP = record.getDouble("InUP_");
        double outUP = record.getDouble("OutUP_");
        double outUP2 = record.getDouble("OutUP2_");
        double listUP = record.getDouble("ListUP_");
        double vipUP = record.getDouble("VipUP_");
        int upLevel = record.getInt("OutUpLevel_");
        // 修改材料档中的价格
        MysqlQuery cdsPart = new MysqlQuery(this);
        // The part code is escaped because it is formatted straight into the SQL text.
        cdsPart.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PartInfo", this.getCorpNo(),
                escape(partCode));
        cdsPart.open();
        if (cdsPart.eof()) {
            throw new WorkingException("商品料号没有找到：" + partCode);
        }

        // 同步旧价格到容器中
        for (var key : items.keySet()) {
            var item = items.get(key);
            item.clean();
            item.setOldPrice(cdsPart.getDouble(key));
        }

        // 设定新价格的值
        switch (upLevel) {
        case 0:
            items.get("InUP_").setNewPrice(inUP);
            items.get("OutUP2_").setNewPrice(outUP2);
            items.get("ListUP_").setNewPrice(listUP);
            if ("172006".equals(supCorpNo)) {
                items.get("VipUP_").setNewPrice(vipUP);
            }
            break;
        case 1:
            items.get("InUP_").setNewPrice(inUP);
            items.get("ListUP_").setNewPrice(listUP);
            if ("172006".equals(supCorpNo)) {
                items.get("VipUP_").setNewPrice(vipUP);
            }
            break;
        case 2:
            items.get("InUP_").setNewPrice(inUP);
            if ("172006".equals(supCorpNo)) {
                items.get("VipUP_").setNewPrice(vipUP);
            }
            break;
        case 3:
            items.get("InUP_").setNewPrice(inUP);
            items.get("OutUP_").setNewPrice(outUP);
            items.get("OutUP2_").setNewPrice(outUP2);
            items.get("ListUP_").setNewPrice(listUP);
            if ("172006".equals(supCorpNo)) {
                items.get("VipUP_").setNewPrice(vipUP);
            }
            break;
        default:
            throw new WorkingException("不支持的取价类别：" + upLevel);
        }

        // 记录价格改变
        if (!savePriceChange(partCode)) {
            return 0;
        }

        cdsPart.edit();
        for (var key : items.keySet()) {
            var item = items.get(key);
            // All five columns are written from getNewPrice, including those the level did not
            // set.
            cdsPart.setValue(key, item.getNewPrice());
        }
        cdsPart.post();

        if (cdsPart.getInt("Classify_") == 2) {
            TAppPartStock.updateMarqueRangePrice(this, cdsPart.getString("Marque_"));
        }
        // 调整gre
        deleteGrePart(partCode);
        // Returns the part's UID_ after a saved change.
        return cdsPart.getInt("UID_");
    }

    private boolean savePriceChange(String partCode) {
        // 检查是否有价格发生变动
        boolean result = false;
        for (var key : items.keySet()) {
            var item = items.get(key);
            // Prices are compared with exact double equality; the first difference found is enough
            // to log.
            if (item.getNewPrice() != item.getOldPrice()) {
                result = true;
                break;
            }
        }

        if (!result) {
            return false;
        }

        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "PriceChange");
        // A maximum of 0 opens PriceChange with no rows, giving a dataset to append the log row
        // to; VipUP_ is not among the logged columns.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", this.getCorpNo());
        query.setValue("PartCode_", partCode);
        query.setValue("OldInUP_", items.get("InUP_").getOldPrice());
        query.setValue("NewInUP_", items.get("InUP_").getNewPrice());
        query.setValue("OldOutUP_", items.get("OutUP_").getOldPrice());
        query.setValue("NewOutUP_", items.get("OutUP_").getNewPrice());
        query.setValue("OldOutUP2_", items.get("OutUP2_").getOldPrice());
        query.setValue("NewOutUP2_", items.get("OutUP2_").getNewPrice());
        query.setValue("OldListUP_", items.get("ListUP_").getOldPrice());
        query.setValue("NewListUP_", items.get("ListUP_").getNewPrice());
        query.setValue("UpdateUser_", getUserCode());
        query.setValue("UpdateDate_", new Datetime());
        query.setValue("AppUser_", this.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.setValue("UpdateKey_", cn.cerc.db.core.Utils.newGuid());
        query.post();
        return result;
    }

    private void deleteGrePart(String partCode) throws DataValidateException, SupNotFindException {
        // 检查供应商代码
        String supCode = headIn.getString("SupCode_");
        DataValidateException.stopRun("供应商代码不允许为空！", "".equals(supCode));

        // Only part_gre rows that match company, supplier code, supplier company and part code are
        // deleted.
        String supCorp = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
        BatchScript delGre = new BatchScript(this);
        delGre.add("delete from %s where CorpNo_='%s' and SupCode_='%s' and SupCorpNo_='%s' and PartCode_='%s'",
                "part_gre", this.getCorpNo(), escape(supCode), escape(supCorp), escape(partCode));
        delGre.exec();
    }

    // 转义拼入SQL字符串中的反斜杠与单引号
    private static String escape(String value) {
        // Backslashes are doubled first, then single quotes, so a'b\c becomes a''b\\c; null is
        // returned unchanged.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }
}
