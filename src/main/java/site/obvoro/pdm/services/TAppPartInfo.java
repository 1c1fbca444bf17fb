/*
 * Maintains the company's part master records, always scoped to the caller's CorpNo_. It lists
 * parts and stock, merges one part code into another, imports parts from an upstream supplier
 * account, seeds fixed virtual parts, and runs several lookups by code, barcode or filter. A merge
 * records the pair in DuplicateProduct, has updateTables_mssql rewrite the disabled code in many
 * detail tables, moves the disabled part's initial stock to the kept code and queues stock, MRP
 * and BOM-level recalculations, all inside one transaction. An import runs AppendFromSup over the
 * chosen rows, and each row calls importSupPart, which creates brand, part, stock and
 * cross-reference rows and syncs the cross-reference with the supplier through remote calls.
 * Boolean entry points read dataIn() and fill dataOut(); the handle-taking ones return a DataSet
 * whose state tells success.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.queue.AsyncService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.admin.options.corp.AllowDiyPartCode;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.PyIme;
import site.obvoro.common.core.TStringList;
import site.obvoro.common.core.other.PushMallB2C;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.crm.services.TAppCusShareBrand;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.bo.TAppProductBarcode;
import site.obvoro.common.pdm.bo.TVirtualProduct;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.services.TAppPartStock;

/**
 * Prototype scope makes Spring build a new instance on every bean lookup, so the
 * dataIn()/dataOut() buffers inherited from CustomService are not shared between lookups.
 */
@LastModified(name = "张伟", date = "2023-11-21")
@Component
@Scope("prototype")
public class TAppPartInfo extends CustomService {
    /**
     * Used only by updateTables_mssql, to log a failed batch update before it is rethrown as a
     * validation error.
     */
    private static final Logger log = LoggerFactory.getLogger(TAppPartInfo.class);

    /**
     * Standalone entry point that only passes this class to ServiceSign.buildSourceCode; none of
     * the service methods depend on it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppPartInfo.class);
    }


    /**
     * Returns the merge records of the current company made from the start of today onward, each
     * with the display name of the user who made it.
     */
    public boolean download_DuplicateProduct() {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select DisablePartCode_,PartCode_,AppUser_,AppDate_ from %s", "DuplicateProduct");
        // FastDate().getDate() gives today's date with no time part, so AppDate_ >= that date
        // keeps every merge recorded today, whatever its time.
        cdsTmp.add("where CorpNo_='%s' and AppDate_>='%s'", this.getCorpNo(),
                new FastDate().getDate());
        cdsTmp.open();
        dataOut().appendDataSet(cdsTmp);

        // Rewinds the cursor so the fetch loop visits every row that was just appended, from the
        // first one.
        dataOut().first();
        while (dataOut().fetch()) {
            String appUser = dataOut().getString("AppUser_");
            // AppName is not a table column; it is filled per row from the user code through the
            // UserList cache.
            dataOut().setValue("AppName", UserList.getName(appUser));
        }
        // Sorting runs after the names are filled in, and DESC puts the most recent merge first.
        dataOut().setSort("AppDate_ DESC");

        return true;
    }

    /**
     * Lists parts together with their initial and current stock. Because of the inner join, a part
     * with no PartStock row is left out of the result.
     */
    public boolean download_PartInfo() {
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.CorpNo_", this.getCorpNo());
        // Without Code_ the whole company catalogue is returned; with it, at most the one matching
        // part.
        if (dataIn().head().hasValue("Code_")) {
            f.byField("pi.Code_", dataIn().head().getString("Code_"));
        }
        f.add("select pi.CorpNo_,pi.Code_,pi.Desc_,pi.Spec_,pi.Unit_,pi.BoxUnit_,pi.CWCode_,");
        f.add("pi.BoxNum_,pi.PYCode_,pi.FileNum_,pi.Option_,pi.DeptCode_,pi.SupCode_,pi.PartSource_,");
        f.add("pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,ps.InitStock_,ps.Stock_,pi.UseLotNumber_");
        f.add("from %s pi", "PartInfo");
        // PartStock is joined on both company and code, so stock rows of other companies never
        // match.
        f.add("inner join %s ps on pi.CorpNo_=ps.CorpNo_ and pi.Code_=ps.Code_", "PartStock");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    //查重状态
    @DataValidates({@DataValidate("EnableCode"), @DataValidate("DisableCode")})
    public DataSet checkDuplicateStatus(IHandle handle, DataRow headIn) throws DataValidateException {
        // Both codes are required by the @DataValidates annotations, so they are present by this
        // point.
        String enableCode = headIn.getString("EnableCode");
        String disableCode = headIn.getString("DisableCode");
        // Each code must exist as a part, or a DataValidateException names the missing code; only
        // the lot-number flag of each is kept.
        Boolean useLotNumber_en = EntityQuery.findOne(handle, PartinfoEntity.class, enableCode)
                .orElseThrow(() -> new DataValidateException("商品编号不存在！" + enableCode))
                .getUseLotNumber_();
        Boolean useLotNumber_di = EntityQuery.findOne(handle, PartinfoEntity.class, disableCode)
                .orElseThrow(() -> new DataValidateException("商品编号不存在！" + disableCode))
                .getUseLotNumber_();
        // Works as an exclusive-or of the two flags: true/false or false/true throws, while
        // true/true and false/false pass on to the duplicate check.
        if (useLotNumber_en && !useLotNumber_di || !useLotNumber_en && useLotNumber_di) {
            throw new DataValidateException("合并的两个料号需同时开启或关闭批号管理才能进行合并，不允许一个开启一个关闭");
        }

        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "DuplicateProduct");
        // Looks for either code already listed as a DisablePartCode_, meaning it was merged away
        // before; being a kept PartCode_ in an earlier merge does not block.
        query.add("where CorpNo_='%s' and DisablePartCode_ in('%s','%s')", this.getCorpNo(), enableCode, disableCode);
        query.openReadonly();
        if (!query.eof()) {
            // The message names the enable code when the first matching row disabled it, and
            // otherwise names the disable code.
            throw new DataValidateException(String.format("商品料号 %s 已经被合并过，不允许再次合并！",
                    query.getString("DisablePartCode_").equals(enableCode) ? enableCode : disableCode));
        }
        // Reached only when no earlier merge was found, so the returned query is empty and carries
        // state 1 as the success result.
        return query.setState(1).disableStorage();
    }

