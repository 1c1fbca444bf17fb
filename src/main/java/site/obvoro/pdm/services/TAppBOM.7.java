/*
 * Maintains bills of materials in batches. It edits material lines (BOML1), adds one material or
 * one process to many BOMs, searches for BOMs to use as targets, and copies a BOM once per part.
 * Each batch method reads shared values from the input head and loops over body rows, which carry
 * the target BOM numbers (and line numbers). The material methods check the update right on
 * make.base.data, work in one transaction and write a TBChangeLog row per change. A material may
 * only use a process already in that BOM's process list (BOML2), so batchAppendBOMProc must have
 * added it first.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.SecurityPolice;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.TBType;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.trade.TBChangeLog;

/**
 * Prototype scope gives each getBean call a fresh instance with its own dataIn and dataOut, which
 * multipleBOM relies on to drive a second instance without disturbing its own input.
 */
@Component
@Scope("prototype")
@LastModified(main = "李华", name = "李华", date = "2024-04-02")
public class TAppBOM extends CustomService {

    // 批量修改材料清单
    public DataSet modifyBOMHL1List(IHandle handle, DataSet dataIn) throws DataValidateException {
        // The right is checked before any row is read, so a caller without it changes nothing.
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            throw new DataValidateException("您没有BOM表修改权限，无法修改！");
        // All rows share this transaction and commit comes only after the loop, so a failure on
        // any row ends the method before any row's edits are committed.
        try (Transaction tx = new Transaction(handle);) {
            DataRow headIn = dataIn.head();
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");
                int it = dataIn.getInt("It_");
                // 查询用料清单表
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select * from %s", "BOML1");
                ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
                ds.open();
                // stopRun throws when its condition is true, so a missing line aborts the whole
                // batch, including rows already edited.
                DataValidateException.stopRun(String.format("找不到BOM表 %s 序 %s 的材料清单", tbNo, it), ds.eof());
                ds.edit();
                // Old values are read before any setValue so each change log records the value as
                // it was in the database.
                String oldProcCode = ds.getString("ProcCode_");
                double oldAssNum = ds.getDouble("AssNum_");
                double oldBaseNum = ds.getDouble("BaseNum_");
                double oldLoseRate = ds.getDouble("LoseRate_");
                double oldFixedLoss = ds.getDouble("FixedLoss_");
                double oldAxleNum = ds.getDouble("AxleNum_");
                String oldRemark = ds.getString("Remark_");

                if (headIn.hasValue("ProcCode_")) {
                    String newProcCode = dataIn.head().getString("ProcCode_");
                    // A new process is checked against this BOM's process list only when it
                    // differs from the current one, so resending the same code needs no BOML2 row.
                    if (!newProcCode.equals(oldProcCode)) {
                        // 查询制程清单表，如果新制程不存在，则需要先加制程
                        MysqlQuery mq = new MysqlQuery(handle);
                        mq.add("select * from %s", "BOML2");
                        mq.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("ProcCode_", newProcCode).build();
                        mq.openReadonly();
                        DataValidateException.stopRun(String.format("BOM表 %s 的制程清单不存在制程 %s,请先添加相应制程", tbNo, newProcCode), mq.eof());
                        // 制程已存在，则可以修改
                        ds.setValue("ProcCode_", newProcCode);
                        // 添加修改记录
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog("修改材料制程");
                        obj.setField("ProcCode_");
                        obj.setFieldName("制程");
                        obj.setOldValue(oldProcCode);
                        obj.setNewValue(newProcCode);
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("AssNum_")) {
                    double newAssNum = dataIn.head().getDouble("AssNum_");
                    // Doubles are compared exactly: 2 and 2.0 are equal and produce no write or
                    // log, while 2 and 2.0001 count as a change.
                    if (newAssNum != oldAssNum) {
                        ds.setValue("AssNum_", newAssNum);
                        // 添加修改记录
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog("修改材料用量");
                        obj.setField("AssNum_");
                        obj.setFieldName("用量");
                        obj.setOldValue(String.valueOf(oldAssNum));
                        obj.setNewValue(String.valueOf(newAssNum));
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("BaseNum_")) {
                    // The string form is checked before it is converted, so "3" passes while "2.5"
                    // or "-1" throws and stops the whole batch.
                    if (!dataIn.head().getString("BaseNum_").matches("[0-9]*")) {
                        throw new DataValidateException("底数必须是整数，请重新输入！");
                    }

                    double newBaseNum = dataIn.head().getDouble("BaseNum_");
                    if (newBaseNum != oldBaseNum) {
                        ds.setValue("BaseNum_", newBaseNum);
                        // 添加修改记录
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog("修改材料底数");
                        obj.setField("BaseNum_");
                        obj.setFieldName("底数");
                        obj.setOldValue(String.valueOf(oldBaseNum));
                        obj.setNewValue(String.valueOf(newBaseNum));
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("LoseRate_")) {
                    double newLoseRate = dataIn.head().getDouble("LoseRate_");
                    if (newLoseRate != oldLoseRate) {
                        ds.setValue("LoseRate_", newLoseRate);
                        // 添加修改记录
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog("修改材料损耗率");
                        obj.setField("LoseRate_");
                        obj.setFieldName("损耗率");
                        obj.setOldValue(String.valueOf(oldLoseRate));
                        obj.setNewValue(String.valueOf(newLoseRate));
                        obj.save(this);
                    }
                }

                if (headIn.hasValue("FixedLoss_")) {
                    double newFixedLoss = dataIn.head().getDouble("FixedLoss_");
                    if (newFixedLoss != oldFixedLoss) {
                        ds.setValue("FixedLoss_", newFixedLoss);
                        // 添加修改记录
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog("修改材料固定损耗");
                        obj.setField("FixedLoss_");
                        obj.setFieldName("固定损耗");
                        obj.setOldValue(String.valueOf(oldFixedLoss));
                        obj.setNewValue(String.valueOf(newFixedLoss));
                        obj.save(this);
                    }
                }

                // Axle count is written only for the one company code tested here; for any other
                // company the head value is ignored.
                if (headIn.hasValue("AxleNum_") && "224023".equals(handle.getCorpNo())) {
                    double newAxleNum = dataIn.head().getDouble("AxleNum_");
                    if (newAxleNum != oldAxleNum) {
                        ds.setValue("AxleNum_", dataIn.head().getDouble("AxleNum_"));
                        // 添加修改记录
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog("修改材料轴数");
                        obj.setField("AxleNum_");
                        obj.setFieldName("轴数");
                        obj.setOldValue(String.valueOf(oldAxleNum));
                        obj.setNewValue(String.valueOf(newAxleNum));
                        obj.save(this);
                    }
                }

                // Remark is compared as a string, so a change in case or spacing alone is logged
                // as a change.
                if (headIn.hasValue("Remark_")) {
                    String newRemark = dataIn.head().getString("Remark_");
                    if (!newRemark.equals(oldRemark)) {
                        ds.setValue("Remark_", newRemark);
                        // 添加修改记录
                        TBChangeLog obj = new TBChangeLog();
                        obj.setTb(TBType.OM.name());
                        obj.setTbNo(tbNo);
                        obj.setIt(it);
                        obj.setLog("修改材料备注");
                        obj.setField("Remark_");
                        obj.setFieldName("备注");
                        obj.setOldValue(String.valueOf(oldRemark));
                        obj.setNewValue(newRemark);
                        obj.save(this);
                    }
                }

                // The update stamp is written on every listed line, even when no field actually
                // changed.
                ds.setValue("UpdateUser_", handle.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();
            }

            // Commit is reached only when every body row has been posted; the returned state 1
            // carries no data.
            tx.commit();
            // 返回状态
            return new DataSet().setState(1);
        }
    }

    /**
     * Lists BOMs, one row per TBNo_, whose material lines match the filters, so the caller can
     * choose targets for the batch methods. The company comes from this service, not from handle.
     */
    public DataSet searchAppendBOMB(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,h.TBDate_,h.Status_");
        ds.add("from %s b", "BOMB");
        // The join keeps only BOMs whose head Status_ is above -1 and drops any line whose part
        // has no PartInfo row.
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ and h.Status_>-1", "BOMH");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

        // 添加条件
        SqlWhere where = ds.addWhere();
        where.eq("b.CorpNo_", getCorpNo());
        // The range is applied only when the start date is present; the end date is read as given.
        if (headIn.hasValue("TBDate_From_")) {
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From_"), headIn.getFastDate("TBDate_To_"));
        }
        if (headIn.hasValue("PartClass_")) {
            // A class path such as "A->B" becomes Class1_ = A and Class2_ = B; levels past the
            // third are ignored.
            String[] partClass = headIn.getString("PartClass_").split("->");
            if (partClass.length > 0) {
                where.eq("pi.Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                where.eq("pi.Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                where.eq("pi.Class3_", partClass[2]);
            }

        }

        // 添加like查询
        SqlWhere search = where.AND();
        // The keyword matches part description or spec by like, or the part code exactly. It is in
        // its own AND group so the ORs don't loosen the company and date filters.
        if (headIn.hasValue("Products_")) {
            search.like("pi.Desc_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All).or().like("pi.Spec_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All).or().eq("b.PartCode_", headIn.getString("Products_"));
        }
        // 添加条件Build
        where.build();
        // Grouping by TBNo_ collapses the many matching lines of one BOM into a single result row.
        ds.add("group by b.TBNo_");
        ds.openReadonly();
        DataSet dataOut = dataOut().appendDataSet(ds);
        while(dataOut.fetch()){
            // Products_ is filled per BOM from GetBOMProducts after the query, so it is not part
            // of the SQL filter.
            dataOut.setValue("Products_", GetBOMProducts(dataOut.getString("TBNo_"), false));
        }
        return dataOut.setState(1);
    }

    /**
     * Adds the same part, process and quantities from the head as a new material line to each BOM
     * listed in the body, logging one change row per BOM.
     */
    public DataSet batchAppendBOMPart(IHandle handle, DataSet dataIn) throws DataValidateException {
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            throw new DataValidateException("您没有BOM表修改权限，无法修改！");
        try (Transaction tx = new Transaction(handle);) {
            DataRow headIn = dataIn.head();
            String partCode = headIn.getString("PartCode_");
            String procCode = headIn.getString("ProcCode_");
            double assNum = headIn.getDouble("AssNum_");
            double baseNum = headIn.getDouble("BaseNum_");
            // Base number must be all digits; the check covers the whole batch once, before any
            // BOM is touched.
            if (!headIn.getString("BaseNum_").matches("[0-9]*")) {
                throw new DataValidateException("底数必须是整数，请重新输入！");
            }
            double loseRate = headIn.getDouble("LoseRate_");
            double fixedLoss = headIn.getDouble("FixedLoss_");
            // Axle count stays 0 and is never written unless the company matches the code tested
            // here.
            double axleNum = 0;
            if ("224023".equals(handle.getCorpNo())) {
                axleNum = headIn.getDouble("AxleNum_");
            }
            String remark = headIn.getString("Remark_");

            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("TBNo_");

                // 查询制程清单是否存在制程，制程不存在，不能添加材料
                MysqlQuery mq = new MysqlQuery(handle);
                mq.add("select * from %s", "BOML2");
                // The head's process must already be in this BOM's process list, or the batch
                // stops at this BOM.
                mq.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("ProcCode_", procCode).build();
                mq.openReadonly();
                DataValidateException.stopRun(String.format("BOM表 %s 的制程清单不存在制程 %s,请先添加相应制程", tbNo, procCode), mq.eof());

                // 查询用料清单表
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select * from %s", "BOML1");
                ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
                // Sorting by It_ descending and keeping one row yields the highest line number.
                // For example, if the lines go up to 7 the new line gets 8, and a BOM with no
                // lines starts at 1.
                ds.add("order by It_ desc");
                ds.setMaximum(1);
                ds.open();
                int it;
                if (ds.eof()) {
                    it = 1;
                } else {
                    it = ds.getInt("It_") + 1;
                }

                MysqlQuery headQuery = new MysqlQuery(handle);
                headQuery.add("select Final_ from %s", "BOMH");
                headQuery.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
                headQuery.openReadonly();
                // Final_ is read from the BOM head so the new line takes the head's Final_ flag.
                DataValidateException.stopRun(String.format("BOM表 %s 不存在!", tbNo), headQuery.eof());

                // 获取物料信息
                PartinfoEntity entity = EntityOne.open(handle, PartinfoEntity.class, partCode).get();
                // 避免重复添加
                if (ds.locate("PartCode_;ProcCode_", partCode, procCode))
                    throw new DataValidateException(String.format("BOM表 %s 的商品编号 %s 已存在相应制程 %s，不用重复添加！", tbNo, partCode, procCode));
                // The new row is appended to the same query used for numbering, so post inserts it
                // into BOML1.
                ds.append();
                ds.setValue("CorpNo_", handle.getCorpNo());
                ds.setValue("TBNo_", tbNo);
                ds.setValue("It_", it);
                ds.setValue("ProcCode_", procCode);
                ds.setValue("PartCode_", partCode);
                ds.setValue("AssNum_", assNum);
                ds.setValue("BaseNum_", baseNum);
                ds.setValue("Unit_", entity.getUnit_());
                ds.setValue("LoseRate_", loseRate);
                ds.setValue("FixedLoss_", fixedLoss);
                if ("224023".equals(handle.getCorpNo())) {
                    ds.setValue("AxleNum_", axleNum);
                }
                ds.setValue("Remark_", remark);
                ds.setValue("Final_", headQuery.getBoolean("Final_"));
                // Lines added here are never the main material.
                ds.setValue("MainMaterial_", false);
                ds.setValue("AppUser_", handle.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.setValue("UpdateUser_", handle.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.post();

                // 添加修改记录
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(TBType.OM.name());
                obj.setTbNo(tbNo);
                obj.setIt(it);
                obj.setLog("新增BOM使用材料");
                obj.setField("PartCode_");
                obj.setFieldName("商品编号");
                // An added line has no earlier value, so the log records an empty old value and
                // the part code as the new one.
                obj.setOldValue("");
                obj.setNewValue(partCode);
                obj.save(this);
            }

            tx.commit();
            // 返回状态
            return new DataSet().setState(1);
        }
    }

    /**
     * Adds the head's process to each listed BOM's process list (BOML2) as the last process.
     * Unlike the material methods, it opens no transaction of its own.
     */
    public DataSet batchAppendBOMProc(IHandle handle, DataSet dataIn) throws DataValidateException {
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            throw new DataValidateException("您没有BOM表修改权限，无法修改！");
        DataRow headIn = dataIn.head();
        String procCode = headIn.getString("ProcCode_");
        double procUP = headIn.getDouble("ProcUP_");
        double makeUP = headIn.getDouble("MakeUP_");
        String remark = headIn.getString("Remark_");
        // 从制程设置里查询制程信息
        MysqlQuery query = new MysqlQuery(handle);
        // Process defaults come from the BOMProcess row with the highest It_ for this code, which
        // is the first row given the descending sort.
        query.add("select ProcUP_,MakeUP_,Remark_ from %s", "BOMProcess");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", procCode).build();
        query.add("order by It_ desc");
        query.openReadonly();
        // A zero price or empty remark in the head means use the default; an explicit value
        // overrides it. For example, ProcUP_ 0 takes the default and 5 keeps 5.
        if (procUP == 0)
            procUP = query.getDouble("ProcUP_");
        if (makeUP == 0)
            makeUP = query.getDouble("MakeUP_");
        if (Utils.isEmpty(remark))
            remark = query.getString("Remark_");

        // Each body row names one BOM; the head values apply to all of them.
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");

            // 查询制程清单表，取得已有制程
            MysqlQuery mq = new MysqlQuery(handle);
            mq.add("select * from %s", "BOML2");
            mq.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            // The same descending query gives both the next line number (highest It_ + 1, or 1
            // when empty) and the rows whose end flag is cleared below.
            mq.add("order by It_ desc");
            mq.open();
            int it;
            if (mq.eof()) {
                it = 1;
            } else {
                it = mq.getInt("It_") + 1;
            }

            // 先查询单头，确认BOM表存在后再修改制程清单
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("select Final_ from %s", "BOMH");
            ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
            ds.openReadonly();
            // The BOM head must exist; its Final_ flag is copied to the new process row.
            DataValidateException.stopRun(String.format("BOM表 %s 不存在!", tbNo), ds.eof());

            // 已有制程均取消末道制程，制程不存在则新增为末道制程
            while (mq.fetch()) {
                // Clearing the flag on every existing process first leaves the row appended below
                // as the only end process of this BOM.
                mq.edit();
                mq.setValue("EndProcess_", false);
                mq.post();
            }
            // A process already in the list is not added again, so repeating a batch adds no
            // duplicate rows.
            if (!mq.locate("ProcCode_", procCode)) {
                mq.append();
                mq.setValue("CorpNo_", handle.getCorpNo());
                mq.setValue("TBNo_", tbNo);
                mq.setValue("It_", it);
                mq.setValue("ProcCode_", procCode);
                mq.setValue("ProcUP_", procUP);
                mq.setValue("MakeUP_", makeUP);
                mq.setValue("EndProcess_", true);
                mq.setValue("Remark_", remark);
                mq.setValue("Final_", ds.getBoolean("Final_"));
                mq.setValue("AppUser_", handle.getUserCode());
                mq.setValue("AppDate_", new Datetime());
                mq.setValue("UpdateUser_", handle.getUserCode());
                mq.setValue("UpdateDate_", new Datetime());
                mq.post();
            }
        }

        // 返回状态
        return new DataSet().setState(1);
    }

    public boolean multipleBOM() throws DataException {
        try (Transaction tx = new Transaction(this);) {
            DataRow headIn = this.dataIn().head();
            DataSet dataIn = this.dataIn();
            String tbNo = headIn.getString("TBNo_");
            // Both an empty number and an empty body stop before any BOM is created.
            DataValidateException.stopRun("单号不允许为空！", "".equals(tbNo));
            DataValidateException.stopRun("商品不允许为空！", dataIn.eof());
            // A separate bean is needed because AppendBOM, DownloadBOMH_B and ModifyBOMH_B each
            // read and write their instance's own dataIn and dataOut.
            TAppBOM bom = Application.getBean(this, TAppBOM.class);
            DataSet bomDataIn = bom.dataIn();
            bomDataIn.head().setValue("TBNo_", tbNo);
            while (dataIn.fetch()) {
                // AppendBOM reports the new number in its dataOut head, which is read back right
                // after.
                bom.AppendBOM();
                String newTBNo = bom.dataOut().head().getString("TBNo_");
                this.dataOut().append().setValue("TBNo_", newTBNo);
                this.dataOut().setValue("PartCode_", dataIn.getString("PartCode_"));
                //清空上次流程，并转存
                bom.dataIn().clear();
                bom.dataOut().clear();
                bomDataIn.head().setValue("TBNo_", newTBNo);
                bom.DownloadBOMH_B();
                // first() resets the cursor so the fetch loop sees every downloaded row.
                bom.dataOut().first();
                while (bom.dataOut().fetch()) {
                    if (bom.dataOut().getInt("It_") == 1) {
                        bom.dataOut().edit();
                        bom.dataOut().setValue("PartCode_", dataIn.getString("PartCode_"));
                    } else {
                        bom.dataOut().delete();
                    }
                }
                bom.dataIn().clear();
                // The edited download becomes the next input: head fields copied and body rows
                // appended, then ModifyBOMH_B saves it.
                bom.dataIn().head().copyValues(bom.dataOut().head());
                bom.dataIn().appendDataSet(bom.dataOut());
                bom.dataOut().clear();
                bom.ModifyBOMH_B();
            }
            // All copies are committed together, so a failure on any part leaves none of them
            // committed.
            tx.commit();
        }
        return true;
    }
}
