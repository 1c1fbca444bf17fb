/*
 * Manages sales promotion packages for the current corp. Each package is a header row in
 * SalesPromotionH and numbered lines in SalesPromotionB. Calls can search, create, view and edit
 * packages, and move them between draft (0), effective (1) and voided (-1). Every header or line
 * write is followed by a PushMallB2C call with the same row. Writes run inside a Transaction and
 * commit only at the end. OpenTranDetail loads both tables into two queries that the caller then
 * edits. Moving a package into or out of effect adjusts a per-part sales_ counter in a Mongo
 * part-info collection, keyed by part code and by its marque. Read methods filter packages by
 * final flag, date window and customer price level.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.PushMallB2C;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.crm.bo.CusNotFindException;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.mis.other.HistoryLevel;

/**
 * The prototype scope makes Spring create a new instance each time the bean is looked up.
 */
@Description("上游促销")
@Component
@Scope("prototype")
public class TAppTranSP extends CustomService {

    // 查询促销包列表
    public boolean Search() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        // Results are always limited to the caller's corp, whatever else the input asks for.
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        if (headIn.hasValue("SPType_"))
            f.byField("h.SPType_", headIn.getInt("SPType_"));
        if (headIn.hasValue("PriceType_"))
            f.byField("h.PriceType_", headIn.getInt("PriceType_"));
        if (headIn.hasValue("Status_")) {
            // A Status_ above -2 matches that status exactly. A value of -2 or lower instead lists
            // every package that is not voided: for example, -2 returns both drafts (0) and
            // effective packages (1).
            if (headIn.getInt("Status_") > -2) {
                f.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f.byParam("h.Status_>-1");
            }
        }
        // MaxRecord_ only caps the number of rows returned. It adds no filter.
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        // With ShowAllCus on, the creator filter comes from the input's AppUser_. Otherwise only
        // packages created by the calling user are listed.
        if (ShowAllCus.isOn(this)) {
            f.byField("h.AppUser_", headIn.getString("AppUser_"));
        } else {
            f.byField("h.AppUser_", this.getUserCode());
        }
        if (headIn.hasValue("BeginFrom_") && headIn.hasValue("BeginTo_")) {
            f.byBetween("h.BeginDate_", headIn.getFastDate("BeginFrom_"), headIn.getFastDate("BeginTo_"));
        }
        if (headIn.hasValue("EndFrom_") && headIn.hasValue("EndTo_")) {
            f.byBetween("h.EndDate_", headIn.getFastDate("EndFrom_"), headIn.getFastDate("EndTo_"));
        }
        f.add("select h.CorpNo_,h.TB_,h.TBNo_,h.ManageNo_,h.Subject_,h.BeginDate_,");
        f.add("h.EndDate_,h.SPType_,h.PriceType_,h.Status_,h.Final_,h.Remark_,");
        f.add("h.AppDate_,h.UpdateDate_,h.AppUser_,h.UpdateUser_ ");
        f.add("from %s h", "SalesPromotionH");
        // Rows are sorted by number, then by ManageNo_ converted to GBK, so Chinese management
        // numbers sort in GBK code order.
        f.setOrderText("order by h.TBNo_,convert(h.ManageNo_ using gbk)");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        // Walks the rows already copied into the output and adds display names for the creator and
        // last updater, looked up in UserList by user code.
        while (dataOut().fetch()) {
            String appUser = dataOut().getString("AppUser_");
            dataOut().setValue("AppName_", UserList.getName(appUser));
            String updateUser = dataOut().getString("UpdateUser_");
            dataOut().setValue("UpdateName_", UserList.getName(updateUser));
        }
        return true;
    }

    // 新增促销包
    public boolean Append() throws TBNoNotFindException {
        // Nothing is committed until tx.commit() near the end. Any fail() return or exception
        // before that point leaves the inserts uncommitted.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();
            String tbNo = headIn.getString("TBNo_");
            // An empty TBNo_ means the caller wants a fresh SP-type number generated. A supplied
            // number is used as given.
            if ("".equals(tbNo)) {
                tbNo = BuildTBNo.CreateOfTB(this, TBType.SP);
            }

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // 打开主子表
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, true);
            if (!cdsTranH.eof()) {
                return fail(String.format("单据编号 %s 已存在，请勿重复添加！", tbNo));
            }
            // 往促销包单头中添加数据
            cdsTranH.append();
            // Matching input fields are copied first. The explicit setValue calls below then
            // override them, so a new package always starts as draft (Status_ 0, Final_ false) and
            // records the caller as creator and updater.
            cdsTranH.copyRecord(headIn, cdsTranH.fields());
            cdsTranH.setValue("CorpNo_", getCorpNo());
            cdsTranH.setValue("TB_", TBType.SP.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTranH.setValue("BeginDate_", headIn.getFastDate("BeginDate_"));
            cdsTranH.setValue("EndDate_", headIn.getFastDate("EndDate_"));
            cdsTranH.setValue("Subject_", headIn.getString("Subject_"));
            cdsTranH.setValue("SPType_", headIn.getInt("SPType_"));
            cdsTranH.setValue("PriceType_", headIn.getInt("PriceType_"));
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("AppUser_", getUserCode());
            cdsTranH.setValue("AppDate_", new Datetime());
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // 同步至 mall 中心
            PushMallB2C.appendSalesPromotionH(getSession(), cdsTranH.current());
// 往促销包单身中添加数据
            DataSet dataIn = dataIn();
            // Rewinds the input so the fetch loop walks every body row from the start. The head
            // was read separately.
            dataIn.first();
            while (dataIn.fetch()) {
                cdsTranB.append();
                cdsTranB.copyRecord(dataIn.current(), cdsTranB.fields());
                cdsTranB.setValue("CorpNo_", this.getCorpNo());
                cdsTranB.setValue("TBNo_", tbNo);
                // It_ is the row's position in cdsTranB. For a new number the body set opens
                // empty, so three input rows are numbered 1, 2 and 3 regardless of any It_ they
                // carried.
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                cdsTranB.setValue("IsSpare_", dataIn.getBoolean("IsSpare_"));
                cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                cdsTranB.setValue("TBNo_", tbNo);
                cdsTranB.post();
                // 同步至 mall 中心
                PushMallB2C.appendSalesPromotionB(getSession(), cdsTranB.current());
            }
// 返回
            dataOut().head().copyValues(cdsTranH.current());
            DownloadSPDetail(tbNo);

            tx.commit();
            return true;
        }
    }

    // 显示促销包
    public boolean Download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        // An empty number stops the call with a DataValidateException before any query runs.
        DataValidateException.stopRun("调用错误，促销包单号不允许为空", "".equals(tbNo));

        // 打开单头资料
        BuildQuery f1 = new BuildQuery(this);
        // An explicit CorpNo_ lets the caller read a package of another corp. Without it, the
        // caller's own corp is used. The body query below repeats the same choice so header and
        // lines come from one corp.
        if (headIn.hasValue("CorpNo_")) {
            f1.byField("CorpNo_", headIn.getString("CorpNo_"));
        } else {
            f1.byField("CorpNo_", this.getCorpNo());
        }
        f1.byField("TBNo_", tbNo);
        // Number plus corp identifies one package, so only the first row is needed.
        f1.setMaximum(1);
        f1.add("select * ");
        f1.add("from %s ", "SalesPromotionH");
        MysqlQuery cdsTranH = f1.open();
        // 检查促销包是否存在
        DataValidateException.stopRun(String.format("单据编号 %s 不存在！", tbNo), cdsTranH.eof());

        DataSet dataOut = dataOut();
        dataOut.head().copyValues(cdsTranH.current());
        String appUser = cdsTranH.getString("AppUser_");
        // The creator and updater names are added to the head next to the copied header fields.
        dataOut.head().setValue("AppName", UserList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut.head().setValue("UpdateName", UserList.getName(updateUser));

        // 打开单身资料
        BuildQuery f2 = new BuildQuery(this);
        if (headIn.hasValue("CorpNo_")) {
            f2.byField("b.CorpNo_", headIn.getString("CorpNo_"));
        } else {
            f2.byField("b.CorpNo_", this.getCorpNo());
        }
        f2.byField("b.TBNo_", tbNo);
        f2.add("select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,b.GoodUP_,");
        f2.add("b.Discount_,b.OriUP_,b.Num_,b.IsSpare_,b.Final_,b.Remark_,p.Desc_,p.Spec_,p.ReadmeUrl_,p.Unit_ ");
        f2.add("from %s b ", "SalesPromotionB");
        // The inner join drops any line whose part code has no PartInfo row in the same corp.
        f2.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ ", "PartInfo");
        // Presence of the Promotion key, whatever its value, switches on a brand filter. Lines are
        // kept only when CusShareBrand has a row for the part's brand with CusCode_ equal to the
        // calling corp.
        if (headIn.exists("Promotion")) {
            f2.byField("sb.CusCode_", this.getCorpNo());
            // 只返回对应客户共享的品牌
            f2.add("inner join %s sb on sb.CorpNo_=p.CorpNo_ and p.Brand_=sb.Brand_", "CusShareBrand");
        }
        MysqlQuery cdsTranB = f2.open();
        dataOut.appendDataSet(cdsTranB);
        return true;
    }

    // 修改促销包
    public boolean Modify() throws TBNoNotFindException {
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = dataIn().head();

            // 此编辑功能只修改主档中的管理编号，截止日，包说明，促销类别，售价类别，备注
            String tbNo = headIn.getString("TBNo_");
            if ("".equals(tbNo))
                return fail("单据编号不允许为空！");

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            // 打开主子表
            this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);
            // 检查是否允许变更售价
            if (cdsTranH.getInt("PriceType_") != headIn.getInt("PriceType_")) {
                if (!cdsTranB.eof()) {
                    return fail("当前促销包存在商品信息，不允许变更售价类别！");
                }
            }
            // 不允许促销说明为空，如果为空，则是客户端调用的错误方式
            if ("".equals(headIn.getString("Subject_"))) {
                return fail("促销说明不允许为空，请输入！");
            }
