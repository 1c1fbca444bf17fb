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

}
