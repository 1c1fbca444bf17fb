/*
 * Serves studentfile records. search joins each record to its TranB2H header and adds the customer
 * short name to each row. download, updateFinal and save each fetch one record by UID_ within the
 * caller's company. These three stop with DataValidateException on an empty UID_ and throw
 * WorkingException when no row matches; updateFinal then writes only Final_, and save writes only
 * Remark_.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.WorkingException;
import site.obvoro.common.crm.entity.CusInfoEntity;

@Component
@Scope("prototype")
public class SvrStudentFileManage extends CustomService {

    public boolean search() throws DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery builder = new BuildQuery(this);
        // When CorpNo_ is given, records are filtered by the customer company that issued them.
        // Otherwise the caller's own records are filtered, limited to headers with Status_ 1 and
        // Final_ set.
        if (headIn.hasValue("CorpNo_")) {
            builder.byField("s.CusCorpNo_", headIn.getString("CorpNo_"));
        } else {
            // 只查询自己所有学生
            builder.byField("s.CorpNo_", this.getCorpNo());
            builder.byField("h.Status_", 1);
            builder.byField("h.Final_", true);
        }
        if (headIn.hasValue("CusCode_")) {
            builder.byField("s.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("Final_")) {
            builder.byField("s.Final_", headIn.getBoolean("Final_"));
        }
        if (headIn.hasValue("Grade_")) {
            // Matches students whose birth year minus GradeDiff_ equals the current year minus
            // Grade_ minus 3; for current year Y and Grade_ 2, that is Y-5.
            builder.byParam(String.format("year(s.BirthDay_)-GradeDiff_=year('%s')-%d-%d",
                    new Datetime(), headIn.getInt("Grade_"), 3));
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched against the student name, parent name, school, address and
            // mobile columns.
            builder.byLink(new String[]{"s.StudentName_", "s.ParentName_", "s.School_", "s.Address_",
                    "s.Mobile_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("BeginDate_") && headIn.hasValue("EndDate_")) {
            Datetime beginDate = headIn.getFastDate("BeginDate_");
            Datetime endDate = headIn.getFastDate("EndDate_");
            // Only months are compared below, so both dates must share a year; a range from March
            // to May matches birthdays in months 3 through 5 of any year.
            DataValidateException.stopRun("开始日期与结束日期不允许跨年！", !beginDate.getYear().equals(endDate.getYear()));
            builder.byParam(String.format("(month(s.BirthDay_) between %d and %d)",
                    beginDate.get(Datetime.DateType.Month), endDate.get(Datetime.DateType.Month)));
        }
        if (headIn.hasValue("DateFrom") && headIn.hasValue("DateTo")) {
            // One day is added to DateTo so that records stamped at any time on DateTo itself fall
            // inside the range.
            builder.byBetween("s.AppDate_", headIn.getFastDate("DateFrom"), headIn.getFastDate("DateTo").inc(Datetime.DateType.Day, 1));
        }

        builder.add("select s.*,h.Status_ from %s s", "studentfile");
        // Inner join: a record without a matching TranB2H header is not returned.
        builder.add("inner join %s h on s.CusCorpNo_=h.CorpNo_ and s.BENo_=h.TBNo_", "TranB2H");
        builder.open();

        dataOut().appendDataSet(builder.dataSet());

        // Customer names are resolved by CusCode_ through one batch cache instead of a query per
        // row.
        BatchCache<CusInfoEntity> cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        // first() rewinds dataOut after appendDataSet so that the loop visits every output row.
        dataOut().first();
        while (dataOut().fetch()) {
            dataOut().setValue("CusName", cusCache.getOrDefault(CusInfoEntity::getShortName_, dataOut().getString("CusCode_")));
        }

        return true;
    }

    public boolean download() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("uid不允许为空！", "".equals(uid));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "studentfile");
        ds.add("where CorpNo_='%s' and UID_='%s'", getCorpNo(), uid);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("未找到此纪录：" + uid);
        }
        dataOut().head().copyValues(ds.current());
        return true;
    }

    public boolean updateFinal() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("uid不允许为空！", "".equals(uid));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "studentfile");
        ds.add("where CorpNo_='%s' and UID_='%s'", getCorpNo(), uid);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("未找到此纪录：" + uid);
        }

        ds.edit();
        // Only Final_ is changed; the other columns are left as loaded.
        ds.setValue("Final_", headIn.getBoolean("Final_"));
        ds.post();
        return true;
    }

    public boolean save() throws DataValidateException, WorkingException {
        DataRow headIn = dataIn().head();
        String uid = headIn.getString("UID_");
        DataValidateException.stopRun("uid不允许为空！", "".equals(uid));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "studentfile");
        ds.add("where CorpNo_='%s' and UID_='%s'", getCorpNo(), uid);
        ds.open();
        if (ds.eof()) {
            throw new WorkingException("未找到此纪录：" + uid);
        }
        ds.edit();
        ds.setValue("Remark_", headIn.getString("Remark_"));
        ds.post();
        return true;
    }

}
