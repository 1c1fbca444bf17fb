/*
 * Serves bill-of-materials data for the current corporation: it reads one item position across
 * several BOMs, batch-edits those lines, exports headers with their lines and prices, returns one
 * BOM with its lines in category order, lists parts that still lack a BOM, and imports a material
 * list into an empty BOM. Each public method reads its parameters from dataIn(), either from head
 * fields or from rows. Every query is limited to getCorpNo(), and results go into dataOut(). On
 * success a method returns true; otherwise it throws a validation or query exception. Raw SQL
 * embeds user text only after passing it through sqlText, and both write paths commit their
 * Transaction only after every row has been handled.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.services.TAppPartStock;

/**
 * Prototype scope makes the container build a new instance for each lookup, so the bean fetched in
 * batchModifyBOMH_L1 keeps its own input and output sets, apart from this one.
 */
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-02")
public class TAppBOM extends CustomService {

    /**
     * Expects one dataIn() row per BOM, each with TBNo_ and the parent PartCode_, plus the head
     * field It_. Returns that single item line from each BOM, with the parent part's code,
     * description and spec attached as PartCode1_, Desc1_ and Spec1_.
     */
    public boolean batchDownloadBOMH_L1() throws DataValidateException {
        BuildQuery qry = new BuildQuery(this);
        // 将序号,单号赋值
        String it = dataIn().head().getString("It_");
        DataValidateException.stopRun("单号不能为空！", dataIn().eof());
        DataValidateException.stopRun("序号不能为空！", "".equals(it));
        // 取出TBNo_的数据
        dataIn().first();
        List<String> lstTBNo = new ArrayList<>();
        while (dataIn().fetch()) {
            lstTBNo.add(dataIn().getString("TBNo_"));
        }
        // The filters together select line It_ of every listed BOM, so dataOut receives at most
        // the lines found at that position, one set per TBNo_.
        qry.byField("bl1.CorpNo_", getCorpNo());
        qry.byRange("bl1.TBNo_", lstTBNo.toArray(new String[0]));
        qry.byField("bl1.It_", it);
        // 自己补充读取的字段
        qry.add("select bp.Name_ as ProcName_,p.Desc_,p.Spec_,");
        qry.add("bl1.CorpNo_,bl1.TBNo_,");
        qry.add("bl1.It_,bl1.ProcCode_,bl1.PartCode_,bl1.AssNum_,bl1.BaseNum_,bl1.Unit_,");
        qry.add("bl1.LoseRate_,bl1.FixedLoss_,bl1.AxleNum_,bl1.Remark_,bl1.Final_,bl1.AppUser_,bl1.AppDate_,");
        qry.add("bl1.UpdateUser_,bl1.UpdateDate_,bl1.Genre_ ");
        qry.add("from %s bl1 ", "BOML1");
        // The inner join drops lines whose child part is missing from PartInfo; the left join
        // keeps lines with no process and leaves ProcName_ empty.
        qry.add("inner join %s p on bl1.CorpNo_=p.CorpNo_ and bl1.PartCode_=p.Code_ ", "PartInfo");
        qry.add("left join %s bp on bp.CorpNo_=bl1.CorpNo_ and bp.Code_=bl1.ProcCode_ ", "BOMProcess");
        qry.open();
        DataSet dataOut = dataOut().appendDataSet(qry.dataSet());
        List<String> lstPartCode_ = new ArrayList<>();
        dataIn().first();
        while (dataIn().fetch()) {
            lstPartCode_.add(dataIn().getString("PartCode_"));
            // locate stops at the first output line with the same TBNo_. For example, an input row
            // (B001, P100) stamps PartCode1_=P100 on B001's line only.
            if (dataOut.locate("TBNo_", dataIn().getString("TBNo_"))) {
                dataOut.setValue("PartCode1_", dataIn().getString("PartCode_"));
            }
        }
        // A second query loads the parent parts collected above in one round trip, instead of one
        // query per row.
        BuildQuery qry1 = new BuildQuery(this);
        qry1.byField("CorpNo_", getCorpNo());
        qry1.byRange("Code_", lstPartCode_.toArray(new String[0]));
        qry1.add("select * from %s ", "PartInfo");
        DataSet ds = qry1.open();
        dataOut.first();
        while (dataOut.fetch()) {
            // Output lines that were never stamped carry no PartCode1_, so they find no match and
            // keep empty Desc1_ and Spec1_.
            if (ds.locate("Code_", dataOut.getString("PartCode1_"))) {
                dataOut.setValue("Desc1_", ds.getString("Desc_"));
                dataOut.setValue("Spec1_", ds.getString("Spec_"));
            }
        }
        return true;
    }

