/*
 * Stores and serves one company's image records in the "enclosure" table: listing, adding,
 * editing, loading and deleting rows, plus six advertisement slots that are kept under Source_
 * names. Every query filters on the caller's CorpNo_, so each method sees only the current
 * company's rows. The methods share no instance state. Each one builds its own MysqlQuery or
 * BuildQuery, and DataValidateException.stopRun aborts a call before any write when a check fails.
 * salesSearch and salesSearchBySource read and write the service's own dataIn/dataOut. The other
 * methods take explicit DataSets and return IStatus.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IStatus;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SvrImage extends CustomService {

    /**
     * Running the class directly passes it to ServiceSign.buildSourceCode.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrImage.class);
    }

    @Description("图片管理 查询促销类型广告")
    public boolean salesSearch() {
        var bq = new BuildQuery(this);
        // These six column names are also the only Source_ values that salesAppendUrl accepts and
        // that getSource produces, so adding a slot means editing all three places.
        String[] source = {"ToppingUrl_", "NewProUrl_", "HotMeltUrl_",
                "SaleUrl_", "ClassicsUrl_", "PromotionUrl_"};
        bq.byField("CorpNo_", this.getCorpNo());
        // Source_ is limited to the six names above, so ordinary image rows with other sources are
        // left out.
        bq.byRange("Source_", source);
        bq.add("select * from  %s", "enclosure");
        bq.setOrderText("order by SrcType_");

        bq.open();
        var ds = bq.dataSet();
        super.dataOut().appendDataSet(ds);
        return true;
    }

    public boolean salesSearchBySource() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        // stopRun throws when its condition is true, so the query never runs without Source_.
        DataValidateException.stopRun("Source_不允许为空！", !headIn.hasValue("Source_"));
        String source = headIn.getString("Source_");
        var mq = new MysqlQuery(this);
        // The label is translated before it is quoted. For example "特价" becomes SaleUrl_, and an
        // unrecognised label becomes an empty string.
        mq.add("select * from %s where CorpNo_='%s' and Source_='%s'", "enclosure", this.getCorpNo(),
                getSource(source));
        mq.open();
        super.dataOut().appendDataSet(mq);
        return true;
    }

    /**
     * Maps the six Chinese slot labels to their column names; any other text, including an empty
     * string, falls to the default "".
     */
    private static String getSource(String source) {
        return switch (source) {
            case "置顶" -> "ToppingUrl_";
            case "新品" -> "NewProUrl_";
            case "热销" -> "HotMeltUrl_";
            case "特价" -> "SaleUrl_";
            case "经典" -> "ClassicsUrl_";
            case "促销" -> "PromotionUrl_";
            default -> "";
        };
    }

    /**
     * Doubles backslashes and single quotes so that the value stays inside one single-quoted SQL
     * literal. For example O'Ne\il becomes O''Ne\\il.
     */
    private static String escapeText(String value) {
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    @Description("图片管理 查询图片")
    public IStatus search(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        // Only SrcType_ is required. Source_ and UrlType_ are optional filters, each appended as a
        // further "and" clause when present.
        DataValidateException.stopRun("来源类型不允许为空!", !headIn.hasValue("SrcType_"));
        String source = headIn.getString("Source_");
        int srcType = headIn.getInt("SrcType_");
        var cdsTmp = new MysqlQuery(this);
        // SrcType_ is formatted with %d, so it goes into the SQL as a bare integer.
        cdsTmp.add("select * from %s where CorpNo_='%s' and SrcType_=%d", "enclosure", this.getCorpNo(), srcType);
        if (headIn.hasValue("Source_")) {
            cdsTmp.add("and Source_='%s'", escapeText(source));
        }
        if (headIn.hasValue("UrlType_")) {
            // The int is formatted with %s, so a value of 2 yields "and UrlType_=2".
            cdsTmp.add("and UrlType_=%s", headIn.getInt("UrlType_"));
        }
        cdsTmp.open();
        dataOut.appendDataSet(cdsTmp);
        return this.success();
    }

    @Description("图片管理 添加图片")
    public IStatus append(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        // All rows are inserted under one transaction. commit is reached only after every body row
        // has been posted.
        try (Transaction tx = new Transaction(this)) {
            // An empty dataIn has eof true, so at least one body row, one per uploaded file, is
            // required.
            DataValidateException.stopRun("上传的文件不允许为空!", dataIn.eof());
            DataRow headIn = dataIn.head();
            DataValidateException.stopRun("来源不允许为空!", !headIn.hasValue("Source_"));
            DataValidateException.stopRun("来源类型不允许为空!", !headIn.hasValue("SrcType_"));
            var cdsTmp = new MysqlQuery(this);
            cdsTmp.add("select * from %s", "enclosure");
            // A maximum of 0 opens the table for its columns without loading any rows, which gives
            // append a buffer to write into.
            cdsTmp.setMaximum(0);
            cdsTmp.open();
            // Each body row becomes one record. Head values such as source, type, part code, links
            // and summary are copied into every record.
            while (dataIn.fetch()) {
                String fileUrl = dataIn.getString("FileUrl_");
                cdsTmp.append();
                cdsTmp.setValue("CorpNo_", this.getCorpNo());
                cdsTmp.setValue("SrcType_", headIn.getInt("SrcType_"));
                cdsTmp.setValue("Source_", headIn.getString("Source_"));
                // Keeps the extension with its dot, so "img/a.png" gives ".png". A URL with no dot
                // makes lastIndexOf return -1, and substring then throws, aborting before commit.
                cdsTmp.setValue("FileType_", fileUrl.substring(fileUrl.lastIndexOf(".")));
                cdsTmp.setValue("UrlType_", headIn.getInt("UrlType_"));
                cdsTmp.setValue("FileUrl_", fileUrl);
                cdsTmp.setValue("FileName_", dataIn.getString("FileName_"));
                cdsTmp.setValue("Size_", dataIn.getDouble("Size_"));
                cdsTmp.setValue("FileTime_", new Datetime());
                cdsTmp.setValue("PartCode_", headIn.getString("PartCode_"));
                cdsTmp.setValue("ExternalLinks_", headIn.getString("ExternalLinks_"));
                cdsTmp.setValue("Summary_", headIn.getString("Summary_"));
                cdsTmp.setValue("AppUser_", this.getUserCode());
                cdsTmp.setValue("AppDate_", new Datetime());
                cdsTmp.post();
            }
            tx.commit();
        }
        return this.success();
    }

    @Description("图片管理 删除图片")
    public IStatus delete(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("UID_不允许为空！", !headIn.hasValue("UID_"));
        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "enclosure");
        // UID_ is read as a BigInteger, which %d formats directly.
        cdsTmp.add("where CorpNo_='%s' and UID_=%d", this.getCorpNo(), headIn.getBigInteger("UID_"));
        cdsTmp.open();
        // The row must exist under the caller's company; otherwise nothing is deleted.
        DataValidateException.stopRun("找不到要操作的记录！", cdsTmp.eof());
        String fileUrl = cdsTmp.getString("FileUrl_");
        // The stored file is removed before the row. If MongoOSS.delete throws, the row stays. An
        // empty FileUrl_ skips the storage call.
        if (!"".equals(fileUrl)) {
            MongoOSS.delete(fileUrl);
        }
        cdsTmp.delete();
        return this.success();
    }

    @Description("图片管理 加载图片")
    public IStatus download(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("UID_不允许为空！", !headIn.hasValue("UID_"));
        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "enclosure");
        cdsTmp.add("where CorpNo_='%s' and UID_=%d", this.getCorpNo(), headIn.getBigInteger("UID_"));
        cdsTmp.open();
        DataValidateException.stopRun("找不到要操作的记录！", cdsTmp.eof());
        // Copies every column of the found row into the output head; the output body stays empty.
        dataOut.head().copyValues(cdsTmp.current());
        return this.success();
    }

    @Description("图片管理 修改图片")
    public IStatus modify(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("来源不允许为空!", !headIn.hasValue("Source_"));
        DataValidateException.stopRun("来源类型不允许为空!", !headIn.hasValue("SrcType_"));
        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "enclosure");
        // The row is located by company and UID_, as in delete and download.
        cdsTmp.add("where CorpNo_='%s' and UID_=%d", this.getCorpNo(), headIn.getBigInteger("UID_"));
        cdsTmp.open();
        DataValidateException.stopRun("找不到要操作的记录！", cdsTmp.eof());

        cdsTmp.edit();
        // recNo is positive when dataIn has a current body row, meaning a replacement file was
        // sent. A head-only call keeps the stored file columns.
        if (dataIn.recNo() > 0) {
            String fileUrl = dataIn.getString("FileUrl_");
            cdsTmp.setValue("FileType_", fileUrl.substring(fileUrl.lastIndexOf(".")));
            cdsTmp.setValue("FileUrl_", fileUrl);
            cdsTmp.setValue("FileName_", dataIn.getString("FileName_"));
            cdsTmp.setValue("Size_", dataIn.getDouble("Size_"));
        }
        cdsTmp.setValue("Source_", headIn.getString("Source_"));
        cdsTmp.setValue("UrlType_", headIn.getBoolean("UrlType_"));
        // FileTime_ is refreshed on every modify, even when no new file was sent.
        cdsTmp.setValue("FileTime_", new Datetime());
        // The optional fields below are overwritten only when supplied; when one is absent, the
        // stored value stays.
        if (headIn.hasValue("PartCode_")) {
            cdsTmp.setValue("PartCode_", headIn.getString("PartCode_"));
        }
        if (headIn.hasValue("ExternalLinks_")) {
            cdsTmp.setValue("ExternalLinks_", headIn.getString("ExternalLinks_"));
        }
        if (headIn.hasValue("Summary_")) {
            cdsTmp.setValue("Summary_", headIn.getString("Summary_"));
        }

        cdsTmp.post();

        return this.success();
    }

    @Description("图片管理 新增促销类型广告")
    public IStatus salesAppendUrl(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("来源不允许为空!", !headIn.hasValue("Source_"));
        DataValidateException.stopRun("来源类型不允许为空!", !headIn.hasValue("SrcType_"));
        String source = headIn.getString("Source_");
        // Here Source_ must be a column name such as SaleUrl_, not one of the Chinese labels that
        // salesSearchBySource accepts.
        DataValidateException.stopRun("来源不正确!", !List.of("ToppingUrl_", "NewProUrl_", "HotMeltUrl_",
                "SaleUrl_", "ClassicsUrl_", "PromotionUrl_").contains(source));
        var cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and Source_='%s'", "enclosure", this.getCorpNo(),
                escapeText(headIn.getString("Source_")));
        // Only the first matching row is loaded, so when several rows share this Source_, only
        // that one is updated.
        cdsTmp.setMaximum(1);
        cdsTmp.open();

        // Inserts the slot when none exists and otherwise edits it. AppUser_ and AppDate_ are set
        // only on insert, so an edit keeps the creator.
        if (cdsTmp.eof()) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("Source_", headIn.getString("Source_"));
            cdsTmp.setValue("AppUser_", this.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            // The Source_ value (e.g. "SaleUrl_") also names the head field and the column that
            // hold the URL.
            if (headIn.hasValue(source)) {
                cdsTmp.setValue(source, headIn.getString(source));
                // FileType_ is derived from the URL in the same way as in append. For example
                // ".../ad.jpg" gives ".jpg".
                cdsTmp.setValue("FileType_", headIn.getString(source).substring(headIn.getString(source).lastIndexOf(".")));
            }
            cdsTmp.setValue("SrcType_", headIn.getInt("SrcType_"));
            cdsTmp.setValue("UrlType_", headIn.getInt("UrlType_"));
            cdsTmp.setValue("FileName_", headIn.getString("FileName_"));
            cdsTmp.setValue("Size_", headIn.getDouble("Size_"));
            cdsTmp.setValue("FileTime_", new Datetime());
            if (headIn.hasValue("PartCode_")) {
                cdsTmp.setValue("PartCode_", headIn.getString("PartCode_"));
            }
            cdsTmp.post();
        } else {
            // Both branches write the same file and type fields, so an update replaces them in the
            // same way that an insert sets them.
            cdsTmp.edit();
            if (headIn.hasValue(source)) {
                cdsTmp.setValue(source, headIn.getString(source));
                cdsTmp.setValue("FileType_", headIn.getString(source).substring(headIn.getString(source).lastIndexOf(".")));
            }
            cdsTmp.setValue("SrcType_", headIn.getInt("SrcType_"));
            cdsTmp.setValue("UrlType_", headIn.getInt("UrlType_"));
            cdsTmp.setValue("FileName_", headIn.getString("FileName_"));
            cdsTmp.setValue("Size_", headIn.getDouble("Size_"));
            cdsTmp.setValue("FileTime_", new Datetime());
            if (headIn.hasValue("PartCode_")) {
                cdsTmp.setValue("PartCode_", headIn.getString("PartCode_"));
            }
            cdsTmp.post();
        }
        return this.success();
    }

    @Description("图片管理 删除促销类型广告")
    public IStatus delSalesImageUrl(DataSet dataIn, DataSet dataOut) throws DataValidateException {
        DataRow headIn = dataIn.head();
        DataValidateException.stopRun("类型不允许为空！", !headIn.hasValue("Source_"));
        var cdsTmp = new MysqlQuery(this);
        // Loads every row of the company with this Source_. No list check is made here, so any
        // source text is accepted.
        cdsTmp.add("select * from %s where CorpNo_='%s' and Source_='%s'", "enclosure", this.getCorpNo(),
                escapeText(headIn.getString("Source_")));
        cdsTmp.open();
        DataValidateException.stopRun("找不到要操作的记录！", cdsTmp.eof());
        // delete removes the current row, which is the first one loaded. Unlike the delete method,
        // it makes no MongoOSS call.
        cdsTmp.delete();

        return this.success();
    }
}