    //料号合并
    public boolean DuplicateProduct() throws DataException, PartNotFindException {
        // Everything the merge writes runs inside this transaction; nothing is committed unless
        // tx.commit() below is reached, so any exception thrown on the way leaves the merge
        // uncommitted.
        try (Transaction tx = new Transaction(this)) {
            String enableCode = dataIn().head().getString("EnableCode");
            String disableCode = dataIn().head().getString("DisableCode");
            // When true, the disabled part's descriptive fields are copied over the kept part
            // further down, through syncPartInfo.
            boolean syncPartInfo = dataIn().head().getBoolean("syncPartInfo");
            MysqlQuery query = new MysqlQuery(this);
            query.add("select * from %s", "DuplicateProduct");
            // Repeats the earlier-merge check inside the transaction. The query is opened
            // writable, not read-only, because the same object appends the new merge record right
            // after.
            query.add("where CorpNo_='%s' and DisablePartCode_ in('%s','%s')", this.getCorpNo(), enableCode, disableCode);
            query.open();
            if (!query.eof()) {
                throw new DataQueryException(String.format("商品料号 %s 已经被合并过，不允许再次合并！",
                        query.getString("DisablePartCode_").equals(enableCode) ? enableCode : disableCode));
            }
            // The merge record is written first. DisablePartCode_ holds the code being retired and
            // PartCode_ the code that stays.
            query.append();
            query.setValue("CorpNo_", this.getCorpNo());
            query.setValue("DisablePartCode_", disableCode);
            query.setValue("PartCode_", enableCode);
            // AppDate_ is a full timestamp, and download_DuplicateProduct compares it against
            // today's date.
            query.setValue("AppDate_", new Datetime());
            query.setValue("AppUser_", this.getUserCode());
            query.setValue("UpdateKey_", Utils.newGuid());
            query.post();

            //一、停用料号
            EntityOne<PartinfoEntity> entityOne = EntityOne.open(this, PartinfoEntity.class, disableCode)
                    .isEmptyThrow(() -> new PartNotFindException(disableCode));
            // Both parts must exist, or PartNotFindException aborts the merge. They are loaded
            // before the table rewrite because their lot-number flags decide which tables it
            // touches.
            PartinfoEntity dsPart = entityOne.get();

            EntityOne<PartinfoEntity> entityOne2 = EntityOne.open(this, PartinfoEntity.class, enableCode)
                    .isEmptyThrow(() -> new PartNotFindException(enableCode));
            // Both flags go to updateTables_mssql, which adds the lot-number tables to the rewrite
            // only when both parts use lot numbers.
            PartinfoEntity ds2 = entityOne2.get();

            //更新数据库
            if (!updateTables_mssql(enableCode, disableCode, ds2.getUseLotNumber_(), dsPart.getUseLotNumber_())) {
                throw new DataValidateException("执行更新失败，请重试！");
            }

            //二、停用当前料号，更新商品状态
            MysqlQuery cdsTmp = new MysqlQuery(this);
            // The disabled code must have a PartStock row, because its InitStock_ is moved to the
            // kept code below; without one the merge aborts.
            cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PartStock", this.getCorpNo(), disableCode);
            cdsTmp.open();
            if (cdsTmp.eof()) {
                throw new PartNotFindException(disableCode);
            }

            // 停用料号尚未标记为已合并时才处理
            if (dsPart.getUsed_() != 2) {
                // Used_ 2 marks a part as merged. If the disabled part already has it, the stock
                // move, the field sync and every recalculation job are skipped, but the merge
                // record and the table rewrites are still committed. InitStock_ is read before it
                // is zeroed so the amount can be added to the kept code.
                double initstock = cdsTmp.getDouble("InitStock_");
                cdsTmp.edit();
                cdsTmp.setValue("InitStock_", 0);
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.setValue("UpdateUser_", this.getUserCode());
                // The zeroed stock row is pushed through PushMallB2C.updateStockTotal right after
                // posting, so the pushed copy matches the database.
                cdsTmp.post();
                //推送mongo
                PushMallB2C.updateStockTotal(this.getSession(), cdsTmp.current());
                //更改停用料号的使用状态为合并状态
                dsPart.setUsed_(2);
                // Posts the disabled part with Used_ set to 2, which importSupPart's matching
                // (Used_<2) and GetPartInfoDetail's Used_ filter both look at.
                dsPart.post();
                PushMallB2C.updatePartInfo(this.getSession(), entityOne.current());
                //补充/更新新料号信息
                if (syncPartInfo) {
                    // syncPartInfo returns a new entity object rather than editing ds2, so the
                    // result must be reassigned for the lines below to post the merged values.
                    ds2 = syncPartInfo(ds2, dsPart);
                }
                // BomLevel_ is taken from the disabled part even when syncPartInfo is false.
                ds2.setBomLevel_(dsPart.getBomLevel_());
                // Posts the explicit object through entityOne2, because after a sync ds2 is no
                // longer the instance entityOne2 loaded.
                entityOne2.post(ds2);
                //推送mongo
                PushMallB2C.updatePartInfo(this.getSession(), entityOne2.current());
                //停用商品初始库存累加至新的料号
                if (initstock != 0) {
                    // Skipped when the amount is zero. Example: disabled InitStock_ 5 and kept
                    // InitStock_ 10 end as 0 and 15.
                    updateInitStockToNewCode(enableCode, initstock);
                }
                //库存回算(保留) YM Excute UserCode_
                String ym = AccInitYearMonth.getYearMonth(this);
                // Six jobs are handed to AsyncService: a stock recalculation, an MRP quantity
                // recalculation and a BOM-level repair, each run once for the kept code and once
                // for the disabled code.
                AsyncService app1 = new AsyncService(this);
                app1.setSign(StockServices.TAppCalStock.calStock);
                app1.dataIn().head().setValue("YM", ym);
                app1.dataIn().head().setValue("Excute", true);
                app1.dataIn().head().setValue("UserCode_", this.getUserCode());
                app1.dataIn().head().setValue("PartCode_", enableCode);
                app1.setSubject(String.format("自动库存回算(合并商品料号引起)，保留料号：%s", enableCode));
                app1.exec();
                //库存回算(停用) ym excute usercode_ partcode_
                AsyncService app2 = new AsyncService(this);
                app2.setSign(StockServices.TAppCalStock.calStock);
                app2.dataIn().head().setValue("YM", ym);
                app2.dataIn().head().setValue("Excute", true);
                app2.dataIn().head().setValue("UserCode_", this.getUserCode());
                app2.dataIn().head().setValue("PartCode_", disableCode);
                app2.setSubject(String.format("自动库存回算(合并商品料号引起)，停用料号：%s", disableCode));
                app2.exec();
                //重算MRP库存量（保留）TAppTaskPartStock.calMrpNum code
                AsyncService app3 = new AsyncService(this);
                app3.setSign(StockServices.TAppTaskPartStock.calMrpNum);
                app3.dataIn().head().setValue("PartCode_", enableCode);
                app3.setSubject(String.format("自动MRP回算(合并商品料号引起)，保留料号：%s", enableCode));
                app3.exec();
                //重算MRP库存量（停用）TAppTaskPartStock.calMrpNum code
                AsyncService app4 = new AsyncService(this);
                app4.setSign(StockServices.TAppTaskPartStock.calMrpNum);
                app4.dataIn().head().setValue("PartCode_", disableCode);
                app4.setSubject(String.format("自动MRP回算(合并商品料号引起)，停用料号：%s", disableCode));
                app4.exec();
                //重算bomlevel并更新P表（保留）
                AsyncService app5 = new AsyncService(this);
                app5.setSign(PdmServices.TAppTaskBOM.repairPartInfoBomLevel);
                app5.dataIn().head().setValue("UserCode_", this.getUserCode());
                app5.dataIn().head().setValue("PartCode_", enableCode);
                app5.setSubject("修复商品基本资料中料品类别，保留料号：" + enableCode);
                app5.exec();
                //重算bomlevel并更新P表（停用）
                AsyncService app6 = new AsyncService(this);
                app6.setSign(PdmServices.TAppTaskBOM.repairPartInfoBomLevel);
                app6.dataIn().head().setValue("UserCode_", this.getUserCode());
                app6.dataIn().head().setValue("PartCode_", disableCode);
                app6.setSubject("修复商品基本资料中料品类别，停用料号：" + disableCode);
                app6.exec();
            }
            // Reached both after a fresh merge and when the disabled part was already marked Used_
            // 2.
            tx.commit();
            return true;
        }
    }

    /**
     * Builds a new PartInfo entity: both parts are loaded into DataRows, the disabled row's field
     * list is stripped of identity, status and audit fields, and every remaining field is copied
     * onto the kept row.
     */
    private PartinfoEntity syncPartInfo(PartinfoEntity ePart, PartinfoEntity dPart) {
        // 将停用料号的信息同步到保留料号（编号、状态及登记信息除外）
        DataRow enablePart = new DataRow().loadFromEntity(ePart);
        DataRow disablePart = new DataRow().loadFromEntity(dPart);

        // The removals below are made on the disabled row's own field list, which is then used as
        // the set of fields to copy; the stripped fields keep the kept part's values.
        FieldDefs fields = disablePart.fields();
        fields.remove("UID_");
        fields.remove("Code_");
        fields.remove("Used_");
        fields.remove("UpdateKey_");
        fields.remove("UpdateUser_");
        fields.remove("UpdateDate_");
        fields.remove("AppUser_");
        fields.remove("AppDate_");

        // Only the fields still listed are copied. For example, Desc_ and Spec_ take the disabled
        // part's values, while Code_, UID_ and Used_ stay as they were on the kept part.
        enablePart.copyValues(disablePart, fields);
        PartinfoEntity partInfo = enablePart.asEntity(PartinfoEntity.class);
        // Copies the entity home from the loaded kept part onto the newly built object before it
        // is returned for posting.
        partInfo.setEntityHome(ePart.getEntityHome());

        return partInfo;
    }

    //更新商品表图档数
    public boolean UpdateFileNum() throws DataException {
        // An empty Code_ is rejected before any lookup.
        String code = dataIn().head().getString("Code_");
        if ("".equals(code)) {
            throw new DataValidateException("商品料号不允许为空！");
        }
        // With UpdateTotal true, Value_ replaces FileNum_; otherwise it is added as a delta.
        // Example: FileNum_ 3 and Value_ 2 gives 2 or 5, and a negative Value_ lowers the count.
        int value = dataIn().head().getInt("Value_");
        boolean updateTotal = dataIn().head().getBoolean("UpdateTotal");
        // Each backslash in the code is doubled before the lookup, so A\B becomes A\\B; the
        // not-found message also shows this doubled form.
        String partCode = code.replace("\\", "\\\\");
        EntityOne.open(this, PartinfoEntity.class, partCode)
                .isEmptyThrow(() -> new DataQueryException("找不到商品编号：%s", partCode))
                .update(item -> {
                    if (updateTotal) {
                        item.setFileNum_(value);
                    } else {
                        item.setFileNum_(item.getFileNum_() + value);
                    }
                });
        return true;
    }

