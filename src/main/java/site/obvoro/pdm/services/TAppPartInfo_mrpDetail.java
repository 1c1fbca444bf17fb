/*
 * Builds the MRP detail rows for one part. execute reads a part code and a detail type from the
 * request head and calls one search method. That method runs MySQL queries scoped to the session's
 * corp number and appends rows to a shared output DataSet. Document searches write one row per
 * matching line: document number, document type, quantity, updating user, update date and
 * management number. The forecast search writes one row per sales code and month. Most document
 * queries use a date window that opens at the start of the month six months back, or nine for corp
 * numbers in CustomerList.langWangCsmCorpNos(), and ends at the end of the current month. The
 * order and purchase searches then pass the rows to registered plugins, and execute adds a display
 * name to each row.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.CustomerList;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;

/**
 * Prototype scope makes Spring build a new instance for each request for this bean, so the session
 * field below is not shared between separate lookups.
 */
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-04-03")
public class TAppPartInfo_mrpDetail implements IService, IHandle {
    /**
     * Set through setSession before execute runs. Every MysqlQuery here is given this object as
     * its handle, and getCorpNo is called on this object, so queries depend on this session being
     * present.
     */
    private ISession session;

    @Override
    public ISession getSession() {
        return this.session;
    }

    public void setSession(ISession session) {
        this.session = session;
    }

