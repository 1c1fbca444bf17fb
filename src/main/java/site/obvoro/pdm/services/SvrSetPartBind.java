/*
 * Manages which parts are bundled with a main part in the partbind table, always scoped to the
 * caller's company. search lists parts already bound to a main code with their PartInfo details,
 * while download lists candidate parts not yet bound, filtered by the request head. bind inserts
 * only codes not already present and cancel deletes the requested codes. Both pass each affected
 * row to PushMallB2C while it is the current row: right after the insert, or right before the
 * delete.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.core.other.PushMallB2C;
import site.obvoro.common.stock.services.TAppPartStock;

@Description("商品捆绑设置")
@Component
@Scope("prototype")
public class SvrSetPartBind extends CustomService {

    /**
     * 查询主商品已绑定的商品
     */
    public boolean search() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String mainCode = headIn.getString("MainCode_");
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(mainCode));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select pb.BindCode_,p.Desc_,p.Spec_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.Unit_,p.SalesStatus_,p.Classify_");
        ds.add("from %s pb", "partbind");
        // Inner join: a binding whose BindCode_ has no PartInfo row in the same company is not
        // returned.
        ds.add("inner join %s p on p.CorpNo_=pb.CorpNo_ and p.Code_=pb.BindCode_", "PartInfo");
        ds.add("where pb.CorpNo_='%s' and pb.MainCode_='%s'", getCorpNo(), mainCode);
        ds.open();

        dataOut().appendDataSet(ds);
        return true;
    }

    /**
     * Returns parts of the caller's company that could be bound to PartCode_: not PartCode_
     * itself, Used_ below 2, matching any given brand, class, text, description or spec, and not
     * already bound to it.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery bq = new BuildQuery(this);

        //子查询，检索条件
        BuildQuery bq1 = new BuildQuery(this);
        bq1.byField("CorpNo_", this.getCorpNo());
        bq1.byField("MainCode_", headIn.getString("PartCode_"));
        // Correlates the subquery with the outer PartInfo row, so the not exists condition below
        // drops every part already bound to PartCode_.
        bq1.byParam("BindCode_=pi.Code_");
        bq1.add("select BindCode_ from %s", "partbind");

        bq.byField("pi.CorpNo_", this.getCorpNo());
        // PartCode_ goes through escapeLiteral because it is spliced into the condition text
        // directly rather than passed through byField.
        bq.byParam(String.format("pi.Code_<>'%s' and pi.Used_<2", escapeLiteral(headIn.getString("PartCode_"))));
        if (headIn.hasValue("Brand_")) {
            bq.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Class1_")) {
            bq.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            bq.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            bq.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = ObvoroCommon.stringAsList(headIn.getString("SearchText_"));
            // A non-empty list from SearchText_ is treated as exact part codes matched with
            // byRange; otherwise the raw text, with asterisks removed, becomes a condition built
            // by TAppPartStock.AddSearch.
            if (items.size() > 0) {
                bq.byRange("pi.Code_", items.toArray(new String[]{}));
            } else {
                String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
                bq.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
            }
        }
        if (headIn.hasValue("Desc_")) {
            // %% yields a literal percent sign, so Desc_ "bolt" becomes like '%bolt%', a substring
            // match.
            bq.byParam(String.format("pi.Desc_ like '%%%s%%'", escapeLiteral(headIn.getString("Desc_"))));
        }
        if (headIn.hasValue("Spec_")) {
            bq.byParam(String.format("pi.Spec_ like '%%%s%%'", escapeLiteral(headIn.getString("Spec_"))));
        }
        if (headIn.hasValue("MaxRecord_")) {
            bq.setMaximum(headIn.getInt("MaxRecord_"));
        }
        bq.byParam(String.format("not exists(%s)", bq1.getCommandText()));
        bq.add("select pi.Code_,pi.Desc_,pi.Spec_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Unit_,pi.SalesStatus_,pi.Classify_");
        bq.add("from %s pi", "PartInfo");
        // Converting each column to gbk makes MySQL order the Chinese text by its GBK encoding
        // rather than by the column's own collation.
        bq.setOrderText("order by convert(pi.Brand_ using gbk),convert(pi.Class1_ using gbk),convert(pi.Class2_ using gbk),convert(pi.Class3_ using gbk),convert(pi.Desc_ using gbk),convert(pi.Spec_ using gbk)");
        bq.openReadonly();

        dataOut().appendDataSet(bq.dataSet());
        return true;
    }

    /**
     * Doubles each backslash and each single quote, e.g. O'Neil becomes O''Neil, so the value
     * stays inside a quoted SQL literal. A null value becomes an empty string.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    public boolean bind() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataSet dataIn = dataIn();

        String mainCode = headIn.getString("MainCode_");
        DataValidateException.stopRun("主商品料号不允许为空！", Utils.isEmpty(mainCode));
        // eof() on the whole input means there are no body rows carrying BindCode_.
        DataValidateException.stopRun("绑定商品数据不允许为空！", dataIn.eof());

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partbind");
        ds.add("where CorpNo_='%s' and MainCode_='%s'", getCorpNo(), mainCode);
        // All existing bindings of the main code are loaded once so that locate can check each
        // incoming code in memory.
        ds.open();

        dataIn.first();
        while (dataIn.fetch()) {
            // Codes already bound are skipped. A code repeated in the input is also skipped,
            // because its appended row is already in ds when locate runs again.
            if (!ds.locate("BindCode_", dataIn.getString("BindCode_"))) {
                ds.append();
                ds.setValue("CorpNo_", getCorpNo());
                ds.setValue("MainCode_", mainCode);
                ds.setValue("BindCode_", dataIn.getString("BindCode_"));
                ds.setValue("AppUser_", getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
                // Pushed after post so the mall receives the saved row.
                PushMallB2C.appendPartBind(this.getSession(), ds.current());
            }
        }

        return true;
    }

    public boolean cancel() throws DataValidateException {
        DataRow headIn = dataIn().head();
        DataSet dataIn = dataIn();

        String mainCode = headIn.getString("MainCode_");
        DataValidateException.stopRun("主商品料号不允许为空！", Utils.isEmpty(mainCode));
        DataValidateException.stopRun("取消绑定商品数据不允许为空！", dataIn.eof());

        // Collects every BindCode_ in the body; the eof check above ensures the list is not empty.
        List<String> items = new ArrayList<>();
        while (dataIn.fetch()) {
            items.add(dataIn.getString("BindCode_"));
        }

        BuildQuery builder = new BuildQuery(this);
        builder.byField("CorpNo_", this.getCorpNo());
        builder.byField("MainCode_", mainCode);
        builder.byRange("BindCode_", items.toArray(new String[]{}));
        builder.add("select * from %s", "partbind");
        MysqlQuery ds = builder.open();
        while (ds.fetch()) {
            // The mall delete is pushed before ds.delete(), while the row is still current.
            PushMallB2C.deletePartBind(getSession(), ds.current());
            ds.delete();
        }

        return true;
    }

}