    // 批量更新
    public boolean batchModifyBOMH_L1() throws DataException {
        // Each dataIn() row names a BOM (TBNo_), a line (It_) and new values for the quantity
        // fields and Remark_. Every BOM is reloaded and saved again through DownloadBOMH_L1 and
        // ModifyBOMH_L1 on a helper bean, and the whole batch shares one transaction.
        try (Transaction tx = new Transaction(this)) {
            DataValidateException.stopRun("更新材料不能为空！", dataIn().eof());
            // The helper bean's dataIn/dataOut are reused for every row, so they are reset and
            // rebuilt on each pass.
            TAppBOM bom = (TAppBOM) Application.getBean(this, TAppBOM.class);
            DataSet bomIn = bom.dataIn();
            while (dataIn().fetch()) {
                String tbNo = dataIn().getString("TBNo_");
                bomIn.head().setValue("TBNo_", tbNo);
                // The downloaded head is copied into the helper's input head so that ModifyBOMH_L1
                // receives the same header it just read.
                bom.DownloadBOMH_L1();
                bom.dataIn().clear();
                bom.dataIn().head().copyValues(bom.dataOut().head());
                // When no line carries the requested It_, the BOM is still saved again, with its
                // lines unchanged.
                if (bom.dataOut().locate("It_", dataIn().getString("It_"))) {
                    bom.dataOut().setValue("AssNum_", dataIn().getDouble("AssNum_"));
                    bom.dataOut().setValue("BaseNum_", dataIn().getDouble("BaseNum_"));
                    bom.dataOut().setValue("LoseRate_", dataIn().getDouble("LoseRate_"));
                    bom.dataOut().setValue("FixedLoss_", dataIn().getDouble("FixedLoss_"));
                    bom.dataOut().setValue("AxleNum_", dataIn().getDouble("AxleNum_"));
                    bom.dataOut().setValue("Remark_", dataIn().getString("Remark_"));
                }
                // All downloaded lines, including the edited one, become the helper's input rows.
                // Clearing dataOut keeps output left from this BOM out of the next iteration.
                bom.dataIn().appendDataSet(bom.dataOut());
                bom.dataOut().clear();
                bom.ModifyBOMH_L1();
            }
            // Commit happens only after every BOM is saved, so an exception on any row skips it
            // for the whole batch.
            tx.commit();
            return true;
        }
    }