    /**
     * Rejects a missing part code or type, routes on the type, then adds user names to whatever
     * rows the search produced. An unknown type raises DataValidateException and no rows are
     * returned. The handle parameter is not read; queries use this object instead.
     */
    public DataSet execute(IHandle handle, DataSet dataIn) throws DataValidateException, WorkingException {
        DataRow headIn = dataIn.head();

        // Both checks run before the switch, so type is never null when switch evaluates it; a
        // null String in a switch would throw NullPointerException.
        DataValidateException.stopRun("商品编号不允许为空", !headIn.hasValue("PartCode_"));
        DataValidateException.stopRun("商品的MRP明细类型不允许为空", !headIn.hasValue("Type"));

        String partCode = dataIn.head().getString("PartCode_");
        String type = dataIn.head().getString("Type");

        DataSet dataOut = new DataSet();

        // Each search method appends to the same empty dataOut. Only one method runs per call, so
        // rows from different detail types are never mixed.
        switch (type) {
            case "ordNum":
                this.searchOrdNum(partCode, dataOut);
                break;
            case "planNum":
                this.searchPlanNum(partCode, dataOut);
                break;
            case "sumMakeNum":
                this.searchMakeNum(partCode, dataOut);
                break;
            case "purNum":
                this.searchPurNum(partCode, dataOut);
                break;
            case "forecastNum":
                this.searchForecastNum(partCode, dataOut);
                break;
            default:
                throw new DataValidateException(String.format("无效的MRP明细类型 %s ", type));
        }

        // Rewinds the cursor before the fetch loop, since the search methods leave it on the last
        // appended row. Forecast rows never set UpdateUser_, so for them the name lookup is given
        // whatever getString returns for an unset field.
        dataOut.first();
        while (dataOut.fetch()) {
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(updateUser));
        }
        // setState(1) marks the result as successful for the caller. It is reached only when
        // validation and the chosen search both finish without throwing.
        return dataOut.setState(1);
    }

    // 销售预测需求
    private void searchForecastNum(String partCode, DataSet dataOut) throws WorkingException {
        // 本年
        String year = new Datetime().format("yyyy");
        // 本月
        int month = new Datetime().get(Datetime.DateType.Month);

        // 查询商品的预测月数
        MysqlQuery dsPart = new MysqlQuery(this);
        // Reads how many months ahead this part's forecast reaches. A missing part row stops the
        // whole lookup with WorkingException.
        dsPart.add("select ForecastCountMonth_ from %s ", "PartInfo");
        dsPart.add("where CorpNo_='%s' and Code_='%s' ", this.getCorpNo(), escapeSql(partCode));
        dsPart.open();
        if (dsPart.eof()) {
            throw new WorkingException("没有找到商品编号：" +  partCode);
        }
        // 商品预测月
        int forecastMonth = dsPart.getInt("ForecastCountMonth_");

        // Loads this year's unfinished, ungrouped forecast rows for the part, one per sales code.
        // Each row holds twelve sets of monthly columns named like CurrentMonth7_ and OrdNum7_.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "saleforecast");
        ds.add("where CorpNo_='%s' and Year_='%s' ", new Object[]{this.getCorpNo(), year});
        ds.add("and PartCode_='%s' and Finish_=0 and Group_=0", escapeSql(partCode));
        ds.add("order by SalesCode_ ");
        ds.open();

        // For each sales code, one output row is written per month from the current month through
        // current month plus forecastMonth, inclusive at both ends. For example, with month 5 and
        // forecastMonth 2, rows are written for months 5, 6 and 7.
        while (ds.fetch()) {
            String salesCode = ds.getString("SalesCode_");
            // If the range stays within December, all months come from this year's row. Otherwise
            // the range is split: this year's months run up to 12, and the rest come from next
            // year.
            if (month + forecastMonth <= 12) {
                // 本月+最大值 <= 12时，计算其月份
                for (int i = month; i <= month + forecastMonth; i++) {
                    // YM_ is the year followed by a two-digit month, zero-padded below 10. For
                    // example, month 7 gives the year followed by "07".
                    dataOut.append();
                    dataOut.setValue("SalesCode_", salesCode);
                    if (i < 10) {
                        dataOut.setValue("YM_", year + "0" + i);
                    } else {
                        dataOut.setValue("YM_", year + i);
                    }
                    dataOut.setValue("CurrentMonth_", ds.getDouble(String.format("CurrentMonth%s_", i)));
                    dataOut.setValue("OrdNum_", ds.getDouble(String.format("OrdNum%s_", i)));
                    dataOut.setValue("OutNum_", ds.getDouble(String.format("OutNum%s_", i)));
                    dataOut.setValue("AdjustNum_", ds.getDouble(String.format("AdjustNum%s_", i)));
                    // Remaining quantity is forecast plus adjustment minus shipped; OrdNum_ is
                    // copied but not used here. For example, 100 + 10 − 30 = 80.
                    dataOut.setValue("RemainNum_", dataOut.getDouble("CurrentMonth_") + dataOut.getDouble("AdjustNum_") - dataOut.getDouble("OutNum_"));
                }
            }else {
                // 本月+最大值 > 12时，先计算本年
                for (int i = month; i <= 12; i++) {
                    dataOut.append();
                    dataOut.setValue("SalesCode_", salesCode);
                    if (i < 10) {
                        dataOut.setValue("YM_", year + "0" + i);
                    } else {
                        dataOut.setValue("YM_", year + i);
                    }
                    dataOut.setValue("CurrentMonth_", ds.getDouble(String.format("CurrentMonth%s_", i)));
                    dataOut.setValue("OrdNum_", ds.getDouble(String.format("OrdNum%s_", i)));
                    dataOut.setValue("OutNum_", ds.getDouble(String.format("OutNum%s_", i)));
                    dataOut.setValue("AdjustNum_", ds.getDouble(String.format("AdjustNum%s_", i)));
                    dataOut.setValue("RemainNum_", dataOut.getDouble("CurrentMonth_") + dataOut.getDouble("AdjustNum_") - dataOut.getDouble("OutNum_"));
                }
                // 再计算明年
                for (int i = 1; i <= month + forecastMonth - 12; i++) {
                    // Next-year months run from 1 to month + forecastMonth − 12. For example, with
                    // month 11 and forecastMonth 3, months 11 and 12 come from this year and
                    // months 1 and 2 from next year.
                    dataOut.append();
                    dataOut.setValue("SalesCode_", salesCode);
                    // The expression is read left to right, so Integer.parseInt(year) + 1 is added
                    // as numbers before the string part is joined on. The year is therefore
                    // incremented, not followed by a literal "1".
                    dataOut.setValue("YM_", Integer.parseInt(year)+ 1 + (i < 10 ? "0" : "") + i);
                    // Each of the four calls runs its own next-year query for the same sales code
                    // and part. One next-year month therefore costs four database reads.
                    dataOut.setValue("CurrentMonth_", this.getNextYearNum(year, salesCode, partCode, "Current", i));
                    dataOut.setValue("OrdNum_", this.getNextYearNum(year, salesCode, partCode, "Ord", i));
                    dataOut.setValue("OutNum_", this.getNextYearNum(year, salesCode, partCode, "Out", i));
                    dataOut.setValue("AdjustNum_", this.getNextYearNum(year, salesCode, partCode, "Adjust", i));
                    dataOut.setValue("RemainNum_", dataOut.getDouble("CurrentMonth_") + dataOut.getDouble("AdjustNum_") - dataOut.getDouble("OutNum_"));
                }
            }

        }
        // Sorting by YM_ puts rows from all sales codes into month order. Without it, rows would
        // stay grouped by sales code.
        dataOut.setSort(new String[]{"YM_"});
    }

    // 查询下一年指定月份的预测数量
    private double getNextYearNum(String year, String salesCode, String partCode, String tag, int nextYearMonth) {
        // year is the current year as a four-digit string, so parsing it cannot fail here.
        // nextYear is the year after it.
        String nextYear = String.valueOf(Integer.parseInt(year) + 1);

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "saleforecast");
        ds.add("where CorpNo_='%s' and Year_='%s' ", this.getCorpNo(), nextYear);
        ds.add("and SalesCode_='%s' and PartCode_='%s' ", escapeSql(salesCode), escapeSql(partCode));
        ds.open();
        // If the sales code has no row for next year, 0 is returned, so those months show zero
        // quantities and a zero remainder.
        if (ds.eof()) {
            return 0;
        }

        // tag chooses the column family. "Current", "Ord" and "Out" are matched exactly, and any
        // other value reads the AdjustNum column for that month.
        if ("Current".equals(tag)) {
            return  ds.getDouble(String.format("CurrentMonth%s_", nextYearMonth));
        } else if ("Ord".equals(tag)) {
            return ds.getDouble(String.format("OrdNum%s_", nextYearMonth));
        } else if ("Out".equals(tag)) {
            return ds.getDouble(String.format("OutNum%s_", nextYearMonth));
        } else {
            return  ds.getDouble(String.format("AdjustNum%s_", nextYearMonth));
        }
    }

    // 采购需求
    private void searchPurNum(String partCode, DataSet dataOut) {
        // Purchase order lines that are not finished and belong to documents with status above −1.
        // Type DA always counts; type DB counts only when MakeToDA_ is 1.
        MysqlQuery dsDA = new MysqlQuery(this);//采购单
        dsDA.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,h.Final_,h.Status_,b.Finish_,b.Num_,b.InNum_,b.TBNo_,");
        dsDA.add("h.ManageNo_ from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "PurB", "PurH");
        // The inner join on stockcwlist keeps only lines whose warehouse code has RepairedCW_
        // equal to 0. Lines in any other warehouse are left out of the demand.
        dsDA.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0", "stockcwlist");
        dsDA.add("where b.CorpNo_='%s' and b.PartCode_='%s'", this.getCorpNo(), escapeSql(partCode));
        dsDA.add("and b.Finish_=0 and h.Status_ > -1 and (h.TB_='DA' or (h.TB_='DB' and h.MakeToDA_=1))");
        // The date window is rebuilt from the current time in each query. For corp numbers in this
        // list it reaches back nine months instead of six, snapped to the first day of that month.
        // For example, in month 4 a nine-month window opens on the first of month 7 of the
        // previous year.
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            dsDA.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        } else {
            dsDA.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        }
        dsDA.open();
        while (dsDA.fetch()) {
            // For a final document with an unfinished line, only the part not yet received counts.
            // For example, Num_ 100 with InNum_ 40 gives 60.
            if (dsDA.getBoolean("Final_")) {
                if (dsDA.getInt("Finish_") == 0) {
                    dataOut.append();
                    dataOut.setValue("TBNo_", dsDA.getString("TBNo_"));
                    dataOut.setValue("TB_", dsDA.getString("TB_"));
                    dataOut.setValue("Num_", dsDA.getDouble("Num_") - dsDA.getDouble("InNum_"));
                    dataOut.setValue("UpdateUser_", dsDA.getString("UpdateUser_"));
                    dataOut.setValue("UpdateDate_", dsDA.getDatetime("UpdateDate_"));
                    dataOut.setValue("ManageNo_", dsDA.getString("ManageNo_"));
                }
            }
            // This check is separate from the final-document branch above. Status 0 or 2 adds a
            // row with the full line quantity.
            int status = dsDA.getInt("Status_");
            if (status == 0 || status == 2) {
                dataOut.append();
                dataOut.setValue("TBNo_", dsDA.getString("TBNo_"));
                dataOut.setValue("TB_", dsDA.getString("TB_"));
                dataOut.setValue("Num_", dsDA.getDouble("Num_"));
                dataOut.setValue("UpdateUser_", dsDA.getString("UpdateUser_"));
                dataOut.setValue("UpdateDate_", dsDA.getDatetime("UpdateDate_"));
                dataOut.setValue("ManageNo_", dsDA.getString("ManageNo_"));
            }
        }

        // Purchase requisition lines (AB or AA) that are not final, have status 0 or 2, and are
        // not yet linked to a purchase order; an empty string and null both count as unlinked.
        MysqlQuery dsAB = new MysqlQuery(this);//采购申请单
        dsAB.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,h.ManageNo_");
        dsAB.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B", "TranA2H");
        dsAB.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0", "stockcwlist");
        dsAB.add("where b.CorpNo_='%s' and h.Status_ in (0,2) and h.Final_=0 and b.PartCode_='%s'", this.getCorpNo(), escapeSql(partCode));
        dsAB.add("and (b.PurNo_='' or b.PurNo_ is null) and (h.TB_='AB' or h.TB_='AA')");
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            dsAB.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        } else {
            dsAB.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        }
        dsAB.open();
        while (dsAB.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsAB.getString("TBNo_"));
            dataOut.setValue("TB_", dsAB.getString("TB_"));
            dataOut.setValue("Num_", dsAB.getDouble("Num_"));
            dataOut.setValue("UpdateUser_", dsAB.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsAB.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsAB.getString("ManageNo_"));
        }

        // Return lines (BG or IG) that are not final and have status 0 or 2. Their quantity is
        // written as negative, so they lower the purchase demand total.
        MysqlQuery dsBG = new MysqlQuery(this);//退货
        dsBG.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,h.ManageNo_,b.PurNo_");
        dsBG.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B", "TranA2H");
        dsBG.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0", "stockcwlist");
        dsBG.add("where b.CorpNo_='%s' and h.Status_ in (0,2) and h.Final_=0", this.getCorpNo());
        dsBG.add("and h.TB_ in('BG','IG') and b.PartCode_='%s'", escapeSql(partCode));
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            dsBG.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        } else {
            dsBG.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        }
        dsBG.open();
        while (dsBG.fetch()) {
            // A BG line that already carries a purchase number is skipped. IG lines are kept
            // whether or not they have one.
            if (dsBG.getString("TB_").equals(TBType.BG.name()) && dsBG.current().hasValue("PurNo_")) {
                continue;
            }
            dataOut.append();
            dataOut.setValue("TBNo_", dsBG.getString("TBNo_"));
            dataOut.setValue("TB_", dsBG.getString("TB_"));
            dataOut.setValue("Num_", -dsBG.getDouble("Num_"));
            dataOut.setValue("UpdateUser_", dsBG.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsBG.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsBG.getString("ManageNo_"));
        }

        // Each registered plugin gets the same dataOut after the built-in rows and can add or
        // change rows for the purchase view.
        List<TAppPartInfo_mrpDetailImpl> pluginsList = PluginsFactory.getPluginsList(this, TAppPartInfo_mrpDetailImpl.class);
        pluginsList.forEach(item -> item.execute_searchPurNum(this, partCode, dataOut));

    }

    // 生产需求
    private void searchMakeNum(String partCode, DataSet dataOut) {
        // Confirmed sales orders (OD) with a make quantity above zero that is not yet complete.
        // Each row counts the make quantity still not received, for example MakeNum_ 50 − InNum_
        // 20 = 30.
        MysqlQuery dsOD = new MysqlQuery(this); //查订单
        dsOD.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,h.Final_,b.MKFinish_,b.MakeNum_,b.InNum_,b.TBNo_,");
        dsOD.add("h.ManageNo_ from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB", "OrdH");
        dsOD.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0", "stockcwlist");
        dsOD.add("where b.CorpNo_='%s' and h.TB_='OD'", this.getCorpNo());
        dsOD.add("and h.Final_=1 and b.MakeNum_>0 and b.MKFinish_=0 and b.PartCode_='%s'", escapeSql(partCode));
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            dsOD.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        } else {
            dsOD.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        }
        dsOD.open();
        while (dsOD.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsOD.getString("TBNo_"));
            dataOut.setValue("TB_", dsOD.getString("TB_"));
            dataOut.setValue("Num_", dsOD.getDouble("MakeNum_") - dsOD.getDouble("InNum_"));
            dataOut.setValue("UpdateUser_", dsOD.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsOD.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsOD.getString("ManageNo_"));
        }

        // Production work orders (MK) with status above −1 and unfinished lines. They use the same
        // two independent checks as purchase orders: final documents add the unreceived quantity,
        // and status 0 or 2 adds the full MakeNum_.
        MysqlQuery dsMK = new MysqlQuery(this); //查生产工单
        dsMK.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,h.Final_,h.Status_,b.MKFinish_,b.MakeNum_,b.InNum_,b.TBNo_,");
        dsMK.add("h.ManageNo_ from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB", "OrdH");
        dsMK.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0", "stockcwlist");
        dsMK.add("where b.CorpNo_='%s' and h.TB_='MK'", this.getCorpNo());
        dsMK.add("and b.MKFinish_=0 and h.Status_ > -1 and b.PartCode_='%s'", escapeSql(partCode));
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            dsMK.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        } else {
            dsMK.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        }
        dsMK.open();
        while (dsMK.fetch()) {
            if (dsMK.getBoolean("Final_")) {
                if (dsMK.getInt("MKFinish_") == 0) {
                    dataOut.append();
                    dataOut.setValue("TBNo_", dsMK.getString("TBNo_"));
                    dataOut.setValue("TB_", dsMK.getString("TB_"));
                    dataOut.setValue("Num_", dsMK.getDouble("MakeNum_") - dsMK.getDouble("InNum_"));
                    dataOut.setValue("UpdateUser_", dsMK.getString("UpdateUser_"));
                    dataOut.setValue("UpdateDate_", dsMK.getDatetime("UpdateDate_"));
                    dataOut.setValue("ManageNo_", dsMK.getString("ManageNo_"));
                }
            }
            int status = dsMK.getInt("Status_");
            if (status == 0 || status == 2) {
                dataOut.append();
                dataOut.setValue("TBNo_", dsMK.getString("TBNo_"));
                dataOut.setValue("TB_", dsMK.getString("TB_"));
                dataOut.setValue("Num_", dsMK.getDouble("MakeNum_"));
                dataOut.setValue("UpdateUser_", dsMK.getString("UpdateUser_"));
                dataOut.setValue("UpdateDate_", dsMK.getDatetime("UpdateDate_"));
                dataOut.setValue("ManageNo_", dsMK.getString("ManageNo_"));
            }
        }

        // Production order requests (AD) that are not final, have status 0 or 2, and are not
        // linked to an order number yet, counted at their full Num_.
        MysqlQuery dsAD = new MysqlQuery(this);//生产订单申请单
        dsAD.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,h.ManageNo_");
        dsAD.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B", "TranC2H");
        dsAD.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0 ", "stockcwlist");
        dsAD.add("where b.CorpNo_='%s' and h.Status_ in (0,2) and h.Final_=0", this.getCorpNo());
        dsAD.add("and h.TB_='AD' and (b.OrdNo_='' or b.OrdNo_ is null) and b.PartCode_='%s'", escapeSql(partCode));
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            dsAD.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        } else {
            dsAD.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        }
        dsAD.open();
        while (dsAD.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsAD.getString("TBNo_"));
            dataOut.setValue("TB_", dsAD.getString("TB_"));
            dataOut.setValue("Num_", dsAD.getDouble("Num_"));
            dataOut.setValue("UpdateUser_", dsAD.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsAD.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsAD.getString("ManageNo_"));
        }

    }

    /**
     * Plan demand has three sources: open material requirement list lines, unlinked BA/AM plan
     * documents, and, when the ML menu check passes, open material issue lines. Unlike the other
     * searches it calls no plugins.
     */
    private void searchPlanNum(String partCode, DataSet dataOut) {

        MysqlQuery dsListB = new MysqlQuery(this);//需求单
        // TB_ is taken from the first two characters of the order number, because MakeListB rows
        // are read without their header's document type.
        dsListB.add("select mb.OrdNo_,substring(mb.OrdNo_,1,2) as TB_,mb.AppUser_,mb.AppDate_,mb.NeedNum_,mb.TakeNum_");
        dsListB.add(",h.ManageNo_");
        // For this single corp number, the query also returns the description, spec and part code
        // from OrdB. To make that possible it joins through the BOML1 and BOMB tables to reach the
        // order line.
        if ("214007".equals(this.getCorpNo())) {
            dsListB.add(",b.Desc_,b.Spec_,b.PartCode_");
        }
        dsListB.add("from %s mb", "MakeListB");
        if ("214007".equals(this.getCorpNo())) {
            dsListB.add("inner join %s l1 on mb.CorpNo_=l1.CorpNo_ and l1.PartCode_=mb.PartCode_ and l1.Final_=1", "BOML1");
            dsListB.add("inner join %s bb on bb.CorpNo_=l1.CorpNo_ and bb.TBNo_=l1.TBNo_ and bb.Final_=1", "BOMB");
            dsListB.add("inner join %s b on b.CorpNo_=bb.CorpNo_ and b.PartCode_=bb.PartCode_ and b.Final_=1", "OrdB");
            // The header join matches both the requirement's order number and the OrdB line's
            // document number. Only order lines on that same order survive, and one requirement
            // can yield one row per such line.
            dsListB.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=mb.OrdNo_ and h.TBNo_=b.TBNo_", "OrdH");
        } else {
            dsListB.add("inner join %s h on h.CorpNo_=mb.CorpNo_ and h.TBNo_=mb.OrdNo_", "OrdH");
        }
        dsListB.add("where mb.CorpNo_='%s' and mb.Finish_=0 and mb.PartCode_='%s'", this.getCorpNo(), escapeSql(partCode));
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            dsListB.add("and mb.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        } else {
            dsListB.add("and mb.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        }
        dsListB.open();
        while (dsListB.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsListB.getString("OrdNo_"));
            dataOut.setValue("TB_", dsListB.getString("TB_"));
            // Outstanding quantity is needed minus taken. For example, NeedNum_ 80 − TakeNum_ 30 =
            // 50. Here the date window filters the requirement's own TBDate_, not a header date.
            dataOut.setValue("Num_", dsListB.getDouble("NeedNum_") - dsListB.getDouble("TakeNum_"));
            dataOut.setValue("UpdateUser_", dsListB.getString("AppUser_"));
            dataOut.setValue("UpdateDate_", dsListB.getDatetime("AppDate_"));
            dataOut.setValue("ManageNo_", dsListB.getString("ManageNo_"));
            if ("214007".equals(this.getCorpNo())) {
                dataOut.setValue("Desc_", dsListB.getString("Desc_"));
                dataOut.setValue("Spec_", dsListB.getString("Spec_"));
                dataOut.setValue("PartCode_", dsListB.getString("PartCode_"));
            }
        }

        // 计划需求单
        MysqlQuery dsBA = new MysqlQuery(this);
        // Plan documents of type BA or AM that are not final, have status 0 or 2, and have no
        // order number. This query has no warehouse join, so lines in any warehouse count.
        dsBA.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,h.ManageNo_");
        dsBA.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B", "TranC2H");
        dsBA.add("where b.CorpNo_='%s' and h.Status_ in (0,2) and h.Final_=0", this.getCorpNo());
        dsBA.add("and h.TB_ in ('%s','%s')", TBType.BA.name(), TBType.AM.name());
        dsBA.add("and (b.OrdNo_='' or b.OrdNo_ is null) and b.PartCode_='%s'", escapeSql(partCode));
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            dsBA.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        } else {
            dsBA.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        }
        dsBA.open();
        while (dsBA.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsBA.getString("TBNo_"));
            dataOut.setValue("TB_", dsBA.getString("TB_"));
            dataOut.setValue("Num_", dsBA.getDouble("Num_"));
            dataOut.setValue("UpdateUser_", dsBA.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsBA.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsBA.getString("ManageNo_"));
        }

        // 领料单
        if (CusMenus.isOrderMenu(this, "FrmTranML")) {
            // Runs only when CusMenus.isOrderMenu is true for FrmTranML. Otherwise material issue
            // lines are left out of plan demand.
            MysqlQuery dsML = new MysqlQuery(this);
            dsML.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,b.TakeNum_");
            dsML.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B", "TranC2H");
            // Only final issue documents with status 1 whose lines are not yet complete (MLFinish_
            // 0) are read. The row counts what is still to be taken.
            dsML.add("where b.CorpNo_='%s' and h.Status_=1 and h.Final_=1", this.getCorpNo());
            dsML.add("and h.TB_='ML'and b.PartCode_='%s' and b.MLFinish_=0", escapeSql(partCode));
            if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
                dsML.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toString(),
                        new Datetime().toMonthEof().toString());
            } else {
                dsML.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                        new Datetime().toMonthEof().toString());
            }
            dsML.open();
            while (dsML.fetch()) {
                dataOut.append();
                dataOut.setValue("TBNo_", dsML.getString("TBNo_"));
                dataOut.setValue("TB_", dsML.getString("TB_"));
                // No ManageNo_ is read or written for these rows, so that field stays unset for
                // material issue entries.
                dataOut.setValue("Num_", dsML.getDouble("Num_") - dsML.getDouble("TakeNum_"));
                dataOut.setValue("UpdateUser_", dsML.getString("UpdateUser_"));
                dataOut.setValue("UpdateDate_", dsML.getDatetime("UpdateDate_"));
            }
        }


    }

    // 订单需求
    private void searchOrdNum(String partCode, DataSet dataOut) {
        // Confirmed sales orders (OD) with unfinished lines not excluded from MRP, counted as
        // ordered minus shipped. For example, Num_ 100 − OutNum_ 60 = 40.
        MysqlQuery dsOD = new MysqlQuery(this); //查订单
        dsOD.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.OutNum_,b.TBNo_,h.ManageNo_");
        dsOD.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB", "OrdH");
        dsOD.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0", "stockcwlist");
        dsOD.add("where b.CorpNo_='%s' and h.Final_=1", this.getCorpNo());
        dsOD.add("and b.Finish_=0 and h.TB_='OD' and b.PartCode_='%s'", escapeSql(partCode));
        dsOD.add("and b.MRPDisable_=0");
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            dsOD.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        } else {
            dsOD.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        }
        dsOD.open();
        while (dsOD.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsOD.getString("TBNo_"));
            dataOut.setValue("TB_", dsOD.getString("TB_"));
            dataOut.setValue("Num_", dsOD.getDouble("Num_") - dsOD.getDouble("OutNum_"));
            dataOut.setValue("UpdateUser_", dsOD.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsOD.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsOD.getString("ManageNo_"));
        }

        // Lines from TranB1B documents that are not final, have status 0 or 2, and are not linked
        // to an order. The query does not filter on document type, so every type in that table
        // qualifies.
        MysqlQuery dsBC = new MysqlQuery(this); //未关联订单号的申请单
        dsBC.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,h.ManageNo_");
        dsBC.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B", "TranB1H");
        dsBC.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0", "stockcwlist");
        dsBC.add("where b.CorpNo_='%s' and h.Status_ in (0,2) and h.Final_=0", this.getCorpNo());
        dsBC.add("and (b.OrdNo_='' or b.OrdNo_ is null) and b.PartCode_='%s'", escapeSql(partCode));
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            dsBC.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        } else {
            dsBC.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        }
        dsBC.open();
        while (dsBC.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsBC.getString("TBNo_"));
            dataOut.setValue("TB_", dsBC.getString("TB_"));
            dataOut.setValue("Num_", dsBC.getDouble("Num_"));
            dataOut.setValue("UpdateUser_", dsBC.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsBC.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsBC.getString("ManageNo_"));
        }

        // Shipment lines of type AG or LG that are not final and have no BCNo_. Their quantity is
        // written as negative, so they lower order demand.
        MysqlQuery dsAG = new MysqlQuery(this); //出货单
        dsAG.add("select h.TB_,h.UpdateUser_,h.UpdateDate_,b.Num_,b.TBNo_,h.ManageNo_");
        dsAG.add("from %s b inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B", "TranB2H");
        dsAG.add("inner join %s sl on b.CorpNo_=sl.CorpNo_ and b.CWCode_=sl.CWCode_ and sl.RepairedCW_=0", "stockcwlist");
        dsAG.add("where b.CorpNo_='%s' and h.Status_ in (0,2) and h.Final_=0", this.getCorpNo());
        dsAG.add("and h.TB_ in('AG','LG') and (b.BCNo_='' or b.BCNo_ is null) and b.PartCode_='%s'", escapeSql(partCode));
        if (CustomerList.langWangCsmCorpNos().contains(this.getCorpNo())) {
            dsAG.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -9).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        } else {
            dsAG.add("and h.TBDate_ between '%s' and '%s' ", new Datetime().inc(Datetime.DateType.Month, -6).toMonthBof().toString(),
                    new Datetime().toMonthEof().toString());
        }
        dsAG.open();
        while (dsAG.fetch()) {
            dataOut.append();
            dataOut.setValue("TBNo_", dsAG.getString("TBNo_"));
            dataOut.setValue("TB_", dsAG.getString("TB_"));
            dataOut.setValue("Num_", -dsAG.getDouble("Num_"));
            dataOut.setValue("UpdateUser_", dsAG.getString("UpdateUser_"));
            dataOut.setValue("UpdateDate_", dsAG.getDatetime("UpdateDate_"));
            dataOut.setValue("ManageNo_", dsAG.getString("ManageNo_"));
        }

        // Plugins run after all three built-in queries and work on the same dataOut, so they see
        // every order-demand row already appended.
        List<TAppPartInfo_mrpDetailImpl> pluginsList = PluginsFactory.getPluginsList(this, TAppPartInfo_mrpDetailImpl.class);
        pluginsList.forEach(item -> item.execute_searchOrdNum(this, partCode, dataOut));

    }

    /**
     * Doubles each backslash and single quote so a value can be placed inside the single-quoted
     * literals of the formatted SQL. For example, O'Neil becomes O''Neil, and a\b becomes a\\b.
     * Null is returned unchanged.
     */
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are replaced first. If quotes were doubled first, this step would not touch
        // them, but the order keeps each backslash in the input doubled exactly once.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Extension point found through PluginsFactory. Each implementation receives the handle, the
     * part code and the partly filled output for the order and purchase searches, and either
     * method can append rows.
     */
    public interface TAppPartInfo_mrpDetailImpl extends PluginsImpl {
        void execute_searchOrdNum(IHandle handle, String partCode, DataSet dataOut);

        void execute_searchPurNum(IHandle handle, String partCode, DataSet dataOut);

    }
}
