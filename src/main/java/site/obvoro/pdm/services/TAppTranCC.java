/*
 * Reads and maintains CC documents, which are a header row in OrdSupplyH and body lines in
 * OrdSupplyB joined on CorpNo_ and TBNo_. Every query is limited to the caller's corporation. Read
 * methods build SQL through BuildQuery or formatted MysqlQuery text, copy the rows into dataOut,
 * and then add display names from a customer batch cache and the user list. Delete and the status
 * changes check a permission on base.product.manage, get a TBStore for TBType.CC from TBFactory,
 * and open the document by number, throwing TBNoNotFindException when it is missing. Only after
 * that do they change it and call save. copyTicket appends one CC document's body lines to another
 * inside a single transaction.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.TBFactory;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.core.other.TBStore;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.csm.CsmServices;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.trade.purchase.CustomCredential;

/**
 * Prototype scope makes Spring build a new instance for each lookup, so the request data held by
 * this service object is not shared between callers.
 */
@Component
@Scope("prototype")
public class TAppTranCC extends CustomService {

    // 转义 SQL 字符串中的反斜杠与单引号
    private static String safeSql(String value) {
        // A null value becomes an empty literal. Each single quote is doubled so the value stays
        // inside the '%s' quotes of the formatted queries, for example O'Neil becomes O''Neil.
        return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Lists headers with optional filters taken from the request head. Each filter is added only
     * when its field has a value, so an empty head returns every header of the corporation, up to
     * MaxRecord_ if that is given.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        if (headIn.hasValue("CusCode_"))
            f.byField("CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("Status_")) {
            // Status_ -2 is a wildcard meaning every status above -1, for example 0, 1 and 3,
            // instead of an exact match.
            if (headIn.getInt("Status_") == -2) {
                f.byParam("Status_>-1");
            } else
                f.byField("Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("AppUser_"))
            f.byField("AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("TBDate_From")) {
            // The date range is applied only when TBDate_From is present, and it takes TBDate_To
            // from the same head.
            f.byBetween("TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // The corporation filter is added on every call whatever else the request holds, so a
        // search never crosses corporations.
        f.byField("CorpNo_", getCorpNo());

        f.add("select CorpNo_,TB_,TBNo_,TBDate_,CusCode_,");
        f.add("ManageNo_,Remark_,Status_,Final_,EndDate_,");
        f.add("UpdateUser_,UpdateDate_,AppUser_,AppDate_ ");
        f.add("from %s ", "OrdSupplyH");
        f.open();
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(f.dataSet());
        // 获得该单客户的简称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this,
                CusInfoEntity.class);
        while (dataOut.fetch()) {
            // The customer cache is built once before the loop, so each row's short name comes
            // from the cache by CusCode_ rather than from a query per row.
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
            String appUser = dataOut.getString("AppUser_");
            // AppUser_ and UpdateUser_ hold user codes. The readable names go into separate fields
            // so the codes themselves stay unchanged in the output.
            dataOut.setValue("AppUserName_", UserList.getName(appUser));
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateUserName_", UserList.getName(updateUser));
        }
        return true;
    }

    /**
     * Needs insert rights on base.product.manage, then leaves validation and saving of the
     * submitted data to the store's save operation.
     */
    public boolean append() throws ServiceException, DataException {
        if (!SecurityPolice.check(this, "base.product.manage", "insert")) {
            return fail("权限不足，您没有销售报价单新增权限");
        }
        TBStore store = TBFactory.getBean(this, TBType.CC);
        return store.getSaveOperate(this).append();
    }

    /**
     * Same flow as append, but it checks update rights and calls the save operation's modify.
     */
    public boolean modify() throws ServiceException, DataException {
        if (!SecurityPolice.check(this, "base.product.manage", "update")) {
            return fail("权限不足，您没有销售报价单修改权限");
        }

        TBStore store = TBFactory.getBean(this, TBType.CC);
        return store.getSaveOperate(this).modify();
    }

    /**
     * Returns one document: its header into dataOut's head and all of its body lines as dataOut
     * rows.
     */
    public boolean download() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        // An empty number is rejected before any SQL runs.
        DataValidateException.stopRun("调用错误，传入的销售报价单号不允许为空！", "".equals(tbNo));

        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "OrdSupplyH",
                this.getCorpNo(), safeSql(tbNo));
        cdsTranH.open();

        // eof here means no header row matched this corporation and number, so the body is never
        // read.
        DataValidateException.stopRun(String.format("传入的销售报价单号 %s 不存在！", tbNo),
                cdsTranH.eof());

        BuildQuery f = new BuildQuery(this);

        f.byField("CorpNo_", this.getCorpNo());
        f.byField("TBNo_", tbNo);
        f.add("select * from %s", "OrdSupplyB");
        f.open();
        MysqlQuery cdsTranB = f.dataSet();

        DataSet dataOut = this.dataOut();

        // 销售报价单表头
        dataOut.head().copyValues(cdsTranH.current());
        // 设置该条记录的详细销售明细单
        dataOut.appendDataSet(cdsTranB);
        // 通过userNo查找到改单据应用人员的姓名
        String appUser = cdsTranH.getString("AppUser_");
        dataOut.head().setValue("AppName_", UserList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName_", UserList.getName(updateUser));
        // 设置客户简称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this,
                CusInfoEntity.class);
        dataOut.head().setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTranH.getString("CusCode_")));
        return true;

    }

    /**
     * Removes a single body line, chosen by It_, and keeps the document. It needs update rights,
     * not a separate delete right.
     */
    public boolean delete() throws ServiceException, DataException {
        if (!SecurityPolice.check(this, "base.product.manage", "update")) {
            return fail("权限不足，您没有销售报价单修改权限");
        }
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun("调用错误，传入的销售报价单号不允许为空！", "".equals(tbNo));

        TBStore store = TBFactory.getBean(this, TBType.CC);

        // open returns the number of records it loaded, and 0 means no such document exists for
        // this corporation.
        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }

        String it = headIn.getString("It_");
        // Index 1 of the store is used as the body lines. A missing It_ deletes nothing, yet save
        // still runs.
        MysqlQuery cdsTranB = store.getQuery(1);
        cdsTranB.first();

        if (cdsTranB.locate("It_", it)) {
            cdsTranB.delete();
        }
        store.save();
        return true;
    }

    /**
     * Reverts a document to status 0, but first blocks a manual revert of documents that came from
     * a remote warehouse.
     */
    public boolean updateStatus0() throws ServiceException, DataException {
        PassportRecord ps = new PassportRecord(this, "base.product.manage");
        DataValidateException.stopRun("您没有销售报价单撤销权限，不允许撤销！", !ps.isCancel());

        DataRow headIn = this.dataIn().head();

        TBStore store = TBFactory.getBean(this, TBType.CC);
        String tbNo = headIn.getString("TBNo_");

        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'",
                "OrdSupplyH", getCorpNo(), safeSql(tbNo));
        cdsTranH.open();
        // ManageNo_ must start with "CC" and contain an underscore. The text between the first and
        // second underscore is taken as a warehouse code, for example "CC_W01_7" gives "W01".
        if (!Utils.isEmpty(cdsTranH.getString("ManageNo_"))
                && cdsTranH.getString("ManageNo_").startsWith(TBType.CC.name())
                && cdsTranH.getString("ManageNo_").contains("_")) {
            String whCode = cdsTranH.getString("ManageNo_").split("_")[1];
            // Only an access record with status 通过 for this corporation and warehouse leads to the
            // remote check. With no such record, the revert goes ahead.
            var csmEntity = EntityOne.open(this, CsmAccessEntity.class,
                    (Consumer<SqlWhere>) where -> where.eq("corp_no_",
                                    getCorpNo())
                            .eq("status_", CsmAccessEntity.AccessStatus.通过)
                            .eq("wh_code_", whCode)).get();
            if (csmEntity != null) {
                var config = new RemoteToken(this, csmEntity.getCsm_corp_no_());
                var dataOut = CsmServices.SvrTranCC.checkCsmCCNo.callRemote(config,
                                DataRow.of("ccNo", tbNo))
                        .dataOut();
                // The remote service is asked whether it knows this CC number. Any row back
                // rejects the revert unless the request sets isAsync, which lets the asynchronous
                // path revert it.
                if (!dataOut.eof() && !headIn.getBoolean("isAsync"))
                    throw new WorkingException(String.format("此单据 %s 为云仓单据抛转，不允许手动撤销!", tbNo));
            }
        }

        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));

        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }

        // The status operation only changes the opened records, and the following save writes that
        // change.
        store.getStatusOperate().updateTo0();
        store.save();

        return true;
    }

    /**
     * Sets status 1 and needs the finish right. Unlike the revert, it makes no remote-warehouse
     * check.
     */
    public boolean updateStatus1() throws ServiceException, DataException {
        // 进行生效权限控制
        PassportRecord ps = new PassportRecord(this, "base.product.manage");
        DataValidateException.stopRun("您没有销售报价单生效权限，不允许生效！", !ps.isFinish());
        DataRow headIn = this.dataIn().head();
        TBStore store = TBFactory.getBean(this, TBType.CC);
        String tbNo = headIn.getString("TBNo_");

        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));

        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }

        store.getStatusOperate().updateTo1();
        store.save();
        return true;
    }

    /**
     * Sets status 3 and needs the recycle right. The rest follows the same open, update and save
     * order as the other status methods.
     */
    public boolean updateStatus3() throws ServiceException, DataException {
        // 进行作废权限控制
        PassportRecord ps = new PassportRecord(this, "base.product.manage");
        DataValidateException.stopRun("您没有销售报价单作废权限，不允许作废！", !ps.isRecycle());

        DataRow headIn = this.dataIn().head();

        TBStore store = TBFactory.getBean(this, TBType.CC);
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(String.format("调用错误，传入的 %s 号不允许为空！", store.getName()), "".equals(tbNo));

        if (store.open(tbNo) == 0) {
            throw new TBNoNotFindException(tbNo);
        }

        store.getStatusOperate().updateTo3();
        store.save();
        return true;
    }

    // 详细表部分
    public boolean searchTranB() {
        DataRow headIn = this.dataIn().head();
        // 两张表的关联查询
        BuildQuery f = new BuildQuery(this);
        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("Status_")) {
            if (headIn.getInt("Status_") == -2)
                f.byParam("h.Status_>-1");
            else
                f.byField("h.Status_", headIn.getInt("Status_"));
        }
        if (headIn.hasValue("AppUser_"))
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("TBDate_From")) {
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // 对物料基本信息进行查询
        if (headIn.hasValue("SearchText_")) {
            // byLink matches SearchText_ against any of the five body columns: part code, remark,
            // description, spec and unit.
            f.byLink(new String[]{"b.PartCode_", "b.Remark_", "b.Desc_", "b.Spec_", "b.Unit_"},
                    headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // Only the body corporation is filtered. The join condition h.CorpNo_=b.CorpNo_ keeps the
        // header in the same corporation.
        f.byField("b.CorpNo_", getCorpNo());
        f.add("select h.CusCode_,h.CurrencyCode_,h.CurrencyRate_,b.TBNo_,b.It_,b.PartCode_,b.OriUP_,b.ExUP_,b.Remark_,b.Final_,");
        f.add("b.Desc_,b.Spec_,b.Unit_,b.MaxNum_,b.MinNum_");
        f.add("from %s h ", "OrdSupplyH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdSupplyB");
        // Sorting by document, then line number, then part keeps each document's lines together in
        // entry order.
        f.setOrderText("order by TBNo_,It_,PartCode_");
        f.open();
        DataSet dataOut = this.dataOut();
        dataOut.appendDataSet(f.dataSet());
        // 获得该单客户的简称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this,
                CusInfoEntity.class);
        while (dataOut.fetch()) {
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));
        }
        return true;
    }

    /**
     * @return true
     * @description 销售报价单之间明细单的转存
     */
    public boolean copyTicket() throws TBNoNotFindException, DataValidateException {
        // All appended lines commit together at the end. Any check that throws leaves the block
        // before commit, so the target body gets none of the source lines.
        try (Transaction tx = new Transaction(this)) {
            DataRow dataIn = this.dataIn().head();
            String srcTB = dataIn.getString("srcTB");
            // Both the source and the target must be CC documents, and the source body must have
            // at least one line.
            DataValidateException.stopRun("暂只支持从销售报价单复制", !TBType.CC.name().equals(srcTB));

            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun("暂只支持复制到销售报价单", !TBType.CC.name().equals(tarTB));

            // 获取源单数据
            CustomCredential source = new CustomCredential(this, TBType.CC);
            source.open(dataIn.getString("srcTBNo"), true);
            DataValidateException.stopRun(String.format("单据编号 %s 单身为空，无法复制！", source.getTbNo()),
                    source.getBody().size() == 0);

            // 获取目标单数据
            CustomCredential target = new CustomCredential(this, TBType.CC);
            target.open(dataIn.getString("targetTBNo"), true);

            // A target with Status_ 1 or with Final_ set is refused before any line is added.
            DataValidateException.stopRun("已确认的单据不可以进行修改保存！", target.head().getInt("Status_") == 1);
            DataValidateException.stopRun("调用错误，不允许修改已生效的单据！",
                    target.head().getBoolean("Final_"));

            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarB = target.getBody();

            // 防止重复添加商品
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                String partCode = cdsSrcB.getString("PartCode_");
                String err = String.format("当前单据已经存在商品编号 %s ，不允许重复添加！", partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", partCode));
            }

            double currencyRate = cdsTarH.getDouble("CurrencyRate_");
            int maxIt = 0;
            cdsTarB.first();
            while (cdsTarB.fetch()) {
                maxIt = Math.max(maxIt, cdsTarB.getInt("It_"));
            }
            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                cdsTarB.append();
                cdsTarB.setValue("CorpNo_", getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                // Line numbers continue after the highest existing target line, following the
                // position of the line in the source body.
                cdsTarB.setValue("It_", maxIt + cdsSrcB.recNo());
                // Copied lines always start as not final, whatever the source line's Final_ value.
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("PartCode_", cdsSrcB.getString("PartCode_"));
                cdsTarB.setValue("Desc_", cdsSrcB.getString("Desc_"));
                cdsTarB.setValue("Spec_", cdsSrcB.getString("Spec_"));
                cdsTarB.setValue("Unit_", cdsSrcB.getString("Unit_"));
                cdsTarB.setValue("OriUP_", cdsSrcB.getDouble("OriUP_"));
                // ExUP_ is the source OriUP_ divided by the target header's CurrencyRate_. For
                // example, OriUP_ 70 at rate 7 gives 10. The source ExUP_ is not copied.
                cdsTarB.setValue("ExUP_", cdsSrcB.getDouble("OriUP_") / currencyRate);
                cdsTarB.setValue("Remark_", cdsSrcB.getString("Remark_"));
                cdsTarB.setValue("MinNum_", cdsSrcB.getDouble("MinNum_"));
                cdsTarB.setValue("MaxNum_", cdsSrcB.getDouble("MaxNum_"));
                cdsTarB.post();
            }

            tx.commit();
        }
        return true;
    }

    /**
     * Exports the joined header and body lines of several documents. Each input row supplies one
     * TBNo_, not just the head.
     */
    public boolean getExportDetail() throws DataValidateException {
        // Input with no rows is rejected, so byRange always gets at least one number.
        DataValidateException.stopRun("单号不允许为空！", dataIn().eof());

        BuildQuery f = new BuildQuery(this);
        // 组装查询条件信息TBNo_  ----使用一维数组的方式进行，in进行搜索
        List<String> tbNos = new ArrayList<>();
        while (dataIn().fetch()) {
            tbNos.add(dataIn().getString("TBNo_"));
        }
        f.byField("h.CorpNo_", getCorpNo());

        // byRange turns the collected numbers into a list match on h.TBNo_, so one query serves
        // every requested document.
        f.byRange("h.TBNo_", tbNos.toArray(new String[0]));

        // 基础查询语句
        f.add("select h.TBNo_,h.TBDate_,h.CusCode_,b.It_,b.Remark_,b.PartCode_,b.OriUP_,b.ExUP_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("b.MinNum_,b.MaxNum_,h.EndDate_ from %s h", "OrdSupplyH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdSupplyB");

        MysqlQuery cdsTmp = f.open();
        // 获得所有客户列表
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);

        // Each joined line becomes one output row, with the customer short name added after the
        // copy.
        while (cdsTmp.fetch()) {
            dataOut().append();
            dataOut().copyRecord(cdsTmp.current());
            dataOut().setValue("CusName_", cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
        }
        return true;

    }

    /**
     * Gathers document data for display. The head gets header fields plus the customer's contact
     * details and the applicant's name and mobile, and the rows get body lines with delivery time.
     */
    public boolean GetDetailData() throws UserNotFindException {
        DataRow headIn = this.dataIn().head();

        String tbNo = headIn.getString("TBNo_");

        // 接收数据对象
        DataRow cdsTranH = this.dataOut().head();
        DataSet cdsTranB = this.dataOut();

        // 获取单头数据
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select TBDate_,CusCode_,TBNo_,Remark_,AppDate_,AppUser_");
        cdsTmp.add("from %s", "OrdSupplyH");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), safeSql(tbNo));
        cdsTmp.open();

        // 获取该销单对应客户的信息
        if (!cdsTmp.eof()) {
            String cusCode = cdsTmp.getString("CusCode_");

            MysqlQuery cdsAddr = new MysqlQuery(this);
            cdsAddr.add("select Name_,Tel1_,Address_,Fax_,Contact_,Mobile_,FreightWay_");
            // Contact details come from cusinfo, where Code_ equals the header's CusCode_ within
            // the same corporation.
            cdsAddr.add("from %s where CorpNo_='%s' and Code_='%s'", "cusinfo", getCorpNo(), safeSql(cusCode));
            cdsAddr.open();

            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("CusCode_", cdsTmp.getString("CusCode_"));

            // 客户信息cdsAddr
            cdsTranH.setValue("Name_", cdsAddr.getString("Name_"));
            cdsTranH.setValue("Tel1_", cdsAddr.getString("Tel1_"));
            cdsTranH.setValue("Address_", cdsAddr.getString("Address_"));
            cdsTranH.setValue("Fax_", cdsAddr.getString("Fax_"));
            cdsTranH.setValue("Contact_", cdsAddr.getString("Contact_"));
            cdsTranH.setValue("Mobile_", cdsAddr.getString("Mobile_"));
            cdsTranH.setValue("FreightWay_", cdsAddr.getString("FreightWay_"));

            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            // An applicant code that the user list cannot find throws UserNotFindException, so the
            // method never returns without an applicant name when the header exists.
            UserInfoEntity userRecord = UserList.build().get(cdsTmp.getString("AppUser_"))
                    .orElseThrow(() -> new UserNotFindException(cdsTmp.getString("AppUser_")));
            // AppUser_ in the output holds the user's name, not the user code read from the
            // header.
            cdsTranH.setValue("AppUser_", userRecord.getName_());
            cdsTranH.setValue("UserMobile_", userRecord.getMobile_());
        }

        // clear lets the same query object be reused for the body SQL. Without it, the new text
        // would be added after the header query.
        cdsTmp.clear();
        cdsTmp.add("select TBNo_,It_,PartCode_,Desc_,Spec_,Unit_,ExUP_,MaxNum_,DeliveryTime_");
        cdsTmp.add("from %s", "OrdSupplyB");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), safeSql(tbNo));
        cdsTmp.open();

        // 获取详细订单销售信息
        cdsTranB.appendDataSet(cdsTmp);
        return true;
    }

}