    /**
     * Asks the supplier's account, through a remote call, for the OutUPLevel_ it has registered
     * for this company as a customer. The value goes into the Variant out-parameter. The method
     * returns false when the supplier has no such row, and throws when the remote call itself
     * fails.
     */
    private boolean getCusOutUPLevel(String supCorpNo, Variant upLevel) throws DataValidateException {
        ServiceSign svr = CrmServices.ApiCusInfo.getOutUpLevelByCorpNo
                .callRemote(new RemoteToken(this, supCorpNo), DataRow.of("CusCorpNo_", this.getCorpNo()));
        // A failed remote call is turned into a DataValidateException carrying the remote message.
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }

        DataSet ds = svr.dataOut();
        // Only the first returned row is read.
        if (!ds.eof()) {
            upLevel.setValue(ds.getInt("OutUPLevel_"));
            return true;
        }

        return false;
    }

    public boolean AppendFromSup() throws SupNotFindException, DataException {
        // All imported rows share this transaction and are committed together only if every row
        // succeeds.
        try (Transaction tx = new Transaction(this)) {
            boolean syncErp = EnableSyncERP.isOn(this);
            // Any SyncERPToVine key in the head, whatever its value, overrides the ERP-sync option
            // and lets the import run.
            if (dataIn().head().exists("SyncERPToVine")) {
                syncErp = false;
            }

            if (syncErp) {
                return fail("您已启动与ERP软件同步，不能再执行此操作！");
            }

            String supCode = dataIn().head().getString("SupCode_");
            if ("".equals(supCode)) {
                return fail("供应商代码不允许为空！");
            }

            // Turns this company's supplier code into the supplier's account number, which is the
            // target of the remote calls.
            String supCorpNo = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);

            // 查询客户提供的取价原则
            Variant upLevel = new Variant();
            // Without a registered price level the import stops before any row is processed.
            if (!getCusOutUPLevel(supCorpNo, upLevel)) {
                return fail(String.format("上游供应商 %s 没有找到，或没有登记您的企业资料！", supCode));
            }

            // 客户选择了那些商品，执行导入商品
            boolean result = true;
            // Each input row's Code_ is a supplier part code. It is wrapped in a fresh one-header
            // DataSet because importSupPart validates and reads its values from the header.
            for (dataIn().first(); dataIn().fetch(); ) {
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("supCorpNo", supCorpNo);
                dataIn.head().setValue("supPartCode", dataIn().getString("Code_"));
                dataIn.head().setValue("upLevel", upLevel.getInt());
                // importSupPart writes into this service's own dataOut(), so results pile up
                // there: one SupPart_/PartCode_ row per imported or matched part, and none for
                // skipped rows. The first row whose state is not 1 ends the loop and leaves the
                // transaction uncommitted.
                if (this.importSupPart(this, dataIn).state() != 1) {
                    result = false;
                    break;
                }
            }

            // 事务提交
            if (result) {
                // Commits only when every selected row returned state 1.
                tx.commit();
            }
            return result;
        }
    }

    // 创建默认虚拟商品料号
    @Description("添加默认虚拟商品")
    public boolean appendDefault(IHandle handle, DataRow headIn) {
        // Creates six fixed virtual parts in one transaction. Each one is inserted only when its
        // code is missing, so calling this again leaves the existing parts as they are.
        try (Transaction tx = new Transaction(handle)) {
            appendVirtualPart(handle, "{01}", "代币", -1, 1.0, 1.0, 1.0, 1.0);
            appendVirtualPart(handle, "{02}", "消费积分", -2, 0.01, 0.01, 0.01, 0.01);
            // Deduction entries use -1.0 for all four prices. Each part's UPControl_ is the
            // negative of the number in its code; for example {09} gets -9.
            appendVirtualPart(handle, "{03}", "减：优惠金额", -3, -1.0, -1.0, -1.0, -1.0);
            appendVirtualPart(handle, "{04}", "减：优惠折扣", -4, -1.0, -1.0, -1.0, -1.0);
            appendVirtualPart(handle, "{05}", "维修费", -5, 1.0, 1.0, 1.0, 1.0);
            appendVirtualPart(handle, "{09}", "减：优惠卷", -9, -1.0, -1.0, -1.0, -1.0);
            tx.commit();
        }
        return true;
    }

    /**
     * Inserts the part with the given code, name, price control and four prices when it does not
     * exist yet, then makes sure a PartStock row exists for that code.
     */
    private void appendVirtualPart(IHandle handle,
                                   String code, String name, int upControl,
                                   double inUP, double outUP, double outUP2, double listUP) {
        EntityOne.open(handle, PartinfoEntity.class, code).orElseInsert(item -> {
            // The brand row is ensured only when a part is actually inserted, because the new part
            // points at brand 其它.
            appendToBrand(handle.getCorpNo());
            item.setCorpNo_(handle.getCorpNo());
            item.setCode_(code);
            item.setBrand_("其它");
            item.setClass1_("虚拟商品");
            item.setClass2_("");
            item.setClass3_("");

            item.setDesc_(name);
            item.setSpec_("");
            // The pinyin short code is built from the name with a trailing comma.
            item.setPYCode_(PyIme.GetShortCode(name + ","));
            item.setUnit_("元");

            item.setUPControl_(upControl);
            item.setPushMonth_(0);
            item.setStatus_(1);
            item.setAllowDiscount_(1);
            item.setBomLevel_(0);
            item.setPartViewTop_(0);
            item.setCWCode_("仓库");
            item.setInUP_(inUP);
            item.setOutUP_(outUP);
            item.setOutUP2_(outUP2);
            item.setListUP_(listUP);
            // VipUP_ is given the list price, the same as ListUP_.
            item.setVipUP_(listUP);
            item.setObjType_("1003");
        });

        // The stock row is checked apart from the part insert, so a part that already existed
        // without a PartStock row still gets one.
        MysqlQuery ds2 = new MysqlQuery(this);
        ds2.add("select * from %s ", "PartStock");
        ds2.add("where CorpNo_='%s' and Code_='%s' ", handle.getCorpNo(), code);
        ds2.open();
        if (ds2.eof()) {
            ds2.append();
            ds2.setValue("CorpNo_", handle.getCorpNo());
            ds2.setValue("Code_", code);
            ds2.setValue("UPControl_", upControl);
            ds2.setValue("UpdateUser_", "Admin");
            ds2.setValue("UpdateDate_", new Datetime());
            ds2.setValue("AppUser_", "Admin");
            ds2.setValue("AppDate_", new Datetime());
            ds2.setValue("UpdateKey_", Utils.newGuid());
            ds2.post();
        }
    }

    /**
     * Creates the company's 其它 brand row in SCMSupBrand if it is missing, with the company itself
     * as the brand owner; an existing row is left untouched.
     */
    private void appendToBrand(String corpNo) {
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Brand_ is matched with the fixed name 其它, the same value appendVirtualPart writes into
        // each new part.
        cdsTmp.add("select * from %s where CorpNo_=N'%s' and Brand_=N'%s'", "SCMSupBrand", corpNo, "其它");
        cdsTmp.open();
        if (cdsTmp.eof()) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", corpNo);
            cdsTmp.setValue("BrandCorpNo_", corpNo);
            cdsTmp.setValue("Brand_", "其它");
            cdsTmp.setValue("Public_", 0);
            cdsTmp.setValue("Disable_", false);
            cdsTmp.setValue("ShareMode_", 0);
            cdsTmp.setValue("Remark_", "(导入料号时自动建立)");
            cdsTmp.setValue("PYCode_", PyIme.GetShortCode("其它"));
            cdsTmp.setValue("UpdateUser_", "Admin");
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.setValue("AppUser_", "Admin");
            cdsTmp.setValue("UpdateKey_", Utils.newGuid());
            cdsTmp.post();
        }
    }

    /**
     * All three header values are required: the supplier account, the supplier's part code and the
     * price level that chooses how prices are taken.
     */
    @DataValidates({
            @DataValidate("supCorpNo"),
            @DataValidate("supPartCode"),
            @DataValidate("upLevel")
    })
    public DataSet importSupPart(IHandle handle, DataSet dataIn) throws DataException {
        // The lock key is the company number plus importSupPart, so imports for the same company
        // run one at a time. The lock is asked for with a timeout of 3000 and released when the
        // try block closes.
        try (Locker locker = new Locker(TAppPartInfo.class.getSimpleName(), handle.getCorpNo() + "importSupPart")) {
            if (!locker.requestLock("增加商品对照", 3000)) {
                throw new DataValidateException(locker.message());
            }

            String supCorpNo = dataIn.head().getString("supCorpNo");
            String supPartCode = dataIn.head().getString("supPartCode");
            int upLevel = dataIn.head().getInt("upLevel");
            // This company's customer code in the supplier's books, sent along when the
            // cross-reference is synced.
            String cusCode = TAppCusShareBrand.GetMyCusCode(this, supCorpNo);

            // 查询对照档
            MysqlQuery cdsCusPart = new MysqlQuery(this);
            cdsCusPart.add("select * from %s", "part_sup");
            cdsCusPart.add("where CorpNo_='%s' and SupCorpNo_='%s' and SupPart_='%s'",
                    this.getCorpNo(), supCorpNo, supPartCode);
            cdsCusPart.open();
            // If a mapping already exists, the result is success with no output row, so
            // AppendFromSup moves on to the next part.
            if (!cdsCusPart.eof()) {
                return dataOut().setState(1);
            }

            // 查询上游供应商的商品资料档
            ServiceSign svr = PdmServices.ApiPartInfo.openSinglePart
                    .callRemote(new RemoteToken(this, supCorpNo), DataRow.of("PartCode_", supPartCode));
            // A remote failure or an unknown supplier part returns state 0 with a message;
            // AppendFromSup then stops and does not commit.
            if (svr.isFail()) {
                dataOut().setMessage(svr.message());
                return dataOut().setState(0);
            }
            DataSet priorPart = svr.dataOut();
            if (priorPart.eof()) {
                dataOut().setMessage(String.format("上游供应商 %s 没有找到商品代码为 %s 的资料！", supCorpNo, supPartCode));
                return dataOut().setState(0);
            }

            // 判断此商品是否已停用了
            if (priorPart.getInt("Used_") == 2) {
                // A part the supplier has marked Used_ 2 is refused with a message naming it as
                // Desc_,Spec_.
                dataOut().setMessage(String.format("上游供应商 %s 商品 %s(%s) 的资料已停用！",
                        supCorpNo, priorPart.getString("Desc_") + "," + priorPart.getString("Spec_"), supPartCode));
                return dataOut().setState(0);
            }

            // 虚拟商品，如减免金额的，不予导入
            if (priorPart.getInt("Classify_") == 1) {
                // A supplier part with Classify_ 1 is skipped but reported as success, so it does
                // not stop a batch.
                return dataOut().setState(1);
            }

            // 根据 品名、规格、品牌 判断物品主体是否一致
            MysqlQuery cdsPart = new MysqlQuery(this);
            // An existing own part counts as the same item when name, spec and brand all match and
            // it is not marked Used_ 2. In that case only the mapping is added, and no part or
            // stock row is created.
            cdsPart.add("select pi.Code_ from %s pi", "PartInfo");
            cdsPart.add("where pi.CorpNo_='%s' and pi.Desc_='%s'", this.getCorpNo(), priorPart.getString("Desc_"));
            cdsPart.add("and pi.Spec_='%s' and pi.Brand_='%s'", priorPart.getString("Spec_"), priorPart.getString("Brand_"));
            cdsPart.add("and pi.Used_<2");
            cdsPart.open();
            // When several own parts match, the first returned row's code is used.
            if (!cdsPart.eof()) {
                // 新增与上游供应商的商品代码对照
                appendPartCus_Sup(supCorpNo, cusCode, supPartCode, cdsPart.getString("Code_"));

                // 成功后，返回对照后的本司料号，供客户系统自动刷新下单
                dataOut().append();
                dataOut().setValue("SupPart_", supPartCode);
                dataOut().setValue("PartCode_", cdsPart.getString("Code_"));
                return dataOut().setState(1);
            }

            // 确定本司料号
            String partCode = supPartCode;
            // The own part code starts as the supplier's code and is kept only when customers may
            // choose part codes; otherwise PdmTools.createPartCode generates a new one.
            boolean vAllowDiyPartCode = AllowDiyPartCode.isOn(this);   // 是否允许客户指定料号
            if (!vAllowDiyPartCode) {
                partCode = PdmTools.createPartCode(this);
            }

            // 导入物品资料前，先要建立品牌记录档
            TAppBrandInfo app = Application.getBean(this, TAppBrandInfo.class);
            DataRow headIn = app.dataIn().head();
            headIn.setValue("Brand_", priorPart.getString("Brand_"));
            headIn.setValue("Remark_", "(导上游商品时自动建立)");
            headIn.setValue("Disable_", false);
            headIn.setValue("ShareMode_", 1);
            headIn.setValue("IgnoreError", true);
            if (!app.Append()) {
                dataOut().setMessage(String.format("无法增加 %s 到品牌记录档！", priorPart.getString("Brand_")));
                return dataOut().setState(0);
            }

            // 取价
            double vipUP = 0;
            double inUP;
            double outUP;
            double outUP2;
            double listUP;
            // Example with supplier OutUP_ 8, OutUP2_ 10, ListUP_ 12. Level 0 gives In 8, Out 0,
            // Out2 10, List 12. Level 1 gives In 10, Out 0, Out2 0, List 12. Level 2 gives In 12
            // and zeros elsewhere. Level 3 copies InUP_, OutUP_, OutUP2_ and ListUP_ as they are.
            // Any other level stops the import with state 0.
            switch (upLevel) {
                case 0:   //取进价
                    inUP = priorPart.getDouble("OutUP_");
                    outUP = 0;
                    outUP2 = priorPart.getDouble("OutUP2_");
                    listUP = priorPart.getDouble("ListUP_");   // 取原厂建议价
                    // The supplier's VipUP_ is read only for this one supplier account; for every
                    // other supplier VipUP_ is later set to the list price instead.
                    if ("172006".equals(supCorpNo)) {
                        vipUP = priorPart.getDouble("VipUP_");   //会员价
                    }
                    break;
                case 1:   //取出货一
                    inUP = priorPart.getDouble("OutUP2_");
                    outUP = 0;
                    outUP2 = 0;
                    listUP = priorPart.getDouble("ListUP_");   // 取原厂建议价
                    if ("172006".equals(supCorpNo)) {
                        vipUP = priorPart.getDouble("VipUP_");
                    }
                    break;
                case 2:   //取原厂价
                    inUP = priorPart.getDouble("ListUP_");
                    outUP = 0;
                    outUP2 = 0;
                    listUP = 0;
                    if ("172006".equals(supCorpNo)) {
                        vipUP = priorPart.getDouble("VipUP_");
                    }
                    break;
                case 3:   //取客户已订阅价
                    inUP = priorPart.getDouble("InUP_");
                    outUP = priorPart.getDouble("OutUP_");
                    outUP2 = priorPart.getDouble("OutUP2_");
                    listUP = priorPart.getDouble("ListUP_");
                    if ("172006".equals(supCorpNo)) {
                        vipUP = priorPart.getDouble("VipUP_");
                    }
                    break;
                default:
                    dataOut().setMessage("非法的销售取价类别: " + upLevel);
                    return dataOut().setState(0);
            }

            // 建立商品档
            MysqlQuery cdsPart2 = new MysqlQuery(this);
            cdsPart2.add("select * from %s", "PartInfo");
            cdsPart2.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), partCode);
            cdsPart2.open();
            if (cdsPart2.eof()) {
                cdsPart2.append();
                cdsPart2.setValue("CorpNo_", this.getCorpNo());
                cdsPart2.setValue("Code_", partCode);
                // Only the listed descriptive, barcode and packing fields come from the supplier's
                // row; prices and status are set separately below.
                cdsPart2.copyRecord(priorPart.current(), new String[]{"Brand_", "Class1_", "Class2_", "Class3_",
                        "Desc_", "Spec_", "Unit_",
                        "Barcode_", "OldBarcode_", "PushMonth_", "BoxUnit_", "BoxNum_", "PYCode_", "IDCode_", "BoxCode_", "OldCode_"});
                cdsPart2.setValue("Remark_", "(自动增加)");
                // Each non-empty code is registered as a barcode prefix: kind 0 for Barcode_, 1
                // for IDCode_ and 2 for BoxCode_.
                if (!"".equals(cdsPart2.getString("Barcode_"))) {
                    TAppProductBarcode.AppendBarcodePrefix(this, cdsPart2.getString("Barcode_"), 0);
                }
                if (!"".equals(cdsPart2.getString("IDCode_"))) {
                    TAppProductBarcode.AppendBarcodePrefix(this, cdsPart2.getString("IDCode_"), 1);
                }
                if (!"".equals(cdsPart2.getString("BoxCode_"))) {
                    TAppProductBarcode.AppendBarcodePrefix(this, cdsPart2.getString("BoxCode_"), 2);
                }
                cdsPart2.setValue("InUP_", inUP);
                // The cost price starts out equal to the chosen purchase price.
                cdsPart2.setValue("CostUP_", inUP);
                cdsPart2.setValue("OutUP_", outUP);
                cdsPart2.setValue("OutUP2_", outUP2);
                cdsPart2.setValue("ListUP_", listUP);

                // A code recognised by TVirtualProduct has all four prices replaced by its unit
                // price.
                TVirtualProduct VP = new TVirtualProduct();
                if (VP.IsVirtual(partCode)) {
                    cdsPart2.setValue("UPControl_", VP.UPControl);   //取价类别
                    cdsPart2.setValue("InUP_", VP.UnitPrice);   //进货单价或成本单价
                    cdsPart2.setValue("OutUP_", VP.UnitPrice);  //出货单价一
                    cdsPart2.setValue("OutUP2_", VP.UnitPrice);  // 出货单价二
                    cdsPart2.setValue("ListUP_", VP.UnitPrice);   // 原厂建议售价
                }
                // VipUP_ uses the local listUP, so for a virtual code it follows the price-level
                // list price rather than VP.UnitPrice.
                if ("172006".equals(supCorpNo)) {
                    cdsPart2.setValue("VipUP_", vipUP);
                } else {
                    cdsPart2.setValue("VipUP_", listUP);
                }
                // New parts go to the company's default warehouse, read from the DefaultCWCode
                // option.
                cdsPart2.setValue("CWCode_", DefaultCWCode.getString(this));
                // Writes UPControl_ again for every new part: the virtual control for a virtual
                // code, 0 for all others.
                cdsPart2.setValue("UPControl_", VP.IsVirtual(partCode) ? VP.UPControl : 0);
                cdsPart2.setValue("ObjType_", "1003");
                cdsPart2.setValue("Status_", 1);
                cdsPart2.setValue("UpdateUser_", this.getUserCode());
                cdsPart2.setValue("UpdateDate_", new Datetime());
                cdsPart2.setValue("AppDate_", new Datetime());
                cdsPart2.setValue("AppUser_", this.getUserCode());
                cdsPart2.setValue("UpdateKey_", Utils.newGuid());
                cdsPart2.setValue("PartViewTop_", 0);
                cdsPart2.setValue("BoxSales_", false);
                cdsPart2.setValue("BoxPurchase_", false);
                // After posting, the new part is pushed through PushMallB2C and its brand and
                // class path is passed to TAppPartStock.updateMongoPartClass; both happen only for
                // newly created parts.
                cdsPart2.post();

                //推送mongo
                PushMallB2C.updatePartInfo(this.getSession(), cdsPart2.current());
                //更新商品类别信息mongo
                TAppPartStock.updateMongoPartClass(this, cdsPart2.getString("Brand_"), cdsPart2.getString("Class1_"),
                        cdsPart2.getString("Class2_"), cdsPart2.getString("Class3_"));
            }

            // 新增与上游供应商的商品代码对照
            appendPartCus_Sup(supCorpNo, cusCode, supPartCode, cdsPart2.getString("Code_"));

            // 建立商品的库存量
            MysqlQuery cdsStock = new MysqlQuery(this);
            // A missing PartStock row is created with zero stock. If the row already exists and
            // the part is marked Used_ 2, the part is set back to Used_ 1 and pushed again.
            cdsStock.add("select * from %s", "PartStock");
            cdsStock.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), partCode);
            cdsStock.open();
            if (cdsStock.eof()) {
                cdsStock.append();
                cdsStock.setValue("CorpNo_", this.getCorpNo());
                cdsStock.setValue("Code_", partCode);
                cdsStock.setValue("InitStock_", 0);
                cdsStock.setValue("Stock_", 0);
                cdsStock.setValue("WarnNum_", 0);
                cdsStock.setValue("UPControl_", 0);
                cdsStock.setValue("AppUser_", this.getUserCode());
                cdsStock.setValue("AppDate_", new Datetime());
                cdsStock.setValue("UpdateUser_", this.getUserCode());
                cdsStock.setValue("UpdateDate_", new Datetime());
                cdsStock.setValue("UpdateKey_", Utils.newGuid());
                cdsStock.post();
                //推送mongo
                PushMallB2C.appendStockTotal(this.getSession(), cdsStock.current());
            } else {
                // The reactivation runs only in the existing-stock branch, and it uses whichever
                // row cdsPart2 holds, new or existing.
                if (cdsPart2.getInt("Used_") == 2) {
                    cdsPart2.edit();
                    cdsPart2.setValue("Used_", 1);
                    cdsPart2.post();
                    //推送mongo
                    PushMallB2C.updatePartInfo(this.getSession(), cdsPart2.current());
                }
            }

            // 成功后，返回对照后的本司料号，供客户系统自动刷新下单
            dataOut().append();
            // The caller gets the supplier code paired with the own code so it can refresh its
            // order lines.
            dataOut().setValue("SupPart_", supPartCode);
            dataOut().setValue("PartCode_", partCode);
        }
        // The state is set after the lock is released.
        return dataOut().setState(1);
    }

    // 增加商品对照档
    private void appendPartCus_Sup(String supCorpNo, String cusCode, String supPart, String cusPartCode)
            throws DataQueryException {
        {// 将供应商的对照档同步
            // The supplier account is updated first, through a remote call. It answers with the
            // final own code (CusPart_), which replaces the cusPartCode argument, so the local row
            // below uses the supplier's answer. A failed call throws DataQueryException.
            DataRow headIn = new DataRow();
            headIn.setValue("CusCode_", cusCode);
            headIn.setValue("CusCorpNo_", this.getCorpNo());
            headIn.setValue("PartCode_", supPart);
            headIn.setValue("CusPartCode_", cusPartCode);
            ServiceSign svr = PdmServices.ApiCusPart.appendPart_CusBySync
                    .callRemote(new RemoteToken(this, supCorpNo), headIn);
            if (svr.isFail()) {
                throw new DataQueryException(svr.message());
            }
            // 返回最终的对照关系
            cusPartCode = svr.dataOut().head().getString("CusPart_");
        }

        // 更新本司的对照信息
        String supCode = this.getSupCode(supCorpNo);
        // getSupCode throws when this company has no supplier record for that account. The local
        // part_sup row is inserted only when no row with the same five key values exists, so
        // repeated imports add no duplicates.
        MysqlQuery dsSup = new MysqlQuery(this);
        dsSup.add("select * from %s", "part_sup");
        dsSup.add("where CorpNo_='%s' and SupCode_='%s' and SupCorpNo_='%s'",
                this.getCorpNo(), supCode, supCorpNo);
        dsSup.add("and PartCode_='%s' and SupPart_='%s'", cusPartCode, supPart);
        dsSup.open();
        if (dsSup.eof()) {
            dsSup.append();
            dsSup.setValue("CorpNo_", this.getCorpNo());
            dsSup.setValue("SupCode_", supCode);
            dsSup.setValue("SupCorpNo_", supCorpNo);
            dsSup.setValue("PartCode_", cusPartCode);
            dsSup.setValue("SupPart_", supPart);
            dsSup.setValue("UpdateUser_", this.getUserCode());
            dsSup.setValue("UpdateDate_", new Datetime());
            dsSup.setValue("AppUser_", this.getUserCode());
            dsSup.setValue("AppDate_", new Datetime());
            dsSup.post();
        }
    }


    /**
     * Lists own parts with their mapped supplier part for one supplier account, filtered by the
     * optional head values. When no counted filter is given, the result is capped at 100 rows.
     */
    public boolean GetPartInfoDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String supCorpNo = headIn.getString("SupCorpNo_");
        // stopRun throws the message when the supplier account is empty.
        DataValidateException.stopRun("上游帐套代码不允许为空", "".equals(supCorpNo));

        BuildQuery f = new BuildQuery(this);
        // Counts the filters given. Used_ is not counted, so a Used_ filter on its own still gets
        // the 100-row cap.
        int total = 0;
        f.byField("pi.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Brand_")) {
            f.byField("pi.Brand_", headIn.getString("Brand_"));
            total++;
        }
        if (headIn.hasValue("Class1_")) {
            f.byField("pi.Class1_", headIn.getString("Class1_"));
            total++;
        }
        if (headIn.hasValue("Class2_")) {
            f.byField("pi.Class2_", headIn.getString("Class2_"));
            total++;
        }
        if (headIn.hasValue("Class3_")) {
            f.byField("pi.Class3_", headIn.getString("Class3_"));
            total++;
        }
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_", "pi.Class1_", "pi.Class2_", "pi.Class3_"},
                    headIn.getString("SearchText_"));
            total++;
        }
        if (headIn.hasValue("MaxRecord_")) {
            f.setMaximum(headIn.getInt("MaxRecord_"));
            total++;
        }
        if (headIn.hasValue("FileNum_")) {
            // FileNum_ 0 keeps parts with no drawings, treating null as 0, and 1 keeps parts with
            // drawings. Any other value adds no condition but still counts as a filter;
            // SupFileNum_ and Matching_ below work the same way.
            if (headIn.getInt("FileNum_") == 0) {
                f.byParam("ifnull(pi.FileNum_,0)=0");
            } else if (headIn.getInt("FileNum_") == 1) {
                f.byParam("pi.FileNum_>0");
            }
            total++;
        }
        if (headIn.hasValue("SupFileNum_")) {
            if (headIn.getInt("SupFileNum_") == 0) {
                f.byParam("ifnull(s.SupFileNum_,0)=0");
            } else if (headIn.getInt("SupFileNum_") == 1) {
                f.byParam("s.SupFileNum_>0");
            }
            total++;
        }
        if (headIn.hasValue("Matching_")) {
            if (headIn.getInt("Matching_") == 0) {
                f.byParam("s.SupPart_ is null or s.SupPart_=''");
            } else if (headIn.getInt("Matching_") == 1) {
                f.byParam("s.SupPart_ is not null and s.SupPart_<>''");
            }
            total++;
        }
        // 加入状态查询，在0～1，为使用中，2为己停用
        if (headIn.hasValue("Used_")) {
            // -1 keeps parts in use (Used_ 0 or 1); any other value keeps only parts marked Used_
            // 2.
            int used = headIn.getInt("Used_");
            if (used == -1) {
                f.byParam("pi.Used_<2");
            } else {
                f.byParam("pi.Used_=2");
            }
        }
        // 如果没有过滤条件，则只显示前100条数据
        if (total == 0) {
            // The message is written to the output head, next to the capped rows.
            f.setMaximum(100);
            dataOut().head().setValue("message", "您没有输入任何查询条件，为保障系统性能，只显示前100笔");
        }

        f.add("select pi.Code_ as PartCode_,pi.Brand_,pi.Class1_,pi.Class2_,pi.Class3_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.FileNum_,s.SupPart_,s.SupFileNum_,pi.Used_");
        f.add("from %s pi", "PartInfo");
        // A left join, so parts with no mapping to this supplier still appear, with SupPart_ and
        // SupFileNum_ null. The subquery joins each mapping to the supplier's own PartInfo row to
        // get its FileNum_.
        f.add("left join");
        f.add("(select ps.SupPart_,ps.PartCode_,ps.CorpNo_,spi.FileNum_ as SupFileNum_");
        f.add("from %s ps inner join %s spi on spi.CorpNo_=ps.SupCorpNo_ and spi.Code_=ps.SupPart_",
                "part_sup", "PartInfo");
        f.add("where spi.CorpNo_='%s' and ps.SupCorpNo_='%s'", supCorpNo, supCorpNo);
        f.add("and ps.CorpNo_='%s')s", this.getCorpNo());
        f.add("on s.CorpNo_='%s' and s.CorpNo_=pi.CorpNo_ and pi.Code_=s.PartCode_", this.getCorpNo());

        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = dataOut();
        // Each row is copied and gets DescSpec in the form desc, spec, plus PartClass joining the
        // non-empty classes with dashes. Example: Class1 A, Class2 empty, Class3 C gives A-C.
        for (cdsTmp.first(); cdsTmp.fetch(); ) {
            dataOut.append();
            dataOut.current().copyValues(cdsTmp.current());
            dataOut.setValue("DescSpec", String.format("%s, %s",
                    cdsTmp.getString("Desc_"), cdsTmp.getString("Spec_")));

            // Class1 is always used first, even when it is empty.
            String partClass = cdsTmp.getString("Class1_");
            if (!"".equals(cdsTmp.getString("Class2_"))) {
                partClass += "-" + cdsTmp.getString("Class2_");
            }
            if (!"".equals(cdsTmp.getString("Class3_"))) {
                partClass += "-" + cdsTmp.getString("Class3_");
            }
            dataOut.setValue("PartClass", partClass);
        }
        return true;
    }

    /**
     * Lists (company, IDCode_) pairs used by more than one part, with the count. Both filters and
     * the cap are optional, so with no input every company is scanned.
     */
    public boolean getAllRepeatBarcode() {
        BuildQuery f = new BuildQuery(this);
        if (dataIn().head().hasValue("CorpNo_")) {
            f.byField("CorpNo_", dataIn().head().getString("CorpNo_"));
        }
        if (dataIn().head().hasValue("IDCode_")) {
            f.byField("IDCode_", dataIn().head().getString("IDCode_"));
        }
        if (dataIn().head().hasValue("MaxRecord_")) {
            f.setMaximum(dataIn().head().getInt("MaxRecord_"));
        }
        f.add("select CorpNo_,IDCode_,count(*) as count_ from %s", "PartInfo");
        // The GROUP BY and HAVING clause is placed through the order text slot, which BuildQuery
        // appends after the where clause; rows with the same empty IDCode_ form a group too.
        f.setOrderText("group by CorpNo_,IDCode_ having(count(*)>1)");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Looks up parts by IDCode_ within the company given in the input, not the caller's own
     * company.
     */
    public boolean getCorpBarcode() {
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.IDCode_", dataIn().head().getString("IDCode_"));
        f.byField("pi.CorpNo_", dataIn().head().getString("CorpNo_"));
        f.add("select pi.* from %s pi", "PartInfo");
        f.setOrderText("order by pi.CorpNo_,pi.IDCode_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Looks up parts by IDCode_ and brand across all companies, ordered by brand, company and
     * code.
     */
    public boolean getAllBarcode() {
        BuildQuery f = new BuildQuery(this);
        f.byField("pi.IDCode_", dataIn().head().getString("IDCode_"));
        f.byField("pi.Brand_", dataIn().head().getString("Brand_"));
        f.add("select pi.* from %s pi", "PartInfo");
        f.setOrderText("order by pi.Brand_,pi.CorpNo_,pi.IDCode_");
        f.open();
        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    /**
     * Returns one row of sales totals for a part over the TBDate_From to TBDate_To range, counting
     * only documents with Status_ 1. The quantity and amount per document type come from the B2
     * tables, and the BC totals from the B1 tables are added as extra columns.
     */
    public boolean getOrdInfo() throws DataValidateException {
        DataRow dataIn = dataIn().head();
        DataSet dataOut = dataOut();
        String partCode = dataIn.getString("Code_");
        DataValidateException.stopRun("商品编号不允许为空！", "", partCode);
        BuildQuery f1 = new BuildQuery(this);
        // Each sum keeps only the lines of its own TB_ value; without a GROUP BY the query yields
        // a single total row.
        f1.add("select sum(case when h.TB_='BE' then b.Num_ else 0 end) as TBENum_,");
        f1.add("sum(case when h.TB_='AI' then b.Num_ else 0 end) as TAINum_,");
        f1.add("sum(case when h.TB_='AG' then b.Num_ else 0 end) as TAGNum_,");
        f1.add("sum(case when h.TB_='BE' then b.OriAmount_ else 0 end) as TBEOriAmount_,");
        f1.add("sum(case when h.TB_='AI' then b.OriAmount_ else 0 end) as TAIOriAmount_,");
        f1.add("sum(case when h.TB_='AG' then b.OriAmount_ else 0 end) as TAGOriAmount_");
        f1.add("from %s h", "TranB2H");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB2B");
        f1.add("where h.CorpNo_='%s'", this.getCorpNo());
        f1.add("and h.TBDate_ between '%s' and '%s'",
                dataIn.getString("TBDate_From"), dataIn.getString("TBDate_To"));
        f1.add("and h.TB_ in('BE', 'AI', 'AG')");
        f1.add("and b.PartCode_='%s' and h.Status_=1", partCode);
        f1.open();
        dataOut.appendDataSet(f1.dataSet());

        // The BC totals come from a second aggregate query over other tables, with the same
        // company, date range, part and Status_ conditions.
        BuildQuery f2 = new BuildQuery(this);
        f2.add("select sum(case when h.TB_='BC' then b.Num_ else 0 end) as TBCNum_,");
        f2.add("sum(case when h.TB_='BC' then b.OriAmount_ else 0 end) as TBCOriAmount_");
        f2.add("from %s h", "TranB1H");
        f2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranB1B");
        f2.add("where h.CorpNo_='%s'", this.getCorpNo());
        f2.add("and h.TBDate_ between '%s' and '%s'",
                dataIn.getString("TBDate_From"), dataIn.getString("TBDate_To"));
        f2.add("and h.TB_='BC'");
        f2.add("and b.PartCode_='%s' and h.Status_=1", partCode);
        f2.open();

        MysqlQuery ds2 = f2.dataSet();
        // Copies the BC totals from the single row of ds2 onto each output row it fetches.
        while (dataOut.fetch()) {
            dataOut.setValue("TBCNum_", ds2.getDouble("TBCNum_"));
            dataOut.setValue("TBCOriAmount_", ds2.getDouble("TBCOriAmount_"));
        }
        return true;
    }

    /**
     * Same pattern as getOrdInfo for purchase data: AB and BG totals from the A2 tables, and AE
     * totals from the C2 tables added as columns.
     */
    public boolean getPurInfo() throws DataValidateException {
        DataRow dataIn = dataIn().head();
        DataSet dataOut = dataOut();
        String partCode = dataIn.getString("Code_");
        DataValidateException.stopRun("商品编号不允许为空！", "", partCode);
        BuildQuery f1 = new BuildQuery(this);
        // Each sum keeps only the lines of its own TB_ value.
        f1.add("select sum(case when h.TB_='AB' then b.Num_ else 0 end) as TInNum_,");
        f1.add("sum(case when h.TB_='BG' then b.Num_ else 0 end) as TOutNum_,");
        f1.add("sum(case when h.TB_='AB' then b.OriAmount_ else 0 end) as TInOriAmount_,");
        f1.add("sum(case when h.TB_='BG' then b.OriAmount_ else 0 end) as TOutOriAmount_");
        f1.add("from %s h", "TranA2H");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranA2B");
        f1.add("where h.CorpNo_='%s'", this.getCorpNo());
        f1.add("and h.TBDate_ between '%s' and '%s'",
                dataIn.getString("TBDate_From"), dataIn.getString("TBDate_To"));
        f1.add("and h.TB_ in('AB','BG')");
        f1.add("and b.PartCode_='%s' and h.Status_=1", partCode);
        f1.open();
        dataOut.appendDataSet(f1.dataSet());

        BuildQuery f2 = new BuildQuery(this);
        f2.add("select sum(case when h.TB_='AE' then b.Num_ else 0 end) as TAENum_,");
        f2.add("sum(case when h.TB_='AE' then b.OriAmount_ else 0 end) as TAEOriAmount_");
        f2.add("from %s h", "TranC2H");
        f2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        f2.add("where h.CorpNo_='%s'", this.getCorpNo());
        f2.add("and h.TBDate_ between '%s' and '%s' ",
                dataIn.getString("TBDate_From"), dataIn.getString("TBDate_To"));
        f2.add("and h.TB_='AE'");
        f2.add("and b.PartCode_='%s' and h.Status_=1", partCode);
        f2.open();
        MysqlQuery ds2 = f2.dataSet();
        // Copies the AE totals from the single row of ds2 onto each output row it fetches.
        while (dataOut.fetch()) {
            dataOut.setValue("TAENum_", ds2.getDouble("TAENum_"));
            dataOut.setValue("TAEOriAmount_", ds2.getDouble("TAEOriAmount_"));
        }
        return true;
    }

    /**
     * Brand, name and spec are all required; the messages fill in the field names through %s.
     */
    @DataValidates({
            @DataValidate(value = "Brand_", name = "品牌", message = "%s不允许为空"),
            @DataValidate(value = "Desc_", name = "品名", message = "%s不允许为空"),
            @DataValidate(value = "Spec_", name = "规格", message = "%s不允许为空")
    })
    @Description("根据商品的品牌、品名、规格判断商品是否存在")
    public DataSet existsPartInfo(IHandle handle, DataRow headIn) {
        // Returns the matching part's Code_ in the result head with state 1, or state 0 with a
        // message naming the three values.
        String brand = headIn.getString("Brand_");
        String desc = headIn.getString("Desc_");
        String spec = headIn.getString("Spec_");

        EntityOne<PartinfoEntity> entityOne = EntityOne.open(this, PartinfoEntity.class, where ->
                where.eq("Brand_", brand)
                        .eq("Desc_", desc)
                        .eq("Spec_", spec)
        );

        DataSet dataSet = new DataSet();
        // Only the first match's code is reported.
        if (!entityOne.isEmpty()) {
            dataSet.head().setValue("Code_", entityOne.get().getCode_());
            return dataSet.setState(1);
        } else {
            dataSet.setMessage(String.format("商品[%s,%s,%s]不存在", brand, desc, spec));
            return dataSet.setState(0);
        }
    }

    /**
     * 停用商品初始库存累加至新的料号
     *
     * @param enableCode 保留的商品编号
     * @param initStock 停用商品的初库
     * @return 是否操作成功
     */
    private boolean updateInitStockToNewCode(String enableCode, double initStock) throws DataQueryException {
        // Adds the disabled part's initial stock to the kept code's PartStock row and pushes the
        // updated row through PushMallB2C. DuplicateProduct calls it only with a non-zero amount.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PartStock", this.getCorpNo(), enableCode);
        ds.open();
        // 保留商品不存在，没在基本档中建立，不予合并，提示客户先将料号建立
        if (ds.eof()) {
            // A kept code with no stock row aborts the whole merge, since the caller runs inside
            // its transaction.
            throw new DataQueryException(String.format("商品料号 %s 不存在，没有在基本档中建立！", enableCode));
        }
        ds.edit();
        // Example: kept InitStock_ 10 plus a moved 5 is written as 15.
        ds.setValue("InitStock_", ds.getDouble("InitStock_") + initStock);
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.post();
        //推送mongo
        PushMallB2C.updateStockTotal(this.getSession(), ds.current());
        return true;
    }

    /**
     * Stores a table as table:CorpNo_;PartCode_, which updateTables_mssql parses back into table,
     * company column and code column.
     */
    private void addItem(TStringList sl, String table) {
        sl.add(table + ":CorpNo_;PartCode_");
    }

    /**
     * @param enableCode 保留的商品料号
     * @param disableCode 停用的商品料号
     * @return 是否合并成功
     */
    private boolean updateTables_mssql(String enableCode, String disableCode, Boolean useLotNo_en, Boolean useLotNo_di) throws DataException {
        // Collects the tables whose PartCode_ must move from the disabled code to the kept code,
        // then runs one UPDATE per table. It also checks the part_cus conflict and handles
        // downstream mappings and MakeListB rows separately, before the batch runs.
        TStringList sl = new TStringList();
        addItem(sl, "PartCWList");// 商品专属仓库对照
        addItem(sl, "PartWithoutScan");
        addItem(sl, "ScanBCB");
        addItem(sl, "TranA2B");
        addItem(sl, "TranB1B");
        addItem(sl, "TranB2B");
        addItem(sl, "TranB3B");
        addItem(sl, "TranHAE");
        addItem(sl, "OrdB");
        addItem(sl, "PurB");
        addItem(sl, "TranC2B");
        addItem(sl, "TranD2B");
        addItem(sl, "TranDEB");
        addItem(sl, "ProDayB");
        addItem(sl, "PartSupplyB");
        addItem(sl, "OrdSupplyB");  //销售商品提供
        addItem(sl, "ProcDeputeB");  //生产外包
        addItem(sl, "stepdeputeb");  //外包工序交期记录档
        addItem(sl, "PriceChange");   // 商品调价记录档
        addItem(sl, "PartAreaD");    // 仓位商品数量档
        // 批号管理表
        if (useLotNo_di && useLotNo_en) {
            // These lot-number tables are rewritten only when both parts use lot numbers; when
            // both do not, they are left alone.
            addItem(sl, "t_lotno_detail");  // 批号明细档
            addItem(sl, "t_lotno_total");   // 批号总账档
            addItem(sl, "t_proday_detail"); // 工作日志档
        }

        // 保留料号没有已审核的BOM单身时，才合并BOM单身
        MysqlQuery dsBomB = new MysqlQuery(this);
        // BOM detail rows move only when the kept code has no row with Final_ 1 in BOMB.
        dsBomB.add("select TBNo_ from %s", "BOMB");
        dsBomB.add("where CorpNo_='%s' and PartCode_='%s' and Final_=1",
                this.getCorpNo(), enableCode);
        dsBomB.openReadonly();
        if (dsBomB.eof()) {
            addItem(sl, "BOMB");
        }

        // BOML1 is rewritten in every case.
        addItem(sl, "BOML1");
        //商品供应商对照分享档
        MysqlQuery ds = new MysqlQuery(this);
        // Returns one row per code that has part_cus entries, so a size of 2 means both codes have
        // them.
        ds.add("select count(*) as total from %s", "part_cus");
        ds.add("where CorpNo_='%s' and PartCode_ in ('%s','%s')", this.getCorpNo(), enableCode, disableCode);
        ds.add("group by PartCode_");
        ds.open();
        // The merge is refused when both codes have customer mappings.
        if (ds.size() > 1) {
            //两个料号均存在对照关系，无法自动合并
            throw new DataQueryException(String.format("商品料号 %s,%s 均存在料号对照关系无法自动合并，请手工处理！", enableCode, disableCode));
        }
        // Downstream customers' part_sup rows pointing at the disabled code are moved before this
        // company's part_cus rows are added to the list.
        this.mergePart_Cus(enableCode, disableCode);    //处理下游
        addItem(sl, "part_cus");

        // 生产订单领料明细档
        this.modifyMakelist(enableCode, disableCode);

        // MakeListB is not in the list; modifyMakelist has already adjusted it by then.
        BatchScript bs = new BatchScript(this);
        for (int i = 0; i <= sl.count() - 1; i++) {
            String str = sl.Strings(i);
            // For OrdB:CorpNo_;PartCode_ this yields table OrdB, company column CorpNo_ and code
            // column PartCode_.
            String strTable = Utils.copy(str, 1, Utils.pos(":", str) - 1);
            String strCorpNo = Utils.copy(str, Utils.pos(":", str) + 1, Utils.pos(";", str) - Utils.pos(":", str) - 1);
            String strField = Utils.copy(str, Utils.pos(";", str) + 1, str.length());
            try {
                bs.clean();
                // Example: update TranA2B set PartCode_ = the kept code where CorpNo_ is this
                // company and PartCode_ is the disabled code.
                bs.add("update %s set %s='%s' where %s='%s' and %s='%s'",
                        strTable, strField, enableCode, strCorpNo, this.getCorpNo(), strField, disableCode);
                bs.exec();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                throw new DataValidateException("执行更新失败，失败原因:" + e);
            }
        }
        return true;
    }

    /**
     * Finds the downstream customer accounts this company authorises (Final_ 1 with a non-empty
     * DownCusCode_) and, in each one's part_sup, changes SupPart_ from the disabled code to the
     * kept code.
     */
    private void mergePart_Cus(String enableCode, String disableCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select CusCode_ from %s", "SCMNetAccredit");
        ds.add("where SupCode_='%s' and Final_=1 and DownCusCode_<>''", this.getCorpNo());
        ds.openReadonly();
        BatchScript bs = new BatchScript(this);
        // The BatchScript is cleaned before each customer, so every statement runs on its own.
        while (ds.fetch()) {
            String corpNo = ds.getString("CusCode_");
            bs.clean();
            bs.add("update %s set SupPart_='%s' where CorpNo_='%s' and SupCorpNo_='%s' and SupPart_='%s'",
                    "part_sup", enableCode, corpNo, this.getCorpNo(), disableCode);
            bs.exec();
        }
    }

    /**
     * Merges production pick-list lines. For an order that has lines for both codes, the open
     * disabled line is closed with Finish_ 2 and its quantities are added to the kept line. For an
     * order that has only the disabled code, its line is recoded to the kept code.
     */
    private void modifyMakelist(String enableCode, String disableCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "MakeListB");
        ds.add("where CorpNo_='%s' and PartCode_ in ('%s','%s')", this.getCorpNo(), enableCode, disableCode);

        DataSet dataSet = ds.openReadonly();

        // Both lists are built from one read-only snapshot taken before any edit below.
        List<DataRow> records = dataSet.records();
        // 保留料号的订单列表
        List<String> enableOrders = records.stream()
                .filter(item -> enableCode.equals(item.getString("PartCode_")))
                .map(item -> item.getString("OrdNo_"))
                .collect(Collectors.toList());
        // 停用料号的订单列表
        List<String> disableOrders = records.stream()
                .filter(item -> disableCode.equals(item.getString("PartCode_")))
                .map(item -> item.getString("OrdNo_"))
                .collect(Collectors.toList());

        // An order appears here once for each disabled-code line it has.
        for (String order : disableOrders) {
            // Only an unfinished disabled line (Finish_ 0) is folded in; a finished disabled line
            // in a shared order is left unchanged.
            if (enableOrders.contains(order)) {
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select * from %s", "MakeListB");
                cdsTmp.add("where CorpNo_='%s' and OrdNo_='%s' and PartCode_='%s' and Finish_=0",
                        this.getCorpNo(), order, disableCode);
                cdsTmp.open();
                if (!cdsTmp.eof()) {
                    double needNum = cdsTmp.getDouble("NeedNum_");
                    double takeNum = cdsTmp.getDouble("TakeNum_");

                    cdsTmp.edit();
                    // Finish_ 2 marks the disabled line as folded into the kept line.
                    cdsTmp.setValue("Finish_", 2);
                    cdsTmp.post();


                    MysqlQuery cdsTmp2 = new MysqlQuery(this);
                    cdsTmp2.add("select * from %s", "MakeListB");
                    cdsTmp2.add("where CorpNo_='%s' and OrdNo_='%s' and PartCode_='%s'",
                            this.getCorpNo(), order, enableCode);
                    cdsTmp2.open();
                    cdsTmp2.edit();
                    double newNeedNum = cdsTmp2.getDouble("NeedNum_") + needNum;
                    double newTakeNum = cdsTmp2.getDouble("TakeNum_") + takeNum;
                    // Example: kept need 10, taken 4, plus disabled need 5, taken 5 gives 15 and
                    // 9; more is still needed, so Finish_ 0. With 15 and 15 it would be 1.
                    int finish = newNeedNum > newTakeNum ? 0 : 1;
                    cdsTmp2.setValue("NeedNum_", newNeedNum);
                    cdsTmp2.setValue("TakeNum_", newTakeNum);
                    cdsTmp2.setValue("Finish_", finish);
                    cdsTmp2.post();
                }
            } else {
                // The order has no kept-code line, so the disabled line simply takes the kept code
                // and keeps its quantities and status.
                MysqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select * from %s", "MakeListB");
                cdsTmp.add("where CorpNo_='%s' and OrdNo_='%s' and PartCode_='%s'", this.getCorpNo(), order, disableCode);
                cdsTmp.open();
                cdsTmp.edit();
                cdsTmp.setValue("PartCode_", enableCode);
                cdsTmp.post();
            }

        }
    }

    /**
     * Looks up this company's supplier code for the given supplier account (VineCorp_), using the
     * first match. It throws when the company has no such supplier.
     */
    private String getSupCode(String supVineCorp) throws DataQueryException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "supinfo");
        ds.add("where CorpNo_='%s' and VineCorp_='%s'", this.getCorpNo(), supVineCorp);
        ds.open();
        if (ds.eof()) {
            throw new DataQueryException("没有找到指定的供应商代码！");
        }
        return ds.getString("Code_");
    }

    /**
     * Reads each input row's lowercase code_ field; the Set drops repeated codes before the IN
     * query.
     */
    @Description("根据商品编号list查多个商品")
    public DataSet searchByCodes(IHandle handle, DataSet dataIn) {
        Set<String> partCodes = dataIn.records().stream()
                .map(row -> row.getString("code_"))
                .collect(Collectors.toSet());

        // Returns every matching PartInfo row with an OK state; codes that are not found are
        // simply absent from the result.
        return EntityMany.open(handle, PartinfoEntity.class, where -> where.in("Code_", partCodes))
                .dataSet()
                .setOk();
    }

    /**
     * Each input PartCode_ is matched against both Code_ and OldBarcode_, so a part is found by
     * either its current code or its old barcode.
     */
    @Description("根据旧条码或者商品编号list查多个商品")
    public DataSet searchByOldBarCodeOrCodes(IHandle handle, DataSet dataIn) {
        Set<String> partCodes = dataIn.records().stream()
                .map(row -> row.getString("PartCode_"))
                .collect(Collectors.toSet());

        return EntityMany.open(handle, PartinfoEntity.class,
                        where -> where.AND()
                                .in("Code_", partCodes)
                                .or()
                                .in("OldBarcode_", partCodes))
                .dataSet()
                .setOk();
    }

    /**
     * Both the code and the default location are required, each with its own message.
     */
    @DataValidates({
            @DataValidate(value = "Code_", message = "商品编码不允许为空！"),
            @DataValidate(value = "DefaultCW_", message = "默认储位不允许为空！")
    })
    public DataSet updateDefaultCW(IHandle handle, DataRow headIn) throws DataQueryException {
        String code = headIn.getString("Code_");
        String defaultCW = headIn.getString("DefaultCW_");

        // Throws when the part code does not exist.
        EntityOne<PartinfoEntity> cdsStock = EntityOne.open(handle, PartinfoEntity.class, code)
                .isEmptyThrow(() -> new DataQueryException(String.format("商品编号 %s 不存在", code)));

        // Only DefaultCW_ is changed; the updated part row is returned with an OK state.
        cdsStock.update(item -> item.setDefaultCW_(defaultCW));

        return cdsStock.dataSet().setOk();
    }

}
