/*
 * Serves two kinds of records for the current corporation: process rows in the BOMProcess table,
 * and BOM documents stored as a BOMH head row with BOMB body rows. Every public method reads its
 * parameters from the head or rows of dataIn() and writes results to dataOut(), or returns a
 * DataSet in the case of SearchBOM. Queries are built with BuildQuery filters and then opened. The
 * user codes they return are turned into display names through UserList, and customer codes are
 * turned into short names from the supplier or customer cache. Writes that touch several tables
 * run inside one Transaction, which is committed only after every row has been posted.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.SecurityPolice;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.services.TAppPartStock;
import site.obvoro.common.trade.TradeServices;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.security.PassportRecord;
import java.util.Map;
import java.util.stream.Collectors;
import site.obvoro.common.MongoTable;
import site.obvoro.common.core.PartInfoImage;
import site.obvoro.common.core.entity.PartAssemblyHEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.stock.bo.GetStockTotal;
import cn.cerc.mis.ado.EntityMany;
import java.util.ArrayList;
import site.obvoro.common.core.entity.Bomb;
import site.obvoro.common.manufacture.ManufactureTools;
import site.obvoro.common.trade.TBChangeLog;
import cn.cerc.db.core.SqlWhere;
import site.obvoro.common.AppDB;
import site.obvoro.common.core.entity.ProcessDetailEntity;
import cn.cerc.db.core.FastDate;
import java.util.function.Consumer;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.core.entity.BomL1Entity;
import site.obvoro.common.core.entity.BomL2Entity;
import site.obvoro.mis.other.HistoryLevel;
import cn.cerc.mis.core.Application;
import java.util.HashMap;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.plugins.CorpConfig;
import java.util.Set;
import site.obvoro.common.core.entity.MaterialCalculate;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import site.obvoro.common.admin.options.corp.AllowDiyPartCode;
import site.obvoro.common.core.entity.FieldTypeEnum;
import site.obvoro.common.func.MathUtil;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.finance.cost.ChildProductCost;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import cn.cerc.db.core.Variant;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.core.entity.Bomh;
import site.obvoro.common.pdm.PdmTools;
import cn.cerc.mis.client.ServiceSign;
import java.util.Arrays;
import java.util.HashSet;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-02")
public class TAppBOM extends CustomService {

    /**
     * Lists the process rows of the caller's corporation, ordered by It_ and then Code_.
     * SearchText_ is matched against both Code_ and Name_ through byLink, and Disable_ is a filter
     * only when the head supplies it. The loop overwrites AppUser_ and UpdateUser_ in place with
     * the names from UserList, so callers receive names in those columns, not user codes.
     */
    public boolean SearchBOMProcess() {
        BuildQuery procQuery = new BuildQuery(this);
        procQuery.byField("pl.CorpNo_", this.getCorpNo());
        DataRow headIn = this.dataIn().head();
        if (headIn.hasValue("SearchText_")) {
            procQuery.byLink(new String[]{"pl.Code_", "pl.Name_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Disable_")) {
            procQuery.byField("pl.Disable_", headIn.getBoolean("Disable_"));
        }
        procQuery.add("select pl.CorpNo_,pl.It_,pl.Code_,pl.Name_,pl.ProcUP_,pl.MakeUP_,");
        procQuery.add("pl.Disable_,pl.Remark_,pl.AppUser_,pl.AppDate_,");
        procQuery.add("pl.UpdateUser_,pl.UpdateDate_,pl.MachineHead_,pl.Assistant_");
        procQuery.add("from %s pl ", "BOMProcess");
        procQuery.setOrderText("order by pl.It_,pl.Code_");
        MysqlQuery cdsTmp = procQuery.open();
        this.dataOut().appendDataSet(cdsTmp);

        while (this.dataOut().fetch()) {
            String appUser = this.dataOut().getString("AppUser_");
            this.dataOut().setValue("AppUser_", UserList.getName(appUser));
            String updateUser = this.dataOut().getString("UpdateUser_");
            this.dataOut().setValue("UpdateUser_", UserList.getName(updateUser));
        }
        return true;
    }


    /**
     * Dispatches on the Status_ value in the head: -1 goes to UpdateStatus3, 0 to UpdateStatus0,
     * and 1 to UpdateStatus1. Each helper gets the same four empty queries and TBNo_. Any other
     * status throws before commit, so nothing is saved. The commit comes only after the helper
     * returns, so all of its writes succeed or fail together.
     */
    @Deprecated
    /**
     * 更改单据状态
     */
    public boolean update_status() throws DataException, ServiceException {
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsBomH = new MysqlQuery(this);
            MysqlQuery cdsBomB = new MysqlQuery(this);
            MysqlQuery cdsBomL1 = new MysqlQuery(this);
            MysqlQuery cdsBomL2 = new MysqlQuery(this);

            int status = this.dataIn().head().getInt("Status_");
            String tbNo = this.dataIn().head().getString("TBNo_");
            switch (status) {
                case -1:
                    this.UpdateStatus3(cdsBomH, cdsBomB, cdsBomL1, cdsBomL2, tbNo);
                    break;
                case 0:
                    this.UpdateStatus0(cdsBomH, cdsBomB, cdsBomL1, cdsBomL2, tbNo);
                    break;
                case 1:
                    this.UpdateStatus1(cdsBomH, cdsBomB, cdsBomL1, cdsBomL2, tbNo);
                    break;
                default:
                    throw new DataValidateException("错误的调用方式，NewStatus = " + Utils.intToStr(status));
            }

            tx.commit();
            return true;
        }
    }

    /**
     * Inserts one process row and returns the code it used in the Code_ field of the dataOut()
     * head. When the input Code_ is empty, getObjCode supplies the code instead.
     */
    public boolean AppendBOMProcess() throws DataException {
        DataRow headIn = this.dataIn().head();

        String procCode = headIn.getString("Code_");
        if (Utils.isEmpty(procCode))
            procCode = this.getObjCode();

        // The lambdas below can only capture an effectively final variable, so the possibly
        // reassigned procCode is copied into code.
        final String code = procCode;

        // The entity is looked up by code. If a row already exists, a DataQueryException is raised
        // and no insert happens; otherwise the lambda fills a new row. CorpNo_ always comes from
        // the session, never from the input.
        EntityOne
                .open(this, BomProcessEntity.class, new String[]{code})
                .isPresentThrow(() -> new DataQueryException(String.format("制程代码 %s 已存在！", code)))
                .orElseInsert((item) -> {
                    item.setIt_(headIn.getInt("It_"));
                    item.setDisable_(headIn.getBoolean("Disable_"));
                    item.setCode_(code);
                    item.setCorpNo_(getCorpNo());
                    item.setMachineHead_(headIn.getDouble("MachineHead_"));
                    item.setAssistant_(headIn.getDouble("Assistant_"));
                    item.setName_(headIn.getString("Name_"));
                    item.setProcUP_(headIn.getDouble("ProcUP_"));
                    item.setMakeUP_(headIn.getDouble("MakeUP_"));
                    item.setRemark_(headIn.getString("Remark_"));
                });

        dataOut().head().setValue("Code_", code);
        return true;
    }

    public boolean DownloadBOMProcess() throws DataQueryException {

        // An empty CorpNo_ means the caller's own corporation.
        String CorpNo = this.dataIn().head().getString("CorpNo_");
        if ("".equals(CorpNo))
            CorpNo = this.getCorpNo();
        String Code = this.dataIn().head().getString("Code_");

        DataRow dataOut = this.dataOut().head();

        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", CorpNo);
        query.byField("Code_", Code);
        query.setMaximum(1);
        query.add("select * ");
        query.add("from %s", "BOMProcess");
        query.open();
        // A request naming any other corporation is reported as not found, even when that row
        // exists. For example, if CorpNo_ is "X" and the session corporation is "Y", the call
        // throws with Code_ in the message.
        if (query.dataSet().eof() || !CorpNo.equals(this.getCorpNo())) {
            throw new DataQueryException(String.format("制程代码 %s 不存在！", Code));
        } else {
            // The matching row's columns are copied into the output head. AppName and UpdateName
            // are added beside the raw user codes, which are left unchanged.
            dataOut.copyValues(query.dataSet().current());
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", UserList.getName(appUser));
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(updateUser));
        }
        return true;

    }

    /**
     * Updates only It_, Name_, MakeUP_, ProcUP_, Remark_, MachineHead_ and Assistant_. Code_,
     * Disable_ and CorpNo_ keep their stored values. If no row has the given code, a
     * DataQueryException is thrown.
     */
    public boolean ModifyBOMProcess() throws DataQueryException {

        DataRow headIn = this.dataIn().head();
        final String code = headIn.getString("Code_");

        EntityOne
                .open(this, BomProcessEntity.class, new String[]{code})
                .isEmptyThrow(() -> new DataQueryException(
                        String.format("制程代码 %s 不存在！", code)))
                .update(entity -> {
                    entity.setIt_(headIn.getInt("It_"));
                    entity.setName_(headIn.getString("Name_"));
                    entity.setMakeUP_(headIn.getDouble("MakeUP_"));
                    entity.setProcUP_(headIn.getDouble("ProcUP_"));
                    entity.setRemark_(headIn.getString("Remark_"));
                    entity.setMachineHead_(headIn.getDouble("MachineHead_"));
                    entity.setAssistant_(headIn.getDouble("Assistant_"));
                });
        return true;
    }

    /**
     * Searches BOM heads, joined to their body lines and to PartInfo so that the part class, brand
     * and warehouse filters can apply. It then adds to each result row a customer name, a product
     * summary, user names, the audit record and the reject remark.
     */
    public DataSet SearchBOM(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        BuildQuery headQuery = new BuildQuery(handle);
        headQuery.byField("bh.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_")) {
            headQuery.byField("bh.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            headQuery.byField("bh.ManageNo_", headIn.getString("ManageNo_"));
        }
        // When the ShowAllCus option is off, only documents created by the current user are
        // returned. When it is on, the filter uses the AppUser_ given in the input.
        if (ShowAllCus.isOn(this)) {
            headQuery.byField("bh.AppUser_", headIn.getString("AppUser_"));
        } else {
            headQuery.byField("bh.AppUser_", this.getUserCode());
        }
        // Any "*" is stripped from PartCode_ before the part search condition is built. The result
        // is applied through an EXISTS subquery tied to the head by b.TBNo_=bh.TBNo_, so a head
        // matches when at least one of its body lines matches.
        if (headIn.hasValue("PartCode_")) {
            BuildQuery partQuery = new BuildQuery(handle);
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("PartCode_"), "*", ""));
            partQuery.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
            partQuery.byField("b.CorpNo_", this.getCorpNo());
            partQuery.byField("b.TBNo_", headIn.getString("TBNo_"));
            partQuery.setMaximum(1);
            partQuery.byParam("b.TBNo_=bh.TBNo_");
            partQuery.add("select b.TBNo_ ");
            partQuery.add("from %s b inner join %s pi ", "BOMB", "PartInfo");
            partQuery.add("on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ");
            headQuery.byParam(String.format("exists(%s)", partQuery.getCommandText()));
        }
        // Works the same way as the PartCode_ filter, but checks the BOML1 lines joined to
        // PartInfo.
        if (headIn.hasValue("L1PartCode_")) {
            BuildQuery l1Query = new BuildQuery(handle);
            String SQLCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("L1PartCode_"), "*", ""));
            l1Query.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
            l1Query.byField("l1.CorpNo_", this.getCorpNo());
            l1Query.byField("l1.TBNo_", headIn.getString("TBNo_"));
            l1Query.setMaximum(1);
            l1Query.byParam("l1.TBNo_=bh.TBNo_");
            l1Query.add("select l1.TBNo_ ");
            l1Query.add("from %s l1 inner join %s pi ", "BOML1", "PartInfo");
            l1Query.add("on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_ ");
            headQuery.byParam(String.format("exists(%s)", l1Query.getCommandText()));
        }
        if (headIn.hasValue("Status_")) {
            // Any status above -2 is matched exactly. A value of -2 or below instead returns every
            // status greater than -1; for example, Status_=-5 returns rows with status 0, 1 and 2
            // and leaves out -1.
            if (headIn.getInt("Status_") > -2) {
                headQuery.byField("bh.Status_", headIn.getInt("Status_"));
            } else {
                headQuery.byParam("bh.Status_>-1");
            }
        }
        if (headIn.hasValue("CusCode_")) {
            headQuery.byField("bh.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("TBDate_From")) {
            headQuery.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("Class1_")) {
            headQuery.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            headQuery.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            headQuery.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("CWCode_")) {
            headQuery.byField("pi.CWCode_", headIn.getString("CWCode_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            int maxRecord = headIn.getInt("MaxRecord_");
            // The row limit is capped at 50000, so MaxRecord_=80000 becomes 50000. Values at or
            // below the cap are used as given.
            maxRecord = maxRecord > 50000 ? 50000 : maxRecord;
            headQuery.setMaximum(maxRecord);
        }
        if (headIn.hasValue("Brand_")) {
            headQuery.byField("pi.Brand_", headIn.getString("Brand_"));
        }
        if (headIn.hasValue("Classify_")) {
            headQuery.byField("pi.Classify_", headIn.getString("Classify_"));
        }
        // DISTINCT collapses the duplicate head rows that the left join to BOMB produces when one
        // document has several body lines.
        headQuery.add("select distinct bh.TBNo_,bh.TBDate_,bh.CusCode_,bh.ManageNo_,");
        headQuery.add("bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,bh.AppDate_,");
        headQuery.add("bh.UpdateDate_,bh.AppUser_,bh.UpdateUser_,bh.PrintTimes_");
        headQuery.add("from %s bh left join %s b on bh.CorpNo_=b.CorpNo_ and bh.TBNo_=b.TBNo_", "BOMH", "BOMB");
        headQuery.add("left join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        headQuery.setOrderText("order by bh.TBDate_,bh.TBNo_");
        MysqlQuery resultQuery = headQuery.openReadonly();

        // 是否启用工作流
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", TBType.OM.name())).getHeadOutElseThrow()
                .getBoolean("WorkFlowEnabled_");

        // Moves the cursor back to the first row, so the stream below and the fetch loop both
        // start at the beginning.
        resultQuery.first();

        // The document numbers are collected once, so the product summaries for all rows come from
        // a single GetBOMProductsList call rather than one call per row.
        List<String> tbNoList = resultQuery.records().stream()
                .map(item -> item.getString("TBNo_"))
                .distinct()
                .toList();
        DataSet ds = this.GetBOMProductsList(tbNoList, false);
        while (resultQuery.fetch()) {
            String cusCode = resultQuery.getString("CusCode_");
            // Codes starting with "S" are resolved against suppliers, and all other codes against
            // customers. In both cases the short name is looked up with the code as the key.
            if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
                BatchCache<SupInfoEntity> supList = EntityQuery
                        .findBatch(this, SupInfoEntity.class);
                resultQuery.setValue("CusName",
                        supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
            } else {
                BatchCache<CusInfoEntity> cusList = EntityQuery
                        .findBatch(this, CusInfoEntity.class);
                resultQuery.setValue("CusName",
                        cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            }

            // The row gets the Products_ summary when the summary set has its TBNo_. ProductSite,
            // Desc_, Spec_ and PartCode_ are copied only when that summary row carries
            // ProductSite.
            if (ds.locate("TBNo_", resultQuery.getString("TBNo_"))) {
                resultQuery.setValue("Products_", ds.getString("Products_"));
                if (ds.current().hasValue("ProductSite")) {
                    resultQuery.setValue("ProductSite", ds.getInt("ProductSite"));
                    resultQuery.setValue("Desc_", ds.getString("Desc_"));
                    resultQuery.setValue("Spec_", ds.getString("Spec_"));
                    resultQuery.setValue("PartCode_", ds.getString("PartCode_"));
                }
            }
            String appUser = resultQuery.getString("AppUser_");
            resultQuery.setValue("AppName", UserList.getName(appUser));
            String updateUser = resultQuery.getString("UpdateUser_");
            resultQuery.setValue("UpdateName", UserList.getName(updateUser));

            int status = resultQuery.getInt("Status_");
            String tbNo = resultQuery.getString("TBNo_");

            // 状态为2时，取出审核记录
            if (status == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        DataRow.of("TBNo_", tbNo, "data", "")).getHeadOutElseThrow().getString("result");
                // The audit record uses "<br>" as a separator, and each one is replaced with
                // "&nbsp;" so the text stays on one line.
                resultQuery.setValue("CheckRecord_",
                        result.replace("<br>", "&nbsp;"));
            }
            // 启用工作流且未确认时，填入驳回意见
            if (workFlowEnabled && status == 0) {
                ObvoroCommon.getRejectCheckRemark(handle, tbNo)
                        .ifPresent(item -> resultQuery.setValue("check_remark_", item));
            }
        }
        return resultQuery.setState(1);
    }

    /**
     * Creates one BOM document. Its head comes from the dataIn() head, and each dataIn() row
     * becomes one body line. Without the "make.base.data" insert permission, the call returns
     * fail(...) and writes nothing.
     */
    public boolean AppendBOMH_B() throws DataValidateException {
        if (!SecurityPolice.check(this, "make.base.data", "insert")) {
            return fail("您没有BOM表新增权限，无法新增！");
        }
        try (Transaction tx = new Transaction(this)) {
            BuildQuery headQuery = new BuildQuery(this);
            BuildQuery bodyQuery = new BuildQuery(this);

            StringBuilder APartCode = new StringBuilder();

            String tbNo = this.dataIn().head().getString("TBNo_");
            // A blank TBNo_ gets a new OM document number from BuildTBNo. A number given in the
            // input is used as is, so the duplicate check below matters.
            if ("".equals(tbNo)) {
                tbNo = BuildTBNo.CreateOfTB(this, TBType.OM);
            }

            headQuery.byField("CorpNo_", this.getCorpNo());
            headQuery.byField("TBNo_", tbNo);
            headQuery.setMaximum(1);
            headQuery.add("select * ");
            headQuery.add("from %s", "BOMH");
            headQuery.open();
            // If the number already exists, the exception leaves the try block without commit, so
            // neither the head nor any body line is kept.
            if (!headQuery.dataSet().eof()) {
                throw new DataValidateException(String.format("单据编号 %s 已存在，不允许重复添加！", tbNo));
            } else {
                headQuery.dataSet().append();
                // Only the input head fields that exist in BOMH are copied. TBNo_ and the audit
                // columns are then overwritten, so input values for them are ignored.
                headQuery.dataSet().copyRecord(this.dataIn().head(), headQuery.dataSet().fields());

                int i = 0;

                // 单头料号最多记录前3个
                this.dataIn().first();
                // The first three row part codes are collected, each followed by ";". With rows A
                // and B the head gets "A;B;". With three or more rows the loop stops at i==3 and
                // the head gets "A;B;C;...", so the suffix also appears when there are exactly
                // three rows. With no rows it is empty.
                while (!this.dataIn().eof()) {
                    APartCode.append(this.dataIn().getString("PartCode_")).append(";");
                    if (++i == 3)
                        break;
                    this.dataIn().next();
                }
                if (i == 3)
                    headQuery.dataSet().setValue("PartCode_", APartCode + "...");
                else
                    headQuery.dataSet().setValue("PartCode_", APartCode.toString());
                // UpdatePartLevel_ is set only when the input head has that field, so an absent
                // field keeps whatever copyRecord gave it.
                if (this.dataIn().head().exists("UpdatePartLevel_")) {
                    headQuery.dataSet().setValue("UpdatePartLevel_", this.dataIn().head().getBoolean("UpdatePartLevel_"));
                }

                headQuery.dataSet().setValue("TBNo_", tbNo);
                headQuery.dataSet().setValue("AppUser_", this.getUserCode());
                headQuery.dataSet().setValue("AppDate_", new Datetime());
                headQuery.dataSet().setValue("UpdateUser_", this.getUserCode());
                headQuery.dataSet().setValue("UpdateDate_", new Datetime());
                headQuery.dataSet().post();

                this.dataOut().head().setValue("TBNo_", tbNo);

                // A maximum of zero opens BOMB with its columns but no rows, which gives a buffer
                // that new lines can be appended to.
                bodyQuery.setMaximum(0);
                bodyQuery.add("select * ");
                bodyQuery.add("from %s", "BOMB");
                bodyQuery.open();

                // The cursor is reset because the part code loop above left it on the first,
                // second or third row.
                this.dataIn().first();
                while (!this.dataIn().eof()) {
                    bodyQuery.dataSet().append();
                    bodyQuery.dataSet().copyRecord(this.dataIn().current(), bodyQuery.dataSet().fields());
                    // Every body line is forced onto the head's document number, whatever TBNo_
                    // the input row carried.
                    bodyQuery.dataSet().setValue("TBNo_", tbNo);
                    bodyQuery.dataSet().setValue("AppUser_", this.getUserCode());
                    bodyQuery.dataSet().setValue("AppDate_", new Datetime());
                    bodyQuery.dataSet().setValue("UpdateUser_", this.getUserCode());
                    bodyQuery.dataSet().setValue("UpdateDate_", new Datetime());
                    bodyQuery.dataSet().post();
                    this.dataIn().next();
                }

                tx.commit();
                return true;
            }
        }
    }

    /**
     * Returns one BOM document: the head goes into the dataOut() head, and the body lines are
     * appended as rows. A missing head throws before any body is read.
     */
    @DataValidate("TBNo_")
    public boolean DownloadBOMH_B() throws DataQueryException {
        BuildQuery headQuery = new BuildQuery(this);
        BuildQuery bodyQuery = new BuildQuery(this);

        String TBNo = this.dataIn().head().getString("TBNo_");
        headQuery.byField("bh.CorpNo_", this.getCorpNo());
        headQuery.byField("bh.TBNo_", TBNo);
        headQuery.setMaximum(1);
        headQuery.add("select ");
        headQuery.add("bh.CorpNo_,bh.TB_,bh.TBNo_,bh.TBDate_,");
        headQuery.add("bh.CusCode_,bh.ManageNo_,bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,");
        headQuery.add("bh.AppUser_,bh.AppDate_,bh.UpdateUser_,bh.UpdateDate_,bh.UpdatePartLevel_ ");
        headQuery.add("from %s bh ", "BOMH");
        headQuery.open();
        if (headQuery.dataSet().eof()) {
            throw new DataQueryException(String.format("单据编号 %s 不存在！", TBNo));
        } else {
            this.dataOut().head().copyValues(headQuery.dataSet().current());
            String cusCode = headQuery.dataSet().getString("CusCode_");
            // An empty customer code leaves CusName unset. Otherwise codes starting with "S" are
            // looked up as suppliers, the same way SearchBOM does it.
            if (!Utils.isEmpty(cusCode)) {
                if (cusCode.startsWith("S")) {
                    BatchCache<SupInfoEntity> supList = EntityQuery
                            .findBatch(this, SupInfoEntity.class);
                    this.dataOut().head().setValue("CusName",
                            supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
                } else {
                    BatchCache<CusInfoEntity> cusList = EntityQuery
                            .findBatch(this, CusInfoEntity.class);
                    this.dataOut().head().setValue("CusName",
                            cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
                }
            }

            String appUser = headQuery.dataSet().getString("AppUser_");
            this.dataOut().head().setValue("AppName", UserList.getName(appUser));
            String updateUser = headQuery.dataSet().getString("UpdateUser_");
            this.dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        }

        bodyQuery.byField("B.CorpNo_", this.getCorpNo());
        bodyQuery.byField("B.TBNo_", TBNo);
        bodyQuery.add("select P.Desc_,P.Spec_,P.ReadmeUrl_,");
        bodyQuery.add("B.CorpNo_,B.TBNo_,B.It_,B.PartCode_,B.Final_,");
        bodyQuery.add("B.AppUser_,B.AppDate_,B.UpdateUser_,B.UpdateDate_ ");
        bodyQuery.add("from %s B ", "BOMB");
        // This is an inner join, so a body line whose PartCode_ has no PartInfo row for the
        // corporation is left out of the output.
        bodyQuery.add("inner join %s P on B.PartCode_=P.Code_ and B.CorpNo_=P.CorpNo_ ", "PartInfo");
        bodyQuery.open();

        // appendDataSet returns the output set with the body rows in it. The cursor is moved to
        // the first row so the fetch loop adds AppName and UpdateName to every line.
        DataSet dataOut = this.dataOut().appendDataSet(bodyQuery.dataSet());
        dataOut.first();
        while (dataOut.fetch()) {
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", UserList.getName(appUser));
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(updateUser));
        }
        return true;
    }


    public boolean ModifyBOMH_B() throws DataException {
        String subChange = "make.base.data";
        if (!SecurityPolice.check(this, subChange, "update")) {
            return this.fail("您没有BOM表修改权限，无法修改！");
        }
        DataValidateException.stopRun("单据日期不允许为空！", !dataIn().head().hasValue("TBDate_"));
        try (Transaction tx = new Transaction(this)) {
            BuildQuery headQuery = new BuildQuery(this);
            BuildQuery lineQuery = new BuildQuery(this);
            StringBuilder APartCode = new StringBuilder();

            // 检查单号
            String TBNo = dataIn().head().getString("TBNo_");
            if ("".equals(TBNo)) {
                throw new DataValidateException("单据编号不允许为空！");
            }
            // 检查是否已生效
            if (dataIn().head().getBoolean("Final_")) {
                throw new DataValidateException("不能保存已生效的单据！");
            }

            // 找出旧的数据
            headQuery.byField("CorpNo_", this.getCorpNo());
            headQuery.byField("TBNo_", TBNo);
            headQuery.setMaximum(1);
            headQuery.add("select * ");
            headQuery.add("from %s", "BOMH");
            headQuery.open();
            // 判断单据是否存在
            if (headQuery.dataSet().eof()) {
                throw new DataQueryException("找不到单据编号：%s", TBNo);
            }
            // 更新单头的数据
            headQuery.dataSet().edit();
            headQuery.dataSet().copyRecord(dataIn().head(), headQuery.dataSet().fields());
            // 单头只记录前3个商品编号
            int i = 0;
            dataIn().first();
            while (!dataIn().eof()) {
                APartCode.append(dataIn().getString("PartCode_")).append(";");
                i++;
                if (i == 3) {
                    break;
                }
                dataIn().next();
            }
            if (i == 3) {
                headQuery.dataSet().setValue("PartCode_", APartCode + "...");
            } else {
                headQuery.dataSet().setValue("PartCode_", (APartCode).toString());
            }
            headQuery.dataSet().setValue("UpdateUser_", this.getUserCode());
            headQuery.dataSet().setValue("UpdateDate_", new Datetime());
            if (dataIn().head().exists("UpdatePartLevel_")) {
                headQuery.dataSet().setValue("UpdatePartLevel_", dataIn().head().getBoolean("UpdatePartLevel_"));
            } else {
                headQuery.dataSet().setValue("UpDatePartLevel_", false);
            }
            headQuery.dataSet().post();
            // 修改明细资料
            lineQuery.byField("CorpNo_", this.getCorpNo());
            lineQuery.byField("TBNo_", TBNo);
            lineQuery.add("select * from %s", "BOMB");
            lineQuery.open();
            // 删除旧资料
            lineQuery.dataSet().first();
            while (!lineQuery.dataSet().eof()) {
                lineQuery.dataSet().delete();
            }
            // 添加新资料
            dataIn().first();
            while (!dataIn().eof()) {
                lineQuery.dataSet().append();
                lineQuery.dataSet().copyRecord(dataIn().current(), lineQuery.dataSet().fields());
                lineQuery.dataSet().setValue("TBNo_", TBNo);
                lineQuery.dataSet().setValue("AppUser_", this.getUserCode());
                lineQuery.dataSet().setValue("AppDate_", new Datetime());
                lineQuery.dataSet().setValue("UpdateUser_", this.getUserCode());
                lineQuery.dataSet().setValue("UpdateDate_", new Datetime());
                lineQuery.dataSet().post();
                dataIn().next();
            }
            tx.commit();
        }
        return true;
    }


    public DataSet searchMaterials(IHandle handle, DataRow headIn) throws DataException {
        String partCode = headIn.getString("PartCode_");
        boolean isPhone = headIn.getBoolean("IsPhone_");

        // 校验参数
        DataValidateException.stopRun("商品编号不允许为空！", Utils.isEmpty(partCode));
        EntityOne.open(handle, PartinfoEntity.class, partCode).isEmptyThrow(() -> new DataQueryException("该商品编号不存在"));

        DataSet dataSet = new DataSet();
        openBomList(handle, partCode, dataSet, isPhone);
        return dataSet.setState(1);
    }

    /**
     * 在BOM中查询指定商品编号的下级商品，
     * 手机端会递归查询所有下级商品，否则只查询一级下级商品，并标记仍有下级BOM的商品。
     *
     * @param handle    一个实现 IHandle 接口的对象
     * @param partCode  指定的商品编号
     * @param dataSet   一个DataSet对象，用于存储查询到的下级商品
     * @param isPhone   是否为手机端调用，为true时展开多级BOM，为false取一级BOM
     * @return 始终返回true
     */
    private boolean openBomList(IHandle handle, String partCode, DataSet dataSet, boolean isPhone) {
        MysqlQuery cdsBomlist = new MysqlQuery(handle);
        openBomListLower(handle, cdsBomlist, partCode);
        if (!cdsBomlist.eof()) {
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);

            while (cdsBomlist.fetch()) {
                String partCodeBom = cdsBomlist.getString("PartCode_");
                dataSet.append();
                dataSet.copyRecord(cdsBomlist.current());
                String supName = supList.getOrDefault(SupInfoEntity::getShortName_, cdsBomlist.getString("SupCode_"));
                dataSet.setValue("SupName_", supName);
                // 增加工序名称
                String procName = procBatch.getOrDefault(BomProcessEntity::getName_, cdsBomlist.getString("ProcCode_"));
                dataSet.setValue("ProcName_", procName);
                // 成本单价为0时取进价
                double costUp = cdsBomlist.getDouble("CostUP_") == 0.0 ? cdsBomlist.getDouble("InUP_")
                        : cdsBomlist.getDouble("CostUP_");
                dataSet.setValue("CostUP_", costUp);
                //非手机端不嵌套展开，只标记是否有下级BOM
                if (!isPhone) {
                    boolean exist = existBomListLower(handle, partCodeBom);
                    if (exist) {
                        dataSet.setValue("IsPartCode_", partCodeBom);
                    }
                }
                //手机端嵌套展开
                if (isPhone) {
                    openBomList(handle, partCodeBom, dataSet, isPhone);
                }
            }
        }
        return true;
    }

    /**
     * 在BOMB表中，查询指定商品编号是否存在一级子级商品编号
     *
     * @param handle   一个实现 IHandle 接口的对象
     * @param partCode 指定的商品编号
     * @return 一个boolean类型的值，表示在BOMB表中是否存在一级子级商品编号
     */
    private boolean existBomListLower(IHandle handle, String partCode) {
        MysqlQuery cdsListLower = new MysqlQuery(handle);
        cdsListLower.add("select TBNo_ from %s", "BOMB");
        cdsListLower.add("where CorpNo_='%s' and PartCode_='%s' and Final_=1", handle.getCorpNo(), partCode);
        cdsListLower.openReadonly();
        return !cdsListLower.eof();
    }

    /**
     * 在BOM层级关系表中，查询指定商品编号的下级商品编号，并且层级只能一级。
     *
     * @param handle 一个实现 IHandle 接口的对象
     * @param cdsBomlist 一个MysqlQuery对象，用于存储查询结果，查询结果将存储在此对象中
     * @param partCode 指定的商品编号
     */
    private void openBomListLower(IHandle handle, MysqlQuery cdsBomlist, String partCode) {
        cdsBomlist.clear();
        cdsBomlist.add("select l1.*,pi.Desc_,pi.Spec_,pi.SupCode_,pi.InUP_,pi.CostUP_");
        cdsBomlist.add("from %s b", "BOMB");
        cdsBomlist.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        cdsBomlist.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        cdsBomlist.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1 ", handle.getCorpNo(), partCode);
        cdsBomlist.openReadonly();
    }

    /**
     * 查询当前请求所关联的BOM表头及一阶明细的详细信息，包括商品、供应商、库存等
     *
     * @throws DataQueryException 单据不存在时抛出该异常
     *
     * @return 查询成功返回true，结果写入dataOut
     */
    @DataValidate("TBNo_")
    public boolean DownloadBOMH_L1() throws DataQueryException {
        BuildQuery headQuery = new BuildQuery(this);
        BuildQuery lineQuery = new BuildQuery(this);
        // 查询表头
        String TBNo = dataIn().head().getString("TBNo_");
        headQuery.byField("bh.CorpNo_", this.getCorpNo());
        headQuery.byField("bh.TBNo_", TBNo);
        headQuery.setMaximum(1);
        headQuery.add("select ");
        headQuery.add("bh.CorpNo_,bh.TB_,bh.TBNo_,bh.TBDate_,");
        headQuery.add("bh.CusCode_,bh.ManageNo_,bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,");
        headQuery.add("bh.AppUser_,bh.AppDate_,bh.UpdateUser_,bh.UpdateDate_,bh.UpdatePartLevel_ ");
        headQuery.add("from %s bh ", "BOMH");
        headQuery.open();
        // 检查单据是否存在
        if (headQuery.dataSet().eof()) {
            throw new DataQueryException(String.format("单据编号 %s 不存在！", TBNo));
        }

        dataOut().head().copyValues(headQuery.dataSet().current());
        // 客户信息
        String cusCode = headQuery.dataSet().getString("CusCode_");
        if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            dataOut().head().setValue("CusName",
                    supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
        } else {
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            dataOut().head().setValue("CusName",
                    cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        }

        String appUser = headQuery.dataSet().getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));
        String updateUser = headQuery.dataSet().getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        dataOut().head().setValue("Products_", GetBOMProducts(headQuery.dataSet().getString("TBNo_"), true));

        //查询BOML1明细
        lineQuery.byField("bl1.CorpNo_", this.getCorpNo());
        lineQuery.byField("bl1.TBNo_", TBNo);
        if (dataIn().head().hasValue("PartCode_")) {
            lineQuery.byLink(new String[]{"bl1.PartCode_", "p.Desc_", "p.Spec_"}, dataIn().head().getString("PartCode_"));
        }
        lineQuery.add("select p.Desc_,p.Spec_,p.ReadmeUrl_,p.SupCode_,p.PartSource_,");
        lineQuery.add("bl1.CorpNo_,bl1.TBNo_,p.BomLevel_,bl1.It_,bl1.ProcCode_,");
        lineQuery.add("bl1.PartCode_,bl1.AssNum_,bl1.BaseNum_,bl1.Unit_,bl1.LoseRate_,bl1.FixedLoss_,bl1.AxleNum_,");
        lineQuery.add("bl1.Remark_,bl1.Final_,bl1.MainMaterial_,bl1.AppUser_,bl1.AppDate_,");
        lineQuery.add("bl1.UpdateUser_,bl1.UpdateDate_,bl1.Genre_,bl1.Select_,p.FileNum_,bl1.AtCost_");
        lineQuery.add("from %s bl1 ", "BOML1");
        lineQuery.add("inner join %s p on bl1.CorpNo_=p.CorpNo_ and bl1.PartCode_=p.Code_ ",
                "PartInfo");
        lineQuery.setOrderText("order by bl1.It_");
        lineQuery.open();
        DataSet dataOut = dataOut().appendDataSet(lineQuery.dataSet());
        List<String> partCodes = dataOut.records().stream().map(item -> item.getString("PartCode_")).toList();
        PartInfoImage partInfoImage = new PartInfoImage(this, partCodes);
        PassportRecord ps = new PassportRecord(this, "purchase.base.manage");
        boolean isExecute = ps.isExecute();
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<PartAssemblyHEntity> assemblyList = EntityQuery.findBatch(this, PartAssemblyHEntity.class);
        for (dataOut.first(); dataOut.fetch(); ) {
            String bodyAppUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", UserList.getName(bodyAppUser));
            String bodyUpdateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(bodyUpdateUser));
            //供应商信息
            dataOut.setValue("SupName_",
                    supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
            String procCode = dataOut.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("ProcName_", procName);
            // 无采购管理权限时不显示供应商名称
            if (!isExecute) {
                dataOut.setValue("SupName_", "");
            }
            //标准件名称
            String genre = dataOut.getString("Genre_");
            dataOut.setValue("GenreName_", assemblyList.getOrDefault(PartAssemblyHEntity::getName_, genre));
            //当前库存
            String partCode = dataOut.getString("PartCode_");
            dataOut.setValue("CurStock_", GetStockTotal.getStockNum(this, this.getCorpNo(), partCode));
            //图片地址
            dataOut.setValue("ImgUrl_", partInfoImage.getPartImage(partCode));
        }
        // 按需统计配件数量
        if (dataIn().head().getBoolean("ShowAccessoryNum")) {
            String partCodeList = dataOut.records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .collect(Collectors.joining("','"));
            MongoQuery fileDs = new MongoQuery(this);
            fileDs.add("select partCode_ from %s", MongoTable.getTemplate());
            fileDs.add("where corpNo_='%s'", this.getCorpNo());
            fileDs.add("and partCode_ in ('" + partCodeList + "')");
            fileDs.open();
            Map<String, Long> partCount = fileDs.records().stream().collect(Collectors
                    .groupingBy(item -> item.getString("partCode_"), Collectors.counting()));
            dataOut.forEach(item -> item.setValue("PartAccessoryNum", partCount.getOrDefault(item.getString("PartCode_"), 0L)));
        }
        return true;
    }


    /**
     * 保存用户对BOMH表及BOML1表的修改
     */
    public boolean ModifyBOMH_L1() throws DataException {
        if (!SecurityPolice.check(this, "make.base.data", "update")) {
            return this.fail("您没有BOM表修改权限，无法修改材料清单！");
        }
        // 仅修改零件子项
        boolean replacePart = dataIn().head().getBoolean("ReplacePart");

        try (Transaction tx = new Transaction(this)) {
            // 改动BOMH表
            String tbNo = dataIn().head().getString("TBNo_");
            if ("".equals(tbNo)) {
                throw new DataValidateException("单据编号不允许为空！");
            }
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOMH", this.getCorpNo(),
                    sqlText(tbNo));
            dsH.open();
            if (dsH.eof()) {
                throw new DataQueryException("找不到单据编号：%s", tbNo);
            } else {
                if (dsH.getBoolean("Final_") && !replacePart) {
                    throw new DataValidateException("不能保存已生效的单据！");
                }
            }
            dsH.edit();
            dsH.copyRecord(this.dataIn().head(), new String[0]);
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            if (this.dataIn().head().hasValue("UpdatePartLevel_")) {
                dsH.setValue("UpdatePartLevel_", this.dataIn().head().getBoolean("UpdatePartLevel_"));
            }
            dsH.post();
            // 改动BOML1表
            MysqlQuery dsL1 = new MysqlQuery(this);
            dsL1.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "BOML1", this.getCorpNo(),
                    sqlText(tbNo));
            dsL1.open();
            // 循环，在dataIn中找不到的，删掉
            while (!dsL1.eof()) {
                if (this.dataIn().locate("It_", dsL1.getInt("It_"))) {
                    dsL1.next();
                    continue;
                }
                // 日志
                TBChangeLog obj = new TBChangeLog();
                obj.setTb(TBType.OM.name());
                obj.setTbNo(tbNo);
                obj.setIt(dsL1.getInt("It_"));
                obj.setLog("删除BOM使用材料");
                obj.setField("PartCode_");
                obj.setFieldName("商品编号");
                obj.setOldValue(dsL1.getString("PartCode_"));
                obj.setNewValue("");
                obj.save(this);
                // 删除BOM料件
                dsL1.delete();
            }
            // 循环，dataIn与dsL1双向比对后更新
            this.dataIn().first();
            boolean existsMainMaterial = false;
            while (this.dataIn().fetch()) {
                //判断底数是否为整数，不是则提示
               if( !this.dataIn().getString("BaseNum_").matches("[0-9]*")){
                   throw new DataValidateException(String.format("商品【%s】的底数不为整数，请改为整数",this.dataIn().getString("PartCode_") ));
                }
                int it = this.dataIn().getInt("It_");
                // 主材数量统计
                if (existsMainMaterial && this.dataIn().getBoolean("MainMaterial_")) {
                    throw new DataValidateException("材料清单中只允许一个材料为主材！");
                } else if (this.dataIn().getBoolean("MainMaterial_")) {
                    existsMainMaterial = true;
                }

                // 用量要求录入数字
                DataValidateException.stopRun("请输入正确的用量！", Utils.isNotNumeric(this.dataIn().getString("AssNum_")));
                // 底数要求录入数字
                if (!this.dataIn().current().hasValue("BaseNum_") || Utils.isNotNumeric(this.dataIn().getString("BaseNum_"))) {
                    return this.fail(String.format("序 %d 的底数不允许为空！", this.dataIn().getInt("It_")));
                } else if (this.dataIn().getDouble("BaseNum_") == 0.0){
                    return this.fail(String.format("序 %d 的底数不允许等于0！", this.dataIn().getInt("It_")));
                }
                // 损耗率要求录入数字
                if (!this.dataIn().current().hasValue("LoseRate_") || Utils.isNotNumeric(this.dataIn().getString("LoseRate_"))) {
                    this.dataIn().setValue("LoseRate_", 0);
                }
                // 固定损耗要求录入数字
                if (!this.dataIn().current().hasValue("FixedLoss_") || Utils.isNotNumeric(this.dataIn().getString("FixedLoss_"))) {
                    this.dataIn().setValue("FixedLoss_", 0);
                }
                // dsL1中找到并更新
                if (dsL1.locate("It_", it)) {
                    dsL1.edit();
                    if (!dataIn().head().hasValue("ReSort")) {
                        saveChangeLog(tbNo, dsL1, it);
                    }
                } else {
                    // dsL1中找到不到并新增
                    dsL1.append();
                    dsL1.setValue("CorpNo_", this.getCorpNo());
                    dsL1.setValue("TBNo_", tbNo);
                    dsL1.setValue("It_", it);
                    dsL1.setValue("Final_", false);
                    dsL1.setValue("AppUser_", this.getUserCode());
                    dsL1.setValue("AppDate_", new Datetime());
                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(TBType.OM.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(it);
                    obj.setLog("新增BOM使用材料");
                    obj.setField("PartCode_");
                    obj.setFieldName("商品编号");
                    obj.setOldValue("");
                    obj.setNewValue(this.dataIn().getString("PartCode_"));
                    obj.save(this);
                }
                // 更新"替换子项"代码（用户不选择则不处理）
                if (this.dataIn().current().hasValue("ReplacePart")) {
                    // 生成日志
                    TBChangeLog obj = new TBChangeLog();
                    obj.setTb(TBType.OM.name());
                    obj.setTbNo(tbNo);
                    obj.setIt(it);
                    obj.setLog("替换BOM使用材料");
                    obj.setField("PartCode_");
                    obj.setFieldName("商品编号");
                    obj.setOldValue(dsL1.getString("PartCode_"));
                    obj.setNewValue(this.dataIn().getString("PartCode_"));
                    obj.save(this);
                    dsL1.setValue("PartCode_", this.dataIn().getString("PartCode_"));
                    dsL1.setValue("Unit_", this.dataIn().getString("Unit_"));
                }
                // 更新同名栏位的值
                dsL1.copyRecord(this.dataIn().current(), new String[]{"ProcCode_", "BaseNum_", "LoseRate_", "FixedLoss_", "AxleNum_"});
                // 特殊处理 Genre_
                dsL1.setValue("Genre_", this.dataIn().getString("Genre_").trim());

                String remark = this.dataIn().getString("Remark_");
                dsL1.setValue("Remark_", remark.substring(0, Math.min(remark.length(), 50)));

                dsL1.setValue("AssNum_", this.dataIn().getDouble("AssNum_"));
                dsL1.setValue("PartCode_", this.dataIn().getString("PartCode_"));
                dsL1.setValue("Unit_", this.dataIn().getString("Unit_"));
                dsL1.setValue("MainMaterial_", this.dataIn().getBoolean("MainMaterial_"));
                dsL1.setValue("AtCost_", this.dataIn().getBoolean("AtCost_"));
                dsL1.setValue("Select_", this.dataIn().getBoolean("Select_"));
                dsL1.setValue("UpdateUser_", this.getUserCode());
                dsL1.setValue("UpdateDate_", new Datetime());
                dsL1.post();
            }
            // 重整dsL1序号
            dsL1.first();
            int beseIt = dsL1.size() * 10;
            while (dsL1.fetch()) {
                dsL1.edit();
                dsL1.setValue("It_", beseIt + dsL1.recNo());
                dsL1.post();
            }
            dsL1.first();
            List<String> partL1 = new ArrayList<>();
            while (dsL1.fetch()) {
                dsL1.edit();
                dsL1.setValue("It_", dsL1.recNo());
                dsL1.post();
                partL1.add(dsL1.getString("PartCode_"));
            }
            // 更新BOM层级
            if (replacePart && dsH.getBoolean("Final_") && dsH.getBoolean("UpdatePartLevel_")) {
                List<String> bomB = EntityMany.open(this, Bomb.class, tbNo).stream().map(Bomb::getPartCode_).toList();
                ManufactureTools.updateBomLevel(this, partL1, bomB);
            }
            tx.commit();
            return true;
        }
    }

    private void saveChangeLog(String tbNo, MysqlQuery dsL1, int it) {
        if (!this.dataIn().getString("ProcCode_").equals(dsL1.getString("ProcCode_"))) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料制程");
            obj.setField("ProcCode_");
            obj.setFieldName("制程");
            obj.setOldValue(dsL1.getString("ProcCode_"));
            obj.setNewValue(this.dataIn().getString("ProcCode_"));
            obj.save(this);
        }
        if (this.dataIn().getDouble("AssNum_") != dsL1.getDouble("AssNum_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料用量");
            obj.setField("AssNum_");
            obj.setFieldName("用量");
            obj.setOldValue(String.valueOf(dsL1.getDouble("AssNum_")));
            obj.setNewValue(String.valueOf(this.dataIn().getDouble("AssNum_")));
            obj.save(this);
        }
        if (this.dataIn().getDouble("BaseNum_") != dsL1.getDouble("BaseNum_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料底数");
            obj.setField("BaseNum_");
            obj.setFieldName("底数");
            obj.setOldValue(String.valueOf(dsL1.getDouble("BaseNum_")));
            obj.setNewValue(String.valueOf(this.dataIn().getDouble("BaseNum_")));
            obj.save(this);
        }
        if (this.dataIn().getDouble("LoseRate_") != dsL1.getDouble("LoseRate_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料损耗率");
            obj.setField("LoseRate_");
            obj.setFieldName("损耗率");
            obj.setOldValue(String.valueOf(dsL1.getDouble("LoseRate_")));
            obj.setNewValue(String.valueOf(this.dataIn().getDouble("LoseRate_")));
            obj.save(this);
        }
        if (this.dataIn().getDouble("FixedLoss_") != dsL1.getDouble("FixedLoss_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料固定损耗");
            obj.setField("FixedLoss_");
            obj.setFieldName("固定损耗");
            obj.setOldValue(String.valueOf(dsL1.getDouble("FixedLoss_")));
            obj.setNewValue(String.valueOf(this.dataIn().getDouble("FixedLoss_")));
            obj.save(this);
        }
        if (this.dataIn().getBoolean("MainMaterial_") && !dsL1.getBoolean("MainMaterial_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料主材");
            obj.setField("MainMaterial_");
            obj.setFieldName("主材");
            obj.setOldValue("否");
            obj.setNewValue("是");
            obj.save(this);
        }
        if (!this.dataIn().getBoolean("MainMaterial_") && dsL1.getBoolean("MainMaterial_")) {
            TBChangeLog obj = new TBChangeLog();
            obj.setTb(TBType.OM.name());
            obj.setTbNo(tbNo);
            obj.setIt(it);
            obj.setLog("修改材料主材");
            obj.setField("MainMaterial_");
            obj.setFieldName("主材");
            obj.setOldValue("是");
            obj.setNewValue("否");
            obj.save(this);
        }
    }

    /**
     * 下载BOMH表及BOML1表后合并用户的修改，再一并保存
     */
    public boolean ModifyBOMH_L1_body() throws DataException {
        try (Transaction tx = new Transaction(this)) {
            DownloadBOMH_L1();
            DataSet dataIn = this.dataIn();
            DataSet dataOut = this.dataOut();
            // 将用户编辑过的DataIn的数值覆盖DataOut
            dataIn.first();
            while (dataIn.fetch()) {
                if (dataOut.locate("It_", dataIn.getInt("It_"))) {
                    dataOut.copyRecord(dataIn.current(), dataIn.fields());
                } else {
                    // 此时dataIn与dataOut数据不一致
                    throw new DataQueryException(
                            String.format("找不到序号为 %s 的记录", dataIn.getInt("It_")));
                }
            }
            // 将新的datain重新更新
            this.dataIn().clear();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);
            boolean result = ModifyBOMH_L1();
            if (result) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * 下载BOM单头及制程明细
     */
    @DataValidate("TBNo_")
    public boolean DownLoadBOMH_L2() throws DataQueryException {
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        String TBNo = this.dataIn().head().getString("TBNo_");
        f1.byField("bh.CorpNo_", this.getCorpNo());
        f1.byField("bh.TBNo_", TBNo);
        f1.setMaximum(1);
        f1.add("select ");
        f1.add("bh.CorpNo_,bh.TB_,bh.TBNo_,bh.TBDate_,");
        f1.add("bh.CusCode_,bh.ManageNo_,bh.Ver_,bh.Status_,bh.Final_,bh.Remark_,");
        f1.add("bh.AppUser_,bh.AppDate_,bh.UpdateUser_,bh.UpdateDate_,bh.UpdatePartLevel_ ");
        f1.add("from %s bh ", "BOMH");
        f1.open();
        if (f1.dataSet().eof()) {
            throw new DataQueryException(String.format("单据编号 %s 不存在！", TBNo));
        }
        this.dataOut().head().copyValues(f1.dataSet().current());
        // 客户或供应商简称
        String cusCode = f1.dataSet().getString("CusCode_");
        if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            this.dataOut().head().setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
        } else {
            BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
            this.dataOut().head().setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        }

        // 登入名转换：AppUser_,UpdateUser_
        String appUser = f1.dataSet().getString("AppUser_");
        this.dataOut().head().setValue("AppName", UserList.getName(appUser));
        String updateUser = f1.dataSet().getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        // 其它数据
        f2.byField("bl2.CorpNo_", this.getCorpNo());
        f2.byField("bl2.TBNo_", TBNo);
        // 关联制程表显示制程名称
        f2.add("select bp.Name_ as ProcName_,");
        f2.add("bl2.CorpNo_,bl2.TBNo_,bl2.It_,bl2.ProcCode_,");
        f2.add("bl2.ProcUP_,bl2.MakeUP_,bl2.Remark_,bl2.Final_,bl2.AppUser_,");
        f2.add("bl2.AppDate_,bl2.UpdateUser_,bl2.UpdateDate_,bl2.EndProcess_ ");
        f2.add("from %s bl2 ", "BOML2");
        f2.add("inner join %s bp on bl2.CorpNo_=bp.CorpNo_ and bl2.ProcCode_=bp.Code_ ", "BOMProcess");
        f2.open();
        //将BOML2的数据追加到dataOut
        DataSet dataOut = this.dataOut().appendDataSet(f2.dataSet());
        // 循环 dataOut的AppUser_, UpdateUser_栏位
        dataOut.first();
        while (dataOut.fetch()) {
            // 登入名转换：AppUser_,UpdateUser_
            String bodyAppUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", UserList.getName(bodyAppUser));
            String bodyUpdateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(bodyUpdateUser));
        }
        return true;
    }

    /*
     * Serves BOM documents: it saves a document's header (BOMH) and its process route (BOML2), builds
     * print data by walking nested sub-BOMs, sums up a document's products as short text, and keeps
     * the process master (BOMProcess). Requests come in through the service's dataIn head and body,
     * and results go out through dataOut or a return value. ModifyBOMH_L2_body calls DownLoadBOMH_L2,
     * merges the incoming rows into dataOut by It_, loads the full merged list back into dataIn, and
     * then hands off to ModifyBOMH_L2. getBomDetailData and addBomList share one DataSet, which the
     * recursion fills in place.
     */
    /**
     * Prototype scope makes Spring build a fresh instance on every lookup, so request data held by one
     * call is never reused by the next.
     */

    // **** 修改制程清单 ******
    public boolean ModifyBOMH_L2() throws DataException {
        // A missing permission is reported through fail() with a false result, not by throwing, so
        // no transaction is opened at all.
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            return fail("您没有BOM表修改权限，无法修改制程清单！");

        // Nothing below is committed unless execution reaches tx.commit(); any exception thrown
        // along the way leaves the transaction uncommitted.
        try (Transaction tx = new Transaction(this)) {
            // 状态处理
            BuildQuery f1 = new BuildQuery(this);
            BuildQuery f2 = new BuildQuery(this);
            String TBNo = dataIn().head().getString("TBNo_");
            if ("".equals(TBNo)) throw new DataValidateException("单据编号不允许为空！");
            // The finalised check reads Final_ from the incoming head, not from the stored BOMH
            // row.
            if (dataIn().head().getBoolean("Final_")) throw new DataValidateException("不能保存已生效的单据！");

            // 更新BOMH
            f1.byField("CorpNo_", this.getCorpNo());
            f1.byField("TBNo_", TBNo);
            f1.setMaximum(1);
            f1.add("select * ");
            f1.add("from %s", "BOMH");
            f1.open();
            if (f1.dataSet().eof()) {
                throw new DataQueryException("找不到单据编号：%s", TBNo);
            } else {
                f1.dataSet().edit();
                // Only the columns present in the loaded BOMH dataset are copied from the incoming
                // head, so extra head fields are ignored.
                f1.dataSet().copyRecord(dataIn().head(), f1.dataSet().fields());
                f1.dataSet().setValue("UpdateUser_", this.getUserCode());
                f1.dataSet().setValue("UpdateDate_", new Datetime());
                // UpdatePartLevel_ is written as a boolean only when the caller sent it; otherwise
                // the stored value stays.
                if (dataIn().head().exists("UpdatePartLevel_")) {
                    f1.dataSet().setValue("UpdatePartLevel_", dataIn().head().getBoolean("UpdatePartLevel_"));
                }
                f1.dataSet().post();
            }

            // 更新BOML2
            f2.byField("CorpNo_", this.getCorpNo());
            f2.byField("TBNo_", TBNo);
            // No row limit is set here, because every existing route row for the document has to
            // be loaded so the whole route can be replaced.
            f2.add("select * from %s", "BOML2");
            f2.open();

            f2.dataSet().first();
            // delete() removes the current row and moves onto the next one, so this loop has no
            // next() call and ends once every old row is gone; it deletes the whole route before
            // rebuilding it from the input.
            while (!f2.dataSet().eof()) {
                // Process detail rows keyed by (TBNo, ProcCode_) are deleted only when that
                // process code no longer appears in the incoming body, so codes that are kept keep
                // their details. locate also moves the dataIn cursor.
                if (!dataIn().locate("ProcCode_", f2.dataSet().getString("ProcCode_"))) {
                    // 删除制程清单工序所对应的资料
                    EntityMany.open(this, ProcessDetailEntity.class, new String[]{TBNo,
                            f2.dataSet().getString("ProcCode_")}).deleteAll();
                }
                f2.dataSet().delete();
            }

            // The cursor is reset because the locate calls above left dataIn positioned on some
            // arbitrary row.
            dataIn().first();
            while (!dataIn().eof()) {
                // Rows go in in dataIn order. Every row starts with Final_ and EndProcess_ false,
                // and both the create and update stamps are set to the current user and time.
                f2.dataSet().append();
                f2.dataSet().copyRecord(dataIn().current(), f2.dataSet().fields());
                f2.dataSet().setValue("CorpNo_", getCorpNo());
                f2.dataSet().setValue("TBNo_", TBNo);
                f2.dataSet().setValue("Final_", false);
                f2.dataSet().setValue("AppUser_", this.getUserCode());
                f2.dataSet().setValue("AppDate_", new Datetime());
                f2.dataSet().setValue("UpdateUser_", this.getUserCode());
                f2.dataSet().setValue("UpdateDate_", new Datetime());
                f2.dataSet().setValue("EndProcess_", false);
                f2.dataSet().post();
                dataIn().next();
            }
            // 设置末工序打勾
            if (f2.dataSet().size() > 0) {
                f2.dataSet().last();
                f2.dataSet().edit();
                f2.dataSet().setValue("EndProcess_", true);
                f2.dataSet().post();
            }
            tx.commit();
            return true;
        }
    }

    /**
     * Merges a partial body edit into the full route: only rows whose It_ matches a downloaded row
     * are overwritten, and an unknown It_ throws and aborts the save.
     */
    public boolean ModifyBOMH_L2_body() throws DataException {
        try (Transaction tx = new Transaction(this)) {

            DownLoadBOMH_L2();

            DataSet dataIn = dataIn();
            DataSet dataOut = dataOut();
            dataIn.first();
            // first() followed by fetch() visits every incoming row exactly once.
            while (dataIn.fetch()) {
                if (!dataOut.locate("It_", dataIn.getInt("It_"))) {
                    throw new DataQueryException(String.format("找不到序号为 %s 的记录", dataIn.getInt("It_")));
                }
                // Only the fields the caller sent are copied, so the rest keep their downloaded
                // values; for example, a stored row It_=2 with ProcCode_ P1 and Remark_ X, edited
                // with It_=2 and Remark_ Y, ends up as P1 with Y.
                dataOut.copyRecord(dataIn.current(), dataIn.fields());
            }

            // dataIn is rebuilt as the full merged route with the downloaded head, because
            // ModifyBOMH_L2 deletes every stored row not present in dataIn, and passing only the
            // changed rows would drop the rest.
            dataIn().clear();
            dataIn.head().copyValues(dataOut.head());
            dataIn.appendDataSet(dataOut);

            // A false result, from the permission check, skips the commit below.
            boolean result = ModifyBOMH_L2();

            if (result) {
                tx.commit();
            }

            return result;
        }
    }

    /**
     * 获取打印bom表所需要的数据
     *
     * @param headIn tbNo:表单编号
     * @return 表头 PartCode_:基品编号、PartName:基品品名、Spec_:基品规格、Date:基品生效日期，明细为bom结构清单
     * @throws DataException 异常
     */
    public DataSet getBomDetailData(IHandle handle, DataRow headIn) throws DataException {
        String tbNo = headIn.getString("tbNo");
        // stopRun throws with the message when the condition is true, here when tbNo is empty.
        DataValidateException.stopRun("记录号不允许为空！", "".equals(tbNo));
        DataSet dataSet = new DataSet();
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select P.Code_,P.Desc_,P.Spec_,B.AppDate_");
        query.add("from %s B", "BOMB");
        query.add("inner join %s P on B.PartCode_=P.Code_ and B.CorpNo_=P.CorpNo_ ", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("B.CorpNo_", handle.getCorpNo());
        where.eq("B.TBNo_", tbNo);
        where.build();
        query.openReadonly();
        DataValidateException.stopRun(String.format("单据 %s 记录不存在，无法获取打印数据", tbNo), query.eof());
        query.first();
        while (query.fetch()) {
            String partCode = query.getString("Code_");
            // Only part codes with a "/" take part. For "A100/2", "A100" becomes the head
            // PartCode_ and "2" becomes boxOrder; codes without a slash are skipped. Each
            // qualifying row overwrites the head, so the last one wins.
            String[] parts = partCode.split("/");
            if (parts.length < 2) {
                continue;
            }
            // If Desc_ has no "/", descs[0] is the whole description.
            String[] descs = query.getString("Desc_").split("/");
            dataSet.head().setValue("PartCode_", parts[0]);
            dataSet.head().setValue("PartName", descs[0]);
            dataSet.head().setValue("Spec_", query.getString("Spec_"));
            dataSet.head().setValue("Date", query.getFastDate("AppDate_"));
            addBomList(handle, query.getString("Code_"), dataSet, tbNo, parts[1]);
        }
        // The detail rows come from addBomList, and the packaging summaries are stored as head
        // fields named after each boxOrder.
        return dataSet.setState(1);
    }

    // 递归调用处理下阶bom
    private boolean addBomList(IHandle handle, String partCode, DataSet dataSet, String tbNo, String boxOrder) {
        // Only rows classed as parts or packaging materials are read.
        List<String> list = new ArrayList<>();
        list.add("部件");
        list.add("包材");
        list.add("包材（纸品）");
        MysqlQuery cdsBomlist = new MysqlQuery(handle);
        cdsBomlist.add("select l1.PartCode_,l1.Genre_,l1.Remark_,l1.AssNum_,l1.BaseNum_,");
        cdsBomlist.add("pi.Spec_,pi.PartType_,pi.Desc_,pi.Class2_,pi.Class3_");
        cdsBomlist.add("from %s b", "BOMB");
        cdsBomlist.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        cdsBomlist.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        SqlWhere where = cdsBomlist.addWhere();
        where.eq("b.CorpNo_", handle.getCorpNo());
        where.eq("b.PartCode_", partCode);
        where.eq("b.TBNo_", tbNo);
        where.in("pi.Class2_", list);
        where.build();
        cdsBomlist.openReadonly();
        DataSet classSet = new DataSet();
        if (!cdsBomlist.eof()) {
            while (cdsBomlist.fetch()) {
                String partCodeBom = cdsBomlist.getString("PartCode_");
                String class2 = cdsBomlist.getString("Class2_");
                // Part rows become detail lines tagged with boxOrder. Packaging rows go into
                // classSet as "Spec=AssNum", but only when both Class3_ and Spec_ are non-empty.
                if ("部件".equals(class2)) {
                    dataSet.append();
                    dataSet.copyRecord(cdsBomlist.current());
                    dataSet.setValue("boxOrder", boxOrder);
                } else {
                    String class3 = cdsBomlist.getString("Class3_");
                    if (!Utils.isEmpty(class3) && !Utils.isEmpty(cdsBomlist.getString("Spec_"))) {
                        classSet.append();
                        classSet.setValue("Class3_", class3);
                        classSet.setValue("spec", String.format("%s=%s", cdsBomlist.getString("Spec_"),
                                cdsBomlist.getString("AssNum_")));
                    }
                }
                // Each child of any of the three classes is looked up as the parent of another
                // BOMB document; if one exists, the method recurses with that document's first
                // TBNo_, the same dataSet and the same boxOrder, so nested levels flatten into one
                // list.
                MysqlQuery cdsListLower = new MysqlQuery(handle);
                cdsListLower.add("select TBNo_ from %s", "BOMB");
                cdsListLower.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCodeBom).build();
                cdsListLower.openReadonly();
                if (!cdsListLower.eof()) {
                    addBomList(handle, partCodeBom, dataSet, cdsListLower.getString("TBNo_"), boxOrder);
                }
            }
            if (!classSet.eof()) {
                // Packaging specs are grouped by Class3_; the order in which groups are visited is
                // not guaranteed.
                Map<String, List<DataRow>> detailMap = classSet.records().stream().collect(Collectors.groupingBy(i -> i.getString("Class3_")));
                for (String class3 : detailMap.keySet()) {
                    List<DataRow> value = detailMap.get(class3);
                    StringBuilder result = new StringBuilder();
                    for (DataRow dataRow : value) {
                        String spec = dataRow.getString("spec");
                        result.append(spec).append("、");
                    }
                    // Removes the trailing "、" separator.
                    if (result.length() > 0) {
                        result.deleteCharAt(result.length() - 1);
                    }
                    // The first group for a boxOrder gets a "(boxOrder)" prefix and later groups
                    // are appended after two spaces; for example, boxOrder 2, class3 K and specs
                    // 40x30=1 and 20x10=2 give "(2)K: 40x30=1、20x10=2". Recursive calls append to
                    // the same head field.
                    if (Utils.isEmpty(dataSet.head().getString(boxOrder))) {
                        dataSet.head().setValue(boxOrder, String.format("(%s)%s: %s", boxOrder, class3, result));
                    } else {
                        String oldResult = dataSet.head().getString(boxOrder);
                        dataSet.head().setValue(boxOrder, String.format("%s  %s: %s", oldResult, class3, result));
                    }
                }
            }
        }
        return true;
    }

    /**
     * Looks up the name of the process given by the head's ProcCode_, limited to the current
     * corporation, and puts it into dataOut's head as Name_.
     */
    @DataValidate("ProcCode_")
    public boolean GetProcName() {
        String ProcCode = dataIn().head().getString("ProcCode_");

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("Code_", ProcCode);
        f.setMaximum(1);
        f.add("select Name_ ");
        f.add("from %s ", "BOMProcess");
        f.open();

        if (f.dataSet().eof()) {
            return fail("制程代码不存在请检查！");
        } else {
            dataOut().head().setValue("Name_", f.dataSet().getString("Name_"));
        }

        return true;
    }

    // 获取BOM表明细
    public boolean GetBOMBDetail() {
        // An empty or missing TBNo_ is not rejected here; the query simply returns no rows.
        String TBNo = dataIn().head().getString("TBNo_");
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select PartCode_ from %s", "BOMB");
        cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", TBNo).build();
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    public String GetBOMProducts(String tbNo, boolean showAll) {
        // An empty supplier corporation means the current corporation is used.
        return GetBOMProducts(tbNo, showAll, "");
    }

    // 获取单据对应的明细前三条品名规格
    public String GetBOMProducts(String tbNo, boolean showAll, String supCorpNo) {
        StringBuilder result = new StringBuilder();
        String corpNo = this.getCorpNo();
        // A supplier corporation, when given, replaces the current one for both the BOMB and the
        // PartInfo filters.
        if (!Utils.isEmpty(supCorpNo)) {
            corpNo = supCorpNo;
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("bb.CorpNo_", corpNo);
        f.byField("bb.TBNo_", tbNo);
        f.byField("pi.CorpNo_", corpNo);
        // At most three product rows are read.
        f.setMaximum(3);
        f.add("select bb.PartCode_,pi.Desc_,pi.Spec_ ");
        f.add("from %s bb", "BOMB");
        f.add("inner join %s pi on pi.CorpNo_=bb.CorpNo_ and bb.PartCode_=pi.Code_", "PartInfo");
        MysqlQuery ds = f.open();
        // A single product is returned as is, without the 50-character cut.
        if (ds.size() == 1) {
            return BuildDescSpec(ds.current());
        }
        ds.first();
        while (ds.fetch()) {
            String str = BuildDescSpec(ds.current());
            result.append(str).append(";");
        }
        // 去掉字符串末尾的分号
        if (!"".equals(result.toString())) {
            // Drops the final character, the trailing ";"; for example, "A;B;" (length 4) becomes
            // copy(1, 3), which is "A;B".
            result = new StringBuilder(Utils.copy(result.toString(), 1, result.length() - 1));
        }
        if (result.length() > 50 && !showAll) {
            // Text longer than 50 characters is cut to its first 47 plus "...", giving exactly 50,
            // unless showAll is set.
            result = new StringBuilder(Utils.copy(result.toString(), 1, 47) + "...");
        }
        return result.toString();
    }

    /**
     * Batch version of GetBOMProducts. Documents with no matching rows are missing from the
     * result, and an empty list returns an empty DataSet without running a query.
     */
    public DataSet GetBOMProductsList(List<String> tbNoList, boolean showAll) {
        if (Utils.isEmpty(tbNoList)) {
            return new DataSet();
        }
        StringBuilder result = new StringBuilder();
        String corpNo = this.getCorpNo();
        MysqlQuery query = new MysqlQuery(this);
        query.add("select bb.TBNo_,bb.PartCode_,pi.Desc_,pi.Spec_ ");
        query.add("from %s bb", "BOMB");
        query.add("inner join %s pi on pi.CorpNo_=bb.CorpNo_ and bb.PartCode_=pi.Code_", "PartInfo");
        query.addWhere().eq("bb.CorpNo_", corpNo).in("bb.TBNo_", tbNoList).eq("pi.CorpNo_", corpNo).build();
        // Ordering by It_ makes the first three products of each document the ones with the lowest
        // item numbers, because grouping keeps the order rows were read in.
        query.add("order by bb.It_");
        query.open();
        Map<String, List<DataRow>> map = query.records().stream().collect(Collectors.groupingBy(item -> item.getString("TBNo_")));
        DataSet ds = new DataSet();
        for (Map.Entry<String, List<DataRow>> entry : map.entrySet()) {
            String item = entry.getKey();
            List<DataRow> list = map.get(item);
            // Single-product documents also get ProductSite, Desc_, Spec_ and PartCode_ columns;
            // multi-product rows carry only TBNo_ and Products_.
            if (list.size() == 1) {
                DataRow row = list.get(0);
                ds.createDataRow().setValue("TBNo_", item).setValue("Products_", BuildDescSpec(row));
                ds.setValue("ProductSite", list.size());
                ds.setValue("Desc_", row.getString("Desc_"));
                ds.setValue("Spec_", row.getString("Spec_"));
                ds.setValue("PartCode_", row.getString("PartCode_"));
                continue;
            }
            // Takes at most three products per document, the same as the limit in the
            // single-document version.
            for (int i = 0; i < (list.size() > 3 ? 3 : list.size()); i++) {
                String str = BuildDescSpec(list.get(i));
                result.append(str).append(";");
            }
            // 去掉字符串末尾的分号
            if (!"".equals(result.toString())) {
                result = new StringBuilder(Utils.copy(result.toString(), 1, result.length() - 1));
            }
            if (result.length() > 50 && !showAll) {
                result = new StringBuilder(Utils.copy(result.toString(), 1, 47) + "...");
            }
            ds.createDataRow().setValue("TBNo_", item).setValue("Products_", result.toString());
            // result lives outside the loop, so it must be reset or the next document would
            // inherit this one's text; the single-product branch never touches it, so its continue
            // needs no reset.
            result = new StringBuilder();
        }
        return ds;
    }

    //获取It_的值
    public boolean GetIt() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Suggests the next It_ as the largest existing value plus one; when the corporation has
        // no processes, ifnull turns the missing maximum into 0, which gives 1.
        cdsTmp.add("select ifnull(max(It_),0) as RecordCount from %s where CorpNo_='%s' ", "BOMProcess", this.getCorpNo());
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            dataOut().head().setValue("RecordCount", cdsTmp.getInt("RecordCount") + 1);
        } else {
            dataOut().head().setValue("RecordCount", 1);
        }
        return true;
    }

    public boolean DownloadDisableProc() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        // The Disable_ filter applies only when the caller sends it; otherwise every process of
        // the corporation is returned, ordered by It_ and then Code_.
        if (dataIn().head().exists("Disable_")) {
            f.byField("Disable_", dataIn().head().getBoolean("Disable_"));
        }
        f.add("select * from %s ", "BOMProcess");
        f.setOrderText("order by It_,Code_");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    //设置制程停用状态
    public boolean Update_Disable() throws DataQueryException {
        DataRow headIn = dataIn().head();
        boolean newDisable = headIn.getBoolean("NewDisable");
        String processCode = headIn.getString("Code_");
        // Throws when the process code is not found; otherwise only Disable_ is changed, set to
        // the head's NewDisable.
        EntityOne
                .open(this, BomProcessEntity.class, processCode)
                .isEmptyThrow(() -> new DataQueryException(String.format("%s 制程代码不存在", processCode)))
                .update(item -> item.setDisable_(newDisable));
        return true;
    }

    public boolean DeleteBOMProc() throws DataException {
        String procCode = dataIn().head().getString("Code_");
        if (Utils.isEmpty(procCode)) {
            throw new DataValidateException("制程代码不允许为空！");
        }
        // Deletion needs a non-empty code, an existing record, a disabled status and no use by the
        // process table, checked in that order, and each failure throws with its own message.
        EntityOne<BomProcessEntity> cdsTmp = EntityOne.open(this, BomProcessEntity.class, procCode)
                .isEmptyThrow(() -> new DataQueryException(String.format("制程代码 %s 未找到！", procCode)));
        var entity = cdsTmp.get();
        if (!entity.getDisable_()) {
            throw new DataValidateException(String.format("制程代码 %s 不在停用状态，不允许删除！", procCode));
        }
        if (AppDB.getProcTable(this).exists(procCode)) {
            throw new DataValidateException(String.format("制程 %s 正在使用中，无法删除！", procCode));
        }
        cdsTmp.delete();
        return true;
    }

    /**
     * Service for BOM (bill of materials) records.
     */

    public boolean DeleteBOMPartList(IHandle handle, DataSet dataIn) throws DataQueryException {
        if (!SecurityPolice.check(this, "make.base.data", "update"))
            return fail("您没有BOM表修改权限，无法修改材料清单！");

        dataIn.first();
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            int it = dataIn.getInt("It_");

            EntityOne<BomL1Entity> boml1 = EntityOne.open(this, BomL1Entity.class, new String[]{tbNo, String.valueOf(it)})
                    .isEmptyThrow(() -> new DataQueryException(String.format("单据编号 %s 不存在！", tbNo)));
            String procCode_ = boml1.get().getProcCode_();
            try (Transaction tx = new Transaction(this)) {

                TBChangeLog changeLog = new TBChangeLog();
                changeLog.setTb(TBType.OM.name());
                changeLog.setTbNo(tbNo);
                changeLog.setIt(it);
                changeLog.setLog("删除BOM使用材料");
                changeLog.setField("PartCode_");
                changeLog.setFieldName("商品编号");
                changeLog.setOldValue(boml1.get().getPartCode_());
                changeLog.setNewValue("");
                changeLog.save(this);

                boml1.delete();

                boolean result = EntityMany.open(this, BomL1Entity.class, (Consumer<SqlWhere>) where -> {
                    where.eq("TBNo_", tbNo);
                    where.eq("ProcCode_", procCode_);
                }).isEmpty();

                // 该工序已无材料时，一并删除工序记录
                if (result) {
                    EntityOne<BomL2Entity> boml2 = EntityOne.open(this, BomL2Entity.class, (Consumer<SqlWhere>) where -> {
                        where.eq("TBNo_", tbNo);
                        where.eq("ProcCode_", procCode_);
                    });
                    boml2.delete();
                }
                tx.commit();
            }
        }
        return true;
    }

    public boolean SearchBOMB() throws DataQueryException {
        String TBNo = dataIn().head().getString("TBNo_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select b.It_,b.PartCode_,b.AppUser_,b.AppDate_,b.UpdateUser_,b.UpdateDate_,pi.Desc_,pi.Spec_");
        cdsTmp.add("from %s b", "BOMB");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.add("where b.CorpNo_='%s' and b.TBNo_='%s'", getCorpNo(), Utils.safeString(TBNo));
        cdsTmp.open();

        if (!cdsTmp.eof()) {
            dataOut().appendDataSet(cdsTmp);
            return true;
        } else
            throw new DataQueryException(String.format("单据编号为 %s 的BOM不存在适用产品信息！", TBNo));
    }

    public boolean SearchBOML1() {
        String TBNo = dataIn().head().getString("TBNo_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select l1.CorpNo_,l1.It_,l1.ProcCode_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.Unit_,");
        cdsTmp.add("l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,l1.Remark_,bp.Name_ as ProcName_,pi.Desc_,pi.Spec_");
        cdsTmp.add("from %s l1", "BOML1");
        cdsTmp.add("inner join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
        cdsTmp.add("inner join %s pi on l1.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.add("where l1.CorpNo_='%s' and l1.TBNo_='%s'", getCorpNo(), Utils.safeString(TBNo));
        cdsTmp.open();

        dataOut().appendDataSet(cdsTmp);

        return true;
    }

    public boolean SearchBOML2() {
        String TBNo = dataIn().head().getString("TBNo_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select l2.It_,l2.ProcCode_,l2.ProcUP_,l2.MakeUP_,l2.Remark_,bp.Name_ as ProcName_");
        cdsTmp.add("from %s l2", "BOML2");
        cdsTmp.add("inner join %s bp on l2.CorpNo_=bp.CorpNo_ and l2.ProcCode_=bp.Code_", "BOMProcess");
        cdsTmp.add("where l2.CorpNo_='%s' and l2.TBNo_='%s'", getCorpNo(), Utils.safeString(TBNo));
        cdsTmp.open();

        dataOut().appendDataSet(cdsTmp);

        return true;
    }

    public boolean AppendBOM() throws DataQueryException {
        try (Transaction tx = new Transaction(this)) {
            BuildQuery srcHead = new BuildQuery(this);
            BuildQuery newHead = new BuildQuery(this);

            BuildQuery srcPart = new BuildQuery(this);
            BuildQuery newPart = new BuildQuery(this);

            BuildQuery srcL1 = new BuildQuery(this);
            BuildQuery newL1 = new BuildQuery(this);

            BuildQuery srcL2 = new BuildQuery(this);
            BuildQuery newL2 = new BuildQuery(this);

            String TBNo = dataIn().head().getString("TBNo_");
            String partCode = dataIn().head().getString("PartCode_");

            // 复制主档
            srcHead.byField("CorpNo_", getCorpNo());
            srcHead.byField("TBNo_", TBNo);
            srcHead.setMaximum(1);
            srcHead.add("select * ");
            srcHead.add("from %s ", "BOMH");
            srcHead.open();
            if (srcHead.dataSet().eof())
                throw new DataQueryException(String.format("不存在单据编号为 %s 的历史BOM，无法复制！", TBNo));

            newHead.setMaximum(0);
            newHead.add("select * ");
            newHead.add("from %s", "BOMH");
            newHead.open();

            newHead.dataSet().append();
            newHead.dataSet().copyRecord(srcHead.dataSet().current(), "CorpNo_", "TB_",
                    "CusCode_", "ManageNo_", "Remark_", "PartCode_");
            newHead.dataSet().setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.OM));
            newHead.dataSet().setValue("TBDate_", new FastDate());
            newHead.dataSet().setValue("Ver_", 0);
            newHead.dataSet().setValue("Status_", 0);
            newHead.dataSet().setValue("Final_", false);
            newHead.dataSet().setValue("UpdatePartLevel_", true);
            newHead.dataSet().setValue("AppUser_", getUserCode());
            newHead.dataSet().setValue("AppDate_", new Datetime());
            newHead.dataSet().setValue("UpdateUser_", getUserCode());
            newHead.dataSet().setValue("UpdateDate_", new Datetime());
            newHead.dataSet().post();

            dataOut().head().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));

            // 复制单身
            if (Utils.isEmpty(partCode)) {
                srcPart.byField("CorpNo_", getCorpNo());
                srcPart.byField("TBNo_", TBNo);
                srcPart.add("select * from %s ", "BOMB");
                srcPart.open();
            } else {
                srcPart.dataSet().disableStorage().append().setValue("CorpNo_", getCorpNo());
                srcPart.dataSet().setValue("It_", "1").setValue("PartCode_", partCode);
            }

            if (srcPart.dataSet().eof())
                throw new DataQueryException(String.format("单据编号为 %s 的BOM不存在单身信息，无法复制！", TBNo));

            newPart.setMaximum(0);
            newPart.add("select * ");
            newPart.add("from %s", "BOMB");
            newPart.open();

            while (!srcPart.dataSet().eof()) {
                newPart.dataSet().append();
                newPart.dataSet().copyRecord(srcPart.dataSet().current(), "CorpNo_", "It_", "PartCode_");
                newPart.dataSet().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));
                newPart.dataSet().setValue("Final_", false);
                newPart.dataSet().setValue("AppUser_", getUserCode());
                newPart.dataSet().setValue("AppDate_", new Datetime());
                newPart.dataSet().setValue("UpdateUser_", getUserCode());
                newPart.dataSet().setValue("UpdateDate_", new Datetime());
                newPart.dataSet().post();

                srcPart.dataSet().next();
            }

            // 复制L1
            srcL1.byField("CorpNo_", getCorpNo());
            srcL1.byField("TBNo_", TBNo);
            srcL1.add("select * from %s ", "BOML1");
            srcL1.open();
            if (!srcL1.dataSet().eof()) {
                newL1.setMaximum(0);
                newL1.add("select * ");
                newL1.add("from %s", "BOML1");
                newL1.open();

                while (!srcL1.dataSet().eof()) {

                    newL1.dataSet().append();
                    newL1.dataSet().copyRecord(srcL1.dataSet().current(),
                            "CorpNo_", "It_", "ProcCode_", "PartCode_", "AssNum_", "BaseNum_", "Unit_",
                            "LoseRate_", "FixedLoss_", "AxleNum_", "Remark_", "Genre_", "Select_",
                            "AtCost_");
                    newL1.dataSet().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));
                    newL1.dataSet().setValue("Final_", false);
                    newL1.dataSet().setValue("AppUser_", getUserCode());
                    newL1.dataSet().setValue("AppDate_", new Datetime());
                    newL1.dataSet().setValue("UpdateUser_", getUserCode());
                    newL1.dataSet().setValue("UpdateDate_", new Datetime());
                    newL1.dataSet().post();

                    srcL1.dataSet().next();
                }
            }

            // 复制L2
            srcL2.byField("CorpNo_", getCorpNo());
            srcL2.byField("TBNo_", TBNo);
            srcL2.add("select * from %s ", "BOML2");
            srcL2.open();

            if (!srcL2.dataSet().eof()) {
                newL2.setMaximum(0);
                newL2.add("select * ");
                newL2.add("from %s", "BOML2");
                newL2.open();

                while (!srcL2.dataSet().eof()) {

                    newL2.dataSet().append();
                    newL2.dataSet().copyRecord(srcL2.dataSet().current(),
                            "CorpNo_", "It_", "ProcCode_", "ProcUP_", "MakeUP_", "Remark_");
                    newL2.dataSet().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));
                    newL2.dataSet().setValue("Final_", false);
                    newL2.dataSet().setValue("AppUser_", getUserCode());
                    newL2.dataSet().setValue("AppDate_", new Datetime());
                    newL2.dataSet().setValue("UpdateUser_", getUserCode());
                    newL2.dataSet().setValue("UpdateDate_", new Datetime());
                    newL2.dataSet().post();

                    srcL2.dataSet().next();
                }
            }
            tx.commit();
            return true;
        }
    }

    public boolean ReplaceBOML1() {
        try (Transaction tx = new Transaction(this)) {
            BuildQuery partQuery = new BuildQuery(this);

            String Spec = "";
            dataIn().first();
            while (!dataIn().eof()) {
                if ("".equals(Spec))
                    Spec = String.format("'%s'", Utils.safeString(dataIn().getString("ParentSpec")));
                else
                    Spec += String.format(",'%s'", Utils.safeString(dataIn().getString("ParentSpec")));
                dataIn().next();
            }

            // 查询所有零件信息
            partQuery.byField("CorpNo_", getCorpNo());
            partQuery.byField("Desc_", dataIn().head().getString("Desc_"));
            partQuery.byParam(String.format("Spec_ in (%s)", Spec));
            partQuery.add("select Code_, Desc_, Spec_, Unit_ from %s", "PartInfo");
            partQuery.open();
            if (partQuery.dataSet().size() > 0) {
                dataIn().first();
                while (!dataIn().eof()) {
                    if (partQuery.dataSet().locate("Spec_", dataIn().getString("ParentSpec"))) {
                        dataOut().append();
                        dataOut().setValue("ParentCode_", dataIn().getString("ParentCode_"));
                        dataOut().setValue("ParentSpec", dataIn().getString("ParentSpec"));
                        dataOut().setValue("PartCode_", partQuery.dataSet().getString("Code_"));
                        dataOut().setValue("Desc_", partQuery.dataSet().getString("Desc_"));
                        dataOut().setValue("Spec_", partQuery.dataSet().getString("Spec_"));
                        dataOut().setValue("Unit_", partQuery.dataSet().getString("Unit_"));
                    }
                    dataIn().next();
                }
            }
            tx.commit();
            return true;
        }
    }

    public boolean EasyAppendBOM() throws DataQueryException {
        try (Transaction tx = new Transaction(this)) {
            BuildQuery srcHead = new BuildQuery(this);
            BuildQuery newHead = new BuildQuery(this);

            BuildQuery srcPart = new BuildQuery(this);
            BuildQuery newPart = new BuildQuery(this);

            BuildQuery newL1 = new BuildQuery(this);

            BuildQuery srcL2 = new BuildQuery(this);
            BuildQuery newL2 = new BuildQuery(this);

            String TBNo = dataIn().head().getString("TBNo_");
            String PartCode = dataIn().head().getString("PartCode_");

            // 复制主档
            srcHead.byField("CorpNo_", getCorpNo());
            srcHead.byField("TBNo_", TBNo);
            srcHead.setMaximum(1);
            srcHead.add("select * ");
            srcHead.add("from %s ", "BOMH");
            srcHead.open();
            if (srcHead.dataSet().eof())
                throw new DataQueryException(String.format("不存在单据编号为 %s 的历史BOM，无法复制！", TBNo));

            newHead.setMaximum(0);
            newHead.add("select * ");
            newHead.add("from %s", "BOMH");
            newHead.open();

            newHead.dataSet().append();
            newHead.dataSet().copyRecord(srcHead.dataSet().current(), "CorpNo_", "TB_",
                    "CusCode_", "ManageNo_", "Remark_");
            newHead.dataSet().setValue("TBNo_", BuildTBNo.CreateOfTB(this, TBType.OM));
            newHead.dataSet().setValue("PartCode_", PartCode);
            newHead.dataSet().setValue("TBDate_", new FastDate());
            newHead.dataSet().setValue("Ver_", 0);
            newHead.dataSet().setValue("Status_", 0);
            newHead.dataSet().setValue("Final_", false);
            newHead.dataSet().setValue("AppUser_", getUserCode());
            newHead.dataSet().setValue("AppDate_", new Datetime());
            newHead.dataSet().setValue("UpdateUser_", getUserCode());
            newHead.dataSet().setValue("UpdateDate_", new Datetime());
            newHead.dataSet().post();

            dataOut().head().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));

            srcPart.byField("CorpNo_", getCorpNo());
            srcPart.byField("TBNo_", TBNo);
            srcPart.add("select * from %s ", "BOMB");
            srcPart.open();

            if (srcPart.dataSet().eof())
                throw new DataQueryException(String.format("单据编号为 %s 的BOM不存在单身信息，无法复制！", TBNo));

            newPart.setMaximum(0);
            newPart.add("select * ");
            newPart.add("from %s", "BOMB");
            newPart.open();

            while (!srcPart.dataSet().eof()) {
                newPart.dataSet().append();
                newPart.dataSet().copyRecord(srcPart.dataSet().current(), "CorpNo_", "It_");
                newPart.dataSet().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));
                newPart.dataSet().setValue("PartCode_", PartCode);
                newPart.dataSet().setValue("Final_", false);
                newPart.dataSet().setValue("AppUser_", getUserCode());
                newPart.dataSet().setValue("AppDate_", new Datetime());
                newPart.dataSet().setValue("UpdateUser_", getUserCode());
                newPart.dataSet().setValue("UpdateDate_", new Datetime());
                newPart.dataSet().post();

                srcPart.dataSet().next();
            }


            if (!dataIn().eof()) {
                newL1.setMaximum(0);
                newL1.add("select * ");
                newL1.add("from %s", "BOML1");
                newL1.open();

                dataIn().first();
                while (!dataIn().eof()) {

                    newL1.dataSet().append();
                    newL1.dataSet().copyRecord(dataIn().current(),
                            "CorpNo_", "It_", "ProcCode_", "PartCode_", "AssNum_", "BaseNum_", "Unit_", "LoseRate_", "FixedLoss_", "AxleNum_", "Remark_");
                    newL1.dataSet().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));
                    newL1.dataSet().setValue("Final_", false);
                    newL1.dataSet().setValue("AppUser_", getUserCode());
                    newL1.dataSet().setValue("AppDate_", new Datetime());
                    newL1.dataSet().setValue("UpdateUser_", getUserCode());
                    newL1.dataSet().setValue("UpdateDate_", new Datetime());
                    newL1.dataSet().post();

                    dataIn().next();
                }
            }
            // 复制L2
            srcL2.byField("CorpNo_", getCorpNo());
            srcL2.byField("TBNo_", TBNo);
            srcL2.add("select * from %s ", "BOML2");
            srcL2.open();

            if (!srcL2.dataSet().eof()) {
                newL2.setMaximum(0);
                newL2.add("select * ");
                newL2.add("from %s", "BOML2");
                newL2.open();

                while (!srcL2.dataSet().eof()) {

                    newL2.dataSet().append();
                    newL2.dataSet().copyRecord(srcL2.dataSet().current(),
                            "CorpNo_", "It_", "ProcCode_", "ProcUP_", "MakeUP_", "Remark_");
                    newL2.dataSet().setValue("TBNo_", newHead.dataSet().getString("TBNo_"));
                    newL2.dataSet().setValue("Final_", false);
                    newL2.dataSet().setValue("AppUser_", getUserCode());
                    newL2.dataSet().setValue("AppDate_", new Datetime());
                    newL2.dataSet().setValue("UpdateUser_", getUserCode());
                    newL2.dataSet().setValue("UpdateDate_", new Datetime());
                    newL2.dataSet().post();

                    srcL2.dataSet().next();
                }
            }
            tx.commit();
            return true;
        }
    }

    public boolean ExpandBOM() {
        String PartCode = dataIn().head().getString("PartCode_");

        ReportOptions report = new ReportOptions(this);
        boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
        ExpandBOMDetail(PartCode, "", showInUP);

        return true;
    }

    /*
     * Serves bill-of-materials queries and edits for the current company (getCorpNo): per-process
     * labor costs for a part, a process unit price for an order number, and the search and replacement
     * of material codes in BOM level-one lines. Each public method reads its parameters from the
     * dataIn() head and writes rows to dataOut(). LaborCost calls getProcAmount for every process row,
     * reusing one query object. The two search methods enrich each result row with names from batch
     * caches and with the text returned by GetBOMProducts. modifyBOMHL1 edits one level-one line and
     * always writes a history entry.
     */

    /**
     * Reads PartCode_ and emits one row per final level-two process of that part's final BOM
     * bodies. ProcAmount_ comes from getProcAmount, with the BOM's ProcUP_ as the fallback, and
     * MakeAmount_ is the BOM's MakeUP_.
     */
    public boolean LaborCost() {
        String PartCode = dataIn().head().getString("PartCode_");

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.PartCode_", PartCode);
        f.byField("b.Final_", true);
        // Keeps only BOM headers whose CusCode_ is null or empty.
        f.byParam("ifnull(h.CusCode_,'')=''");
        f.add("select h.CorpNo_,h.TBNo_,L2.ProcCode_,l2.ProcUP_,l2.MakeUP_,bp.Name_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH", "BOMB");
        f.add("inner join %s l2 on b.CorpNo_=l2.CorpNo_ and", "BOML2");
        f.add("b.TBNo_=l2.TBNo_ and l2.Final_=1");
        f.add("inner join %s bp on bp.CorpNo_=l2.CorpNo_ and bp.Code_=l2.ProcCode_", "BOMProcess");
        MysqlQuery ds = f.open();

        ReportOptions report = new ReportOptions(this);
        // Only the upHide display level hides prices; every other level keeps the real amounts.
        boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
        // One query object serves every loop pass, because getProcAmount clears it before building
        // each statement.
        MysqlQuery cdsTmp = new MysqlQuery(this);
        while (ds.fetch()) {
            dataOut().append();
            dataOut().setValue("ProcCode_", ds.getString("ProcCode_"));
            dataOut().setValue("ProcName_", ds.getString("Name_"));
            dataOut().setValue("ProcAmount_", getProcAmount(cdsTmp, PartCode, ds.getString("ProcCode_"), ds.getDouble("ProcUP_")));
            dataOut().setValue("MakeAmount_", ds.getDouble("MakeUP_"));
            // The amounts are written first and then overwritten with 0, so hidden rows keep the
            // same fields.
            if (!showInUP) {
                dataOut().setValue("ProcAmount_", 0);
                dataOut().setValue("MakeAmount_", 0);
            }
        }
        return true;
    }

    /**
     * Tries the newest final ProcDeputeH/ProcDeputeB line for this process and part, then the
     * newest final ProcDayH/ProcDayB line, and otherwise returns def. Example: with no depute
     * line, a day line with OriUP_ 2.5 returns 2.5; with neither, a def of 1.2 returns 1.2.
     */
    private double getProcAmount(MysqlQuery cdsTmp, String partCode, String procCode, double def) {
        cdsTmp.clear();
        // A limit of 1 combined with the descending TBDate_ order reads only the most recent
        // document.
        cdsTmp.setMaximum(1);
        cdsTmp.add("select b.OriUP_ from %s h", "ProcDeputeH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProcDeputeB");
        cdsTmp.addWhere()
                .eq("h.CorpNo_", this.getCorpNo())
                .eq("h.ProcCode_", procCode)
                .eq("h.Final_", 1)
                .eq("b.PartCode_", partCode)
                .build();
        cdsTmp.add("order by h.TBDate_ desc");
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            return cdsTmp.getDouble("OriUP_");
        }

        // Unlike the first lookup, this one filters company, process and Final_ on the body table
        // b rather than the header.
        cdsTmp.clear();
        cdsTmp.setMaximum(1);
        cdsTmp.add("select b.OriUP_ from %s h", "ProDayH");
        cdsTmp.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        cdsTmp.addWhere()
                .eq("b.CorpNo_", this.getCorpNo())
                .eq("b.ProcCode_", procCode)
                .eq("b.Final_", 1)
                .eq("b.PartCode_", partCode)
                .build();
        cdsTmp.add("order by h.TBDate_ desc");
        cdsTmp.open();
        return cdsTmp.eof() ? def : cdsTmp.getDouble("OriUP_");
    }

    // 外协：根据单号及工序查询加工单价
    public boolean getProcUp() throws DataValidateException {
        // exists only checks that the keys are present, so an empty ProcCode_ or TBNo_ still
        // reaches getOriUP.
        var dataIn = dataIn().head();
        if (!dataIn.exists("ProcCode_") || !dataIn.exists("TBNo_")) {
            throw new DataValidateException("调用参数不足，无法执行！");
        }
        // 工序
        String procCode = dataIn.getString("ProcCode_");
        String tbNo = dataIn.getString("TBNo_");
        double oriUP = this.getOriUP(tbNo, procCode);
        // A result of -1 or less adds no output row, yet the call still succeeds.
        if (oriUP > -1) {
            dataOut().append();
            dataOut().setValue("OriUp_", oriUP);
        }
        return true;
    }

    // 统一更换物料编号
    @DataValidate(value = "OldPartCode", message = "被替换的旧料号不允许为空！")
    public boolean searchBOMHL1() {
        // Lists BOM headers with Status_ above -1 that have a level-one line using OldPartCode.
        // SearchText_ matches the description or spec of the BOM body's part.
        var headIn = this.dataIn().head();

        String oldPartCode = headIn.getString("OldPartCode");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select l1.TBNo_,h.Remark_,h.TBDate_,h.ManageNo_,h.Ver_,h.Status_,h.CusCode_");
        ds.add("from %s l1", "BOML1");
        ds.add("inner join %s h on l1.CorpNo_=h.CorpNo_ and l1.TBNo_=h.TBNo_ and h.Status_>-1", "BOMH");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMB");
        ds.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        ds.addWhere().eq("l1.CorpNo_", this.getCorpNo())
                .eq("l1.PartCode_", oldPartCode)
                .build();

        // The search terms are built in a separate SqlWhere and appended as one parenthesised
        // group, so their or does not loosen the company and part filter. The group is only added
        // when it is non-empty.
        SqlWhere where = new SqlWhere();
        if (headIn.hasValue("SearchText_")) {
            where.like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
            where.or().like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        if (where.size() > 0) {
            ds.add("and (%s)", where);
        }
        ds.open();
        DataSet dataOut = dataOut().appendDataSet(ds);
        // A CusCode_ starting with "S" is resolved through the supplier cache; any other value,
        // including empty, goes through the customer cache.
        while (dataOut.fetch()) {
            var cusCode = dataOut.getString("CusCode_");
            if (!Utils.isEmpty(cusCode) && cusCode.startsWith("S")) {
                // 供应商
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                dataOut.setValue("CusName", supList.getOrDefault(SupInfoEntity::getShortName_, cusCode));
            } else {
                // 客户
                BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                dataOut.setValue("CusName", cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            }
            dataOut.setValue("Products_", this.GetBOMProducts(dataOut.getString("TBNo_"), false));
        }
        return true;
    }

    /**
     * Replaces OldPartCode with NewPartCode, and the unit with NewUnit, on a level-one line of BOM
     * TBNo_. Each of the three keys is rejected when it is an empty string.
     */
    public boolean modifyBOMHL1() throws DataValidateException {
        var headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String oldPartCode = headIn.getString("OldPartCode");
        String newPartCode = headIn.getString("NewPartCode");

        DataValidateException.stopRun("BOM单号不允许为空！", "".equals(tbNo));
        DataValidateException.stopRun("被替换的料号不允许为空！", "".equals(oldPartCode));
        DataValidateException.stopRun("替换料号不允许为空！", "".equals(newPartCode));

        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("PartCode_", oldPartCode);
        f.byField("TBNo_", tbNo);
        f.add("select * from %s ", "BOML1");
        MysqlQuery ds = f.open();
        // Only the first matching line is edited; any further lines with the same part in that BOM
        // stay unchanged.
        if (!ds.eof()) {
            ds.edit();
            ds.setValue("PartCode_", newPartCode);
            ds.setValue("Unit_", headIn.getString("NewUnit"));    // 更新单位
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();
        }
        // The history entry is written even when no line matched, and is stored at the Year1
        // level.
        String tempStr = String.format("%s 将BOM表 %s 的使用材料 %s 替换成了 %s ！", this.getSession().getUserName(), tbNo, oldPartCode, newPartCode);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Builds its query with this service's own context; the handle argument is not used. Alias p
     * is the material's part master, so NewUnit_ is its master unit, and pi is the part master of
     * the BOM body's product.
     */
    public DataSet searchBOMHL1Lsit(IHandle handle, DataRow headIn) {
        boolean unitStatus = headIn.getBoolean("UnitStatus");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select l1.TBNo_,l1.It_,l1.ProcCode_,l1.Remark_,h.TBDate_,p.Desc_,p.Spec_,");
        ds.add("l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,h.Status_,");
        ds.add("l1.Unit_ as OldUnit_,p.Unit_ as NewUnit_");
        ds.add("from %s l1", "BOML1");
        ds.add("inner join %s h on l1.CorpNo_=h.CorpNo_ and l1.TBNo_=h.TBNo_ and h.Status_>-1", "BOMH");
        ds.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMB");
        ds.add("inner join %s p on l1.CorpNo_=p.CorpNo_ and l1.PartCode_=p.Code_", "PartInfo");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");

        // 过滤条件
        SqlWhere where = ds.addWhere();
        where.eq("l1.CorpNo_", this.getCorpNo());
        // The SearchText_ alternatives (material desc, spec, exact code) are or-ed inside the
        // sub-clause opened by AND(). The Products_ alternatives get a further sub-clause on the
        // product part.
        SqlWhere search = where.AND();
        if (headIn.hasValue("SearchText_")) {
            search.like("p.Desc_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("p.Spec_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All)
                    .or().eq("l1.PartCode_", headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("Products_")) {
            search.AND().like("pi.Desc_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All)
                    .or().like("pi.Spec_", headIn.getString("Products_"), SqlWhere.LinkOptionEnum.All)
                    .or().eq("b.PartCode_", headIn.getString("Products_"));
        }
        if (headIn.hasValue("newProcCode")) {
            where.eq("ProcCode_", headIn.getString("newProcCode"));
        }
        where.build();
        // When UnitStatus is given, true keeps lines whose unit equals the master unit and false
        // keeps lines whose unit differs. When it is absent, no unit filter applies. The condition
        // is appended after build(), so it joins with and.
        if (headIn.hasValue("UnitStatus")) {
            if (unitStatus) {
                ds.add("and l1.Unit_=p.Unit_");
            } else {
                ds.add("and l1.Unit_<>p.Unit_");
            }
        }
        // Grouping by order and line number leaves one row per level-one line even when the BOMB
        // join matches several body rows.
        ds.add("group by l1.TBNo_,l1.It_");
        int maxRecord = headIn.getInt("MaxRecord_");
        // Caps the row limit at 50000; for example, a request for 80000 reads 50000 and a request
        // for 200 stays 200.
        maxRecord = maxRecord > 50000 ? 50000 : maxRecord;
        ds.setMaximum(maxRecord);
        ds.openReadonly();
        // 工序
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);

        // Each copied row gets procName from the process master cache keyed by its ProcCode_, plus
        // Products_ for its BOM.
        DataSet dataOut = dataOut().appendDataSet(ds);
        while (dataOut.fetch()) {
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, dataOut.getString("ProcCode_"));
            dataOut.setValue("procName", procName);
            dataOut.setValue("Products_", this.GetBOMProducts(dataOut.getString("TBNo_"), false));
        }
        // The result set is returned with state 1 instead of a boolean, since this method is
        // called directly with a header row.
        return dataOut.setState(1);
    }

    /*
     * Maintains bills of materials in batches. It edits material lines (BOML1), adds one material or
     * one process to many BOMs, searches for BOMs to use as targets, and copies a BOM once per part.
     * Each batch method reads shared values from the input head and loops over body rows, which carry
     * the target BOM numbers (and line numbers). The material methods check the update right on
     * make.base.data, work in one transaction and write a TBChangeLog row per change. A material may
     * only use a process already in that BOM's process list (BOML2), so batchAppendBOMProc must have
     * added it first.
     */
    /**
     * Prototype scope gives each getBean call a fresh instance with its own dataIn and dataOut, which
     * multipleBOM relies on to drive a second instance without disturbing its own input.
     */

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
                MysqlQuery dup = new MysqlQuery(handle);
                dup.add("select It_ from %s", "BOML1");
                dup.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo)
                        .eq("PartCode_", partCode).eq("ProcCode_", procCode).build();
                dup.openReadonly();
                if (!dup.eof())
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
    /**
     * Prototype scope makes the container build a new instance for each lookup, so the bean fetched in
     * batchModifyBOMH_L1 keeps its own input and output sets, apart from this one.
     */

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

    /*
     * Imports BOM (bill of materials) data and lists a supplier's BOMs that have not yet been brought
     * into the current account set. searchSupUnDownloadBOM builds a filtered query over the supplier's
     * confirmed BOM headers, skips those whose mapped customer part already has a BOM here, and
     * attaches product lists per document. batchImportBom_204017 reads flat input rows inside one
     * transaction in two passes. The first pass builds one BOM per product plus sub-BOMs for nested
     * components, and the second adds material lines computed from each numbered component's spec.
     * getPartInfo supplies unit data and fails on unknown codes.
     */
    /**
     * Prototype scope is the Spring rule that gives every lookup a fresh instance, so the
     * dataIn/dataOut state of one call is never shared with another.
     */

    /**
     * Returns one output row per matching supplier BOM document, with the header fields plus
     * Products_. SupCorpNo_ is required; every other head field is an optional filter.
     */
    public boolean searchSupUnDownloadBOM() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String supCorpNo = headIn.getString("SupCorpNo_"); // 供应商帐套
        // stopRun throws when its condition is true, so an empty supplier account set ends the
        // call before any query is built.
        DataValidateException.stopRun("供应商帐套不允许为空！", Utils.isEmpty(supCorpNo));

        // The sub-query is correlated to the outer alias bh. It is built every time but used only
        // when PartCode_ is given.
        BuildQuery subQuery = new BuildQuery(this);
        if (headIn.hasValue("PartCode_")) {
            // Asterisks are stripped from the entered code before TAppPartStock builds the search
            // condition against alias pi.
            String SQLCmd = TAppPartStock.AddSearch("pi",
                    Utils.replace(headIn.getString("PartCode_"), "*", ""));
            subQuery.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }

        subQuery.setMaximum(1);
        subQuery.byField("b.CorpNo_", supCorpNo);
        // This ties each probe to the outer header, so a header passes when any of its body lines
        // matches the part-code search.
        subQuery.byParam("b.TBNo_=bh.TBNo_");
        subQuery.add("select b.TBNo_ ");
        subQuery.add("from %s b inner join %s pi ", "BOMB", "PartInfo");
        subQuery.add("on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ");

        BuildQuery mainQuery = new BuildQuery(this);
        mainQuery.byField("bh.CorpNo_", supCorpNo);
        // Only TBDate_From is checked, and TBDate_To is read alongside it as the upper bound of
        // the range.
        if (headIn.hasValue("TBDate_From"))
            mainQuery.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            mainQuery.byField("bh.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("PartCode_"))
            mainQuery.byParam(String.format("exists(%s)", subQuery.getCommandText()));
        if (headIn.hasValue("Class1_"))
            mainQuery.byField("p.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            mainQuery.byField("p.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            mainQuery.byField("p.Class3_", headIn.getString("Class3_"));
        if (headIn.hasValue("Brand_"))
            mainQuery.byField("p.Brand_", headIn.getString("Brand_"));

        // MaxRecord_ caps the number of rows returned; without it the builder's own default
        // applies.
        if (headIn.hasValue("MaxRecord_"))
            mainQuery.setMaximum(headIn.getInt("MaxRecord_"));

        // Only headers with Status_ 1 are offered.
        mainQuery.byField("bh.Status_", 1);
        // 只取本帐套中尚无对应料号BOM的记录
        mainQuery.byParam("b2.PartCode_ is null");

        // distinct collapses identical joined rows, but one header can still give several rows
        // when its lines map to different CusPart_ values.
        mainQuery.add("select distinct bh.TBDate_,bh.TBNo_,ci.ShortName_ as CusName,bh.ManageNo_,bh.Ver_,pc.CusPart_,b2.PartCode_");
        mainQuery.add("from %s bh", "BOMH");
        mainQuery.add("inner join %s b1 on b1.CorpNo_=bh.CorpNo_ and b1.TBNo_=bh.TBNo_", "BOMB");
        mainQuery.add("inner join %s p on b1.CorpNo_=p.CorpNo_ and b1.PartCode_=p.Code_", "PartInfo");
        mainQuery.add("left join %s ci on bh.CorpNo_=ci.CorpNo_ and bh.CusCode_=ci.Code_", "cusinfo");
        // pc maps each supplier part to the part code the current account set uses for it.
        // Backslashes and quotes in supCorpNo are doubled so the value fits inside the quoted
        // literal.
        mainQuery.add("left join %s pc on pc.CorpNo_='%s' and pc.CusCorpNo_='%s' and b1.PartCode_=pc.PartCode_", "part_cus",
                supCorpNo.replace("\\", "\\\\").replace("'", "''"), getCorpNo());
        // b2 looks for a body line in the current account set for that mapped part. A null here is
        // what the filter above keeps.
        mainQuery.add("left join %s b2 on b2.CorpNo_='%s' and b2.PartCode_=pc.CusPart_", "BOMB", getCorpNo());

        mainQuery.setOrderText("order by bh.TBDate_,bh.TBNo_");
        MysqlQuery cdsTmp = mainQuery.openReadonly();
        DataSet dataOut = this.dataOut();
        // Every fetched row is copied into a new output row, and Products_ is then filled for that
        // row's TBNo_.
        while (cdsTmp.fetch()) {
            dataOut.append().current().copyValues(cdsTmp.current());
            dataOut.setValue("Products_", GetBOMProducts(cdsTmp.getString("TBNo_"), false, supCorpNo));
        }
        return true;
    }

    /**
     * Pass one creates a BOM for each distinct PartCode_ and a sub-BOM for every component that
     * has dotted children. Pass two adds cut, band, sticker and paint lines for numbered
     * components. All created document numbers are returned in head field TBNos.
     */
    public boolean batchImportBom_204017() throws DataException {
        // Every createH/createB/createL1/createL2 call runs inside this transaction, and commit is
        // reached only if no exception was thrown before it.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            // stream distinct keeps the order of first appearance, so products are processed in
            // input order.
            List<String> partCodes = dataIn.records().stream().map(item -> item.getString("PartCode_")).distinct().collect(Collectors.toList());
            StringBuilder tbNos = new StringBuilder();
            DataSet dsB = new DataSet();
            DataSet dsL1 = new DataSet();
            DataSet dsL2 = new DataSet();
            // map holds component rows keyed by "product-order", for example "P1-1". bomMap ties a
            // component part code to the sub-BOM made for it and is shared across products and
            // both passes, so each part code gets at most one sub-BOM.
            Map<String, DataRow> map = new HashMap<>();
            Map<String, String> bomMap = new HashMap<>();
            Map<String, SupInfoEntity> sup = new HashMap<>();
            // Only enabled suppliers are loaded. Each one is keyed by both short name and code so
            // SupName_ can hold either; on a clash the later put wins.
            EntityQuery.findMany(this, SupInfoEntity.class, where -> where.eq("Disable_", 0)).forEach(item -> {
                sup.put(item.getShortName_(), item);
                sup.put(item.getCode_(), item);
            });
            for (String partCode : partCodes) {
                // These datasets are reused for every product and cleared here. The process table
                // always holds just the single process 包装.
                dsB.clear();
                dsB.append();
                dsB.setValue("PartCode_", partCode);
                dsL1.clear();
                dsL2.clear();
                dsL2.append();
                dsL2.setValue("ProcName_", "包装");

                // Rewinds the cursor so each product's scan covers the whole input again.
                dataIn.first();
                DataSet dsChildB = new DataSet();
                DataSet dsChildL1 = new DataSet();
                DataSet dsChildL2 = new DataSet();
                while (dataIn.fetch()) {
                    if (partCode.equals(dataIn.getString("PartCode_"))) {
                        String partOrder = dataIn.getString("LPartOrder_");
                        String lPartCode = dataIn.getString("LPartCode_");
                        // A row with no LPartOrder_ but a part code becomes a direct material
                        // line. locate drops repeats of the same LPartCode_ within one product.
                        if (Utils.isEmpty(partOrder)) {
                            if (!Utils.isEmpty(lPartCode)) {
                                if (!dsL1.locate("LPartCode_", lPartCode)) {
                                    dsL1.append();
                                    // copyRecord takes only Unit_ from the input row. The
                                    // remaining fields are fixed defaults, with AssNum_ over a
                                    // BaseNum_ of 1.
                                    dsL1.copyRecord(dataIn.current(), "Unit_");
                                    dsL1.setValue("ProcName_", "包装");
                                    dsL1.setValue("LPartCode_", lPartCode);
                                    dsL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                                    dsL1.setValue("BaseNum_", 1);
                                    dsL1.setValue("LoseRate_", 0);
                                    dsL1.setValue("FixedLoss_", 0);
                                    dsL1.setValue("MainMaterial_", false);
                                    dsL1.setValue("Genre_", dataIn.getString("PackLevel_"));
                                    dsL1.setValue("Remark_", dataIn.getString("LBandRemark_"));
                                }
                            }
                        } else if (!Utils.isEmpty(lPartCode)) {
                            // A letters-only order such as "A" is a top-level component. Pass two
                            // skips it, so it needs no LSpec_.
                            boolean isCharact = partOrder.matches("[a-zA-Z]+");
                            String supName = dataIn.getString("SupName_");
                            if (!Utils.isEmpty(supName)) {
                                // An unknown supplier stops the import. A known one has its code
                                // written back into the input row before saveLPartInfo reads it.
                                DataValidateException.stopRun(String.format("厂商简称或代码 %s 不存在！", supName), !sup.containsKey(supName));
                                dataIn.setValue("SupCode_", sup.get(supName).getCode_());
                            }
                            saveLPartInfo(dataIn.current(), isCharact);
                            // Letter orders and orders without a dot, such as "2", become lines of
                            // the product BOM. They are also registered in map so that "2.x" rows
                            // can find their parent.
                            if (isCharact || !partOrder.contains(".")) {
                                if (!dsL1.locate("LPartCode_", lPartCode)) {
                                    dsL1.append();
                                    dsL1.copyRecord(dataIn.current(), "Unit_");
                                    dsL1.setValue("ProcName_", "包装");
                                    dsL1.setValue("LPartCode_", lPartCode);
                                    dsL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                                    dsL1.setValue("BaseNum_", 1);
                                    dsL1.setValue("LoseRate_", 0);
                                    dsL1.setValue("FixedLoss_", 0);
                                    dsL1.setValue("MainMaterial_", false);
                                    dsL1.setValue("Genre_", dataIn.getString("PackLevel_"));
                                    dsL1.setValue("Remark_", dataIn.getString("LBandRemark_"));
                                }
                                map.put(partCode + "-" + partOrder, dataIn.current());
                            } else {
                                // The parent order is everything before the last dot, so "1.2.3"
                                // looks up "1.2". A child whose parent row has not appeared
                                // earlier in the input is passed over with no line created.
                                String newOrder = partOrder.substring(0, partOrder.lastIndexOf("."));
                                if (map.containsKey(partCode + "-" + newOrder)) {
                                    DataRow dataParent = map.get(partCode + "-" + newOrder);
                                    String tbNo;
                                    // A parent part already given a sub-BOM, possibly under
                                    // another product, reuses it. Otherwise a new header, body and
                                    // process set is created once.
                                    if (bomMap.containsKey(dataParent.getString("LPartCode_"))) {
                                        tbNo = bomMap.get(dataParent.getString("LPartCode_"));
                                    } else {
                                        // 主表
                                        dsChildB.clear();
                                        dsChildB.append();
                                        dsChildB.setValue("PartCode_", dataParent.getString("LPartCode_"));
                                        // Process names are split on the full-width comma "，", so
                                        // "开料，封边" gives two processes. locate drops duplicate
                                        // names.
                                        String[] TProcName = dataIn.getString("TProcName_").split("，");
                                        // 工序表
                                        dsChildL2.clear();
                                        for (String procName : TProcName) {
                                            if (!dsChildL2.locate("ProcName_", procName)) {
                                                dsChildL2.append();
                                                dsChildL2.setValue("ProcName_", procName);
                                            }
                                        }
                                        // createH returns the document number that the createB,
                                        // createL2 and createL1 calls then attach their rows to.
                                        tbNo = createH("");
                                        createB(tbNo, dsChildB);
                                        createL2(tbNo, dsChildL2);
                                        bomMap.put(dataParent.getString("LPartCode_"), tbNo);
                                    }

                                    dsChildL1.clear();
                                    dsChildL1.append();
                                    // Here the unit and process name both come from the input row,
                                    // instead of the fixed 包装.
                                    dsChildL1.copyRecord(dataIn.current(), "Unit_", "ProcName_");
                                    dsChildL1.setValue("LPartCode_", lPartCode);
                                    dsChildL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                                    // The quantity is expressed per parent quantity. For example,
                                    // a parent LAssNum_ of 2 and a child LAssNum_ of 8 give
                                    // AssNum_ 8 over BaseNum_ 2.
                                    dsChildL1.setValue("BaseNum_", dataParent.getDouble("LAssNum_"));
                                    dsChildL1.setValue("LoseRate_", 0);
                                    dsChildL1.setValue("FixedLoss_", 0);
                                    dsChildL1.setValue("MainMaterial_", false);
                                    dsChildL1.setValue("Genre_", "");
                                    createL1(tbNo, dsChildL1, true);

                                    // Registering the child lets deeper orders such as "1.2.1"
                                    // find it as their parent.
                                    map.put(partCode + "-" + partOrder, dataIn.current());
                                }

                            }

                        } else {
                            // A row with an order must also name its component part.
                            throw new DataValidateException("部件顺序不为空、部件料号不允许为空！");
                        }
                    }
                }

                // 主表
                String tbNo = createH("");
                createB(tbNo, dsB);
                // 用料表
                createL1(tbNo, dsL1, false);
                // 工序表
                createL2(tbNo, dsL2);
                // Each number is followed by a comma; the trailing comma is removed when TBNos is
                // set.
                tbNos.append(tbNo).append(",");
            }

            List<String> LPartCodes = dataIn.records().stream().map(item -> item.getString("LPartCode_")).distinct().collect(Collectors.toList());
            for (String lPartCode : LPartCodes) {
                dataIn.first();
                while (dataIn.fetch()) {
                    // Only rows with a non-empty order that is not purely letters are costed here,
                    // for example "1" or "1.2".
                    if (lPartCode.equals(dataIn.getString("LPartCode_")) && !Utils.isEmpty(dataIn.getString("LPartOrder_")) && !dataIn.getString("LPartOrder_").matches("[a-zA-Z]+")) {
                        if (Utils.isEmpty(dataIn.getString("LSpec_")))
                            throw new DataQueryException("部件编号 %s 对应的部件规格不允许为空", dataIn.getString("LPartCode_"));
                        // LSpec_ must have at least three parts separated by "*". For
                        // "600*400*18", length is 600 and width is 400, and all three strings go
                        // to calculateAssNum. A part that is not a number makes parseDouble throw.
                        String[] array = dataIn.getString("LSpec_").split("\\*");
                        if (array.length < 3)
                            throw new DataQueryException("部件编号 %s 对应的部件规格填写有误", dataIn.getString("LPartCode_"));
                        double length = Double.parseDouble(array[0]);
                        double width = Double.parseDouble(array[1]);

                        // 主表
                        dsB.clear();
                        dsB.append();
                        dsB.setValue("PartCode_", dataIn.getString("LPartCode_"));
                        dsL1.clear();
                        if (!Utils.isEmpty(dataIn.getString("LPartCode1_"))) {
                            double assNum;
                            // Rows whose Material contains 纹 compare two orientations, truncated
                            // to whole counts. For 600×400: (2440/600)*(1220/400) ≈ 12.40 gives
                            // 12, and the swapped orientation also gives 12. That yields
                            // (1/12)/0.9 ≈ 0.0926.
                            if (dataIn.getString("Material").contains("纹")) {
                                Double num = (2440.0 / length) * (1220.0 / width);
                                Double num2 = (2440.0 / width) * (1220.0 / length);
                                assNum = num.intValue();
                                if (num.intValue() < num2.intValue()) {
                                    assNum = num2.intValue();
                                }
                                assNum = (1 / assNum) / 0.9;
                            } else {
                                // 2976800 equals 2440×1220, so this branch is the untruncated area
                                // ratio. For 600×400 it is 240000/2976800/0.9 ≈ 0.0896.
                                assNum = length * width / 2976800 / 0.9;
                            }
                            dsL1.append();
                            dsL1.setValue("LPartCode_", dataIn.getString("LPartCode1_"));
                            dsL1.setValue("Unit_", dataIn.getString("LUnit1_"));
                            dsL1.setValue("ProcName_", "开料");
                            dsL1.setValue("AssNum_", assNum);
                            dsL1.setValue("BaseNum_", 1);
                            dsL1.setValue("LoseRate_", 0);
                            dsL1.setValue("FixedLoss_", 0);
                            dsL1.setValue("MainMaterial_", false);
                            dsL1.setValue("Genre_", "");
                        }

                        if (!Utils.isEmpty(dataIn.getString("LBandCode_"))) {
                            // Each optional treatment code requires its matching material part
                            // code, and its quantity comes from the formula that getFormula
                            // returns for that treatment type.
                            if (Utils.isEmpty(dataIn.getString("LPartCode2_"))) throw new DataValidateException("封边带料号不允许为空！");
                            DataSet data = getFormula(dataIn.getString("LBandCode_"), MaterialCalculate.ProductTypeEnum.封边);
                            double num = calculateAssNum(data.getString("formula_"), array[0], array[1], array[2]);
                            // getPartInfo throws when the part is unknown, and the first row found
                            // supplies the line's unit.
                            DataSet partInfo = getPartInfo(dataIn.getString("LPartCode2_"));
                            dsL1.append();
                            dsL1.setValue("LPartCode_", dataIn.getString("LPartCode2_"));
                            dsL1.setValue("Unit_", partInfo.getString("Unit_"));
                            dsL1.setValue("ProcName_", "封边");
                            dsL1.setValue("AssNum_", num);
                            dsL1.setValue("BaseNum_", 1);
                            dsL1.setValue("LoseRate_", 0);
                            dsL1.setValue("FixedLoss_", 0);
                            dsL1.setValue("MainMaterial_", false);
                            dsL1.setValue("Genre_", "");
                        }

                        if (!Utils.isEmpty(dataIn.getString("LStickerCode_"))) {
                            if (Utils.isEmpty(dataIn.getString("LPartCode3_"))) throw new DataValidateException("贴纸料号不允许为空！");
                            DataSet data = getFormula(dataIn.getString("LStickerCode_"), MaterialCalculate.ProductTypeEnum.贴纸);
                            double num = calculateAssNum(data.getString("formula_"), array[0], array[1], array[2]);
                            DataSet partInfo = getPartInfo(dataIn.getString("LPartCode3_"));
                            dsL1.append();
                            dsL1.setValue("LPartCode_", dataIn.getString("LPartCode3_"));
                            dsL1.setValue("Unit_", partInfo.getString("Unit_"));
                            dsL1.setValue("ProcName_", "封边");
                            dsL1.setValue("AssNum_", num);
                            dsL1.setValue("BaseNum_", 1);
                            dsL1.setValue("LoseRate_", 0);
                            dsL1.setValue("FixedLoss_", 0);
                            dsL1.setValue("MainMaterial_", false);
                            dsL1.setValue("Genre_", "");
                        }

                        if (!Utils.isEmpty(dataIn.getString("LSpoutCode_"))) {
                            if (Utils.isEmpty(dataIn.getString("LPartCode4_"))) throw new DataValidateException("油漆料号不允许为空！");
                            DataSet data = getFormula(dataIn.getString("LSpoutCode_"), MaterialCalculate.ProductTypeEnum.喷漆);
                            double num = calculateAssNum(data.getString("formula_"), array[0], array[1], array[2]);
                            String lPartCode4 = dataIn.getString("LPartCode4_");
                            // Looks for a confirmed BOM in the current account set with no
                            // customer code whose body holds the paint part. Only the first row
                            // found is used.
                            MysqlQuery pc4 = new MysqlQuery(this);
                            pc4.add("select b.TBNo_,b.It_ from %s h", "BOMH");
                            pc4.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMB");
                            pc4.add("where h.CorpNo_='%s' and (h.CusCode_ is null or h.CusCode_='')", getCorpNo());
                            pc4.add("and h.Status_=1 and b.PartCode_='%s'", lPartCode4.replace("\\", "\\\\").replace("'", "''"));
                            pc4.openReadonly();
                            if (!pc4.eof()) {
                                // That BOM's material lines are copied and scaled by num, then
                                // stored per 100. For num 0.5, AssNum_ 2 and BaseNum_ 4, the
                                // result is 0.5*(2/4)*100 = 25 per 100, which equals 0.25 per
                                // unit. The values are rounded to four decimals.
                                Set<BomL1Entity> findMany = EntityQuery.findMany(this, BomL1Entity.class, where -> where.eq("TBNo_", pc4.getString("TBNo_")));
                                findMany.forEach(item -> {
                                    dsL1.append().current().loadFromEntity(item);
                                    dsL1.setValue("LPartCode_", dsL1.getString("PartCode_"));
                                    dsL1.setValue("ProcName_", "喷漆");
                                    dsL1.setValue("MainMaterial_", false);
                                    double bn = dsL1.getDouble("BaseNum_");
                                    dsL1.setValue("AssNum_", Utils.roundTo(num * (dsL1.getDouble("AssNum_") / bn) * 100, -4));
                                    dsL1.setValue("LoseRate_", Utils.roundTo(num * dsL1.getDouble("LoseRate_"), -4));
                                    dsL1.setValue("FixedLoss_", Utils.roundTo(num * dsL1.getDouble("FixedLoss_"), -4));
                                    dsL1.setValue("BaseNum_", 100);
                                });
                            } else {
                                // Without such a BOM, the paint part itself becomes one line using
                                // the formula quantity.
                                DataSet partInfo = getPartInfo(dataIn.getString("LPartCode4_"));
                                dsL1.append();
                                dsL1.setValue("LPartCode_", dataIn.getString("LPartCode4_"));
                                dsL1.setValue("Unit_", partInfo.getString("Unit_"));
                                dsL1.setValue("ProcName_", "喷漆");
                                dsL1.setValue("AssNum_", num);
                                dsL1.setValue("BaseNum_", 1);
                                dsL1.setValue("LoseRate_", 0);
                                dsL1.setValue("FixedLoss_", 0);
                                dsL1.setValue("MainMaterial_", false);
                                dsL1.setValue("Genre_", "");
                            }
                        }

                        // 工序表
                        String tbNo;
                        // A component that already got a sub-BOM in pass one receives these lines
                        // there. Otherwise a new document is created with processes from
                        // TProcName_.
                        if (bomMap.containsKey(dataIn.getString("LPartCode_"))) {
                            tbNo = bomMap.get(dataIn.getString("LPartCode_"));
                        } else {
                            String[] TProcName = dataIn.getString("TProcName_").split("，");
                            dsL2.clear();
                            for (String procName : TProcName) {
                                if (!dsL2.locate("ProcName_", procName)) {
                                    dsL2.append();
                                    dsL2.setValue("ProcName_", procName);
                                }
                            }
                            tbNo = createH("");
                            createB(tbNo, dsB);
                            createL2(tbNo, dsL2);
                        }
                        createL1(tbNo, dsL1, true);
                        tbNos.append(tbNo).append(",");
                    }
                }
            }

            // The comma-joined numbers are returned without the trailing comma, so "A,B," becomes
            // "A,B".
            this.dataOut().head().setValue("TBNos", tbNos.toString().substring(0, tbNos.toString().length() - 1));
            tx.commit();
        }
        return true;
    }

    /**
     * Reads every PartInfo column for the code in the current account set. It returns the open
     * query positioned on its first row, and callers read Unit_ from it.
     */
    private DataSet getPartInfo(String partCode) throws DataQueryException {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "PartInfo");
        SqlWhere where = query.addWhere();
        where.eq("CorpNo_", getCorpNo());
        where.eq("Code_", partCode);
        where.build();
        query.open();
        // An unknown code aborts the caller, which inside the import prevents the commit.
        if (query.eof()) throw new DataQueryException("找不到商品编号：%s", partCode);
        return query;
    }

    /*
     * Imports bills of materials (BOMs) from uploaded rows, revokes effective ones, and walks their
     * material trees. batchImportBom lets plugins adjust the input first. It then groups rows by
     * manage number into a header plus part, material and process detail sets, all inside one
     * transaction. saveLPartInfo registers missing material or part records through the stock append
     * service. getFormula and calculateAssNum together supply formula-based quantities. UpdateStatus0
     * and checkL1BOM act on finalized BOMs through the BOMB, BOML1 and PartInfo tables.
     */
    /**
     * Prototype scope makes the container hand out a fresh instance per lookup, so the dataIn and
     * dataOut state a call uses is not shared with other requests.
     */

    /**
     * 用户定义计算长宽高的算法
     */
    private double calculateAssNum(String formula, String length, String width, String height) throws DataValidateException {
        // A blank formula is rejected before any substitution, so the evaluator never receives an
        // empty expression.
        if (Utils.isEmpty(formula)) {
            throw new DataValidateException("材料用量计算公式不允许为空！");
        }
        // 长
        formula = formula.replaceAll(FieldTypeEnum.长.getField(), length);
        // 宽
        formula = formula.replaceAll(FieldTypeEnum.宽.getField(), width);
        // 高
        formula = formula.replaceAll(FieldTypeEnum.高.getField(), height);
        // 执行公式
        try {
            // Any evaluation failure is reported with the already substituted formula, so the
            // message shows the numbers that were plugged in.
            return MathUtil.arithmetic(formula).doubleValue();
        } catch (Exception e) {
            throw new DataValidateException(String.format("表达式 %s 不正确，请检查！", formula));
        }
    }

    /**
     * Returns every material_calculate row of the current corp whose name_ equals pdCode and whose
     * type_ equals the enum's ordinal, so reordering ProductTypeEnum constants would change which
     * rows match.
     */
    private DataSet getFormula(String pdCode, MaterialCalculate.ProductTypeEnum type) throws DataQueryException {
        MysqlQuery values = new MysqlQuery(this);
        values.add("select * from %s", "material_calculate");
        SqlWhere wh = values.addWhere();
        wh.eq("corp_no_", this.getCorpNo()).eq("name_", pdCode);
        wh.eq("type_", type.ordinal()).build();
        values.open();
        // An empty result throws instead of returning an empty set, so callers can read the first
        // formula row without checking eof.
        if (values.eof()) {
            throw new DataQueryException(String.format("未找到【%s】相关的计算公式，请先维护材料用量计算公式！", pdCode));
        }
        return values;
    }

    private void saveLPartInfo(DataRow current, boolean isCharact) throws DataException {
        // Creating parts from imported codes depends on the corp option allowing hand-entered part
        // codes; when it is off the whole call fails even if the part already exists.
        boolean allowDiyPartCode = AllowDiyPartCode.isOn(this);
        if (!allowDiyPartCode) {
            throw new DataValidateException("手动录入商品编号已关闭，请前往系统设置开启！");
        }
        var option = EntityOne.open(this, PartinfoEntity.class, current.getString("LPartCode_"));
        // An existing part code is left untouched, so repeated imports of the same material do not
        // create duplicates or overwrite its data.
        if (option.isPresent()) {
            return;
        }
        DataSet ds_ = new DataSet();
        DataRow head = ds_.head();
        head.setValue("Code_", current.getString("LPartCode_"));
        head.setValue("Brand_", "示例品牌");
        head.setValue("Spec_", current.getString("LSpec_"));
        head.setValue("SupCode_", current.getString("SupCode_"));
        head.setValue("Remark_", current.getString("LBandRemark_"));
        // The order letter is upper-cased, so "a" and "A" pick the same branch.
        String order = current.getString("LPartOrder_").toUpperCase();
        if (isCharact) {
            // For characteristic materials, A and B differ only in Class2_, W becomes a self-made
            // semi-finished part without EnDesc_, and any other letter throws
            // IllegalArgumentException rather than a DataException.
            switch (order) {
                case "A" -> {
                    head.setValue("Desc_", current.getString("PartCode_") + "-" + current.getString("LDesc_"));
                    head.setValue("Class1_", "原材料类");
                    head.setValue("Class2_", "包材（纸品）");
                    head.setValue("Class3_", current.getString("LDesc_"));
                    head.setValue("EnDesc_", current.getString("LPartCode_") + "-" + current.getString("LPartOrder_"));
                    head.setValue("CWCode_", "材料仓");
                }
                case "B" -> {
                    head.setValue("Desc_", current.getString("PartCode_") + "-" + current.getString("LDesc_"));
                    head.setValue("Class1_", "原材料类");
                    head.setValue("Class2_", "包材");
                    head.setValue("Class3_", current.getString("LDesc_"));
                    head.setValue("EnDesc_", current.getString("LPartCode_") + "-" + current.getString("LPartOrder_"));
                    head.setValue("CWCode_", "材料仓");
                }
                case "W" -> {
                    head.setValue("Desc_", current.getString("LDesc_"));
                    head.setValue("Class1_", "半成品类");
                    head.setValue("Class2_", "五金包");
                    head.setValue("PartSource_", PartinfoEntity.PartSourceEnum.自制件);
                    head.setValue("CWCode_", "材料仓");
                }
                default -> throw new IllegalArgumentException("Unexpected value: " + order);
            }
        } else {
            // Non-characteristic rows always become self-made semi-finished components stored in
            // the semi-finished warehouse, typed by the Material column.
            head.setValue("Desc_", current.getString("LPartCode_") + "-" + current.getString("LDesc_"));
            head.setValue("Class1_", "半成品类");
            head.setValue("Class2_", "部件");
            head.setValue("EnDesc_", current.getString("LPartCode_") + "-" + current.getString("LPartOrder_"));
            head.setValue("PartType_", current.getString("Material"));
            head.setValue("PartSource_", PartinfoEntity.PartSourceEnum.自制件);
            head.setValue("CWCode_", "半成品仓");
        }
        // 这里调用了商品档案的append服务接口
        var svr = StockServices.TAppPartStock.Append.callLocal(this, ds_);
        // A failed append is rethrown as a validation error carrying the service message, so the
        // caller's transaction can roll back.
        if (svr.isFail()) {
            throw new DataValidateException(String.format("部件商品资料添加失败，原因：%s", svr.message()));
        }

    }

    public boolean batchImportBom() throws DataException {
        // All BOMs of one import share this transaction, and commit is reached only when every
        // manage number succeeded, so the import is all or nothing.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            // 插件处理 in
            List<TAppBOM_batchImportBomImpl> plugins = PluginsFactory.getPluginsList(this, TAppBOM_batchImportBomImpl.class);
            // Plugins may rewrite dataIn in place before grouping, so anything they add or remove
            // affects which BOMs are built.
            if (!plugins.isEmpty()) {
                for (var item : plugins) {
                    item.batchImportBom_processDataIn(this, dataIn);
                }
            }

            List<DataRow> records = dataIn.records();
            // Manage numbers are de-duplicated in first-seen order, and that order sets the order
            // of the returned TBNos.
            List<String> manageNos = records.stream().map(item -> item.getString("ManageNo_")).distinct().collect(Collectors.toList());
            StringBuilder tbNos = new StringBuilder();
            StringBuilder errStr = new StringBuilder();
            // 以管理编号为单位创建BOM单据
            for (String manageNo : manageNos) {
                DataSet dsB = new DataSet();
                DataSet dsL1 = new DataSet();
                DataSet dsL2 = new DataSet();
                // Each manage number rescans dataIn from the top, because rows of different manage
                // numbers may be interleaved.
                dataIn.first();
                while (dataIn.fetch()) {
                    if (manageNo.equals(dataIn.getString("ManageNo_"))) {
                        // 半成品明细
                        if (!Utils.isEmpty(dataIn.getString("PartCode_")) &&
                                !dsB.locate("PartCode_", dataIn.getString("PartCode_"))) {
                            dsB.append();
                            dsB.setValue("PartCode_", dataIn.getString("PartCode_"));
                        }
                        // 材料明细
                        if (!Utils.isEmpty(dataIn.getString("LPartCode_"))) {
                            // Material lines are unique per material and process pair; a repeat
                            // keeps the first row's quantities, except for one corp number where
                            // AssNum_ adds up, e.g. 2 and 3 give 5.
                            if (!dsL1.locate("LPartCode_;ProcName_", dataIn.getString("LPartCode_"), dataIn.getString("ProcName_"))) {
                                dsL1.append();
                                dsL1.copyRecord(dataIn.current(), "LPartCode_", "Unit_", "ProcName_", "Genre_");
                                dsL1.setValue("AssNum_", dataIn.getDouble("AssNum_"));
                                dsL1.setValue("BaseNum_", dataIn.getDouble("BaseNum_"));
                                dsL1.setValue("LoseRate_", dataIn.getDouble("LoseRate_"));
                                dsL1.setValue("FixedLoss_", dataIn.getDouble("FixedLoss_"));
                                dsL1.setValue("AxleNum_", dataIn.getDouble("AxleNum_"));
                                dsL1.setValue("Remark_", dataIn.getString("Remark_"));
                                dsL1.setValue("MainMaterial_",dataIn.getBoolean("MainMaterial_"));
                            } else {
                                if ("214021".equals(getCorpNo())) {
                                    dsL1.setValue("AssNum_", dsL1.getDouble("AssNum_") + dataIn.getDouble("AssNum_"));
                                }
                            }
                            // 处理 L2 的资料
                            if (!Utils.isEmpty(dataIn.getString("TProcName_"))) {
                                // Process names are split on the full-width comma "，", so an ASCII
                                // comma stays part of a single name.
                                String[] procNameList = dataIn.getString("TProcName_").split("，");
                                for (String procName : procNameList) {
                                    if (!dsL2.locate("ProcName_", procName)) {
                                        dsL2.append();
                                        dsL2.setValue("ProcName_", procName);
                                    }
                                }
                            }
                            // Consumed rows are deleted so later manage numbers scan fewer rows.
                            dataIn.delete();
                        } else {
                            // A row with no material code aborts the whole import at once, before
                            // any header for that manage number is created.
                            throw new DataValidateException(String.format("管理编号 %s 存在材料清单料号为空，导入失败！", dataIn.getString("ManageNo_")));
                        }
                    }
                }
                // createH sits outside the try, so its failures stop the import immediately
                // instead of being collected.
                String tbNo = this.createH("", manageNo);
                try {
                    this.createB(tbNo, dsB);
                    this.createL1(tbNo, dsL1, false);
                    this.createL2(tbNo, dsL2);
                    tbNos.append(tbNo).append(",");
                } catch (DataException e) {
                    // Detail failures are collected per manage number so one message can report
                    // them all, and they are thrown after the loop.
                    errStr.append(String.format("管理编号 %s 错误: %s", manageNo, e.getMessage())).append("<br/>");
                }
            }
            if (!Utils.isEmpty(errStr.toString())) {
                throw new DataValidateException(errStr.toString());
            }
            // 去掉末尾的逗号
            if (tbNos.length() > 0) {
                // Drops the trailing comma, e.g. "A1,A2," becomes "A1,A2".
                dataOut().head().setValue("TBNos", tbNos.toString().substring(0, tbNos.toString().length() - 1));
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 检查 L1 BOM 表
     *
     * @param items   部件编号
     * @param dataOut 检查结果
     */
    private void checkL1BOM(List<String> items, DataSet dataOut) {
        // Looks up finalized BOMs whose finished part is among items and lists their first-level
        // materials that have a PartSource_ of 1 or 2.
        BuildQuery builder = new BuildQuery(this);
        builder.byField("b.CorpNo_", this.getCorpNo());
        builder.byRange("b.PartCode_", items.toArray(new String[]{}));
        builder.byParam("b.Final_=1");
        builder.add("select l1.PartCode_,p.BomLevel_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_,p.Unit_,p.DeptCode_");
        builder.add("from %s b", "BOMB");
        builder.add("inner join %s l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOML1");
        builder.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_ and p.PartSource_ in (1,2)", "PartInfo");
        MysqlQuery result = builder.openReadonly();
        // No matching rows ends the recursion, which happens once a level has no finalized BOMs.
        if (result.eof()) {
            return;
        }
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        List<String> items1 = new ArrayList<>();
        while (result.fetch()) {
            // Only materials with BomLevel_ 0 are reported, each part code once, with its
            // department name resolved through the batch cache.
            if (result.getInt("BomLevel_") == 0) {
                if (!dataOut.locate("PartCode_", result.getString("PartCode_"))) {
                    dataOut.append();
                    dataOut.copyRecord(result.current(), "PartCode_", "Class1_",
                            "Class2_", "Class3_", "Desc_", "Spec_", "Unit_");
                    String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, result.getString("DeptCode_"));
                    dataOut.setValue("DeptName_", deptName);
                }
            }
            // Every found code, reported or not, becomes input for the next level down.
            items1.add(result.getString("PartCode_"));
        }
        // 继续向下查找
        this.checkL1BOM(items1, dataOut);
    }

    /**
     * 撤销已生效的BOM表
     */
    private void UpdateStatus0(MysqlQuery cdsBomH, MysqlQuery cdsBomB, MysqlQuery cdsBomL1, MysqlQuery cdsBomL2, String tbNo) throws DataException, ServiceException {
        //检查是否有权限操作
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        // Stops unless the user holds the cancel right on make.base.data.
        DataValidateException.stopRun("您没有BOM表撤销权限，不允许撤销！", !ps.isCancel());
        // Called before the status checks so that cdsBomH holds the record whose Status_ is read.
        OpenTranDetail(cdsBomH, cdsBomB, cdsBomL1, cdsBomL2, tbNo);
        // Status_ 0 means already revoked and -1 means voided; both are refused, with the voiding
        // user and time shown for -1.
        if (cdsBomH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (cdsBomH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsBomH.getDatetime("UpdateDate_"), cdsBomH.getString("UpdateUser_")));
        }
        //流程表，撤消BOM
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.OM.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }
        // The header returns to status 0 with Final_ and SyncStatus_ cleared, stamped with the
        // current user and time.
        cdsBomH.edit();
        cdsBomH.setValue("Status_", 0);
        cdsBomH.setValue("Final_", false);
        cdsBomH.setValue("SyncStatus_", 0);
        cdsBomH.setValue("UpdateUser_", this.getUserCode());
        cdsBomH.setValue("UpdateDate_", new Datetime());
        cdsBomH.post();
        cdsBomB.first();
        while (!cdsBomB.eof()) {
            cdsBomB.edit();
            cdsBomB.setValue("Final_", false);
            cdsBomB.setValue("UpdateUser_", this.getUserCode());
            cdsBomB.setValue("UpdateDate_", new Datetime());
            cdsBomB.post();
            String partCode = cdsBomB.getString("PartCode_");
            // Each part in the B rows gets BomLevel_ reset to 0, and a missing part throws with
            // its code; checkL1BOM reports parts at this level.
            EntityOne.open(this, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new DataQueryException(partCode))
                    .update(item -> item.setBomLevel_(0));
            cdsBomB.next();
        }
        cdsBomL1.first();
        // Material and process lines lose Final_ as well, so the header and every detail row agree
        // after the revoke.
        while (!cdsBomL1.eof()) {
            cdsBomL1.edit();
            cdsBomL1.setValue("Final_", false);
            cdsBomL1.setValue("UpdateUser_", this.getUserCode());
            cdsBomL1.setValue("UpdateDate_", new Datetime());
            cdsBomL1.post();
            cdsBomL1.next();
        }
        cdsBomL2.first();
        while (!cdsBomL2.eof()) {
            cdsBomL2.edit();
            cdsBomL2.setValue("Final_", false);
            cdsBomL2.setValue("UpdateUser_", this.getUserCode());
            cdsBomL2.setValue("UpdateDate_", new Datetime());
            cdsBomL2.post();
            cdsBomL2.next();
        }
        String tempStr = String.format("%s 撤消了已生效的BOM表 %s", this.getSession().getUserName(), tbNo);
        // The revoke is written to the history log at the Year1 level, naming the session user and
        // the BOM number.
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Plugin hook that batchImportBom calls on the raw input before grouping; throwing a
     * DataException aborts the import transaction.
     */
    public interface TAppBOM_batchImportBomImpl extends PluginsImpl {
        public void batchImportBom_processDataIn(IHandle handle, DataSet dataIn) throws DataException;
    }


    /**
     * 确认草稿状态的BOM表，使其生效
     *
     * @throws DataException
     */
    private void UpdateStatus1(MysqlQuery cdsBomH, MysqlQuery cdsBomB, MysqlQuery cdsBomL1,
                               MysqlQuery cdsBomL2, String tbNo) throws DataException, ServiceException {
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        DataValidateException.stopRun("您没有BOM表生效权限，不允许生效！",
                !ps.isFinish());
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        OpenTranDetail(cdsBomH, cdsBomB, cdsBomL1, cdsBomL2, tbNo);
        if (cdsBomB.size() == 0) {
            throw new DataValidateException(String.format("单号 %s 的单身为空，不允许生效！", tbNo));
        }
        if (cdsBomL1.size() == 0) {
            throw new DataValidateException(String.format("单号 %s 的使用材料为空，不允许生效！", tbNo));
        }
        if (cdsBomL2.size() == 0) {
            throw new DataValidateException(String.format("单号 %s 的制程清单为空，不允许生效！", tbNo));
        }

        TBType tb = TBType.OM;
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", tb.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        WorkflowImpl obj = null;
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(this, tb);
            obj = (WorkflowImpl) Application.getBean(this, flowClass);
            if (!obj.check(cdsBomH.current())) {
                cdsBomH.edit();
                cdsBomH.setValue("Status_", 2);
                cdsBomH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return;
            }
        }

        // 同一产品、同一客户不能存在多张已生效的BOM单据
        String ErrorPartCode = "";
        f1.byField("b2.CorpNo_", this.getCorpNo());
        f1.byParam("b2.TBNo_<>b1.TBNo_");
        f1.byParam("b2.Final_=1");
        f1.byParam("b1.PartCode_=b2.PartCode_ and h1.CusCode_=h2.CusCode_");
        f1.setMaximum(1);
        f1.add("select b2.PartCode_ from %s b2 inner join %s h2 " +
                "on b2.CorpNo_=h2.CorpNo_ and b2.TBNo_=h2.TBNo_", "BOMB", "BOMH");

        f2.byField("b1.CorpNo_", this.getCorpNo());
        f2.byField("b1.TBNo_", tbNo);
        f2.byParam(String.format("exists(%s)", f1.getCommandText()));
        f2.add("select b1.PartCode_ from %s b1 inner join %s h1 " +
                "on b1.CorpNo_=h1.CorpNo_ and b1.TBNo_=h1.TBNo_", "BOMB", "BOMH");
        MysqlQuery ds = f2.open();
        while (ds.fetch()) {
            if ("".equals(ErrorPartCode)) {
                ErrorPartCode = ds.getString("PartCode_");
            } else {
                ErrorPartCode = ErrorPartCode + ";"+ ds.getString("PartCode_");
            }
        }
        if (!"".equals(ErrorPartCode)) {
            throw new DataValidateException(String.format("产品编码%s，BOM建立重复，拒绝执行！", ErrorPartCode));
        }

        if (cdsBomH.getInt("Status_") == 1) {
            throw new DataValidateException("不可以重复生效单据！");
        }
        if (cdsBomH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以确认已作废单据！");
        }
        cdsBomH.edit();
        cdsBomH.setValue("Status_", 1);
        cdsBomH.setValue("Final_", true);
        cdsBomH.setValue("SyncStatus_", 0);
        cdsBomH.setValue("Ver_", cdsBomH.getInt("Ver_") + 1);
        cdsBomH.setValue("UpdateUser_", this.getUserCode());
        cdsBomH.setValue("UpdateDate_", new Datetime());
        cdsBomH.post();
        // 更改单身明细状态至“确认后”
        cdsBomB.first();
        while (cdsBomB.fetch()) {
            cdsBomB.edit();
            cdsBomB.setValue("Final_", true);
            cdsBomB.setValue("UpdateUser_", this.getUserCode());
            cdsBomB.setValue("UpdateDate_", new Datetime());
            cdsBomB.post();
        }
        // 更改单身2阶BOM明细至“确认后”
        List<String> items = new ArrayList<>();
        boolean existsMainMaterial = false;
        cdsBomB.first();
        cdsBomL1.first();
        while (cdsBomL1.fetch()) {
            String partCodeFree = cdsBomL1.getString("PartCode_");
            String procCode = cdsBomL1.getString("ProcCode_");
            if (items.contains(partCodeFree + procCode)) {
                throw new DataValidateException(String.format("材料清单中商品 %s 包含重复制程 %s，不允许生效，请确认！",
                        partCodeFree, procCode));
            }
            items.add(partCodeFree + procCode);
            // 校验商品编码是否存在材料清单与成品中
            if (cdsBomB.locate("PartCode_", partCodeFree)) {
                throw new DataValidateException(String.format("材料清单和成品中存在相同商品 %s ，不允许生效！", partCodeFree));
            }
            if (cdsBomL1.getDouble("BaseNum_") == 0) {
                throw new DataValidateException("材料清单中存在底数为0的材料，不允许生效！");
            }
            cdsBomL1.edit();
            cdsBomL1.setValue("Final_", true);
            cdsBomL1.setValue("UpdateUser_", this.getUserCode());
            cdsBomL1.setValue("UpdateDate_", new Datetime());
            cdsBomL1.post();
            if (cdsBomL1.getBoolean("MainMaterial_")) {
                existsMainMaterial = true;
            }
        }
        // 未指定主材料时，默认第1项为主材料
        if (!existsMainMaterial) {
            cdsBomL1.first();
            while (cdsBomL1.fetch()) {
                if (cdsBomL1.getInt("It_") == 1) {
                    cdsBomL1.edit();
                    cdsBomL1.setValue("MainMaterial_", true);
                    cdsBomL1.post();
                    break;
                }
            }
        }

        // 更改单身3阶清单至“确认后”
        cdsBomL2.first();
        while (cdsBomL2.fetch()) {
            cdsBomL2.edit();
            cdsBomL2.setValue("Final_", true);
            cdsBomL2.setValue("UpdateUser_", this.getUserCode());
            cdsBomL2.setValue("UpdateDate_", new Datetime());
            cdsBomL2.post();
        }

        if (cdsBomH.getBoolean("UpdatePartLevel_")) {
            List<String> codes = cdsBomL1.records().stream().map(item -> item.getString("PartCode_")).toList();
            List<String> partCodes = cdsBomB.records().stream().map(item -> item.getString("PartCode_")).toList();
            ManufactureTools.updateBomLevel(this, codes, partCodes);
        }

        String tempStr = String.format("%s 确认了草稿状态的BOM表 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        WorkflowConfig.notifyUsers(obj, tbNo, this.getUserCode());
    }

    private void UpdateStatus3(MysqlQuery cdsBomH, MysqlQuery cdsBomB, MysqlQuery cdsBomL1,
                               MysqlQuery cdsBOML2, String ATBNo) throws DataException {
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        DataValidateException.stopRun("您没有BOM表作废权限，不允许作废！",
                !ps.isRecycle());
        OpenTranDetail(cdsBomH, cdsBomB, cdsBomL1, cdsBOML2, ATBNo);
        if (cdsBomH.getInt("Status_") == -1)
            throw new DataValidateException("不可以重复作废单据！");
        if (cdsBomH.getBoolean("Final_"))
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        cdsBomH.edit();
        // 更新单据状态为已作废
        cdsBomH.setValue("Status_", -1);
        cdsBomH.setValue("SyncStatus_", 0);
        cdsBomH.setValue("UpdateUser_", this.getUserCode());
        cdsBomH.setValue("UpdateDate_", new Datetime());
        cdsBomH.post();
        String tempStr = String.format("%s 作废了草稿状态的BOM表 %s", getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    private void OpenTranDetail(MysqlQuery cdsBomH, MysqlQuery cdsBOMB,
                                MysqlQuery cdsBomL1, MysqlQuery cdsBomL2, String ATBNo)
            throws DataQueryException {
        cdsBomH.clear();
        cdsBomH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'",
                "BOMH", this.getCorpNo(), sqlText(ATBNo));
        cdsBomH.open();
        if (cdsBomH.eof()) {
            throw new DataQueryException(ATBNo);
        }

        // 单身
        cdsBOMB.clear();
        cdsBOMB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'",
                "BOMB", cdsBomH.getString("CorpNo_"), sqlText(ATBNo));
        cdsBOMB.open();

        // 材料BOM
        cdsBomL1.clear();
        cdsBomL1.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'",
                "BOML1", cdsBomH.getString("CorpNo_"), sqlText(ATBNo));
        cdsBomL1.open();

        // 清单（三阶BOM）
        cdsBomL2.clear();
        cdsBomL2.add("select * From %s where CorpNo_='%s' and TBNo_='%s'",
                "BOML2", cdsBomH.getString("CorpNo_"), sqlText(ATBNo));
        cdsBomL2.open();
    }

    /**
     * 中文规格
     */
    private String BuildDescSpec(DataRow dataSet) {
        if (!"".equals(dataSet.getString("Spec_")))
            return dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
        else
            return dataSet.getString("Desc_");
    }

    /**
     * 生成制程编码（年份后两位 + 4位流水号）
     */
    private String getObjCode() throws DataValidateException {
        String flag = Utils.copy(new FastDate().format("yyyy"), 3, 2);
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byParam(String.format("Code_ like '%s'", flag + "%"));
        f.byParam("len(Code_)=6");
        f.add("select Code_ ");
        f.add("from %s ", "BOMProcess");
        f.setOrderText("order by Code_ desc");
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();
        int i = 1;
        if (!cdsTmp.eof()) {
            i = Utils.strToIntDef(Utils.copy(cdsTmp.getString("Code_"), 3, 4), 0) + 1;
        }
        DataValidateException.stopRun("编码总数大于 9999，系统暂不支持", i > 9999);
        String str = "0000" + Utils.intToStr(i);
        return flag + Utils.copy(str, str.length() - 3, 4);
    }

    /**
     * 递归展开BOM表明细
     */
    private void ExpandBOMDetail(String APartCode, String AIt, boolean showInUP) {
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.PartCode_", APartCode);
        f.byField("b.Final_", true);
        f.add("select h.CorpNo_,h.TBNo_,h.CusCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,l1.ProcCode_,l1.PartCode_,");
        f.add("l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,l1.Remark_,l2.ProcUP_,l2.MakeUP_,pi.BomLevel_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH", "BOMB");
        f.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_ ", "BOML1");
        f.add("left join %s l2 on l1.CorpNo_=l2.CorpNo_ and ", "BOML2");
        f.add("l1.TBNo_=l2.TBNo_ and l2.Final_=1 and l1.ProcCode_=l2.ProcCode_ ");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        MysqlQuery ds = f.open();
        // 更新单身本层
        if (!ds.eof() && dataOut().locate("PartCode_", APartCode)) {
            dataOut().setValue("isEnd_", false);
            double AssNum = dataOut().getDouble("AssNum_") / dataOut().getDouble("BaseNum_") * (1 + dataOut().getDouble("LoseRate_"));

            ChildProductCost cpc = new ChildProductCost(this);
            double MakeUP = AssNum * cpc.getMakeUP(APartCode);
            dataOut().setValue("MakeUP_", showInUP ? Utils.roundTo(MakeUP, -4) : 0);

        }
        while (!ds.eof()) {
            // 加入到数据集中
            dataOut().append().current().copyValues(ds.current());
            dataOut().setValue("ParentCode_", APartCode);
            dataOut().setValue("isEnd_", true);
            dataOut().setValue("MakeUP_", 0);
            if ("".equals(AIt))
                dataOut().setValue("It_", ds.recNo());
            else
                dataOut().setValue("It_", AIt + "." + ds.recNo());
            dataOut().setValue("DescSpec", ds.getString("Desc_") + ","
                    + ds.getString("Spec_"));
            if (ds.getDouble("BaseNum_") == 0) dataOut().setValue("BaseNum_", 1);
            double AssNum = ds.getDouble("AssNum_") / dataOut().getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_"));

            if (ds.getInt("BomLevel_") == 0) {  //最低阶
                dataOut().setValue("Amount_", Utils.roundTo(ds.getDouble("InUP_") * AssNum, -4));
            } else {
                dataOut().setValue("Amount_", Utils.roundTo(getMaterialUP(ds.getString("PartCode_")) * AssNum, -4));
            }

            if (!showInUP) {
                dataOut().setValue("Amount_", 0);
                dataOut().setValue("InUP_", 0);
            }
            // 递归调用
            ExpandBOMDetail(ds.getString("PartCode_"), dataOut().getString("It_"), showInUP);
            ds.next();
        }
    }

    private double getMaterialUP(String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select MaterialUP_ from %s where CorpNo_='%s' and YM_=%s and PartCode_='%s'",
                "ProductCost", getCorpNo(), new Datetime().getYearMonth(), partCode);
        ds.open();
        if (ds.eof()) return 0;
        return ds.getDouble("MaterialUP_");
    }

    // 根据BOM单号、制程代码获取最近一笔已生效委外单的原单价，没有则返回-1
    private double getOriUP(String tbNo, String procCode) {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byParam("h.Status_=1 and B.Final_=1");
        f.byField("h.ProcCode_", procCode);
        f.byField("t.TBNo_", tbNo);
        f.add("select b.OriUP_ ");
        f.add("from %s h inner join %s b on ", "ProcDeputeH", "ProcDeputeB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.add("inner join %s t on h.CorpNo_=t.CorpNo_ and t.PartCode_=b.PartCode_ ", "BOMB");
        f.setOrderText("order by h.TBDate_ desc,h.UpdateDate_ desc");
        f.setMaximum(1);
        MysqlQuery ds = f.open();
        if (!ds.eof())
            return ds.getDouble("OriUP_");
        return -1;
    }

    private void createL2(String tbNo, DataSet dataSet) throws DataQueryException {
        EntityMany<BomL2Entity> entity = EntityMany
                .open(this, BomL2Entity.class, (Consumer<SqlWhere>) where -> where.eq("TBNo_", tbNo));
        dataSet.first();
        while (dataSet.fetch()) {
            String procName = dataSet.getString("ProcName_");
            String procCode = getProcCode(procName);
            entity.insert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setTBNo_(tbNo);
                item.setIt_(dataSet.recNo());
                item.setProcCode_(procCode);
                item.setProcUP_(0.0);
                item.setMakeUP_(0.0);
                item.setFinal_(false);
                item.setAppUser_(this.getUserCode());
                item.setAppDate_(new Datetime());
                item.setUpdateUser_(this.getUserCode());
                item.setUpdateDate_(new Datetime());
            });
        }
    }

    /*
     * Creates bill-of-materials records and reads them back, and keeps the material_calculate formula
     * table. The private builders work as a chain: createH makes a new head number and head row, and
     * that number becomes the TBNo_ key under which createB inserts parent rows and createL1 inserts
     * component rows, with both checking each part against PartInfo first. findBOMDetail runs three
     * queries in a row: it filters TranB1H documents, collects the distinct part codes on their lines,
     * and returns the confirmed BOM component rows for those parts, with supplier names added and
     * prices optionally hidden. searchMaterialCal, appendFormula and getFormulaCode list formula
     * records, validate them and number new ones.
     */

    /**
     * Inserts one BomL1Entity row under tbNo for each input row, after checking that its
     * LPartCode_ exists in PartInfo. isUnOrder chooses how It_ is numbered: from the count of rows
     * already under tbNo, or from the input row position.
     */
    private void createL1(String tbNo, DataSet dataSet, boolean isUnOrder) throws DataQueryException {
        // 先插入 L1
        var entity = EntityMany.open(this, BomL1Entity.class, where -> where.eq("TBNo_", tbNo));
        // Resets the cursor so that the fetch loop visits every input row, even if the dataset was
        // read before.
        dataSet.first();
        while (dataSet.fetch()) {
            String lPartCode = dataSet.getString("LPartCode_");
            //校验是否存在的商品
            var partinfoEntity = EntityOne.open(this, PartinfoEntity.class, lPartCode)
                    .isEmptyThrow(() -> new DataQueryException("找不到商品：%s", lPartCode)).get();
            // 找到制程代码
            String procName = dataSet.getString("ProcName_");
            String procCode;
            // When ProcCode_ is blank the code is looked up by ProcName_, which throws if no
            // process has that name. Each row therefore needs one of the two.
            boolean hasCode = dataSet.current().hasValue("ProcCode_");
            if (hasCode) {
                //存在ProcCode时直接使用，否则按制程名称查找
                procCode = dataSet.getString("ProcCode_");
            } else {
                procCode = this.getProcCode(procName);
            }
            // 寫入
            entity.insert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setTBNo_(tbNo);
                if (isUnOrder) {
                    // The opened entity holds the rows under tbNo and grows with each insert in
                    // this loop. With 3 existing rows the next It_ is 4, then 5, and an empty
                    // entity starts at 1.
                    item.setIt_(entity.isEmpty() ? 1 : entity.dataSet().size() + 1);
                } else {
                    // Follows the input order and ignores rows already stored under tbNo.
                    item.setIt_(dataSet.recNo());//按数据集行号设置序号
                }
                item.setProcCode_(procCode);
                item.setPartCode_(lPartCode);
                item.setAssNum_(dataSet.getDouble("AssNum_"));
                item.setBaseNum_(dataSet.getInt("BaseNum_"));
                // The unit always comes from the part master record, never from the input row.
                item.setUnit_(partinfoEntity.getUnit_());
                item.setLoseRate_(dataSet.getDouble("LoseRate_"));
                item.setFixedLoss_(dataSet.getDouble("FixedLoss_"));
                item.setAxleNum_(dataSet.getDouble("AxleNum_"));
                item.setRemark_(dataSet.getString("Remark_"));
                item.setMainMaterial_(dataSet.getBoolean("MainMaterial_"));
                item.setGenre_(dataSet.getString("Genre_"));
                // New rows always start with Final_ false. findBOMDetail only returns BOMs whose B
                // row has Final_=1.
                item.setFinal_(false);
                item.setAppUser_(this.getUserCode());
                item.setAppDate_(new Datetime());
                item.setUpdateUser_(this.getUserCode());
                item.setUpdateDate_(new Datetime());
            });
        }
    }

    /*
     * 生成 B
     */
    private void createB(String tbNo, DataSet dataSet) throws DataQueryException {
        // 先插入 B
        var entity = EntityMany.open(this, Bomb.class, where -> where.eq("TBNo_", tbNo));
        // Same reset-then-fetch pattern as createL1, so every input row is processed.
        dataSet.first();
        while (dataSet.fetch()) {
            String partCode = dataSet.getString("PartCode_");
            //校验是否存在的商品
            EntityOne.open(this, PartinfoEntity.class, partCode).isEmptyThrow(() -> new DataQueryException("找不到商品：%s", partCode));
            //校验商品是否已经存在BOM单中
            this.checkPartCode(partCode);

            // 寫入
            entity.insert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setTBNo_(tbNo);
                // It_ is always the input row position. createB has no unordered mode.
                item.setIt_(dataSet.recNo());
                item.setPartCode_(partCode);
                item.setFinal_(false);
                item.setAppUser_(this.getUserCode());
                item.setAppDate_(new Datetime());
                item.setUpdateUser_(this.getUserCode());
                item.setUpdateDate_(new Datetime());
            });
        }
    }

    /*
     * 生成 H
     */
    private String createH(String remark) {
        // Delegates to the two-argument overload with an empty management number.
        return this.createH(remark, "");
    }

    /*
     * 生成 H
     */
    private String createH(String remark, String manageNo) {
        // 生成 TBNo_
        String tbNo = BuildTBNo.CreateOfTB(this, TBType.OM);

        // 生成 H
        EntityOne<Bomh> entity = EntityOne.open(this, Bomh.class, tbNo);
        // The number was just generated by BuildTBNo, so normally no head exists yet and the
        // insert runs. If a head with that number is found, it is kept unchanged.
        entity.orElseInsert(item -> {
            item.setCorpNo_(this.getCorpNo());
            item.setTB_(TBType.OM.name());
            item.setTBNo_(tbNo);
            item.setCusCode_("");
            item.setTBDate_(new FastDate());
            item.setManageNo_(manageNo);
            // A new head starts at version 0, status 0 and Final_ false.
            item.setVer_(0);
            item.setStatus_(0);
            item.setFinal_(false);
            item.setUpdatePartLevel_(true);
            item.setAppUser_(this.getUserCode());
            item.setAppDate_(new Datetime());
            item.setUpdateUser_(this.getUserCode());
            item.setUpdateDate_(new Datetime());
            item.setRemark_(remark);
        });

        // The caller uses this number as the TBNo_ for the matching B and L1 rows.
        return tbNo;
    }

    /**
     * 获取制程代码
     */
    private String getProcCode(String procName) throws DataQueryException {
        // Single quotes in the name are doubled so that it stays inside the SQL string literal. If
        // several processes share a name, Code_ comes from the first row returned.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "BOMProcess");
        ds.add("where CorpNo_='%s' and Name_='%s'", this.getCorpNo(), procName.replace("'", "''"));
        ds.open();
        // An empty result means the name is unknown for this corporation, so the import stops
        // here.
        if (ds.eof()) {
            throw new DataQueryException(String.format("不存在制程名称为%s的制程", procName));
        }
        return ds.getString("Code_");
    }

    /**
     * 校验商品是否存在BOM单中
     */
    private void checkPartCode(String partCode) throws DataQueryException {
        // Looks for any B row with this part whose head is not at Status_ -1.
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select h.TBNo_ from %s b", "BOMB");
        cdsTranB.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        cdsTranB.add("where b.CorpNo_='%s' and b.PartCode_='%s' and h.Status_!=-1", //
                this.getCorpNo(), partCode.replace("'", "''"));
        cdsTranB.open();
        if (!cdsTranB.eof()) {
            // The message names the first matching BOM number found.
            throw new DataQueryException(String.format("料号 %s 已存在BOM表 %s，不允许再次导入！", partCode, cdsTranB.getString("TBNo_")));
        }
    }

    /**
     * 查询BOM子件配置信息
     */
    public boolean findBOMDetail() {
        // Stage one collects TranB1H numbers that match the input filters and the user's
        // permissions. Stage two gets their distinct line part codes. Stage three returns
        // confirmed BOM component rows for those parts.
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("bh.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("bh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_"))
            f.byField("bh.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("RecCode_"))
            f.byField("bh.RecCode_", headIn.getString("RecCode_"));
        if (headIn.hasValue("WHCode_"))
            f.byField("bh.WHCode_", headIn.getString("WHCode_"));
        if (headIn.hasValue("SalesCode_"))
            f.byField("bh.SalesCode_", headIn.getString("SalesCode_"));
        if (headIn.hasValue("AppUser_"))
            f.byField("bh.AppUser_", headIn.getString("AppUser_"));
        // Without the show-all-customers option, the user sees only documents where they are the
        // salesman or the entry user.
        if (!ShowAllCus.isOn(this)) {
            // 只允许查看自己录入及业务员是自己的资料
            f.byParam(String.format("(bh.SalesCode_=N'%s') or (bh.AppUser_=N'%s')", getUserCode(), getUserCode()));
        }
        if (headIn.hasValue("TBNo_"))
            f.byField("bh.TBNo_", headIn.getString("TBNo_"));
        // A ScanStatus_ of -1 or lower means no scan-status filter.
        if (headIn.hasValue("ScanStatus_") && headIn.getInt("ScanStatus_") > -1)
            f.byField("bh.ScanStatus_", headIn.getInt("ScanStatus_"));
        if (headIn.hasValue("OrdNo_")) {
            var ordNo = headIn.getString("OrdNo_");
            // A value with the OD prefix is matched exactly as an order number. Any other text is
            // a fuzzy search over part code, description and specification.
            if (ordNo.startsWith(TBType.OD.name())) {
                f.byParam(String.format("bb.OrdNo_='%s'", ordNo.replace("'", "''")));
            } else                //按料号、品名、规格查询
                f.byLink(new String[]{"bb.PartCode_", "bb.Desc_", "bb.Spec_"}, ordNo);
        }
        if (headIn.hasValue("IncludeSpare"))
            f.byParam("bb.SpareNum_ > 0");
        if (PdmTools.enableUserAccredit(this)) {
            // When user accreditation is enabled, a customer's ObjType_ must start with one of the
            // user's ObjCode_ values.
            f.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", getCorpNo(), getUserCode()));
        }
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"bh.CusCode_", "bh.Remark_", "bh.ManageNo_", "bh.PayRemark_",
                    "bh.Logistics_", "bh.FastMail_", "bh.FreightWay_"}, headIn.getString("SearchText_"));
        if (headIn.hasValue("PayType_"))
            f.byField("bh.PayType_", headIn.getInt("PayType_"));
        if (headIn.hasValue("Status_")) {
            // Status_ above -2 is matched exactly. -2 or lower selects every status above -1. For
            // example, -2 gives bh.Status_>-1.
            int status = headIn.getInt("Status_");
            if (status > -2)
                f.byField("bh.Status_", status);
            else
                f.byParam("bh.Status_>-1");
        }
        // Each payment flag applies only at its own value: NoPay_ 0, CashAmount_ 1, FastAmount_ 2,
        // BankAmount_ 3. Any other value adds no filter.
        if (headIn.hasValue("NoPay_") && (headIn.getDouble("NoPay_") == 0)) //0 未收款
            f.byParam("bh.CashAmount_=0 and bh.FastAmount_=0 and bh.BankAmount_=0 and bh.PayType_=1");
        if (headIn.hasValue("CashAmount_") && (headIn.getDouble("CashAmount_") == 1)) //1收现金
            f.byParam("bh.CashAmount_>0" + " or bh.PayType_=0");//0 无需收款，含寄样
        if (headIn.hasValue("FastAmount_") && (headIn.getDouble("FastAmount_") == 2)) //微信收款
            f.byParam("bh.FastAmount_>0");
        if (headIn.hasValue("BankAmount_") && (headIn.getDouble("BankAmount_") == 3)) //银行收款
            f.byParam("bh.BankAmount_>0");

        //如果程序上写了只能查询前N天的，则这个设置将为最优先
        Variant ADay = new Variant();
        // When history hiding is on, ADay holds the allowed number of days. With ADay 30, only
        // documents dated today minus 30 days or later remain.
        if (HideHistory.isHideHistoryData(this, ADay))
            f.byParam(String.format("(bh.TBDate_>='%s')", new FastDate().inc(Datetime.DateType.Day, -ADay.getInt()).toString()));

        //默认查询100笔
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        else
            f.setMaximum(100);

        // Only TBNo_ is selected, capped at MaxRecord_ or 100 rows.
        f.add("select bh.TBNo_");
        f.add("from %s bh", "TranB1H");
        f.add("inner join %s ci on ci.CorpNo_=bh.CorpNo_ and ci.Code_=bh.CusCode_", "cusinfo");
        f.openReadonly();
        // Builds the inner part of an IN list. Numbers A1 and A2 become A1','A2, and the
        // surrounding in(' and ') complete it.
        String tbNos = f.dataSet().records().stream().map(record -> record.getString("TBNo_").replace("'", "''")).collect(Collectors.joining("','"));

        MysqlQuery cdsTranB = new MysqlQuery(this);
        // Uses the same quote-joining pattern to turn the documents' line parts into a list for
        // the third query.
        cdsTranB.add("select distinct PartCode_ from %s", "TranB1B");
        cdsTranB.add("where CorpNo_='%s'", this.getCorpNo());
        cdsTranB.add("and TBNo_ in('" + tbNos + "')");
        cdsTranB.openReadonly();
        String partCodes = cdsTranB.records().stream().map(record -> record.getString("PartCode_").replace("'", "''")).collect(Collectors.joining("','"));

        // The inner joins drop BOM rows whose parent or component part is missing from PartInfo.
        // The left join keeps rows with an unknown process code, leaving ProcName_ null.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.PartCode_,p1.Desc_,p1.Spec_,");
        ds.add("l1.PartCode_ as LPartCode,p2.Desc_ as LDesc,p2.Spec_ as LSpec,p2.SupCode_,p2.InUP_,l1.AxleNum_,");
        ds.add("l1.ProcCode_,bp.Name_ as ProcName_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.Unit_");
        ds.add("from %s b", "BOMB");
        ds.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "BOMH");
        ds.add("inner join %s p1 on b.CorpNo_=p1.CorpNo_ and b.PartCode_=p1.Code_", "PartInfo");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s p2 on l1.CorpNo_=p2.CorpNo_ and l1.PartCode_=p2.Code_", "PartInfo");
        ds.add("left join %s bp on l1.CorpNo_=bp.CorpNo_ and l1.ProcCode_=bp.Code_", "BOMProcess");
        ds.add("where b.CorpNo_='%s'", this.getCorpNo());
        ds.add("and b.PartCode_ in('" + partCodes + "')");
        // Only confirmed BOM parent rows are returned. createB inserts them with Final_ false.
        ds.add("and b.Final_=1");
        ds.openReadonly();

        // Rows are copied into the output first and then enriched in place by the loop below.
        this.dataOut().appendDataSet(ds);

        // Loads suppliers in one batch, so the loop resolves SupName_ from SupCode_ without a
        // query per row.
        var sl = EntityQuery.findBatch(this, SupInfoEntity.class);

        //是否显示含税进价判断
        ReportOptions report = new ReportOptions(this);
        // Purchase prices are zeroed on every output row when the user's report option is upHide.
        boolean showInUP = report.getShowInUP() != TUserUPControl.upHide;
        while (this.dataOut().fetch()) {
            this.dataOut().setValue("SupName_",
                    sl.getOrDefault(SupInfoEntity::getShortName_, this.dataOut().getString("SupCode_")));
            if (!showInUP) {
                this.dataOut().setValue("InUP_", 0);
            }
        }
        return true;
    }

    /**
     * Lists formula records for the handle's corporation, newest first. code_ and name_ are
     * matched with like, and type_ and UID_ exactly. Each row gets create_name_ filled in from the
     * user list.
     */
    public DataSet searchMaterialCal(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "material_calculate");
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("code_")) {
            where.like("code_", headIn.getString("code_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("type_")) {
            where.eq("type_", headIn.getString("type_"));
        }
        if (headIn.hasValue("name_")) {
            where.like("name_", headIn.getString("name_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("UID_")) {
            where.eq("UID_", headIn.getInt("UID_"));
        }
        where.build();
        // The ordering is added after where.build() so that it follows the WHERE clause.
        query.add("order by create_date_ desc");
        query.open();
        query.first();
        while (query.fetch()) {
            query.setValue("create_name_", UserList.getName(query.getString("create_user_")));
        }
        return query.setOk();
    }

    /**
     * Adds one formula record. The code is taken from the input or generated, and type_, formula_
     * and name_ must all be present. The code must be new, the name must be new within its type,
     * and the formula is run once before the insert.
     */
    public DataSet appendFormula(IHandle handle, DataRow headIn) throws DataException {
        String code;
        if (headIn.hasValue("code_")) {
            code = headIn.getString("code_");
        } else {
            // The code is generated before the required fields are checked, so input that fails
            // validation still triggers a numbering query.
            code = this.getFormulaCode(handle);
        }
        DataValidateException.stopRun("制造工艺类型不允许为空！", !headIn.hasValue("type_"));
        DataValidateException.stopRun("计算公式不允许为空！", !headIn.hasValue("formula_"));
        DataValidateException.stopRun("制造工艺名称不允许为空！", !headIn.hasValue("name_"));
        // Throws when the code is already taken. Otherwise the entity stays empty and orElseInsert
        // below adds the row.
        EntityOne<MaterialCalculate> entity = EntityOne.open(handle, MaterialCalculate.class, code).isPresentThrow(() -> new DataQueryException("制造工艺代码已存在，请重新填写！"));
        String name = headIn.getString("name_");
        MaterialCalculate.ProductTypeEnum type = headIn.getEnum("type_", MaterialCalculate.ProductTypeEnum.class);
        // The name check compares type_ with the enum ordinal, the same value setType_ stores.
        var varifyName = EntityQuery.findMany(handle, MaterialCalculate.class,
                where -> where.eq("type_", type.ordinal())
                        .eq("name_", name));
        if (!varifyName.isEmpty()) {
            throw new DataQueryException("工艺类型 %s 的制造工艺名称 %s 已存在！", type.name(), name);
        }
        // The formula is run with all three arguments set to 1 before the insert, so any exception
        // it raises leaves no record behind.
        this.calculateAssNum(headIn.getString("formula_"), "1", "1", "1");
        entity.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setCode_(code);
            item.setName_(name);
            item.setType_(type);
            item.setFormula_(headIn.getString("formula_"));
            item.setUpdate_user_(handle.getUserCode());
            item.setUpdate_date_(new Datetime());
            item.setCreate_user_(handle.getUserCode());
            item.setCreate_date_(new Datetime());
        });
        // Returns the dataset holding the newly inserted record.
        return entity.dataSet().setOk();
    }

    /**
     * Builds a six-character code: the third and fourth digits of the current four-digit year,
     * followed by a four-digit sequence for that year.
     */
    private String getFormulaCode(IHandle handle) throws DataValidateException {
        String flag = Utils.copy(new FastDate().format("yyyy"), 3, 2);

        BuildQuery f = new BuildQuery(handle);
        f.byField("corp_no_", handle.getCorpNo());
        f.byParam(String.format("code_ like '%s'", flag + "%"));
        // Only six-character codes with this year's prefix are counted, so codes entered by hand
        // in other formats do not affect the sequence.
        f.byParam("len(code_)=6");
        f.add("select code_ from %s ", "material_calculate");
        f.setOrderText("order by code_ desc");
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();
        // With no code yet for this year the sequence starts at 1, giving the prefix plus 0001.
        int i = 1;
        if (!cdsTmp.eof())
            i = Utils.strToIntDef(Utils.copy(cdsTmp.getString("code_"), 3, 4), 0) + 1;
        // Four digits cannot hold a number above 9999, so generation stops there.
        DataValidateException.stopRun("编码总数大于 9999，系统暂不支持", i > 9999);
        String str = "0000" + Utils.intToStr(i);
        // Pads to four digits. For i of 13, str is 000013, its last four characters are 0013, and
        // the code is the prefix plus 0013.
        flag = flag + Utils.copy(str, str.length() - 3, 4);
        return flag;
    }

    /*
     * Manages bill-of-materials (BOM) data. It edits and deletes manufacturing formula records, and
     * builds an accessory detail report from BOM body and level-one material rows. It also imports a
     * packaging BOM from uploaded lines, reverts a document's status, and lists a part's BOM material
     * lines with stock levels. Each public method takes a handle and request data, checks required
     * fields first and throws DataValidateException or DataQueryException on bad or missing data. The
     * import runs in one Transaction: it creates head, body, process and material rows in that order
     * and commits only when every input line resolved to a part.
     */

    /**
     * Plugin hook signature that receives the handle and the data set after a level-one BOM
     * download.
     */
    public interface TAppBOM_DownloadBOMH_L1Impl extends PluginsImpl {

        void DownloadBOMH_L1_afterPost(IHandle handle, DataSet dataSet);
    }

    /**
     * Plugin hook signature for processing import input; it may throw DataException to abort with
     * a data error.
     */
    /**
     * 保存计算公式数据(修改)
     *
     * @param headIn *
     *               UID_ 主键
     *               code_ 制造工艺代码
     *               name_ 制造工艺名称
     *               type_ 制造工艺类型
     *               formula_ 计算公式
     */
    public DataSet modifyFormula(IHandle handle, DataRow headIn) throws DataException {
        // name_ is not checked, so it may be saved empty; code_, type_ and formula_ must all be
        // present before the formula is checked.
        if (!headIn.hasValue("code_"))
            throw new DataValidateException("制造工艺代码不允许为空！");
        if (!headIn.hasValue("type_"))
            throw new DataValidateException("制造工艺类型不允许为空！");
        if (!headIn.hasValue("formula_"))
            throw new DataValidateException("计算公式不允许为空！");

        // 校验计算公式
        calculateAssNum(headIn.getString("formula_"), "1", "1", "1");
        // 查找制造工艺代码，如果不同uid的代码相同，则校验失败
        EntityOne.open(handle, MaterialCalculate.class, where -> {
            where.eq("code_", headIn.getString("code_"));
            where.neq("UID_", headIn.getInt("UID_"));
        }).isPresentThrow(() -> new DataQueryException("制造工艺代码已存在，请重新填写！"));

        // The duplicate check above skips the record's own UID_, so resaving an unchanged code
        // passes; this second open loads that record and fails if the UID_ does not exist.
        EntityOne<MaterialCalculate> entity = EntityOne.open(handle, MaterialCalculate.class,
                        where -> where.eq("UID_", headIn.getInt("UID_")))
                .isEmptyThrow(() -> new DataQueryException("计算公式数据不存在，修改失败！"));

        entity.update(item -> {
            item.setCode_(headIn.getString("code_"));
            item.setName_(headIn.getString("name_"));
            // type_ is read as a MaterialCalculate.ProductTypeEnum, so the request must carry a
            // value that maps onto that enum.
            item.setType_(headIn.getEnum("type_", MaterialCalculate.ProductTypeEnum.class));
            item.setFormula_(headIn.getString("formula_"));
            // Audit fields are stamped with the caller's user code and the current time on every
            // modification.
            item.setUpdate_user_(handle.getUserCode());
            item.setUpdate_date_(new Datetime());
        });

        // Returns the data set behind the updated entity, flagged as successful.
        return entity.dataSet().setOk();
    }

    /**
     * 删除计算公式数据
     *
     * @param headIn *
     *               UID_ 主键
     */
    public boolean deleteFormula(IHandle handle, DataRow headIn) throws DataException {
        // Only UID_ is required here; a record that is not found raises a query error rather than
        // returning false, so the method only ever returns true.
        if (!headIn.hasValue("UID_"))
            throw new DataValidateException("主键UID不允许为空！");

        EntityOne<MaterialCalculate> entity = EntityOne.open(handle, MaterialCalculate.class,
                where -> where.eq("UID_", headIn.getString("UID_")))
                .isEmptyThrow(() -> new DataQueryException("计算公式数据不存在，删除失败！"));

        entity.delete();
        return true;
    }

    /**
     * 装机材料配件明细表
     */
    public DataSet getReportData2(IHandle handle, DataRow headIn) throws DataException {
        // TBNo_ holds one or more document numbers separated by commas; for example, "A1,A2" gives
        // two passes of the loop below.
        String[] array = headIn.getString("TBNo_").split(",");
        // Materials whose Class2_ is one of these three categories are left out of the report.
        List<String> classList = Arrays.asList("部件", "包材", "包材（纸品）");
        // Each entry joins a product's description prefix and its spec with a backtick, so both
        // travel in one set element; they are split apart again when the head is filled.
        Set<String> parts = new HashSet<>();
        // Groups report rows by the material's Class2_, with one DataSet per category shared
        // across all documents.
        Map<String, DataSet> map = new HashMap<>();
        for (String tbNo : array) {
            EntityMany<Bomb> entity = EntityMany.open(handle, Bomb.class,
                            where -> where.eq("TBNo_", tbNo))
                    .isEmptyThrow(() -> new DataQueryException("未找到对应的bom表"));
            // Only the first body row of each document supplies the finished product.
            Bomb bomb = entity.get(0);
            String partCode = bomb.getPartCode_();
            PartinfoEntity materEntity = EntityOne.open(handle, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new DataQueryException(String.format("未找到【%s】对应的商品信息！", partCode)))
                    .get();
            String desc = materEntity.getDesc_();
            // Only the text before the first slash of the product description is kept; for
            // example, "Fan/White" contributes "Fan".
            String[] materArray = desc.split("/");
            parts.add(materArray[0] + "`" + materEntity.getSpec_());

            EntityMany<BomL1Entity> entityBomL1 = EntityMany.open(
                    handle, BomL1Entity.class, tbNo);
            for (BomL1Entity bomL1Entity : entityBomL1) {
                String materPart = bomL1Entity.getPartCode_();
                PartinfoEntity partinfoEntity = EntityOne.open(handle, PartinfoEntity.class, materPart)
                        .isEmptyThrow(() -> new DataQueryException(String.format("未找到【%s】对应的材料商品信息！", materPart)))
                        .get();
                if (classList.contains(partinfoEntity.getClass2_()))
                    continue;

                DataSet data = new DataSet();
                // A category that has already been seen gets its rows appended to its existing
                // set, so It_ keeps counting across documents; a second material of the same
                // Class2_ gets It_ 2.
                if (map.containsKey(partinfoEntity.getClass2_())) {
                    data = map.get(partinfoEntity.getClass2_());
                } else {
                    data = new DataSet();
                }
                data.append();
                data.setValue("Code", partinfoEntity.getCode_());
                data.setValue("It_", data.recNo());
                data.setValue("Desc_", partinfoEntity.getDesc_());
                data.setValue("Spec_", partinfoEntity.getSpec_());
                data.setValue("Num_", bomL1Entity.getAssNum_());
                data.setValue("BaseNum_", bomL1Entity.getBaseNum_());
                data.setValue("Color_", "");
                data.setValue("UpdateDate_", bomL1Entity.getUpdateDate_());
                data.setValue("Remark_", bomL1Entity.getRemark_());
                // Product_ holds the full description of the document's product and later decides
                // the row order within each category.
                data.setValue("Product_", materEntity.getDesc_());

                map.put(partinfoEntity.getClass2_(), data);
            }
        }

        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        for (String partInfo : parts) {
            String[] arrayPart = partInfo.split("`");
            head.setValue("Desc_", arrayPart[0]);
            // Spec_ falls back to an empty string when nothing follows the backtick; for example,
            // an entry "Fan`" splits into one element.
            if (arrayPart.length > 1)
                head.setValue("Spec_", arrayPart[1]);
            else
                head.setValue("Spec_", "");
            head.setValue("Color_", "");
        }

        // Each category's rows are tagged with their Class2_, sorted by Product_ and appended in
        // HashMap iteration order, which is not fixed.
        for (Map.Entry<String, DataSet> entry : map.entrySet()) {
            DataSet dataSet = entry.getValue();
            dataSet.forEach(item -> item.setValue("Class2_", entry.getKey()));
            dataSet.setSort("Product_ ASC");
            dataOut.appendDataSet(dataSet);
        }

        return dataOut.setOk();
    }

    /**
     * The head supplies the product part code. Each record of dataIn is one packaging material
     * line carrying Code_ or Name_ plus Spec_, along with LAssNum_, Remark_, SupName_ and It_.
     */
    public DataSet batchImportBom_204017_2(IHandle handle, DataSet dataIn) throws DataException {
        DataSet dataOut = new DataSet();

        // All inserts share this transaction; returning before the commit in the error branch
        // leaves them uncommitted.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            String partCode = headIn.getString("PartCode_");
            DataValidateException.stopRun("部件料号不允许为空！", Utils.isEmpty(partCode));
            EntityOne.open(handle, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new DataQueryException("部件商品 %s 不存在！", partCode));
            // The new document number feeds createH, createB and createL2 in that order. The body
            // row holds the part, and the single process is named 包装, which every material line
            // below refers to through ProcName_.
            String tbNo = createH("");
            DataSet dsB = new DataSet();
            dsB.append().setValue("PartCode_", partCode);
            createB(tbNo, dsB);

            DataSet dsL2 = new DataSet();
            dsL2.append().setValue("ProcName_", "包装");
            createL2(tbNo, dsL2);

            // Enabled suppliers (Disable_ = 0) are indexed by both short name and code, so
            // SupName_ may hold either.
            Map<String, SupInfoEntity> sup = new HashMap<>();
            EntityQuery.findMany(this, SupInfoEntity.class, where -> {
                        where.eq("Disable_", 0);
                    })
                    .forEach(item -> {
                        sup.put(item.getShortName_(), item);
                        sup.put(item.getCode_(), item);
                    });
            DataSet dsL1 = new DataSet();
            while (dataIn.fetch()) {
                // 如果料号不为空，表示用料号读取
                String code = dataIn.getString("Code_");
                // When Code_ is given, the part is looked up by code alone; otherwise it is looked
                // up by trimmed Name_ and Spec_ together.
                Set<PartinfoEntity> partMany = EntityQuery.findMany(handle, PartinfoEntity.class, where -> {
                    if (!Utils.isEmpty(code)) {
                        where.eq("Code_", code);
                    } else {
                        where.eq("Desc_", dataIn.getString("Name_").trim());
                        where.eq("Spec_", dataIn.getString("Spec_").trim());
                    }
                });
                // A line without a code that matches nothing is recorded as a message in dataOut
                // and skipped; no part is created for it.
                if (partMany.isEmpty() && Utils.isEmpty(code)) {
                    String descSpec = dataIn.getString("Name_") + "-" + dataIn.getString("Spec_");
                    dataOut.append();
                    dataOut.setValue("msg", String.format("序号 %s 商品 %s 不存在！", dataIn.getInt("It_"),
                            Utils.isEmpty(code) ? descSpec : code));
                    continue;
                }
                // Reaching here means Code_ was given but not found. The part is created only when
                // the AllowDiyPartCode option is on; otherwise the whole import stops.
                if (partMany.isEmpty()) {
                    DataValidateException.stopRun("手动录入商品编号已关闭，请前往系统设置开启！", !AllowDiyPartCode.isOn(this));
                    // 没找到就帮其进行资料建档
                    PartinfoEntity part = new PartinfoEntity();
                    part.setCode_(code);
                    // New parts get fixed defaults: the paper packaging category, a purchased
                    // source, the material warehouse and the unit PCS.
                    part.setBrand_("示例品牌");
                    part.setSpec_(dataIn.getString("Spec_"));
                    part.setDesc_(dataIn.getString("Name_"));
                    part.setClass1_("原材料类");
                    part.setClass2_("包材（纸品）");
                    part.setClass3_("配件盒");
                    part.setEnDesc_(dataIn.getString("Name_"));
                    part.setPartSource_(PartinfoEntity.PartSourceEnum.外购件);
                    part.setCWCode_("材料仓");
                    part.setUnit_("PCS");
                    String supName = dataIn.getString("SupName_");
                    if (!Utils.isEmpty(supName)) {
                        // An unknown supplier name or code aborts the whole import instead of
                        // being reported for that line only.
                        DataValidateException.stopRun(String.format("厂商简称或代码 %s 不存在！", supName), !sup.containsKey(supName));
                        part.setSupCode_(sup.get(supName).getCode_());
                    }
                    var dataRow = new DataRow().loadFromEntity(part);
                    // The part is registered through the local stock service call, and a failure
                    // aborts with that call's message. On success the entity joins partMany so the
                    // code below can use it.
                    var svr = StockServices.TAppPartStock.Append.callLocal(this, dataRow); //新增部件材料资料
                    if (svr.isFail())
                        throw new DataValidateException(String.format("部件材料资料添加失败，原因：%s", svr.message()));
                    partMany.add(part);
                }
                // Only the first element the set yields is used when several parts share a name
                // and spec.
                PartinfoEntity part = partMany.iterator().next();
                dsL1.append();
                dsL1.setValue("Unit_", part.getUnit_());
                dsL1.setValue("ProcName_", "包装");
                dsL1.setValue("LPartCode_", part.getCode_());
                dsL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                // Each line gets base quantity 1 and no loss, so LAssNum_ is the usage per
                // product; none is marked as main material.
                dsL1.setValue("BaseNum_", 1);
                dsL1.setValue("LoseRate_", 0);
                dsL1.setValue("FixedLoss_", 0);
                dsL1.setValue("MainMaterial_", false);
                dsL1.setValue("Remark_", dataIn.getString("Remark_"));
            }
            // Material rows are written only if at least one line resolved.
            if (!dsL1.eof())
                createL1(tbNo, dsL1, false);
            // Any recorded missing part turns the response into an error and skips the commit,
            // even if other lines resolved. On success the new number is returned in the head as
            // TBNos.
            if (!dataOut.eof())
                return dataOut.setError();
            else
                dataOut.head().setValue("TBNos", tbNo);
            tx.commit();
        }
        return dataOut.setOk();
    }


    /**
     * 撤销单据：已生效的单据不允许撤销，否则将状态改回 0
     *
     * @param handle 服务句柄
     * @param headIn 请求数据 TBNo_ 单据编号
     * @return 撤销成功返回 true
     */

    @DataValidate(value = "TBNo_", name = "单据编号")
    public boolean updateFlowH_B(IHandle handle, DataRow headIn) throws DataException {
        // The workflow call runs with this number after the document is loaded and its status
        // checked.
        String tbNo = headIn.getString("TBNo_");
        var one = EntityOne.open(handle, Bomh.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));

        Bomh entity = one.get();
        // Any status other than 1, including one that is already 0, is written back as 0.
        if (entity.getStatus_().intValue() == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        one.update(item -> item.setStatus_(0));
        return true;
    }
    /**
     * 获取 bom 表数据
     *
     * @param handle     服务句柄
     * @param headIn 所有参数明细如下：
     *                   part_code_ 部件代码
     * @return 以 DataSet 返回结果集
     */
    public DataSet getBomByPartCode(IHandle handle, DataRow headIn) {
        // Without part_code_, an empty successful data set is returned and no query runs.
        String partCode = headIn.getString("part_code_");
        DataSet dataOut = new DataSet();
        if (Utils.isEmpty(partCode))
            return dataOut.setOk();

        BuildQuery query = new BuildQuery(handle);
        query.byField("a.CorpNo_", handle.getCorpNo());
        query.byField("a.PartCode_", partCode);
        // Only rows with Final_ set are listed, and only from documents whose head CusCode_ is
        // blank after trimming.
        query.byField("b.Final_", true);
        query.byParam("ltrim(rtrim(h.CusCode_))=''");
        query.add("select h.TBNo_,b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_,b.ProcCode_,b.MainMaterial_,");
        query.add("pi.Unit_,b.Genre_,h.CusCode_,b.Remark_,b.Select_,pi.Brand_,pi.Code_,pi.Desc_,pi.BoxUnit_,pi.BoxNum_,");
        query.add("b.BaseNum_,b.AssNum_,b.LoseRate_");
        query.add("from %s a", "BOMB");
        // Alias a is the BOM body row matching the part, b the level-one materials of the same
        // document, h its head, and pi the material's part record.
        query.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        query.add("inner join %s pi on a.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        query.openReadonly();
        dataOut = query.dataSet();

        while (dataOut.fetch()) {
            // Stock_ is added to each row from GetStockTotal using the material code.
            var avaiNum = GetStockTotal.getStockNum(handle, handle.getCorpNo(), dataOut.getString("Code_"));
            dataOut.setValue("Stock_", avaiNum);
            // AssNum_ is replaced with the effective usage per unit, AssNum_ / BaseNum_ × (1 +
            // LoseRate_); for example, 3 / 2 × (1 + 0.1) = 1.65.
            double assNum = dataOut.getDouble("AssNum_") / dataOut.getDouble("BaseNum_") * (1 + dataOut.getDouble("LoseRate_"));
            dataOut.setValue("AssNum_", assNum);
        }
        return query.dataSet().setOk();
    }

    /**
     * Standalone entry point that passes this class to ServiceSign.buildSourceCode; it runs apart
     * from the service methods.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppBOM.class);
    }
}
