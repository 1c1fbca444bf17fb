/*
 * Maintains a per-company, per-year plan table of part targets (t_part_period_target), one row per
 * corporation, year and part code. The service methods read the year from the request head and the
 * part codes from the request rows. Each method then works on the matching plan rows: it lists
 * them, lists parts not yet planned, adds, imports, edits, deletes, or sets their Final_ flag.
 * Once a row has Final_ set, save and importBatchExcel refuse to change it, so updateFnl with a
 * false Final_ must run before such a row can be edited again.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

/**
 * 商品年度规划
 *
 */
@Component
@Scope("prototype")
public class SvrPartPeriodTarget extends CustomService {

    /**
     * Returns the plan rows for one year, joined to part details and stock figures; with no Year_
     * it sets a message and returns false instead of throwing.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        String year = headIn.getString("Year_");
        if (Utils.isEmpty(year)) {
            this.dataOut().setMessage("查询年份不允许为空！");
            return false;
        }
        BuildQuery bq = new BuildQuery(this);
        // The corporation filter comes from the session, never from the request, so one company
        // cannot read another's plan rows.
        bq.byField("pd.CorpNo_", this.getCorpNo());
        bq.byField("pd.Year_", year);
        if (headIn.hasValue("SearchText_")) {
            // The search text is matched against the part code, description and spec together.
            bq.byLink(new String[]{"pd.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Brand_"))
            bq.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("Class1_"))
            bq.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            bq.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            bq.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Status_")) {
            bq.byField("pd.Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            bq.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // Unlike the other filters, Final_ is always applied, so a caller gets either approved or
        // unapproved rows and never both at once.
        bq.byField("pd.Final_", headIn.getBoolean("Final_"));
        bq.add("select pd.*,pi.Desc_,pi.Spec_,pi.Unit_,ps.Stock_,ps.PurNum_,ps.MakeNum_");
        bq.add("from %s pd", "t_part_period_target");
        // Both joins are inner joins, so a plan row is left out of the result when its part has no
        // PartInfo row or no PartStock row.
        bq.add("inner join %s pi on pd.CorpNo_=pi.CorpNo_ and pd.PartCode_=pi.Code_", "PartInfo");
        bq.add("inner join %s ps on pd.CorpNo_=ps.CorpNo_ and pd.PartCode_=ps.Code_", "PartStock");
        bq.setOrderText("order by pd.AppDate_ desc");
        bq.openReadonly();
        this.dataOut().appendDataSet(bq.dataSet());
        return true;
    }


    /**
     * Lists candidate parts for the year, meaning those that do not yet have a plan row. Its
     * results feed append, which creates the missing rows.
     */
    public boolean searchPart() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String year = headIn.getString("Year_");
        DataValidateException.stopRun("查询年份不允许为空！", Utils.isEmpty(year));
        BuildQuery bq = new BuildQuery(this);
        bq.byField("pi.CorpNo_", getCorpNo());
        // Parts are skipped when Used_ is 2 or more, UPControl_ is below -1 or Classify_ is 1;
        // importBatchExcel also rejects Classify_ 1.
        bq.byParam("pi.Used_<2");
        bq.byParam("pi.UPControl_>-1");
        bq.byParam("pi.Classify_<>1");
        if (headIn.hasValue("Brand_"))
            bq.byField("pi.Brand_", headIn.getString("Brand_"));
        if (headIn.hasValue("SearchText_")) {
            // If the search text converts to a non-empty list, the parts are matched exactly by
            // code. Otherwise a fuzzy match runs over code, description, spec and PYCode_.
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0)
                bq.byRange("pi.Code_", items.toArray(new String[items.size()]));
            else
                bq.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_", "pi.PYCode_"}, headIn.getString("SearchText_"));
        }
        // Only YMFrom is checked for a value, but YMTo is read as the upper bound of the
        // PushMonth_ range as well.
        if (headIn.hasValue("YMFrom")) {
            bq.byBetween("pi.PushMonth_", headIn.getInt("YMFrom"), headIn.getInt("YMTo"));
        }
        if (headIn.hasValue("Class1_"))
            bq.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            bq.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            bq.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("MaxRecord_")) {
            bq.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // Hides every part that already has a row for this corporation and year. Both values go
        // through escapeSql because they are pasted straight into the SQL text.
        bq.byParam(String.format("not exists(select * from %s where CorpNo_='%s' and Year_='%s' and PartCode_=pi.Code_)", "t_part_period_target", escapeSql(getCorpNo()), escapeSql(year)));
        bq.add("select pi.* from %s pi", "PartInfo");
        bq.setOrderText("order by pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_");
        bq.openReadonly();
        this.dataOut().appendDataSet(bq.dataSet());
        return true;
    }

    /**
     * Updates the quantity and date fields of existing plan rows only. It throws on the first row
     * that is missing or already approved, and the rows before that one have already been posted
     * by the loop.
     */
    public boolean save() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String year = headIn.getString("Year_");
        DataValidateException.stopRun("年份不允许为空！", Utils.isEmpty(year));

        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");

            // The same query object is reused for every input row, so clear() removes the previous
            // row's SQL before the new one is built.
            ds.clear();
            ds.add("select * from %s", "t_part_period_target");
            ds.add("where CorpNo_='%s' and Year_='%s' and PartCode_='%s'", escapeSql(getCorpNo()), escapeSql(year), escapeSql(partCode));
            ds.open();
            if (ds.eof()) {
                throw new WorkingException("商品还未添加，无法修改！" + partCode);
            }
            if (ds.getBoolean("Final_")) {
                throw new WorkingException("商品已审核，不允许修改！" + partCode);
            }
            // AnnualNum_, SaleDays_, SaleDate_ and FinishDate_ are overwritten from the input row.
            // Status_ and the approval flag stay untouched.
            ds.edit();
            ds.setValue("AnnualNum_", dataIn.getDouble("AnnualNum_"));
            ds.setValue("SaleDays_", dataIn.getInt("SaleDays_"));
            ds.setValue("SaleDate_", dataIn.getFastDate("SaleDate_"));
            ds.setValue("FinishDate_", dataIn.getFastDate("FinishDate_"));
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new FastDate());
            ds.post();
        }
        return true;

    }

    /**
     * Deletes the plan rows for the listed part codes. Codes with no row are skipped silently, and
     * Final_ is not checked here.
     */
    public boolean delete() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String year = headIn.getString("Year_");
        DataValidateException.stopRun("年份不允许为空！", Utils.isEmpty(year));

        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            ds.clear();
            ds.add("select * from %s", "t_part_period_target");
            ds.add("where CorpNo_='%s' and Year_='%s' and PartCode_='%s'", escapeSql(getCorpNo()), escapeSql(year), escapeSql(partCode));
            ds.open();
            if (ds.eof()) {
                continue;
            }
            ds.delete();
        }
        return true;
    }

    /**
     * Sets or clears the approval flag on the listed rows, using the single Final_ value from the
     * request head for all of them.
     */
    public boolean updateFnl() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String year = headIn.getString("Year_");
        DataValidateException.stopRun("年份不允许为空！", Utils.isEmpty(year));

        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("传入数据为空！", dataIn.eof());
        //检查权限信息
        boolean fnl = headIn.getBoolean("Final_");
        // Approving needs the "finish" right on base.product.manage, while un-approving needs the
        // "cancel" right. The check runs once, before any row is touched.
        if (fnl)
            DataValidateException.stopRun("您没有审核权限，无法进行审核！", !SecurityPolice.check(this, "base.product.manage", "finish"));
        else
            DataValidateException.stopRun("您没有反审核权限，无法进行反审核！", !SecurityPolice.check(this, "base.product.manage", "cancel"));

        MysqlQuery ds = new MysqlQuery(this);
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            ds.clear();
            ds.add("select * from %s", "t_part_period_target");
            ds.add("where CorpNo_='%s' and Year_='%s' and PartCode_='%s'", escapeSql(getCorpNo()), escapeSql(year), escapeSql(partCode));
            ds.open();
            // A missing row aborts the whole call with an exception, unlike delete, which skips
            // it.
            if (ds.eof()) {
                throw new WorkingException("商品还未添加，无法修改！" + partCode);
            }
            ds.edit();
            ds.setValue("Final_", fnl);
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new FastDate());
            ds.post();
        }
        return true;
    }

    /**
     * Creates empty plan rows for the listed part codes, and rows that already exist are left as
     * they are. Status_ comes from the request head, so all new rows get the same status.
     */
    public boolean append() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataRow headIn = this.dataIn().head();
        String year = headIn.getString("Year_");
        DataValidateException.stopRun("年份不允许为空！", Utils.isEmpty(year));

        MysqlQuery ds = new MysqlQuery(this);
        // Moves the cursor back to the first record so the loop does not depend on where an
        // earlier read of the data set left it.
        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            ds.clear();
            ds.add("select * from %s", "t_part_period_target");
            ds.add("where CorpNo_='%s' and Year_='%s' and PartCode_='%s'", escapeSql(getCorpNo()), escapeSql(year), escapeSql(partCode));
            ds.open();
            // Only new rows are written, so calling append twice with the same codes adds nothing
            // the second time.
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("Year_", year);
                ds.setValue("PartCode_", partCode);
                ds.setValue("Status_", headIn.getInt("Status_"));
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
     * Inserts or updates plan rows from imported lines. Every part code must exist in PartInfo and
     * must not have Classify_ 1. An approved row stops the import at that line.
     */
    public boolean importBatchExcel() throws PartNotFindException, DataValidateException, WorkingException {
        DataSet dataIn = this.dataIn();
        DataRow headIn = this.dataIn().head();
        String year = headIn.getString("Year_");
        DataValidateException.stopRun("年份不允许为空！", Utils.isEmpty(year));

        dataIn.first();
        while (dataIn.fetch()) {
            String partCode = dataIn.getString("PartCode_");
            // An unknown part code throws PartNotFindException, which stops the import before this
            // line is written.
            PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode).orElseThrow(() -> new PartNotFindException(partCode));
            if (item.getClassify_() == 1) {
                throw new WorkingException(String.format("料号 %s 为型号商品，不允许导入!", partCode));
            }

            // A new query object is built for each line here, unlike save, which reuses one with
            // clear().
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "t_part_period_target");
            ds.add("where CorpNo_='%s' and Year_='%s' and PartCode_='%s'", escapeSql(getCorpNo()), escapeSql(year), escapeSql(partCode));
            ds.open();
            // AppUser_ and AppDate_ are set only when the row is created, so re-importing the same
            // part keeps the original applicant and date.
            if (ds.eof()) {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("PartCode_", partCode);
                ds.setValue("Year_", year);

                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
            } else {
                if (ds.getBoolean("Final_")) {
                    throw new WorkingException("商品已审核，不允许导入！" + partCode);
                }
                ds.edit();
            }
            // Unlike append, Status_ comes from each imported line, and both new and edited rows
            // get the same set of field values.
            ds.setValue("Status_", dataIn.getInt("Status_"));
            ds.setValue("SaleDate_", dataIn.getFastDate("SaleDate_"));
            ds.setValue("AnnualNum_", dataIn.getDouble("AnnualNum_"));
            ds.setValue("SaleDays_", dataIn.getInt("SaleDays_"));
            ds.setValue("FinishDate_", dataIn.getFastDate("FinishDate_"));
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        return true;
    }

    /**
     * Makes a value usable inside a single-quoted SQL literal by doubling backslashes and single
     * quotes. For example, O'Neil becomes O''Neil and a\b becomes a\\b. A null value is returned
     * unchanged.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