    /**
     * Exports each requested BOM's header part together with every material line, the child part's
     * description, spec, supplier and purchase price. Rows are collected from dataIn() by TBNo_.
     */
    public boolean getBatchData() throws DataValidateException {
        var dataIn = dataIn();

        DataValidateException.stopRun("导出记录不允许为空！", dataIn.eof());

        List<String> list = new ArrayList<>();
        while (this.dataIn().fetch()) {
            list.add(dataIn.getString("TBNo_"));
        }
        BuildQuery sql = new BuildQuery(this);
        sql.byField("b.CorpNo_", this.getCorpNo());
        sql.byRange("b.TBNo_", list.toArray(new String[0]));
        sql.add("select b.TBNo_,b.PartCode_,p1.Desc_,p1.Spec_,l1.ProcCode_,bp.Name_ as ProcName_,");
        sql.add("l1.PartCode_ as LPartCode,p2.Desc_ as LDesc,p2.Spec_ as LSpec,p2.SupCode_,p2.InUP_,");
        sql.add("l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,l1.Remark_,l1.Unit_");
        sql.add("from %s b", "BOMB");
        sql.add("inner join %s p1 on b.CorpNo_=p1.CorpNo_ and b.PartCode_=p1.Code_", "PartInfo");
        // Both inner joins drop a BOM that has no lines, and any line whose child part is missing
        // from PartInfo.
        sql.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        sql.add("inner join %s p2 on l1.CorpNo_=p2.CorpNo_ and l1.PartCode_=p2.Code_", "PartInfo");
        sql.add("left join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
        sql.openReadonly();
        dataOut().appendDataSet(sql.dataSet());

        // The batch cache resolves supplier short names by SupCode_ without a query per row.
        BatchCache<SupInfoEntity> bacthSup = EntityQuery.findBatch(this, SupInfoEntity.class);

        // A single MysqlQuery is shared by all getNewCDPrice calls, which clear it before each
        // use.
        MysqlQuery ds = new MysqlQuery(this);

        ReportOptions rpt = new ReportOptions(this);
        // 是否显示单价
        boolean showInUP = rpt.getShowInUP() != TUserUPControl.upHide;
        // 是否将无税单价更换成含税单价
        boolean changeInUP = CorpConfig.changeInUPToCDPrice(this);
        // Replacement runs before hiding, so hiding wins. With both options on, a price of 12.5 is
        // first replaced by the latest supply price and then set to 0.
        while (dataOut().fetch()) {
            dataOut().setValue("SupName_",
                    bacthSup.getOrDefault(SupInfoEntity::getShortName_, dataOut().getString("SupCode_")));

            if (changeInUP) {
                dataOut().setValue("InUP_", getNewCDPrice(ds, dataOut().getString("LPartCode"),
                        dataOut().getDouble("InUP_")));
            }
            if (!showInUP) {
                dataOut().setValue("InUP_", 0);
            }
        }
        return true;
    }

    /**
     * Returns OriUP_ from the most recent finalized supply record for the part: rows are sorted by
     * header TBDate_ descending and only one row is read. With no such record, defaultValue comes
     * back unchanged.
     */
    private double getNewCDPrice(MysqlQuery ds, String partCode, double defaultValue) {
        ds.clear();
        ds.setMaximum(1);
        ds.add("select pb.OriUP_ from %s pb", "PartSupplyB");
        ds.add("inner join %s ph on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "PartSupplyH");
        ds.add("where pb.CorpNo_='%s' and pb.PartCode_='%s' and pb.Final_=true", getCorpNo(), sqlText(partCode));
        ds.add("order by ph.TBDate_ desc");
        ds.open();
        return ds.eof() ? defaultValue : ds.getDouble("OriUP_");
    }

    /**
     * Doubles backslashes and single quotes so the value can sit inside a quoted MySQL literal.
     * For example, a'b\c becomes a''b\\c. Null stays null.
     */
    private static String sqlText(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns the BOMH header of head TBNo_ in the dataOut head, with its BOML1 lines as rows.
     * Throws TBNoNotFindException when the header does not exist.
     */
    public boolean getSortData() throws TBNoNotFindException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOMH", getCorpNo(), sqlText(tbNo));
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        // Only the first header row is copied; at most one row is expected for a given corporation
        // and document number.
        dataOut().head().copyValues(cdsTranH.current());
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.* from %s b", "BOML1");
        cdsTranB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        cdsTranB.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), sqlText(tbNo));
        // Converting to gbk makes the Chinese category, description and spec columns sort by GBK
        // encoding order rather than by the column's own collation. Lines whose part is missing
        // from PartInfo are dropped by the inner join.
        cdsTranB.add("order by convert(p.Class1_ using gbk),convert(p.Class2_ using gbk),convert(p.Class3_ using gbk),");
        cdsTranB.add("convert(p.Desc_ using gbk),convert(p.Spec_ using gbk)");
        cdsTranB.open();
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Lists active parts (Used_ below 2) matching the optional head filters. Without TBNo_ they
     * are written straight to dataOut with their department name. With TBNo_, the parts on that
     * order's OrdB lines are handed to checkL1BOM instead.
     */
    public boolean searchNoBOM() {
        DataRow headIn = this.dataIn().head();

        BuildQuery tmp = new BuildQuery(this);
        tmp.byField("pi.CorpNo_", getCorpNo());
        tmp.byParam("pi.Used_<2");
        // Only the free search applies the PartSource_ and BomLevel_ 0 filters. When an order
        // number is given, every part on it is examined.
        if (!headIn.hasValue("TBNo_")) {
            tmp.byParam("pi.PartSource_=1 or pi.PartSource_=2");
            tmp.byField("pi.BomLevel_", 0);
        }
        if (headIn.hasValue("Class1_"))
            tmp.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            tmp.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            tmp.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Desc_"))
            tmp.byParam(String.format("pi.Desc_ like '%c%s%c'", '%',
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''"), '%'));
        if (headIn.hasValue("Spec_"))
            tmp.byParam(String.format("pi.Spec_ like '%c%s%c'", '%',
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''"), '%'));
        if (headIn.hasValue("SearchText_")) {
            // Asterisks are stripped from the search text before AddSearch builds the clause that
            // is attached here.
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
            tmp.byParam(String.format(" %s ", Utils.copy(SQLCmd, 1, SQLCmd.length())));
        }
        if (headIn.hasValue("MaxRecord_")) {
            // MaxRecord_ caps how many rows the query returns.
            tmp.setMaximum(headIn.getInt("MaxRecord_"));
        }
        if (headIn.hasValue("CheckOrdNum")) {
            // Keeps only parts with a nonzero ordered or make quantity in PartStock.
            tmp.byParam("ps.OrdNum_<>0 or ps.MakeNum_<>0");
        }
        tmp.add("select pi.Code_ as PartCode_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_,pi.DeptCode_,");
        tmp.add("ps.OrdNum_ from %s pi", "PartInfo");
        tmp.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartStock");
        // This join limits results to the parts on that order's lines. A part listed on several
        // lines appears once per line.
        if (headIn.hasValue("TBNo_")) {
            tmp.add("inner join %s b on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ and b.TBNo_='%s'", "OrdB",
                    sqlText(headIn.getString("TBNo_")));
        }
        MysqlQuery cds = tmp.openReadonly();
        List<String> bomCdsList = new ArrayList<>();

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (cds.fetch()) {
            // The same TBNo_ test as above picks the branch per row, so in order mode nothing is
            // written to dataOut here.
            if (headIn.hasValue("TBNo_")) {
                // 如生成则要检查子阶是否有未生成的BOM
                bomCdsList.add(cds.getString("PartCode_"));
            } else {
                // 否则直接将该条记录写到dataOut()中
                dataOut().append();
                dataOut().copyRecord(cds.current(),
                        new String[] { "PartCode_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_", "OrdNum_" });
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
                dataOut().setValue("DeptName_", deptName);
            }
        }

        // 如果为生成BOM是则要单独处理
        if (!bomCdsList.isEmpty()) {
            DataSet itOut = dataOut();
            // checkL1BOM receives the collected part codes and writes into the same dataOut.
            checkL1BOM(bomCdsList, itOut);
        }
        return true;
    }

    // 查询在途订单的商品
    public boolean searchNoBOMByNotFinishOD() {
        // Lists active parts from PartSource_ 1 or 2 with BomLevel_ 0 that appear on order lines
        // still open. The head filters match those in searchNoBOM, except that order numbers and
        // CheckOrdNum are not used.
        DataRow headIn = this.dataIn().head();

        BuildQuery tmp = new BuildQuery(this);
        tmp.byField("pi.CorpNo_", getCorpNo());
        tmp.byParam("pi.Used_<2");
        tmp.byParam("pi.PartSource_=1 or pi.PartSource_=2");
        tmp.byField("pi.BomLevel_", 0);
        if (headIn.hasValue("Class1_"))
            tmp.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            tmp.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            tmp.byField("pi.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Desc_"))
            tmp.byParam(String.format("pi.Desc_ like '%c%s%c'", '%',
                    headIn.getString("Desc_").replace("\\", "\\\\").replace("'", "''"), '%'));
        if (headIn.hasValue("Spec_"))
            tmp.byParam(String.format("pi.Spec_ like '%c%s%c'", '%',
                    headIn.getString("Spec_").replace("\\", "\\\\").replace("'", "''"), '%'));
        if (headIn.hasValue("SearchText_")) {
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
            tmp.byParam(String.format(" %s ", Utils.copy(SQLCmd, 1, SQLCmd.length())));
        }
        if (headIn.hasValue("MaxRecord_")) {
            tmp.setMaximum(headIn.getInt("MaxRecord_"));
        }

        tmp.add("select distinct pi.Code_ as PartCode_,pi.Class1_,pi.Class2_,pi.Class3_,pi.Desc_,pi.Spec_,pi.Unit_,");
        tmp.add("pi.DeptCode_ from %s pi", "PartInfo");
        // An open line here means Finish_=0, OutNum_=0 and Final_=1. distinct collapses a part
        // that sits on several such lines into one result row.
        tmp.add("inner join %s b on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ and b.Finish_=0 and b.OutNum_=0 and b.Final_=1", "OrdB");
        MysqlQuery cds = tmp.openReadonly();

        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        while (cds.fetch()) {
            dataOut().append();
            dataOut().copyRecord(cds.current(),
                    new String[]{"PartCode_", "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "Unit_"});
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
            dataOut().setValue("DeptName_", deptName);
        }
        return true;
    }

    /**
     * Imports dataIn() rows as the material lines of head TBNo_. It refuses when that BOM already
     * has lines. Each row needs a part, given by code or by description plus spec, and a process
     * name.
     */
    public boolean importMaterial() throws DataException {
        DataRow headIn = this.dataIn().head();
        // 取出主档数据
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));

        // 获取当前单号下的所有材料是否已存在
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "BOML1");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), sqlText(tbNo));
        ds.open();
        // The query that found no lines stays open on BOML1 and later takes the new rows, so each
        // post inserts into that table.
        if (!ds.eof()) {
            throw new DataQueryException(String.format("BOM表 %s 当前材料清单不为空，不允许导入！", tbNo));
        }
        var dataIn = dataIn();
        DataValidateException.stopRun("导入数据为空，无法执行！", dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
            // 将所有制程信息赋值到Map中
            Map<String, String> map = new HashMap<>();
            var lds = EntityQuery.findMany(this, BomProcessEntity.class);
            // Maps process names to codes. If two processes share a name, the one read last wins.
            lds.forEach(item -> map.put(item.getName_(), item.getCode_()));
            var cdsTmp = new MysqlQuery(this);
            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                String desc = dataIn.getString("Desc_");
                String spec = dataIn.getString("Spec_");

                // A given PartCode_ must exist. Otherwise the first part whose Desc_ and Spec_
                // both match exactly is used; with no match the import stops.
                if (!Utils.isEmpty(partCode)) {
                    cdsTmp.clear();
                    cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PartInfo", getCorpNo(),
                            sqlText(partCode));
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataQueryException("找不到商品编号：%s",partCode);
                    }
                } else {
                    cdsTmp.clear();
                    cdsTmp.add("select * from %s", "PartInfo");
                    cdsTmp.add("where CorpNo_='%s' and Desc_='%s' and Spec_='%s'", getCorpNo(), sqlText(desc),
                            sqlText(spec));
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataQueryException(String.format("品名规格[%s,%s]在系统中不存在对应料号", desc, spec));
                    }
                    partCode = cdsTmp.getString("Code_");
                }
                // The unit always comes from PartInfo, never from the imported row.
                String unit = cdsTmp.getString("Unit_");
                String procCode = dataIn.getString("ProcName_");
                if (Utils.isEmpty(procCode)) {
                    throw new DataQueryException("制程不允许为空！");
                }
                // A process name without a code in the map gives an empty result and stops the
                // import.
                procCode = map.get(procCode);
                if (Utils.isEmpty(procCode)) {
                    throw new DataValidateException(String.format("制程 %s 在系统中不存在对应代码！", dataIn.getString("ProcName_")));
                }

