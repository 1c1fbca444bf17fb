/*
 * Keeps one daily-target row per corporation, part code and location group in t_part_day_target,
 * and adds several Excel-import handlers for related tables and trade documents. search and
 * searchPart read through BuildQuery. append, delete and save write target rows, falling back to
 * getDefaultCWGroup when the request head has no CWGroup_; importBatchExcel instead requires
 * CWGroup_. importBackDetailExcel splits its input by date and location code and, for each group,
 * builds a head and body with createH and createB, then creates and activates the document through
 * TradeServices.TAppTranAG inside one transaction. Other handlers refresh t_part_way_stock,
 * t_part_way_sku and the PartWayCW mapping, or turn SKU rows into part codes for the caller.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.entity.CurrencyHeadEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartWayCWEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.stock.bo.GetPartInfo;
import site.obvoro.common.stock.bo.GetStockTotal;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope makes the container build a new instance of this service for each lookup of the
 * bean.
 */
@Component
@Scope("prototype")
public class SvrPartDayTarget extends CustomService {

    /**
     * Read only by createH, and only when the customer-currency menu is not enabled.
     */
    @Autowired
    public CurrencyRate currencyRate;

    // 查询
    public boolean search() {
        // Only the corporation filter is fixed; every other head field narrows the list only when
        // present. An empty head lists every target row of the corporation, newest application
        // date first.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("pd.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("CWGroup_"))
            f.byField("CWGroup_", headIn.getString("CWGroup_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"pd.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // The inner join adds description, spec and unit, and drops target rows whose part code
        // has no PartInfo row in the same corporation.
        f.add("select pd.*,pi.Desc_,pi.Spec_,pi.Unit_");
        f.add("from %s pd", "t_part_day_target");
        f.add("inner join %s pi on pd.CorpNo_=pi.CorpNo_ and pd.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by pd.AppDate_ desc");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 可添加商品查询
    public boolean searchPart() throws DataValidateException {
        // Lists the parts that could still be added to the chosen group. The group defaults the
        // same way append does, so both methods look at the same key.
        DataRow headIn = this.dataIn().head();
        String cwGroup = headIn.getString("CWGroup_");
        if (Utils.isEmpty(cwGroup))
            cwGroup = getDefaultCWGroup();
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // Classify_ 1 is the same value importBatchExcel refuses as a model part, so such parts
        // are never offered here.
        f.byParam("pi.Used_<2");
        f.byParam("pi.UPControl_>-1");
        f.byParam("pi.Classify_<>1");
        if (headIn.hasValue("Brand_"))
            f.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("SearchText_")) {
            // When stringAsList returns any items, they are matched as exact codes. An empty list
            // falls back to a fuzzy match over code, description, spec and PYCode_.
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0)
                f.byRange("pi.Code_", items.toArray(new String[]{}));
            else
                f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_", "pi.PYCode_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Class1_"))
            f.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // Leaves out parts that already have a row for this corporation and group, so every listed
        // part is one that append would insert rather than skip.
        f.byParam(String.format("not exists(select * from %s where CorpNo_='%s' and PartCode_=pi.Code_ and CWGroup_='%s')",
                "t_part_day_target", Utils.safeString(this.getCorpNo()), Utils.safeString(cwGroup)));
        f.add("select pi.* from %s pi", "PartInfo");
        f.setOrderText("order by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        f.openReadonly();
        this.dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Inserts a row with fixed starting values for each input part that has none yet: DayTarget_
     * 0.05, DayTarget7_ 0, coefficient 1 and multiple 20. An existing row for the same
     * corporation, part and group is left as it is.
     */
    public boolean append() {
        var dataIn = this.dataIn();
        DataRow headIn = this.dataIn().head();
        String cwGroup = headIn.getString("CWGroup_");
        if (Utils.isEmpty(cwGroup))
            cwGroup = getDefaultCWGroup();
        MysqlQuery ds = new MysqlQuery(this);
        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            // The query object is reused on each pass, so clear removes the previous pass's SQL
            // before the new key is added.
            ds.clear();
            ds.add("select * from %s", "t_part_day_target");
            ds.add("where CorpNo_='%s' and PartCode_='%s' and CWGroup_='%s'", this.getCorpNo(), partCode, cwGroup);
            ds.open();
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("PartCode_", partCode);
                ds.setValue("DayTarget_", 0.05);
                ds.setValue("DayTarget7_", 0);
                ds.setValue("DayCoefficient_", 1);
                ds.setValue("DayMultiple_", 20);
                ds.setValue("CWGroup_", cwGroup);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
        }
        return true;
    }

    /**
     * 获取默认库位组
     *
     * @return 库位组
     */
    private String getDefaultCWGroup() {
        // Returns Group_ from the row the cursor is on after opening, among all non-empty groups
        // of the corporation. With several groups, the query fixes no order, so it does not decide
        // which one is returned. Callers use the value directly as the group key.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct Group_ from %s", "stockcwlist");
        ds.add("where CorpNo_='%s' and ifnull(Group_,'')<>''", this.getCorpNo());
        ds.openReadonly();
        return ds.getString("Group_");
    }

    /**
     * Removes the target row for each input part under the resolved group. Parts that have no row
     * are skipped without error.
     */
    public boolean delete() throws DataValidateException {
        var dataIn = this.dataIn();
        DataRow headIn = this.dataIn().head();
        String cwGroup = headIn.getString("CWGroup_");
        if (Utils.isEmpty(cwGroup))
            cwGroup = getDefaultCWGroup();
        // stopRun throws when the input has no records, so an empty request fails instead of
        // quietly doing nothing.
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            ds.clear();
            ds.add("select * from %s", "t_part_day_target");
            ds.add("where CorpNo_='%s'", this.getCorpNo());
            ds.add("and PartCode_='%s'", partCode);
            ds.add("and CWGroup_='%s'", cwGroup);
            ds.open();
            if (!ds.eof())
                ds.delete();
        }
        return true;
    }

    /**
     * Queues one UPDATE per input row and sends them all in a single exec. A row whose key has no
     * target row matches nothing and is silently unaffected. For example, two parts produce two
     * statements, separated by semicolons.
     */
    public boolean save() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String cwGroup = headIn.getString("CWGroup_");
        if (Utils.isEmpty(cwGroup))
            cwGroup = getDefaultCWGroup();
        var dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        BatchScript bs = new BatchScript(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            bs.add("update %s", "t_part_day_target");
            // The trailing comma is needed because the next add continues the same SET list with
            // the update user and date.
            bs.add("set DayTarget_=%s,DayTarget7_=%s,DayCoefficient_=%s,DayMultiple_=%s,", dataIn.getDouble("DayTarget_"), dataIn.getDouble("DayTarget7_"), dataIn.getDouble("DayCoefficient_"), dataIn.getDouble("DayMultiple_"));
            bs.add("UpdateUser_='%s',UpdateDate_='%s'", this.getUserCode(), new Datetime());
            bs.add("where CorpNo_='%s' and PartCode_='%s' and CWGroup_='%s'", this.getCorpNo(), partCode, cwGroup);
            // Ends the statement so the next row's UPDATE starts a separate statement in the
            // batch.
            bs.addSemicolon();
        }
        bs.exec();
        return true;
    }

    /**
     * Inserts or updates target rows from a sheet. The group must be given; it is not defaulted.
     * Each part must exist in PartinfoEntity and must not have Classify_ 1, otherwise an exception
     * stops the loop.
     */
    public boolean importBatchExcel() throws PartNotFindException, DataValidateException, WorkingException{
        DataSet dataIn=this.dataIn();
        DataRow headIn = this.dataIn().head();
        String cwGroup = headIn.getString("CWGroup_");
        DataValidateException.stopRun("寄卖仓别不允许为空！",Utils.isEmpty(cwGroup));
        dataIn.first();
        while (dataIn.fetch()){
            String partCode = dataIn.getString("PartCode_");
            PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode).orElseThrow(() -> new PartNotFindException(partCode));
            if (item.getClassify_() == 1) {
                throw new WorkingException(String.format("料号 %s 为型号商品，不允许导入!", partCode));
            }
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "t_part_day_target");
            ds.add("where CorpNo_='%s' and PartCode_='%s' and CWGroup_='%s'", this.getCorpNo(), partCode, cwGroup);
            ds.open();
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("PartCode_", partCode);
                ds.setValue("CWGroup_", cwGroup);
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
            } else {
                ds.edit();
            }
            // Missing DayMultiple_ and DayCoefficient_ cells fall back to 20 and 1, the same
            // values append starts with.
            ds.setValue("DayTarget7_", dataIn.getDouble("DayTarget7_"));
            if (dataIn.current().hasValue("DayMultiple_"))
                ds.setValue("DayMultiple_", dataIn.getDouble("DayMultiple_"));
            else
                ds.setValue("DayMultiple_", 20);
            if (dataIn.current().hasValue("DayCoefficient_"))
                ds.setValue("DayCoefficient_", dataIn.getDouble("DayCoefficient_"));
            else
                ds.setValue("DayCoefficient_", 1);
            // The coefficient is read back from ds, so the default of 1 applies when the cell was
            // empty. For example, DayTarget7_ 3.2 times coefficient 1.5 gives 4.8, which
            // Utils.ceil then rounds up. DayMultiple_ plays no part in this value.
            ds.setValue("DayTarget_", Utils.ceil(dataIn.getDouble("DayTarget7_") * ds.getDouble("DayCoefficient_")));
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        return true;
    }

    /**
     * Every document created for this sheet is made inside one transaction. If any createAG call
     * throws, tx.commit is never reached and the transaction is closed without commit.
     */
    public boolean importBackDetailExcel() throws ServiceException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            DataRow headIn = dataIn.head();
            String cusCode = headIn.getString("CusCode_");
            List<DataRow> records = dataIn.records();

            // Builds one key per distinct date and location pair, joined by a backtick. For
            // example, rows (D1,A), (D1,A) and (D1,B) give two keys, D1`A and D1`B, and so two
            // documents.
            List<String> cwCodedate = records.stream().map(item -> {
                String date = item.getString("TBDate_");
                String code = item.getString("CWCode_");
                return date + "`" + code;
            }).distinct().collect(Collectors.toList());

            for (String item : cwCodedate) {
                DataSet dataSet = new DataSet();
                String[] split = item.split("`");
                DataRow dataSetHead = dataSet.head();
                dataSetHead.setValue("CusCode_",cusCode);
                dataIn.first();
                // Scans the whole input again for each key, copying the rows that match into this
                // key's dataset. split[0] is the date part of the key.
                while (dataIn.fetch()){
                    if(item.equals(dataIn.getString("TBDate_") + "`" + dataIn.getString("CWCode_"))){
                        dataSet.append();
                        dataSet.copyRecord(dataIn.current(),new String[]{});
                    }
                }
                createAG(dataSet,split[0],cusCode);
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Creates the AG-type document and then sets its status to 1. Both getHeadOutElseThrow and
     * isOkElseThrow raise on failure, which aborts the surrounding transaction in
     * importBackDetailExcel.
     */
    private void createAG(DataSet dataSet,String date, String cusCode) throws ServiceException, DataValidateException {
        DataSet data = new DataSet();
        createH(data, date,cusCode, TBType.AG.name());
        createB(data, dataSet);
        String agNo = TradeServices.TAppTranAG.append.callLocal(this, data).getHeadOutElseThrow().getString("TBNo_");
        TradeServices.TAppTranAG.update_status.callLocal(this, DataRow.of("TBNo_", agNo, "Status_", 1)).isOkElseThrow();
    }

    /**
     * The customer must exist; its sales code fills SalesCode_, and the same customer code is used
     * as the receiver. Amounts start at zero and status at 0; createAG later moves the status to
     * 1.
     */
    private void createH(DataSet data, String date, String cusCode, String tb) throws DataValidateException {
        CusInfoEntity entity = EntityQuery.findOne(this, CusInfoEntity.class, cusCode).orElse(null);
        DataValidateException.stopRun(String.format("客户 %s 不存在！", cusCode), entity == null);
        DataRow headIn = data.head();
        headIn.setValue("ID_", Utils.newGuid());
        headIn.setValue("CusCode_", cusCode);
        headIn.setValue("RecCode_", cusCode);
        headIn.setValue("SalesCode_", entity.getSalesCode_());
        headIn.setValue("TB_", tb);
        headIn.setValue("TBDate_", date);
        headIn.setValue("WHCode_", DefaultCWCode.getString(this));
        headIn.setValue("PayType_", 1);
        headIn.setValue("Status_", 0);
        headIn.setValue("TOriAmount_", 0);
        headIn.setValue("Tax_", 0);
        headIn.setValue("CashAmount_", 0);
        headIn.setValue("Final_", false);
        // The customer's own currency is used only when the FrmCurrencyRate menu is ordered;
        // otherwise the system default is used. ExRate_ falls back to 1.0 when no
        // CurrencyHeadEntity exists for that currency.
        if (CusMenus.isOrderMenu(this, "FrmCurrencyRate")) {
            headIn.setValue("Currency_", entity.getCurrency_());
        } else
            headIn.setValue("Currency_", currencyRate.getDefaultCurrency(this));
        headIn.setValue("ExRate_", EntityQuery.findOne(this, CurrencyHeadEntity.class, headIn.getString("Currency_")).map(CurrencyHeadEntity::getNewRate_).orElse(1.0));
    }

    /**
     * Merges the rows by part code, converts each row's DefaultCW_ into a region code through the
     * PartWayCW mapping, and recomputes amounts after each row. The input CWCode_ is used only for
     * grouping upstream; the body takes its location from this mapping.
     */
    private void createB(DataSet data, DataSet dataSet) throws PartNotFindException, WorkingException, DataValidateException {
        GetPartInfo part = new GetPartInfo(this);
        dataSet.first();
        while (dataSet.fetch()) {
            String defaultCW = dataSet.getString("DefaultCW_");
            // The mapping is required even for a part that repeats, so an unmapped DefaultCW_
            // fails the whole import.
            String cwCode = EntityOne.open(this,PartWayCWEntity.class,defaultCW).isEmptyThrow(() -> new WorkingException(String.format(" %s 还未导入库位对照",defaultCW))).get().getCWCode_();
            // The comparison ignores case: "uk" or "GB" becomes GB, an empty code becomes US, and
            // any other code, such as "DE", becomes EU.
            if ("UK".equals(cwCode.toUpperCase()) || "GB".equals(cwCode.toUpperCase())) {
                cwCode = "GB";
            } else {
                if ("".equals(cwCode.toUpperCase())) {
                    cwCode = "US";
                } else cwCode = "EU";
            }
            // locate moves the cursor onto the existing row, so the following writes add to that
            // row. Price, remark and location stay as the first occurrence set them.
            if (data.locate("PartCode_", dataSet.getString("PartCode_"))) {
                data.setValue("Num_", data.getDouble("Num_") + dataSet.getDouble("Num_"));
            } else {
                PartinfoEntity record = part.lookup(dataSet.getString("PartCode_"));
                data.append();
                data.setValue("PartCode_", dataSet.getString("PartCode_"));
                data.setValue("Desc_", record.getDesc_());
                data.setValue("Spec_", record.getSpec_());
                data.setValue("Unit_", record.getUnit_());
                data.setValue("Unit1_", record.getBoxUnit_());
                data.setValue("Rate1_", record.getBoxNum_());
                data.setValue("UPControl_", record.getUPControl_());
                data.setValue("GoodUP_", dataSet.getDouble("OriUP_"));
                data.setValue("Discount_", 1);
                data.setValue("Remark_", dataSet.getString("Remark_"));
                data.setValue("OriUP_", dataSet.getDouble("OriUP_"));
                data.setValue("Num_", dataSet.getDouble("Num_"));
                data.setValue("SpareNum_", 0);
                data.setValue("CWCode_", cwCode);
                // It_ takes the new row's record number, so body lines are numbered in the order
                // parts first appear.
                data.setValue("It_", data.recNo());
                data.setValue("Final_", false);
                data.setValue("CurStock_", GetStockTotal.getStockNum(this, getCorpNo(),dataSet.getString("PartCode_")));
            }
            // A zero box rate is replaced by 1 before dividing. For example, Num_ 24 with Rate1_
            // 12 gives Num1_ 2, and OriUP_ 5 gives OriAmount_ 120. Because both values are
            // recomputed after a merge, they follow the summed quantity.
            if(data.getDouble("Rate1_") == 0)
                data.setValue("Rate1_",1);
            data.setValue("Num1_", data.getDouble("Num_") / data.getDouble("Rate1_"));
            data.setValue("OriAmount_", data.getDouble("OriUP_") * data.getDouble("Num_"));
        }

    }

    /**
     * Treats the sheet as the customer's full stock list. Stored rows that are absent from the
     * sheet are set to Stock_ 0, not deleted, and the sheet rows are then inserted or updated. A
     * validation failure returns through fail before commit, and the history entry is written only
     * after a successful commit.
     */
    public boolean importStockDetailExcel() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        String cusCode = dataIn.head().getString("CusCode_");
        DataValidateException.stopRun("导入数据为空，无法导入！", dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
        MysqlQuery ds = new MysqlQuery(this);
        // Removes the row limit so every stored row of the customer is loaded and checked against
        // the sheet.
        ds.setMaximum(-1);
        ds.add("select * from %s where CorpNo_='%s' and CusCode_='%s'", "t_part_way_stock", this.getCorpNo(), cusCode);
        ds.open();
        while (ds.fetch()) {
            // The two key fields are joined by a semicolon. Because locate moves the dataIn
            // cursor, dataIn.first is called again before the second loop.
            if (!dataIn.locate("PartCode_;CWCode_", ds.getString("PartCode_"),ds.getString("CWCode_"))) {
                ds.edit();
                ds.setValue("Stock_", 0);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }
        }
        // check runs on its own query object so that ds keeps the loaded stock rows needed by
        // locate.
        MysqlQuery checkDs = new MysqlQuery(this);
        ds.first();
        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            if (Utils.isEmpty(partCode)) {
                return fail("商品编号不允许为空！");
            }
            String cwCode = dataIn.getString("CWCode_");
            if (Utils.isEmpty(cwCode)) {
                return fail("仓别不能为空！");
            }
            if(!check(checkDs, cwCode)){
                return fail(String.format("%s仓别不存在！", cwCode));
            }
            // ds also holds rows appended earlier in this loop, so a part and location pair
            // repeated in the sheet edits its first row instead of adding a second one.
            if (ds.locate("PartCode_;CWCode_", partCode, cwCode)) {
                ds.edit();
            } else {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("PartCode_", partCode);
                ds.setValue("CWCode_", cwCode);
                ds.setValue("CusCode_", cusCode);
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
            }
            ds.setValue("Stock_", dataIn.getDouble("Stock_"));
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        tx.commit();
        }

        // Uses the customer's short name for the log text, or the customer code when none is
        // found.
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cusCode);
        HistoryLevel.Month3.append(this, String.format("%s 导入了客户 %s FBA库存-%s", this.getSession().getUserName(), cusName, dataIn.head().getString("FileName_")));
        return true;
    }

    /**
     * Returns true when the location code exists in stockcwlist for the corporation. The caller's
     * query object is cleared and reused here.
     */
    private boolean check(MysqlQuery ds, String cwCode){
        ds.clear();
        ds.add("select * from %s where CorpNo_='%s' and CWCode_='%s'","stockcwlist",this.getCorpNo(), cwCode);
        ds.open();
        return !ds.eof();
    }

    /**
     * Adds SKU-to-part mappings only. A SKU that is already mapped keeps its stored part code,
     * even when the sheet gives a different one.
     */
    public boolean importPartSkuExcel() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("导入数据为空，无法导入！", dataIn.eof());
        MysqlQuery ds = new MysqlQuery(this);
        dataIn.first();
        while (dataIn.fetch()) {
            String sku = dataIn.getString("Sku_");
            ds.clear();
            ds.add("select * from %s where CorpNo_='%s' and Sku_='%s'", "t_part_way_sku", this.getCorpNo(), sku);
            ds.open();
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("Sku_", sku);
                ds.setValue("PartCode_", dataIn.getString("PartCode_"));
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
        }
        return true;
    }

    /**
     * Turns arrival rows into document lines. Unmapped MSKUs and missing documents are gathered
     * rather than raised at once, then thrown together as one WorkingException whose messages are
     * joined with <br>. Rows whose Reference ID does not start with FBA, in any case, are skipped
     * silently.
     */
    public boolean getArrivalAHData() throws WorkingException {
        MysqlQuery ds = new MysqlQuery(this);
        DataSet dataIn = this.dataIn();
        DataSet dataOut = this.dataOut();
        StringBuilder errors = new StringBuilder();
        while (dataIn.fetch()) {
            // The SKU lookup must run before the document query, because both use ds and the
            // lookup clears it.
            String partCode = getPartCodeBySku(ds, dataIn.getString("MSKU"));
            if (Utils.isEmpty(partCode)) {
                errors.append(String.format("MSKU【%s】没有对应的料号对照，请先维护对照！", dataIn.getString("MSKU"))).append("<br>");
                continue;
            }
            if(!dataIn.getString("Reference ID").toUpperCase().startsWith("FBA"))
                continue;

            if (Utils.isEmpty(dataIn.getString("Reference ID")))
                return fail("管理编号不允许为空");
            // 查询对应的已生效单据，取 TBNo_、TarWHCode_、EndWHCode_
            ds.clear();
            // Takes the header of an effective document (Status_ 1) whose body holds this part
            // under this management number. The header's TarWHCode_ becomes the output source and
            // its EndWHCode_ becomes the output target.
            ds.add("select h.* from %s b", "TranB3B");
            ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_","TranB3H");
            ds.add("where b.CorpNo_='%s'", this.getCorpNo());
            ds.add("and b.PartCode_='%s'", partCode);
            ds.add("and b.ManageNo_='%s'", dataIn.getString("Reference ID"));
            ds.add("and h.Status_=1");
            ds.openReadonly();
            if (ds.eof()) {
                errors.append(String.format("管理编号【%s】，MSKU【%s】没有对应的单据记录！", dataIn.getString("Reference ID"), dataIn.getString("MSKU"))).append("<br>");
                continue;
            }
            dataOut.append();
            dataOut.setValue("ManageNo_", dataIn.getString("Reference ID"));
            dataOut.setValue("Num_", dataIn.getDouble("Quantity"));
            dataOut.setValue("SrcWHCode_", ds.getString("TarWHCode_"));
            dataOut.setValue("TarWHCode_", ds.getString("EndWHCode_"));
            dataOut.setValue("TBNo_", ds.getString("TBNo_"));
            dataOut.setValue("PartCode_", partCode);
        }
        // Any collected error fails the whole call, even though valid rows were already added to
        // dataOut.
        if (!Utils.isEmpty(errors.toString()))
            throw new WorkingException(errors.toString());

        return true;
    }

    /**
     * Builds inventory lines from SKU rows for the location code in the head. Each line gets part
     * details and this month's stock for that location. Unknown SKUs are collected and reported
     * together at the end.
     */
    public boolean getInventoryData() throws WorkingException {
        MysqlQuery ds = new MysqlQuery(this);
        DataSet dataIn = this.dataIn();
        String cwCode = dataIn.head().getString("CWCode_");
        DataSet dataOut = this.dataOut();
        StringBuilder str = new StringBuilder();
        while (dataIn.fetch()) {
            String partCode = getPartCodeBySku(ds, dataIn.getString("sku"));
            if (Utils.isEmpty(partCode)){
                str.append(dataIn.getString("sku")).append("，");
                continue;
            }
            ds.clear();
            ds.add("select pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,pi.CostUP_,sn.Stock_ from %s pi", "PartInfo");
            // YM_ is the year and month at the moment of the call, so only the current month's
            // stock row is joined.
            ds.add("left join %s sn on pi.CorpNo_=sn.CorpNo_ and pi.Code_=sn.PartCode_ and sn.CWCode_='%s' and sn.YM_='%s'", "StockNum", cwCode, new Datetime().getYearMonth());
            ds.add("where pi.CorpNo_='%s'", this.getCorpNo());
            ds.add("and pi.Code_='%s'", partCode);
            ds.openReadonly();
            dataOut.append();
            dataOut.copyRecord(ds.current(), new String[]{"Desc_","Spec_","Unit_"});
            // A zero purchase price is sent as 0.01; any other value is passed through unchanged.
            dataOut.setValue("InUP_", ds.getDouble("InUP_") ==0 ? 0.01:ds.getDouble("InUP_"));
            dataOut.setValue("CostUP_",ds.getDouble("CostUP_"));
            dataOut.setValue("Stock_", ds.getDouble("Stock_"));
            dataOut.setValue("Num_", dataIn.getDouble("quantity"));
            dataOut.setValue("Remark_",dataIn.getString("fba-shipment-id"));
            dataOut.setValue("PartCode_", partCode);
        }
        if (!Utils.isEmpty(str.toString()))
            throw new WorkingException(String.format("sku【%s】未找到相应的对照料号，无法导入，请先维护对照！",str.toString().substring(0, str.toString().length() - 1)));
        return true;
    }

    /**
     * Returns an empty string when the SKU has no mapping, which callers test with Utils.isEmpty.
     * Any earlier result held in ds is discarded.
     */
    private String getPartCodeBySku(MysqlQuery ds, String sku) {
        ds.clear();
        ds.add("select PartCode_ from %s", "t_part_way_sku");
        ds.add("where CorpNo_='%s' and Sku_='%s'", this.getCorpNo(), sku);
        ds.openReadonly();
        if (ds.eof())
            return "";
        return ds.getString("PartCode_");
    }

    /**
     * Inserts or updates the PartWayCW mapping keyed by DefaultCW_, which createB later reads to
     * resolve locations. It works through the handle that is passed in, not through this service's
     * own input, and returns an empty dataset with state 1.
     */
    public DataSet importCWExcel(IHandle handle, DataSet dataIn) throws DataValidateException {
        DataValidateException.stopRun("导入数据为空，无法导入！", dataIn.eof());
        while (dataIn.fetch()) {
            String defaultCW = dataIn.getString("DefaultCW_");
            String cwCode = dataIn.getString("CWCode_");
            var entityOne = EntityOne.open(handle, PartWayCWEntity.class, defaultCW);
            // A new mapping takes its corporation from the handle and is saved through the same
            // EntityOne. An existing mapping has only its CWCode_ replaced.
            if (entityOne.isEmpty()) {
                PartWayCWEntity item = new PartWayCWEntity();
                item.setCorpNo_(handle.getCorpNo());
                item.setDefaultCW_(defaultCW);
                item.setCWCode_(cwCode);
                entityOne.post(item);
            } else {
                var entity = entityOne.get();
                entity.setCWCode_(cwCode);
                entity.post();
            }
        }
        return new DataSet().setState(1);
    }

}