// 修改促销包单头
            cdsTranH.edit();
            cdsTranH.setValue("ManageNo_", headIn.getString("ManageNo_"));
            cdsTranH.setValue("EndDate_", headIn.getFastDate("EndDate_"));
            cdsTranH.setValue("Subject_", headIn.getString("Subject_"));
            cdsTranH.setValue("SPType_", headIn.getInt("SPType_"));
            cdsTranH.setValue("PriceType_", headIn.getInt("PriceType_"));
            cdsTranH.setValue("Remark_", headIn.getString("Remark_"));
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // 同步至 mall 中心
            PushMallB2C.updateSalesPromotionH(getSession(), cdsTranH.current());
// 更新促销包单身
            DataSet dataIn = dataIn();
            // 先判断要删除的资料
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    // 同步至 mall 中心
                    PushMallB2C.deleteSalesPromotionB(getSession(), cdsTranB.current());
                    cdsTranB.delete();
                }
            }
            dataIn.first();
            // Second pass: each input row whose It_ matches a stored line updates that line. An
            // input row with no match becomes a new line.
            while (dataIn.fetch()) {
                if (cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    cdsTranB.edit();
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                    cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                    cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                    cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                    cdsTranB.setValue("IsSpare_", dataIn.getBoolean("IsSpare_"));
                    cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                    cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                    cdsTranB.post();
                    // 同步至 mall 中心
                    PushMallB2C.updateSalesPromotionB(getSession(), cdsTranB.current());
                } else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    // A new line is numbered by its position at the end of the set. With two
                    // remaining lines, the first appended row gets It_ 3.
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    cdsTranB.setValue("GoodUP_", dataIn.getDouble("GoodUP_"));
                    cdsTranB.setValue("Discount_", dataIn.getDouble("Discount_"));
                    cdsTranB.setValue("OriUP_", dataIn.getDouble("OriUP_"));
                    cdsTranB.setValue("Num_", dataIn.getDouble("Num_"));
                    cdsTranB.setValue("IsSpare_", dataIn.getBoolean("IsSpare_"));
                    cdsTranB.setValue("Final_", dataIn.getBoolean("Final_"));
                    cdsTranB.setValue("Remark_", dataIn.getString("Remark_"));
                    cdsTranB.post();
                    // 同步至 mall 中心
                    PushMallB2C.appendSalesPromotionB(getSession(), cdsTranB.current());
                }
            }

            tx.commit();
            return true;
        }
    }

    // 促销状态变更
    public boolean update_status()
            throws TBNoNotFindException, DataValidateException, PartNotFindException, WorkingException {
        try (Transaction tx = new Transaction(this)) {

            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);

            int Status = dataIn().head().getInt("Status_");
            String tbNo = dataIn().head().getString("TBNo_");
            // The requested Status_ picks the transition: -1 voids, 0 reverts to draft, 1 makes
            // the package effective. Any other value throws before anything is written.
            switch (Status) {
                case -1:
                    UpdateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0:
                    UpdateStatus0(cdsTranH, cdsTranB, tbNo);
                    break;
                case 1:
                    UpdateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new WorkingException("错误的调用方式，NewStatus = " + Utils.intToStr(Status));
            }

            // A commit happens only when the chosen transition returns without an exception.
            tx.commit();
            return true;
        }
    }

    /**
     * Reverts a package to draft, used by update_status for Status_ 0. The caller must supply the
     * two queries and commit the surrounding transaction.
     */
    public boolean UpdateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, PartNotFindException, WorkingException {
        // 打开主子表
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

        // Rights are checked against the "sell.base.manage" entry. Reverting needs the cancel
        // right.
        PassportRecord ps = new PassportRecord(this, "sell.base.manage");

        // 检查当前用户是否有撤销权限
        DataValidateException.stopRun("您没有促销包撤销权限，不允许撤销！", !ps.isCancel());
        // 检查当前单据是否已经被撤销了
        int status0 = cdsTranH.getInt("Status_");
        // Only a package that is neither draft nor voided can be reverted. In practice that is an
        // effective package, status 1.
        if (status0 == 0) {
            throw new WorkingException("不可以重复撤消单据！");
        } else if (status0 == -1) {
            throw new WorkingException("不可以撤消已作废单据！");
        } else {
            cdsTranH.edit();
            cdsTranH.setValue("Status_", 0);
            cdsTranH.setValue("Final_", false);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // 同步至 mall 中心
            PushMallB2C.updateSalesPromotionH(getSession(), cdsTranH.current());
            // Every line loses its final flag, mirroring what UpdateStatus1 set.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("Final_", false);
                cdsTranB.post();
                // 同步至 mall 中心
                PushMallB2C.updateSalesPromotionB(getSession(), cdsTranB.current());

                // The part counter is lowered only while the package's end date is still ahead. An
                // expired package leaves the counter alone, matching the +1 that UpdateStatus1
                // adds under the same condition.
                if (cdsTranH.getFastDate("EndDate_").compareTo(new Datetime()) > 0) {
                    updatePartCodeSPNum(cdsTranB.getString("PartCode_"), -1);
                }
            }
            String tempStr = String.format("%s 撤消了已生效的促销包 %s", getSession().getUserName(), tbNo);
            // The reversal is recorded in the year-level history log with the user name and
            // package number.
            HistoryLevel.Year1.append(this, tempStr);
        }
        return true;
    }

    /**
     * Makes a package effective. Both update_status (Status_ 1) and Update_All_Status use it, and
     * the caller commits.
     */
    public boolean UpdateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, PartNotFindException, WorkingException {
        // 打开主子表
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

        PassportRecord ps = new PassportRecord(this, "sell.base.manage");

        // 检查当前用户是否有生效权限
        DataValidateException.stopRun("您没有促销包生效权限，不允许生效！", !ps.isFinish());
        // 检查当前单据是否已经生效了
        int status0 = cdsTranH.getInt("Status_");
        if (status0 == 1) {
            throw new WorkingException("不可以重复生效单据！");
        }
        if (status0 == -1) {
            throw new WorkingException("不可以确认已作废单据！");
        }
        // The header is posted and pushed before the lines are checked. A failed check below
        // throws, so the transaction is never committed.
        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // 同步至 mall 中心
        PushMallB2C.updateSalesPromotionH(getSession(), cdsTranH.current());
// 单身不允许为空
        if (cdsTranB.eof()) {
            throw new WorkingException("单身记录为空，不允许确认单据！");
        }

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            // Each line must have a non-zero OriUP_. For example, a zero price on the second line
            // fails with the message for 序2.
            if (cdsTranB.getDouble("OriUP_") == 0) {
                throw new WorkingException(String.format("序%d, 单价不允许为0！", cdsTranB.getInt("It_")));
            }
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
            // 同步至 mall 中心
            PushMallB2C.updateSalesPromotionB(getSession(), cdsTranB.current());

            // While the package has not yet ended, each line adds 1 to its part's counter. A part
            // listed on two lines gets +2.
            if (cdsTranH.getFastDate("EndDate_").compareTo(new Datetime()) > 0) {
                updatePartCodeSPNum(cdsTranB.getString("PartCode_"), 1);
            }
        }

        String tempStr = String.format("%s 确认了草稿状态的促销包 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    /**
     * Voids a package, used by update_status for Status_ -1. Only the header changes: the lines
     * and the part counters are left as they are.
     */
    public boolean UpdateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws TBNoNotFindException, DataValidateException, WorkingException {
        // 打开主子表
        this.OpenTranDetail(cdsTranH, cdsTranB, tbNo, false);

        PassportRecord ps = new PassportRecord(this, "sell.base.manage");

        // 检查当前用户是否有作废权限
        DataValidateException.stopRun("您没有促销包作废权限，不允许作废！", !ps.isRecycle());
        // 检查当前单据是否已经作废了
        int status0 = cdsTranH.getInt("Status_");
        if (status0 == -1) {
            throw new WorkingException("不可以重复作废单据！");
        } else {
            // 检查当前单据是否已经生效
            if (cdsTranH.getBoolean("Final_"))
                throw new WorkingException("您不可以直接作废已生效的单据！");

            cdsTranH.edit();
            cdsTranH.setValue("Status_", -1);
            cdsTranH.setValue("UpdateUser_", getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // 同步至 mall 中心
            PushMallB2C.updateSalesPromotionH(getSession(), cdsTranH.current());
            String tempStr = String.format("%s 作废了草稿状态的促销包 %s", getSession().getUserName(), tbNo);
            HistoryLevel.Year1.append(this, tempStr);
        }
        return true;
    }

    // 累计产品促销状态的期数
    private void updatePartCodeSPNum(String partCode, int num) throws PartNotFindException {
        // The counter moves by num for the part code itself. If the part has a non-empty marque,
        // it moves by the same amount under the marque: for example, part A with marque M changes
        // both A and M by 1.
        updateSales(partCode, num);
        String marque = getMarque(partCode);
        if (!Utils.isEmpty(marque)) {
            updateSales(marque, num);
        }
    }

    // 统计期数
    private void updateSales(String partCode, int num) {
        // One Mongo document per corp and part code holds the running sales_ value. num is +1 or
        // -1 from the status changes.
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getPartInfo());
        mongo.add("where corpNo_='%s' and partCode_='%s'", this.getCorpNo(), partCode);
        mongo.open();

        // A missing document is appended with its corp and key before the counter is set. An
        // existing one is edited in place.
        if (mongo.eof()) {
            mongo.append();
            mongo.setValue("corpNo_", this.getCorpNo());
            mongo.setValue("partCode_", partCode);
        } else {
            mongo.edit();
        }
        mongo.setValue("sales_", mongo.getDouble("sales_")+num);
        mongo.post();
    }

    // 取得厂商料件编号
    private String getMarque(String partCode) throws PartNotFindException {
        // An unknown part code raises PartNotFindException. This aborts the status change before
        // its commit.
        PartinfoEntity item = EntityQuery.findOne(this, PartinfoEntity.class, partCode)
                .orElseThrow(() -> new PartNotFindException(partCode));
        return item.getMarque_();
    }

    // 开启促销包资料为了，后续修改资料
    private void OpenTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean allowEof)
            throws TBNoNotFindException {
        // 打开单头资料
        cdsTranH.clear();
        cdsTranH.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "SalesPromotionH", this.getCorpNo(),
                Utils.safeString(tbNo));
        cdsTranH.open();
        // allowEof lets Append accept a missing header. All other callers get TBNoNotFindException
        // instead.
        if (!allowEof && cdsTranH.eof()) {
            throw new TBNoNotFindException(tbNo);
        }