                // A repeated part and process pair is skipped silently, so the first occurrence
                // keeps its quantities.
                if (!ds.locate("PartCode_;ProcCode_", partCode, procCode)) {
                    ds.append();
                    ds.setValue("CorpNo_", getCorpNo());
                    ds.setValue("TBNo_", tbNo);
                    // It_ follows the input row number, so skipped duplicates leave gaps. Rows 1
                    // to 3, with row 2 repeating row 1, yield It_ 1 and 3.
                    ds.setValue("It_", dataIn.recNo());
                    ds.setValue("PartCode_", partCode);
                    ds.setValue("ProcCode_", procCode);
                    ds.setValue("Unit_", unit);
                    ds.setValue("AssNum_", dataIn.getDouble("AssNum_"));
                    ds.setValue("BaseNum_", dataIn.getDouble("BaseNum_"));
                    ds.setValue("LoseRate_", dataIn.getDouble("LoseRate_"));
                    ds.setValue("FixedLoss_", dataIn.getDouble("FixedLoss_"));
                    ds.setValue("AxleNum_", dataIn.getDouble("AxleNum_"));
                    ds.setValue("Final_", false);
                    ds.setValue("Remark_", dataIn.getString("Remark_"));
                    ds.setValue("Genre_",dataIn.getString("Genre_"));
                    ds.setValue("UpdateUser_", getUserCode());
                    ds.setValue("UpdateDate_", new Datetime());
                    ds.setValue("AppUser_", getUserCode());
                    ds.setValue("AppDate_", new Datetime());
                    ds.post();
                }
            }
            // Reached only when every row has resolved. Any exception before this line leaves the
            // transaction uncommitted.
            tx.commit();
        }
        return true;
    }
}
