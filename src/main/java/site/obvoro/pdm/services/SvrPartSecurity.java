/*
 * Registers, searches and maintains anti-counterfeit codes held in partsecurity, along with their
 * movement records in transecurity. search lists codes with item details. download lists movement
 * rows. detail runs nine per-document-type queries, appends all their rows into dataOut and then
 * sorts the merged set by TBDate_. delete and appendHistory change single code rows. When a
 * document line is removed, changeSecurityIt clears that line's reference on every code and moves
 * later line numbers down by one in both tables. searchByLotNo loads the codes of one lot and
 * fills in item and lot details from batch caches.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.LastModified;

import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.Partbarcode;
import site.obvoro.common.core.entity.Partsecurity;
import site.obvoro.common.core.entity.TotalSecurityEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;

/**
 * Prototype scope makes Spring create a new instance on every lookup instead of sharing one.
 */
@Description("商品防伪码登记")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "李四", date = "2024-04-07")
public class SvrPartSecurity extends CustomService {

    // 转义拼入 like 条件的文本，防止 SQL 注入
    private static String escapeLike(String value) {
        // Backslashes are doubled and single quotes are doubled, so a'b\c becomes a''b\\c. Percent
        // and underscore are left as they are, so they keep their wildcard meaning inside the like
        // pattern.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 转义拼入 SQL 字符串常量的文本
    private static String escapeText(String value) {
        // Applies the same doubling as escapeLike, for values placed between '%s' quotes in
        // MysqlQuery text: O'Neil becomes O''Neil.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    // 搜索防伪码
    public boolean search() {
        // Every filter below is added only when the input head carries that field. An empty head
        // therefore returns every code of the caller's corporation.
        DataRow headIn = this.dataIn().head();
        // Both dates are read up front but are used only when DateBegin_ and DateEnd_ are both
        // present.
        Datetime dateBegin = headIn.getFastDate("DateBegin_");
        Datetime dateEnd = headIn.getFastDate("DateEnd_");

        BuildQuery f = new BuildQuery(this);
        f.byField("ps.CorpNo_", getCorpNo());
        // Each document type has a number field and a line field, and each is filtered on its own.
        // BCIt_ can be given without BCNo_, for example.
        if (headIn.hasValue("ABNo_"))
            f.byField("ps.ABNo_", headIn.getString("ABNo_"));
        if (headIn.hasValue("ABIt_"))
            f.byField("ps.ABIt_", headIn.getInt("ABIt_"));
        if (headIn.hasValue("BCNo_"))
            f.byField("ps.BCNo_", headIn.getString("BCNo_"));
        if (headIn.hasValue("BCIt_"))
            f.byField("ps.BCIt_", headIn.getInt("BCIt_"));
        if (headIn.hasValue("BGNo_"))
            f.byField("ps.BGNo_", headIn.getString("BGNo_"));
        if (headIn.hasValue("BGIt_"))
            f.byField("ps.BGIt_", headIn.getInt("BGIt_"));
        if (headIn.hasValue("AGNo_"))
            f.byField("ps.AGNo_", headIn.getString("AGNo_"));
        if (headIn.hasValue("AGIt_"))
            f.byField("ps.AGIt_", headIn.getInt("AGIt_"));
        if (headIn.hasValue("AHNo_"))
            f.byField("ps.AHNo_", headIn.getString("AHNo_"));
        if (headIn.hasValue("AHIt_"))
            f.byField("ps.AHIt_", headIn.getInt("AHIt_"));
        if (headIn.hasValue("BRNo_"))
            f.byField("ps.BRNo_", headIn.getString("BRNo_"));
        if (headIn.hasValue("BRIt_"))
            f.byField("ps.BRIt_", headIn.getInt("BRIt_"));
        if (headIn.hasValue("ALNo_"))
            f.byField("ps.ALNo_", headIn.getString("ALNo_"));
        if (headIn.hasValue("ALIt_"))
            f.byField("ps.ALIt_", headIn.getInt("ALIt_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("ps.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"i.Code_", "i.Desc_", "i.Spec_", "ps.SecurityCode_", "ps.CWCode_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("SecurityCode_"))
            f.byLink(new String[]{"ps.SecurityCode_"}, headIn.getString("SecurityCode_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("i.Desc_ like '%%%s%%'", escapeLike(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("i.Spec_ like '%%%s%%'", escapeLike(headIn.getString("Spec_"))));
        if (headIn.hasValue("Status_"))
            f.byField("ps.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("CWCode_"))
            f.byField("ps.CWCode_", headIn.getString("CWCode_"));
        // The upper bound is DateEnd_ plus one day, so codes registered at any time on the end day
        // are included. A same-day range therefore covers that whole day. If only one of the two
        // dates is given, no date filter is applied.
        if (headIn.hasValue("DateBegin_") && headIn.hasValue("DateEnd_"))
            f.byBetween("ps.AppDate_", dateBegin, dateEnd.inc(Datetime.DateType.Day, 1));
        // The OutBoxCode_ filter applies only when the caller's corporation number equals this
        // hard-coded value. For any other corporation the input field is ignored.
        if (headIn.hasValue("OutBoxCode_") && "212025".equals(getCorpNo()))
            f.byField("ps.OutBoxCode_", headIn.getString("OutBoxCode_"));
        // The left join keeps codes that have no matching PartInfo row, such as codes with an
        // empty PartCode_. Those rows come back with null Desc_, Spec_ and Unit_.
        f.add("select ps.*,i.Desc_,i.Spec_,i.Unit_ from %s ps", "partsecurity");
        f.add("left join %s i on ps.CorpNo_=i.CorpNo_ and ps.PartCode_=i.Code_", "PartInfo");

        // Any value in Sort_ puts the most recently updated codes first. Without it, rows are
        // ordered by part code.
        if (headIn.hasValue("Sort_"))
            f.setOrderText("order by ps.UpdateDate_ desc");
        else
            f.setOrderText("order by ps.PartCode_");
        f.open();

        // A query that finds no rows still returns true, with nothing appended.
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 明细搜索
    public boolean detail() {
        DataRow headIn = dataIn().head();
        Datetime dateBegin = headIn.getFastDate("DateBegin_");
        Datetime dateEnd = headIn.getFastDate("DateEnd_");
        // Each call filters one TB_ type and appends its rows to dataOut in this order. Types are
        // paired by the table that supplies the counterparty name.
        searchDetail_AB_BG(TBType.AB, headIn, dateBegin, dateEnd);
        searchDetail_AB_BG(TBType.BG, headIn, dateBegin, dateEnd);
        searchDetail_BE_AI(TBType.BE, headIn, dateBegin, dateEnd);
        searchDetail_BE_AI(TBType.AI, headIn, dateBegin, dateEnd);
        searchDetail_BC_AG(TBType.BC, headIn, dateBegin, dateEnd);
        searchDetail_BC_AG(TBType.AG, headIn, dateBegin, dateEnd);
        searchDetail_BR_AL(TBType.BR, headIn, dateBegin, dateEnd);
        searchDetail_BR_AL(TBType.AL, headIn, dateBegin, dateEnd);
        searchDetail_AH(headIn, dateBegin, dateEnd);
        // The merged rows arrive grouped by type, and sorting on TBDate_ interleaves them into one
        // timeline.
        dataOut().setSort(new String[]{"TBDate_"});
        return true;
    }

    // 下载防伪码
    public boolean download() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // Lists movement rows of one document line or code, with item details and the code's
        // current status and outer box code.
        f.byField("ts.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBNo_"))
            f.byField("ts.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("ts.It_", headIn.getInt("It_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("ts.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("ObjCode_"))
            f.byField("ts.ObjCode_", headIn.getString("ObjCode_"));
        // Status_ here is the code's status in partsecurity, not a field of the movement row.
        if(headIn.hasValue("Status_"))
            f.byField("pc.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("SecurityCode_"))
            f.byLink(new String[]{"ts.SecurityCode_"}, headIn.getString("SecurityCode_"));
        f.add("select ts.*,i.Desc_,i.Spec_,i.Unit_,pc.Status_,pc.OutBoxCode_");

        f.add("from %s ts", "transecurity");
        // Both joins are inner, so a movement row whose part is missing from PartInfo or whose
        // code is missing from partsecurity is dropped.
        f.add("inner join %s i on ts.CorpNo_=i.CorpNo_ and ts.PartCode_=i.Code_", "PartInfo");
        f.add("inner join %s pc on ts.CorpNo_=pc.CorpNo_ and ts.SecurityCode_=pc.SecurityCode_", "partsecurity");
        // Without Sort_ no order text is set, so the database decides the row order.
        if (headIn.hasValue("Sort_"))
            f.setOrderText("order by ts.UID_ desc");
        DataSet dataOut = f.open();
        dataOut().appendDataSet(dataOut);
        return true;
    }

    /**
     * Appends purchase-side movement rows of type AB or BG and takes the counterparty ShortName_
     * from supinfo as ObjName_.
     */
    private void searchDetail_AB_BG(TBType tbType, DataRow headIn, Datetime dateBegin, Datetime dateEnd) {
        BuildQuery f = new BuildQuery(this);
        f.byField("ts.CorpNo_", getCorpNo());
        // TB_ is fixed from tbType. An input TB_ adds a second equality on the same column, so a
        // different TB_ value makes this query return nothing.
        f.byField("ts.TB_", tbType.name());
        if (headIn.hasValue("DateBegin_") && headIn.hasValue("DateEnd_"))
            f.byBetween("ts.TBDate_", dateBegin, dateEnd.inc(Datetime.DateType.Day, 1));
        if (headIn.hasValue("PartCode_"))
            f.byField("ts.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"i.Desc_", "i.Spec_", "ts.Remark_", "s.ShortName_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("SecurityCode_"))
            f.byLink(new String[]{"ts.SecurityCode_"}, headIn.getString("SecurityCode_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("i.Desc_ like '%%%s%%'", escapeLike(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("i.Spec_ like '%%%s%%'", escapeLike(headIn.getString("Spec_"))));
        if (headIn.hasValue("Final_"))
            f.byField("ts.Final_", headIn.getBoolean("Final_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("ts.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("ts.It_", headIn.getInt("It_"));
        if (headIn.hasValue("TB_"))
            f.byField("ts.TB_", headIn.getString("TB_"));
        if(headIn.hasValue("Status_"))
            f.byField("pc.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("CWCode_"))
            f.byField("ts.CWCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("ObjCode_"))
            f.byField("ts.ObjCode_", headIn.getString("ObjCode_"));
        // The select list ends with a comma and is completed by the TBName_ literal added next.
        f.add("select ts.*,i.Desc_,i.Spec_,i.Unit_,pc.Status_,s.ShortName_ as ObjName_,");
        // AB rows are labelled as purchase receipts. Every other type passed in, here BG, is
        // labelled as a purchase return.
        if (TBType.AB == tbType)
            f.add("'采购进货' as TBName_");
        else
            f.add("'采购退回' as TBName_");

        f.add("from %s ts", "transecurity");
        f.add("inner join %s i on ts.CorpNo_=i.CorpNo_ and ts.PartCode_=i.Code_", "PartInfo");
        f.add("inner join %s pc on ts.CorpNo_=pc.CorpNo_ and ts.SecurityCode_=pc.SecurityCode_", "partsecurity");
        // Because of the inner join, rows whose ObjCode_ has no supinfo row for the same
        // corporation are left out.
        f.add("inner join %s s on s.CorpNo_=ts.CorpNo_ and s.Code_=ts.ObjCode_", "supinfo");
        DataSet dataOut = f.open();
        dataOut().appendDataSet(dataOut);
    }

    /**
     * Same filters as the purchase query, but for types BE and AI. The counterparty Name_ comes
     * from vipcard.
     */
    private void searchDetail_BE_AI(TBType tbType, DataRow headIn, Datetime dateBegin, Datetime dateEnd) {
        BuildQuery f = new BuildQuery(this);
        f.byField("ts.CorpNo_", getCorpNo());
        f.byField("ts.TB_", tbType.name());
        if (headIn.hasValue("DateBegin_") && headIn.hasValue("DateEnd_"))
            f.byBetween("ts.TBDate_", dateBegin, dateEnd.inc(Datetime.DateType.Day, 1));
        if (headIn.hasValue("PartCode_"))
            f.byField("ts.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"i.Desc_", "i.Spec_", "ts.Remark_", "s.Name_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("SecurityCode_"))
            f.byLink(new String[]{"ts.SecurityCode_"}, headIn.getString("SecurityCode_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("i.Desc_ like '%%%s%%'", escapeLike(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("i.Spec_ like '%%%s%%'", escapeLike(headIn.getString("Spec_"))));
        if (headIn.hasValue("Final_"))
            f.byField("ts.Final_", headIn.getBoolean("Final_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("ts.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("ts.It_", headIn.getInt("It_"));
        if (headIn.hasValue("TB_"))
            f.byField("ts.TB_", headIn.getString("TB_"));
        if(headIn.hasValue("Status_"))
            f.byField("pc.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("CWCode_"))
            f.byField("ts.CWCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("ObjCode_"))
            f.byField("ts.ObjCode_", headIn.getString("ObjCode_"));
        f.add("select ts.*,i.Desc_,i.Spec_,i.Unit_,pc.Status_,s.Name_ as ObjName_,");
        // BE is labelled as a retail shipment. The other type, AI, is labelled as a retail return.
        if (TBType.BE == tbType)
            f.add("'零售出货' as TBName_");
        else
            f.add("'零售退货' as TBName_");

        f.add("from %s ts", "transecurity");
        f.add("inner join %s i on ts.CorpNo_=i.CorpNo_ and ts.PartCode_=i.Code_", "PartInfo");
        f.add("inner join %s pc on ts.CorpNo_=pc.CorpNo_ and ts.SecurityCode_=pc.SecurityCode_", "partsecurity");
        // Rows whose ObjCode_ has no vipcard entry are excluded by this inner join.
        f.add("inner join %s s on s.CorpNo_=ts.CorpNo_ and s.Code_=ts.ObjCode_", "vipcard");

        DataSet dataOut = f.open();
        dataOut().appendDataSet(dataOut);
    }

    /**
     * Same filters again, for types BC and AG. The counterparty ShortName_ comes from cusinfo.
     */
    private void searchDetail_BC_AG(TBType tbType, DataRow headIn, Datetime dateBegin, Datetime dateEnd) {
        BuildQuery f = new BuildQuery(this);
        f.byField("ts.CorpNo_", getCorpNo());
        f.byField("ts.TB_", tbType.name());
        if (headIn.hasValue("DateBegin_") && headIn.hasValue("DateEnd_"))
            f.byBetween("ts.TBDate_", dateBegin, dateEnd.inc(Datetime.DateType.Day, 1));
        if (headIn.hasValue("PartCode_"))
            f.byField("ts.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"i.Desc_", "i.Spec_", "ts.Remark_", "s.ShortName_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("SecurityCode_"))
            f.byLink(new String[]{"ts.SecurityCode_"}, headIn.getString("SecurityCode_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("i.Desc_ like '%%%s%%'", escapeLike(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("i.Spec_ like '%%%s%%'", escapeLike(headIn.getString("Spec_"))));
        if (headIn.hasValue("Final_"))
            f.byField("ts.Final_", headIn.getBoolean("Final_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("ts.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("ts.It_", headIn.getInt("It_"));
        if (headIn.hasValue("TB_"))
            f.byField("ts.TB_", headIn.getString("TB_"));
        if(headIn.hasValue("Status_"))
            f.byField("pc.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("CWCode_"))
            f.byField("ts.CWCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("ObjCode_"))
            f.byField("ts.ObjCode_", headIn.getString("ObjCode_"));
        f.add("select ts.*,i.Desc_,i.Spec_,i.Unit_,pc.Status_,s.ShortName_ as ObjName_,");
        // BC is labelled as a sales shipment. AG is labelled as a sales return.
        if (TBType.BC == tbType)
            f.add("'销售出货' as TBName_");
        else
            f.add("'销售退货' as TBName_");

        f.add("from %s ts", "transecurity");
        f.add("inner join %s i on ts.CorpNo_=i.CorpNo_ and ts.PartCode_=i.Code_", "PartInfo");
        f.add("inner join %s pc on ts.CorpNo_=pc.CorpNo_ and ts.SecurityCode_=pc.SecurityCode_", "partsecurity");
        // Rows whose ObjCode_ is not a cusinfo code for the corporation are excluded.
        f.add("inner join %s s on s.CorpNo_=ts.CorpNo_ and s.Code_=ts.ObjCode_", "cusinfo");

        DataSet dataOut = f.open();
        dataOut().appendDataSet(dataOut);
    }

    /**
     * Same filters again, for types BR and AL. The counterparty Name_ comes from dept.
     */
    private void searchDetail_BR_AL(TBType tbType, DataRow headIn, Datetime dateBegin, Datetime dateEnd) {
        BuildQuery f = new BuildQuery(this);
        f.byField("ts.CorpNo_", getCorpNo());
        f.byField("ts.TB_", tbType.name());
        if (headIn.hasValue("DateBegin_") && headIn.hasValue("DateEnd_"))
            f.byBetween("ts.TBDate_", dateBegin, dateEnd.inc(Datetime.DateType.Day, 1));
        if (headIn.hasValue("PartCode_"))
            f.byField("ts.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"i.Desc_", "i.Spec_", "ts.Remark_", "s.Name_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("SecurityCode_"))
            f.byLink(new String[]{"ts.SecurityCode_"}, headIn.getString("SecurityCode_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("i.Desc_ like '%%%s%%'", escapeLike(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("i.Spec_ like '%%%s%%'", escapeLike(headIn.getString("Spec_"))));
        if (headIn.hasValue("Final_"))
            f.byField("ts.Final_", headIn.getBoolean("Final_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("ts.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("ts.It_", headIn.getInt("It_"));
        if (headIn.hasValue("TB_"))
            f.byField("ts.TB_", headIn.getString("TB_"));
        if(headIn.hasValue("Status_"))
            f.byField("pc.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("CWCode_"))
            f.byField("ts.CWCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("ObjCode_"))
            f.byField("ts.ObjCode_", headIn.getString("ObjCode_"));
        f.add("select ts.*,i.Desc_,i.Spec_,i.Unit_,pc.Status_,s.Name_ as ObjName_,");
        // BR is labelled as a stock loss. AL is labelled as a disassembly.
        if (TBType.BR == tbType)
            f.add("'库存报损' as TBName_");
        else
            f.add("'库存拆装' as TBName_");

        f.add("from %s ts", "transecurity");
        f.add("inner join %s i on ts.CorpNo_=i.CorpNo_ and ts.PartCode_=i.Code_", "PartInfo");
        f.add("inner join %s pc on ts.CorpNo_=pc.CorpNo_ and ts.SecurityCode_=pc.SecurityCode_", "partsecurity");
        // Rows whose ObjCode_ has no dept entry are excluded by this inner join.
        f.add("inner join %s s on s.CorpNo_=ts.CorpNo_ and s.Code_=ts.ObjCode_", "dept");
        DataSet dataOut = f.open();
        dataOut().appendDataSet(dataOut);
    }

    /**
     * Handles the single type AH with no counterparty join. Its rows carry no ObjName_, and free
     * text cannot match a counterparty name.
     */
    private void searchDetail_AH(DataRow headIn, Datetime dateBegin, Datetime dateEnd) {
        BuildQuery f = new BuildQuery(this);
        f.byField("ts.CorpNo_", getCorpNo());
        f.byField("ts.TB_", TBType.AH.name());
        if (headIn.hasValue("DateBegin_") && headIn.hasValue("DateEnd_"))
            f.byBetween("ts.TBDate_", dateBegin, dateEnd.inc(Datetime.DateType.Day, 1));
        if (headIn.hasValue("PartCode_"))
            f.byField("ts.PartCode_", headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"i.Desc_", "i.Spec_", "ts.Remark_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("SecurityCode_"))
            f.byLink(new String[]{"ts.SecurityCode_"}, headIn.getString("SecurityCode_"));
        if (headIn.hasValue("Desc_"))
            f.byParam(String.format("i.Desc_ like '%%%s%%'", escapeLike(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            f.byParam(String.format("i.Spec_ like '%%%s%%'", escapeLike(headIn.getString("Spec_"))));
        if (headIn.hasValue("Final_"))
            f.byField("ts.Final_", headIn.getBoolean("Final_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("ts.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("ts.It_", headIn.getInt("It_"));
        if (headIn.hasValue("TB_"))
            f.byField("ts.TB_", headIn.getString("TB_"));
        if(headIn.hasValue("Status_"))
            f.byField("pc.Status_", headIn.getInt("Status_"));
        if (headIn.hasValue("CWCode_"))
            f.byField("ts.CWCode_", headIn.getString("CWCode_"));
        if (headIn.hasValue("ObjCode_"))
            f.byField("ts.ObjCode_", headIn.getString("ObjCode_"));
        // Unlike the other detail queries, the transfer label is fixed, because only one type is
        // queried.
        f.add("select ts.*,i.Desc_,i.Spec_,i.Unit_,pc.Status_,'库存调拨' as TBName_");

        f.add("from %s ts", "transecurity");
        f.add("inner join %s i on ts.CorpNo_=i.CorpNo_ and ts.PartCode_=i.Code_", "PartInfo");
        f.add("inner join %s pc on ts.CorpNo_=pc.CorpNo_ and ts.SecurityCode_=pc.SecurityCode_", "partsecurity");

        DataSet dataOut = f.open();
        dataOut().appendDataSet(dataOut);
    }


    // 删除防伪码
    public boolean delete() throws DataValidateException, WorkingException {
        // Each input row names one code to delete, and the rows are processed in order.
        DataSet dataIn = dataIn();
        // Stops the call when no rows are passed in.
        DataValidateException.stopRun("传入参数不允许为空！", dataIn.eof());

        // One query object is reused and cleared before each code is looked up.
        MysqlQuery ds = new MysqlQuery(this);
        // first() rewinds the input so that the fetch loop visits every row from the start.
        dataIn.first();
        while (dataIn.fetch()) {
            String securityCode = dataIn.getString("SecurityCode_");

            ds.clear();
            ds.add("select * from %s", "partsecurity");
            ds.add("where CorpNo_='%s' and SecurityCode_='%s'", getCorpNo(), escapeText(securityCode));
            ds.open();
            // A code is deleted only if it exists, has Status_ 0 and has an empty PartCode_. The
            // first code that fails throws, and the codes before it in this loop have already been
            // deleted.
            if (ds.eof())
                throw new WorkingException(String.format("防伪码 %s 不存在，无法删除！", securityCode));
            if (ds.getInt("Status_") != 0)
                throw new WorkingException(String.format("防伪码 %s 不是未使用状态，不允许删除！", securityCode));
            if (!"".equals(ds.getString("PartCode_")))
                throw new WorkingException(String.format("防伪码 %s 对应料号不为空，不允许删除！", securityCode));
            // Deletes the single matched row through the open query.
            ds.delete();
        }
        return true;
    }

    //手工追加防伪码
    public boolean appendHistory() throws DataValidateException, PartNotFindException, WorkingException {
        // Adds one code by hand, already bound to a part, with status 2.
        DataRow headIn = this.dataIn().head();
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
        // The trimmed code is both checked and stored, so "  X1 " is saved as X1.
        String securityCode = headIn.getString("SecurityCode_").trim();
        DataValidateException.stopRun("防伪码不允许为空！", Utils.isEmpty(securityCode));

        // The part must exist in PartinfoEntity, otherwise PartNotFindException is thrown before
        // anything is written.
        EntityQuery.findOne(this, PartinfoEntity.class, new String[]{partCode})
                .orElseThrow(() -> new PartNotFindException(partCode));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        ds.add("where CorpNo_='%s' and SecurityCode_='%s'", new Object[]{getCorpNo(), escapeText(securityCode)});
        ds.open();
        // An existing code for the corporation is rejected rather than overwritten.
        if (!ds.eof())
            throw new WorkingException("防伪码已存在：" + securityCode);
        ds.append();
        ds.setValue("CorpNo_", getCorpNo());
        ds.setValue("PartCode_", partCode);
        ds.setValue("SecurityCode_", securityCode);
        // The row is stored with Status_ 2 right away, and both the update and registration fields
        // record the current user and time.
        ds.setValue("Status_", 2);
        ds.setValue("UpdateUser_", getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();
        return true;
    }

    // 删除单据明细，更新防伪码扫描记录中的序号
    @DataValidates({
            @DataValidate("TBNo_"),
            @DataValidate("It_"),
            @DataValidate("TB_")
    })
    @Description("删除单据明细，更新防伪码扫描记录中的序")
    public DataSet changeSecurityIt(IHandle handle, DataRow headIn) {
        // The line number is kept as a string. It is compared as text for the exact match and
        // parsed as an int for the greater-than test.
        String tbNo = headIn.getString("TBNo_");
        String it = headIn.getString("It_");
        // valueOf throws IllegalArgumentException for an unknown TB_. name() gives the column
        // prefix, so AB selects ABNo_ and ABIt_.
        String tb = TBType.valueOf(headIn.getString("TB_")).name();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partsecurity");
        // Only codes whose column for this type points at the document are loaded, ordered by that
        // type's line column.
        ds.add("where CorpNo_='%s' and %sNo_='%s'", getCorpNo(), tb, escapeText(tbNo));
        ds.add("order by %sIt_", tb);
        ds.open();
        // Every loaded row is edited and posted, including rows on earlier lines that are left
        // unchanged, so all of them get new UpdateUser_ and UpdateDate_ values.
        while (ds.fetch()) {
            ds.edit();
            // The matching Partbarcode is looked up by security code for every row, because both
            // branches below may need it.
            EntityOne<Partbarcode> one = EntityOne.open(this, Partbarcode.class, new String[]{ds.getString("SecurityCode_")});
            if (it.equals(ds.getString(String.format("%sIt_", tb)))) {
                ds.setValue(String.format("%sNo_", tb), "");
                ds.setValue(String.format("%sIt_", tb), 0);
                // AB returns the code to unused: part, CWCode_ and status are cleared and the
                // barcode row is deleted. BG sets Status_ 1. AG sets Status_ 2 only when
                // Utils.copy(tbNo, 1, 2) equals AI. BC sets Status_ 1 only when it equals BE.
                if (tb.equals(TBType.AB.name())) {
                    ds.setValue("PartCode_", "");
                    ds.setValue("CWCode_", "");
                    ds.setValue("Status_", 0);
                    if (one.isPresent()) {
                        one.delete();
                    }
                } else if (tb.equals(TBType.BG.name()))
                    ds.setValue("Status_", 1);
                else if (tb.equals(TBType.AG.name()) && TBType.AI.name().equals(Utils.copy(tbNo, 1, 2)))
                    ds.setValue("Status_", 2);
                else if (tb.equals(TBType.AL.name())) {
                    // For AL, part and CWCode_ are cleared only when ALType_ is "in". ALType_
                    // itself is always cleared.
                    if ("in".equals(ds.getString("ALType_"))) {
                        ds.setValue("PartCode_", "");
                        ds.setValue("CWCode_", "");
                    }
                    ds.setValue("ALType_", "");
                } else if (tb.equals(TBType.BC.name()) && TBType.BE.name().equals(Utils.copy(tbNo, 1, 2)))
                    ds.setValue("Status_", 1);
            } else if (ds.getInt(String.format("%sIt_", tb)) > Integer.parseInt(it)) {
                // Later lines move down by one to close the gap left by the removed line.
                ds.setValue(String.format("%sIt_", new Object[]{tb}), ds.getInt(String.format("%sIt_", tb)) - 1);
                if (tb.equals(TBType.AB.name()) && one.isPresent()) {
                    // For AB, the barcode's It_ follows the new value, which is read back from ds
                    // after the decrement.
                    one.update(item -> item.setIt_(ds.getInt(String.format("%sIt_", tb))));
                }
            }
            // These audit fields are set on every row, whichever branch ran.
            ds.setValue("UpdateUser_", getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }

        //删除流转记录中的序号
        MysqlQuery ds2 = new MysqlQuery(this);
        // The second pass matches movement rows by TBNo_ alone, without TB_, and applies the same
        // delete-and-shift to the It_ column.
        ds2.add("select * from %s", "transecurity");
        ds2.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), escapeText(tbNo));
        ds2.add("order by It_");
        ds2.open();
        while (ds2.fetch()) {
            // The row on the removed line is deleted. Rows after it are decremented, and earlier
            // rows are not touched.
            if (it.equals(ds2.getString("It_")))
                ds2.delete();
            else if (ds2.getInt("It_") > Integer.parseInt(it)) {
                ds2.edit();
                ds2.setValue("It_", ds2.getInt("It_") - 1);
                ds2.post();
            }
        }
        // Returns an empty result with state 1 to report success.
        return new DataSet().setState(1);
    }

    public DataSet searchByLotNo(IHandle handle,DataRow headIn) {
        // LotNo_ is always filtered. A status of 0 selects only codes with Status_ 0, and any
        // other status value selects every code whose Status_ is not 0.
        EntityMany<Partsecurity> many = EntityMany.open(handle, Partsecurity.class, (Consumer<SqlWhere>) where -> {
            where.eq("LotNo_", headIn.getString("lotNo"));

            if (headIn.hasValue("status")) {
                var status = headIn.getInt("status");
                if (status == 0)
                    where.eq("Status_", 0);
                else
                    where.neq("Status_", 0);
            }
        });
        // Desc_, Spec_, Unit_ and the export fields are set on this data set row by row as the
        // loop fetches.
        var query = many.dataSet().disableStorage();

        // The batch caches serve per-row lookups by part code and by lot number inside the loop.
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<TotalSecurityEntity> totalList = EntityQuery.findBatch(handle, TotalSecurityEntity.class);
        while (query.fetch()) {
            String partCode = query.getString("PartCode_");
            // If the part is not found, Desc_, Spec_ and Unit_ are left unset on that row.
            partList.get(partCode).ifPresent(item -> {
                query.setValue("Desc_", item.getDesc_());
                query.setValue("Spec_", item.getSpec_());
                query.setValue("Unit_", item.getUnit_());
            });
            // Only export requests get Remark_ and a verification address. With site S,
            // corporation C and code K, the address is S/C/verify?c=K.
            if (headIn.hasValue("isExport")) {
                String lotNo = query.getString("LotNo_");
                totalList.get(lotNo).ifPresent(item -> {
                    query.setValue("Remark_", item.getRemark_());
                    query.setValue("Site_", String.format("%s/%s/verify?c=%s", item.getSite_(), handle.getCorpNo(),
                            query.getString("SecurityCode_")));
                });
            }
        }
        // Returns the enriched rows marked as successful.
        return query.setOk();
    }

    public static void main(String[] args) {
        // Running this class directly passes it to ServiceSign.buildSourceCode.
        ServiceSign.buildSourceCode(SvrPartSecurity.class);
    }


}