// 打开单身资料
        cdsTranB.clear();
        cdsTranB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'", "SalesPromotionB", this.getCorpNo(),
                Utils.safeString(tbNo));
        cdsTranB.open();
    }

    // 生效促销包
    public boolean Update_All_Status()
            throws TBNoNotFindException, DataValidateException, PartNotFindException, WorkingException {
        // Only makes the package named by TBNo_ effective, with the same checks as update_status
        // with Status_ 1.
        try (Transaction tx = new Transaction(this)) {

            String TBNo = dataIn().head().getString("TBNo_");
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            UpdateStatus1(cdsTranH, cdsTranB, TBNo);

            tx.commit();
        }
        return true;
    }

    // 直接开启明细资料，返回给用户端
    private void DownloadSPDetail(String ATBNo) {
        // Uses the same line columns as Download, without ReadmeUrl_. The inner join with PartInfo
        // drops lines whose part is unknown. The rows are appended after whatever head the caller
        // has already set.
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,b.GoodUP_,b.Discount_,b.OriUP_,b.Num_,b.IsSpare_,b.Final_,b.Remark_,p.Desc_,p.Spec_,p.Unit_ from %s b inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ where b.CorpNo_='%s' and b.TBNo_='%s' ",
                "SalesPromotionB", "PartInfo", this.getCorpNo(), Utils.safeString(ATBNo));
        cdsTranB.open();
        dataOut().appendDataSet(cdsTranB);
    }

    // 查询料号对指定客户当前有效的促销包
    public boolean GetSPPart() {
        // The customer code only drives the price-level join below. An empty part code returns
        // success with no rows.
        String CusCode = dataIn().head().getString("CusCode_");
        // 在有料号的情况下
        String PartCode = dataIn().head().getString("PartCode_");
        if ("".equals(PartCode))
            return true;

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("b.PartCode_", PartCode);
        // Only final packages whose begin and end dates enclose the current time are listed.
        f.byParam("h.Final_=1");
        f.byParam("h.BeginDate_<getdate() and h.EndDate_>getdate()");

        f.add("select h.TB_,h.TBNo_,h.BeginDate_,h.EndDate_,");
        f.add("h.SPType_,h.Subject_,h.Final_,h.Remark_,b.PartCode_ ");
        f.add("from %s h ", "SalesPromotionH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "SalesPromotionB");
        // The customer's OutUPLevel_ picks the price type to match. Level 4 sees packages of price
        // type 2, and any other level needs an equal type: for example, level 1 sees type 1
        // packages only.
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_='%s' ", "cusinfo", Utils.safeString(CusCode));
        f.add(" and if(c.OutUPLevel_=4,h.PriceType_=2,h.PriceType_=c.OutUPLevel_)");
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 取得促销包单头与明细
    public boolean GetSPDetail() throws WorkingException {
        // Header and lines are read for the caller's corp. Lines are returned whether or not they
        // are final.
        String TBNo = dataIn().head().getString("TBNo_");
        // 抬頭档
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byField("TBNo_", TBNo);
        f2.setMaximum(1);
        f2.add("select * from %s ", "SalesPromotionH");
        f2.open();
        // A missing header throws WorkingException instead of returning an empty result.
        if (f2.dataSet().eof()) {
            throw new WorkingException(String.format("该单 %s 不存在！", TBNo));
        } else {
            dataOut().head().copyValues(f2.dataSet().current());
        }
        // 明细档
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("b.CorpNo_", this.getCorpNo());
        f1.byField("b.TBNo_", TBNo);
        f1.add("select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,b.GoodUP_,b.Discount_,");
        // Num_ is returned twice, the second time as Num2_. The PartStock inner join drops lines
        // whose part has no stock row.
        f1.add("b.OriUP_,b.Num_,b.Num_ as Num2_,b.IsSpare_,b.Final_,b.Remark_,p.UPControl_,ps.Stock_,");
        f1.add("p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_ ");
        f1.add("from %s b ", "SalesPromotionB");
        f1.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ ", "PartInfo");
        f1.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        MysqlQuery cdsTmp = f1.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 提供给供货商使用，返回料号对下游客户当前有效的促销包
    public boolean GetSupSPPart() throws DataValidateException {
        DataRow headIn = dataIn().head();

        // The caller is the supplier. Its corp owns the packages, and CusCorpNo_ names the
        // downstream customer's corp.
        String supCorpNo = this.getCorpNo();
        // 检查下游客户帐套是否为空
        DataValidateException.stopRun("CusCorpNo_ 不允许为空", !headIn.hasValue("CusCorpNo_"));
        String cusCorpNo = headIn.getString("CusCorpNo_");

        // 查询料号为空时，返回成功，等用户输入料号后再次调用
        String supPrtCode = headIn.getString("PartCode_");
        // An empty part code returns success with no rows, so the client can call again once a
        // part is entered.
        if ("".equals(supPrtCode)) {
            return true;
        }

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", supCorpNo);
        f.byField("b.PartCode_", supPrtCode);
        f.byParam("h.Final_=1");
        f.byParam("h.BeginDate_<getdate() and h.EndDate_>getdate()");

        f.add("select h.TB_,h.TBNo_,h.BeginDate_,h.EndDate_,");
        f.add("h.SPType_,h.Subject_,h.Final_,h.Remark_,b.PartCode_ ");
        f.add("from %s h ", "SalesPromotionH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "SalesPromotionB");
        // The customer is found through the supplier's cusinfo row whose VineCorp_ is the customer
        // corp. Its OutUPLevel_ must equal the package's price type exactly, with no level-4
        // mapping as in GetSPPart.
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and h.PriceType_=c.OutUPLevel_ ", "cusinfo");
        f.add("and c.CorpNo_='%s' and c.VineCorp_='%s' ", supCorpNo, Utils.safeString(cusCorpNo));
        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);

        return true;
    }

    // 提供给下游客户订货时，返回此供货商促销包编号资料
    public boolean GetSupSPDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // 检查下游客户帐套是否为空
        DataValidateException.stopRun("CusCorpNo_ 不允许为空", !headIn.hasValue("CusCorpNo_"));
        // Both values are passed through Utils.safeString. cusCorpNo is later formatted straight
        // into the join text.
        String cusCorpNo = Utils.safeString(headIn.getString("CusCorpNo_"));
        // 检查单号是否为空
        DataValidateException.stopRun("TBNo_ 不允许为空", !headIn.hasValue("TBNo_"));
        String tbNo = Utils.safeString(headIn.getString("TBNo_"));

        String supCorpNo = this.getCorpNo();
        // 抬头资料
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("CorpNo_", supCorpNo);
        f1.byField("TBNo_", tbNo);
        f1.setMaximum(1);
        f1.add("select * ");
        f1.add("from %s ", "SalesPromotionH");
        MysqlQuery cdsTranH = f1.open();
        // 检查促销包是否存在
        DataValidateException.stopRun(String.format("该单 %s 不存在！", tbNo), cdsTranH.eof());

        DataSet dataOut = dataOut();
        dataOut.head().copyValues(cdsTranH.current());

        // 单身资料
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("b.CorpNo_", supCorpNo);
        f2.byField("b.TBNo_", tbNo);
        // Only final lines are returned, and only when the supplier has a cusinfo row for the
        // customer corp at the package's price level. If there is no such row, the reply has a
        // head and no lines.
        f2.byParam("b.Final_=1");
        f2.add("select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,b.GoodUP_,b.Discount_,");
        f2.add("b.OriUP_,b.Num_,b.Num_ as Num2_,b.IsSpare_,b.Final_,b.Remark_,p.UPControl_,ps.Stock_,");
        f2.add("p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_ ");
        f2.add("from %s b ", "SalesPromotionB");
        f2.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ ", "PartInfo");
        f2.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        f2.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ ", "SalesPromotionH");
        f2.add("inner join %s c on b.CorpNo_=c.CorpNo_ and h.PriceType_=c.OutUPLevel_ ", "cusinfo");
        f2.add("and c.VineCorp_='%s' and c.CorpNo_='%s'", cusCorpNo, supCorpNo);
        MysqlQuery cdsTranB = f2.open();
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    // 返回条码有促销且是当前的客户等级
    public boolean GetSPPartScanBarcode() {
        // Works like GetSPPart but returns full line details, plus AllowDiscount_ and SPType_, for
        // the scanned part. An empty part code is passed to the filter as it is.
        String CusCode = dataIn().head().getString("CusCode_");
        String PartCode = dataIn().head().getString("PartCode_");

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("b.PartCode_", PartCode);
        f.byParam("h.Final_=1");
        f.byParam("h.BeginDate_<getdate() and h.EndDate_>getdate()");

        f.add("select b.CorpNo_,b.TBNo_,b.It_,b.PartCode_,b.GoodUP_,b.Discount_,");
        f.add("b.OriUP_,b.Num_,b.Num_ as Num2_,b.IsSpare_,b.Final_,b.Remark_,p.UPControl_,ps.Stock_,");
        f.add("p.Desc_,p.Spec_,p.Unit_,p.Brand_,p.Class1_,p.Class2_,p.Class3_,p.AllowDiscount_,h.SPType_ ");
        f.add("from %s h ", "SalesPromotionH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ", "SalesPromotionB");
        f.add("inner join %s c on h.CorpNo_=c.CorpNo_ and c.Code_='%s' ", "cusinfo", Utils.safeString(CusCode));
        // Uses the same price-level rule as GetSPPart: level 4 matches price type 2, and any other
        // level must match exactly.
        f.add(" and if(c.OutUPLevel_=4,h.PriceType_=2,h.PriceType_=c.OutUPLevel_)");
        f.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_ ", "PartInfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_ ", "PartStock");
        f.open();

        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 搜寻促销明细
    public boolean searchPartDetail() {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        // Only final packages are searched. The optional filters below narrow the result further.
        f.byField("h.Final_", 1);
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("BeginFrom_") && headIn.hasValue("BeginTo_")) {
            f.byBetween("h.BeginDate_", headIn.getFastDate("BeginFrom_"), headIn.getFastDate("BeginTo_"));
        }
        if (headIn.hasValue("EndFrom_") && headIn.hasValue("EndTo_")) {
            f.byBetween("h.EndDate_", headIn.getFastDate("EndFrom_"), headIn.getFastDate("EndTo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched against part code, description and spec through
            // BuildQuery.byLink.
            f.byLink(new String[] { "b.PartCode_", "pi.Desc_", "pi.Spec_" }, headIn.getString("SearchText_"));
        }

        if (headIn.hasValue("SPType_"))
            f.byField("h.SPType_", headIn.getInt("SPType_"));
        if (headIn.hasValue("PriceType_"))
            f.byField("h.PriceType_", headIn.getInt("PriceType_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));

        f.add("select h.TBNo_,b.It_,b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_,b.GoodUP_,b.Discount_,b.OriUP_,b.Num_,");
        f.add("b.IsSpare_,b.Remark_ from %s b", "SalesPromotionB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "SalesPromotionH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        // Rows come back ordered by package number, then line number, and are opened read-only.
        f.setOrderText("order by b.TBNo_,b.It_");
        f.openReadonly();
        dataOut().appendDataSet(f.dataSet());

        return true;
    }

    // 查询当前等级客户可享受到的促销商品
    public boolean searchSP() throws DataValidateException, CusNotFindException {
        DataRow headIn = dataIn().head();

        // 指定了客户代码，以此代码的价格等级返回
        DataValidateException.stopRun("客户代码不允许为空！", !headIn.hasValue("CusCode_"));
        String cusCode = headIn.getString("CusCode_");

        // 取得用户权限
        ReportOptions report = new ReportOptions(this);
        // 取得指定客户的等级
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(this, CusInfoEntity.class);
        // The level comes from the cached customer entity. An unknown code raises
        // CusNotFindException.
        CusInfoEntity.OutUPLevelEnum outUpLevel = cl.get(cusCode)
                .orElseThrow(() -> new CusNotFindException(cusCode))
                .getOutUPLevel_();
        // The caller's price visibility for that level decides below whether OriUP_ is shown.
        TUserUPControl upControl = report.getUpControl(outUpLevel);

        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        // The level enum's ordinal is compared with PriceType_, so the enum's declaration order
        // must match the stored price-type numbers.
        f.byField("h.PriceType_", outUpLevel.ordinal());
        // Uses today's date: a package applies from its BeginDate_ up to, but not including, its
        // EndDate_.
        f.byParam(String.format("'%s'>=h.BeginDate_ and '%s'<h.EndDate_",
                new Datetime().getDate(), new Datetime().getDate()));
        f.byField("h.Final_", true);

        if (headIn.hasValue("SPType_"))
            f.byField("h.SPType_", headIn.getString("SPType_"));
        if (headIn.hasValue("PartCode_"))
            f.byLink(new String[] { "b.PartCode_", "pi.Desc_", "pi.Spec_" }, headIn.getString("PartCode_"));
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[] { "h.Subject_", "h.ManageNo_", "b.Remark_", "h.TBNo_" },
                    headIn.getString("SearchText_"));

        f.add("select h.Subject_,h.TBNo_,b.It_,b.PartCode_,pi.Desc_,pi.Spec_,ps.Stock_,b.Num_,b.OriUP_,b.IsSpare_,b.Remark_");
        f.add("from %s h", "SalesPromotionH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "SalesPromotionB");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        MysqlQuery ds = f.open();

        // Rows are copied one by one instead of with appendDataSet so the price can be masked per
        // row.
        while (ds.fetch()) {
            dataOut().append();
            dataOut().copyRecord(ds.current());
            // 检查权限，如果无权限，则供货价改为 0
            if (upControl == TUserUPControl.upHide) {
                dataOut().setValue("OriUP_", 0);
            }
        }
        return true;
    }
}
