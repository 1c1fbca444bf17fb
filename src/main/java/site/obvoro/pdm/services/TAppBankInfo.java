package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.UsedEnum;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.options.corp.AccInitYearMonth;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.finance.CurrencyRate;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.core.AccCodeNotFindException;
import site.obvoro.common.finance.entity.AcBankInitEntity;
import site.obvoro.common.finance.entity.BankConfigInfoEntity;
import site.obvoro.common.finance.entity.BankInfoEntity;
import site.obvoro.common.finance.services.TAppAccType2;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@LastModified(name = "王明", date = "2024-02-20")
public class TAppBankInfo extends CustomService {
    /**
     * Injected currency source whose DefaultCurrency() fills Currency_ for the seeded default
     * accounts and for Append when the caller sends no Currency_.
     */
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Appends a one-row dataset holding the highest It_ of the current corporation's accounts;
     * with no accounts SQL MAX yields a null It_, unlike Append, which wraps it in ifnull and
     * starts at 1.
     */
    public boolean maxIndex() {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.add("select max(It_) as It_ from %s", "scmbank");
        MysqlQuery ds = f.open();
        this.dataOut().appendDataSet(ds);
        return true;

    }

    /**
     * Each optional head field narrows the listing only when present; the result joins balances
     * and bank configuration per account name, seeds default accounts on an empty result,
     * backfills missing object codes, and adds display names for the creating and updating users.
     */
    public boolean Download() throws DataValidateException {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("bi.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Name_")) {
            f.byField("bi.Name_", headIn.getString("Name_"));
        }
        if (headIn.hasValue("Type_")) {
            // The stored Type_ column is compared with the enum's ordinal, so reordering the
            // BankInfoEntity.BankType constants changes which rows match.
            f.byField("bi.Type_", headIn.getEnum("Type_", BankInfoEntity.BankType.class).ordinal());
        }
        if (headIn.hasValue("FastBank")) {
            // Only the presence of FastBank matters, not its value; it excludes the collection
            // account, which appendDefaultBank creates under that name.
            f.byParam("bi.Name_<>'代收账户'");
        }
        if (headIn.hasValue("Code_")) {
            f.byField("bi.Code_", headIn.getString("Code_"));
        }
        if (headIn.hasValue("Disable_")) {
            f.byField("bi.Disable_", headIn.getString("Disable_"));
        }
        if (headIn.hasValue("Used_")) {
            f.byField("Used_", headIn.getInt("Used_"));
        }
        if (headIn.hasValue("ShareInfo_")) {
            f.byField("ShareInfo_", headIn.getBoolean("ShareInfo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched through byLink against five columns at once, so a term found
            // in any one of code, name, account name, number or bank selects the row.
            f.byLink(new String[] {"bi.Code_", "bi.Name_", "bi.AccountName_", "bi.AccountNo_", "bi.AccountBank_"}, headIn.getString("SearchText_"));
        }
        f.add("select bi.UID_,bi.It_,bi.AccountName_,bi.Name_,bi.Type_,bi.AccountBank_,bi.AccountNo_,bi.IsDefault_,bi.ShareInfo_,");
        f.add("bi.Currency_,bi.AppDate_,bi.UpdateUser_,bi.UpdateDate_,bi.Code_,ba.InitAmount_,ba.InAmount_,ba.OutAmount_,");
        f.add("bi.Disable_,bi.Automatic_,bi.DealType_,bi.PreHost_,bi.PrePassword_,bi.TermId_,bi.Custid_,bi.Cusopr_,bi.Remark_,bi.AppUser_,bi.Used_,bc.ConfigClass_,bc.ConfigContent_,ba.EndAmount_");
        f.add("from %s bi", "scmbank");
        // Balances come from the BankAmount row of the initial accounting year-month, matched on
        // the account name; accounts without such a row get null amounts.
        f.add("left join %s ba on bi.CorpNo_=ba.CorpNo_ and bi.Name_=ba.BankCode_ and ba.YM_='%s'", "BankAmount", AccInitYearMonth.getYearMonth(this));
        f.add("left join %s bc on bi.CorpNo_=bc.CorpNo_ and bi.Name_=bc.Name_", "scmbankconfig");
        f.setOrderText("order by bi.It_");
        MysqlQuery cdsTmp = f.open();

        // Seeding happens whenever a query without SearchText_ and ShareInfo_ returns nothing, so
        // an empty result caused by another filter such as Name_ or Code_ also triggers
        // appendDefaultBank.
        if (!headIn.hasValue("SearchText_") && cdsTmp.eof() && !headIn.hasValue("ShareInfo_")) {
            cdsTmp.clear();
            //如果没有数据，则补充一些缺省的银行账户
            this.appendDefaultBank();
            //重新打开数据
            cdsTmp.attach(f.getCommandText());
        }
        // Moving to the first row before the fetch loop makes the walk start at the beginning of
        // the dataset, including after the re-attach above.
        cdsTmp.first();
        while (cdsTmp.fetch()) {
            //对象代码如果为空，则自动建立一个对象代码
            if ("".equals(cdsTmp.getString("Code_"))) {
                cdsTmp.edit();
                cdsTmp.setValue("Code_", getObjCode(cdsTmp.getString("Name_")));
                cdsTmp.post();
            }
            // Each source row is copied whole into the output, then AppName and UpdateName are
            // resolved from the stored user codes through the UserList cache.
            dataOut().append();
            dataOut().current().copyValues(cdsTmp.current());
            String appUser = cdsTmp.getString("AppUser_");
            dataOut().setValue("AppName", UserList.getName(appUser));
            String updateUser = cdsTmp.getString("UpdateUser_");
            dataOut().setValue("UpdateName", UserList.getName(updateUser));
        }
        return true;
    }

    /**
     * Rows are added through insert on a list opened with a UID_=0 condition; the loaded content
     * itself is never read.
     */
    private void appendDefaultBank() throws DataValidateException {
        // 如果没有银行账户，则添加缺省的现金、代收账户
        EntityMany<BankInfoEntity> loadList = EntityMany.open(this, BankInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("UID_", 0));
        // 如果没有银行账户，则添加缺省的现金账户
        var cashCode = getObjCode("现金");
        loadList.insert(entity -> {
            entity.setCorpNo_(this.getCorpNo());
            // Fixed It_ values 1 and 2 make the cash account sort before the collection account
            // under Download's order by It_.
            entity.setIt_(1);
            entity.setCode_(cashCode);
            entity.setName_("现金");
            entity.setAccountName_("(老板姓名)");
            entity.setAccountBank_("(现金)");
            entity.setAccountNo_("");
            entity.setInitAmount_(0D);
            entity.setIsDefault_(false);
            // An optional plugin may adjust the cash entity; ShareInfo_, Used_ and Currency_ are
            // set after it and overwrite anything the plugin wrote there. The collection account
            // gets no plugin hook.
            PluginsFactory.getPluginsOne(this, TAppBankInfo_appendDefaultBankImpl.class)
                    .ifPresent(m -> m.appendDefaultBank_defaultBank(entity));
            entity.setShareInfo_(false);
            entity.setUsed_(UsedEnum.使用中);
            entity.setCurrency_(currencyRate.DefaultCurrency());

        });

        // 如果没有银行账户，则添加缺省的代收账户
        var collCode = this.getObjCode("代收账户");
        loadList.insert(entity -> {
            entity.setCorpNo_(this.getCorpNo());
            entity.setIt_(2);
            entity.setCode_(collCode);
            entity.setName_("代收账户");
            entity.setAccountName_("(老板姓名)");
            entity.setAccountBank_("(代收账户)");
            entity.setAccountNo_("");
            entity.setInitAmount_(0D);
            entity.setIsDefault_(false);
            entity.setShareInfo_(false);
            entity.setUsed_(UsedEnum.使用中);
            entity.setCurrency_(currencyRate.DefaultCurrency());
        });
    }

    /**
     * 新增银行账户
     * 
     * @throws DataValidateException 如果账户已存在或建立对象代码失败会抛出异常
     */
    @DataValidate(value = "Name_", message = "银行账户简称不允许为空！")
    public boolean Append() throws DataValidateException {
        // All writes, including the accounting object and balances, run in one transaction whose
        // commit is reached only when no step throws.
        try (Transaction tx = new Transaction(this)) {
            var headIn = dataIn().head();
            // 如果带了银行序号，则使用该序号，否则取最大号加一
            String bankName = headIn.getString("Name_");
            int it = headIn.getInt("It_");
            // An It_ of 0 means none was supplied; ifnull always yields a row, so with a current
            // maximum of 5 the new account gets 6, and with no accounts it gets 1.
            if (it == 0) {
                SqlQuery cdsTmp = new MysqlQuery(this);
                cdsTmp.add("select ifnull(max(It_),0) as It_ from %s where CorpNo_='%s'", "scmbank", this.getCorpNo());
                cdsTmp.open();
                if (!cdsTmp.eof()) {
                    it = cdsTmp.getInt("It_") + 1;
                } else {
                    it = 1;
                }
            }

            //如果设置了缺省账号，则清除原来的缺省账号
            boolean def = headIn.getBoolean("IsDefault_");
            // Clearing IsDefault_ on the loaded accounts before saving the new one keeps at most
            // one default; the clear happens before the duplicate check, so a duplicate-name
            // exception leaves it uncommitted.
            if (def) {
                EntityMany.open(this, BankInfoEntity.class).updateAll(item -> item.setIsDefault_(false));
            }

            //如果已经存在，抛出异常
            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("Name_", bankName));
            if (!loadOne.isEmpty()) {
                throw new DataValidateException(String.format("银行帐户 %s 已经存在，不允许重复建立！", bankName));
            }

            // 建立对象代码
            String bankCode = getObjCode(bankName);
            // Copying it into it1 is required because the lambda can capture only effectively
            // final locals, and it may be reassigned above.
            int it1 = it;
            // loadOne is known to be empty at this point, so orElseInsert always inserts the new
            // row.
            loadOne.orElseInsert(entity -> {
                entity.setCorpNo_(this.getCorpNo());
                entity.setIt_(it1);
                entity.setCode_(bankCode);
                entity.setName_(bankName);
                entity.setType_(headIn.getInt("Type_"));
                entity.setAccountName_(headIn.getString("AccountName_"));
                entity.setAccountBank_(headIn.getString("AccountBank_"));
                entity.setAccountNo_(headIn.getString("AccountNo_"));
                entity.setIsDefault_(headIn.getBoolean("IsDefault_"));
                entity.setShareInfo_(headIn.getBoolean("ShareInfo_"));
                entity.setDisable_(headIn.getBoolean("Disable_"));
                entity.setUsed_(UsedEnum.使用中);
                entity.setInitAmount_(headIn.getDouble("InitAmount_"));
                entity.setOriAmount_(0D);
                entity.setRemark_(headIn.getString("Remark_"));
                // An explicit Currency_ wins; otherwise the injected default currency is used.
                if (headIn.hasValue("Currency_")) {
                    entity.setCurrency_(headIn.getString("Currency_"));
                } else {
                    entity.setCurrency_(currencyRate.DefaultCurrency());
                }
            });

            // 对应会计核算对象
            FinanceServices.SvrAccountingObj.append.callLocal(this,
                    DataRow.of("code_", bankCode, "name_", bankName, "obj_type_", AccountingObjEntity.ObjTypeEnum.银行));

            // 如果有银行配置的话，则建立一个
            if (headIn.hasValue("ConfigClass_") && headIn.hasValue("ConfigContent_")) {
                EntityOne.open(this, BankConfigInfoEntity.class, bankName)
                        .orElseInsert(item -> {
                            item.setName_(bankName);
                            item.setConfigClass_(headIn.getString("ConfigClass_"));
                            item.setConfigContent_(headIn.getString("ConfigContent_"));
                        });
            }

            //写入期初
            double initAmount = headIn.getDouble("InitAmount_");
            // A zero opening balance writes neither AcBankInit nor BankAmount, so Download shows
            // null amounts for that account.
            if (initAmount != 0) {
                saveInitAmount(bankName, initAmount);
                //写入金额总表
                saveToBankAmount(bankName, initAmount);
            }
            dataOut().head().setValue("Code_", bankCode);

            tx.commit();
            return true;
        }
    }

    /**
     * Inserts or updates the BankAmount row for the initial year-month. For a new row EndAmount_
     * equals initAmount; for an existing row with InAmount_ 300 and OutAmount_ 100, a new
     * initAmount of 1000 gives EndAmount_ 1000 + 300 - 100 = 1200.
     */
    private void saveToBankAmount(String bankName, double initAmount) {
        String initYM = AccInitYearMonth.getYearMonth(this);
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "BankAmount");
        cdsTmp.add("where CorpNo_='%s'", this.getCorpNo());
        cdsTmp.add("and YM_='%s'", initYM);
        // The escaped name appears only in the SQL text; the BankCode_ value stored on insert
        // keeps the raw name.
        cdsTmp.add("and BankCode_='%s'", escapeSql(bankName));
        cdsTmp.open();
        if (cdsTmp.eof()) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", this.getCorpNo());
            cdsTmp.setValue("YM_", initYM);
            cdsTmp.setValue("BankCode_", bankName);
            cdsTmp.setValue("InitAmount_", initAmount);
            cdsTmp.setValue("InAmount_", 0);
            cdsTmp.setValue("OutAmount_", 0);
            cdsTmp.setValue("EndAmount_", initAmount);
        } else {
            cdsTmp.edit();
            cdsTmp.setValue("InitAmount_", initAmount);
            cdsTmp.setValue("EndAmount_", initAmount + cdsTmp.getDouble("InAmount_") - cdsTmp.getDouble("OutAmount_"));
        }
        cdsTmp.post();
    }

    // 转义拼接进 SQL 字符串字面量中的值
    private static String escapeSql(String value) {
        // Doubles backslashes and single quotes for a MySQL literal, e.g. O'Neil\ becomes
        // O''Neil\\; null is returned as null, which String.format writes as the text null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 获取对象代码
     * 
     * @param bankName  银行名称
     * @return 返回对象代码
     * @throws DataValidateException 如果建立失败会抛出异常
     */
    public String getObjCode(String bankName) throws DataValidateException {
        // Creates a new object record through TAppObjType.Append under PCode_ 1004 with
        // IgnoreError set, and returns the Code_ it produced. A false result becomes an exception,
        // so callers receive either a code or an exception, never an empty value.
        TAppObjType app = Application.getBean(this, TAppObjType.class);
        DataRow headIn = app.dataIn().head();
        headIn.setValue("PCode_", "1004");
        headIn.setValue("Name_", bankName);
        headIn.setValue("Remark_", "(由银行帐户自动建立)");
        headIn.setValue("IgnoreError", true);
        if (app.Append()) {
            return app.dataOut().head().getString("Code_");
        } else {
            throw new DataValidateException("无法建立对象资料！");
        }
    }

    /**
     * The account is located by Name_, so the name itself cannot be changed here; Code_ and Type_
     * are not touched either.
     */
    public boolean Modify() throws DataValidateException {
        try (Transaction tx = new Transaction(this)) {

            String bankName = dataIn().head().getString("Name_");

            DataRow headIn = dataIn().head();

            boolean def = headIn.getBoolean("IsDefault_");
            // As in Append, every loaded account loses its default flag before the existence
            // check; if the check throws, the clear is not committed.
            if (def) {
                EntityMany.open(this, BankInfoEntity.class).updateAll(item -> item.setIsDefault_(false));
            }
            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("Name_", bankName))
                    .isEmptyThrow(() -> new DataValidateException(String.format("银行帐户 %s 不存在，无法执行删除动作！", bankName)));

            // 写入期初
            boolean saveInit = false;
            // Balances are rewritten only when the incoming InitAmount_ differs from the stored
            // one; saveInitAmount throws if the opening balance is already final, which aborts the
            // whole modify.
            if (loadOne.get().getInitAmount_().doubleValue() != headIn.getDouble("InitAmount_")) {
                saveInitAmount(bankName, headIn.getDouble("InitAmount_"));
                //写入金额总表
                saveToBankAmount(bankName, headIn.getDouble("InitAmount_"));
                saveInit = true;
            }
            if (saveInit) {
                loadOne = EntityOne.open(this, BankInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("Name_", bankName));
            }

            // Missing head fields are written as whatever the getters return for absent values,
            // except Currency_, which keeps its stored value when not sent.
            loadOne.update(entity -> {
                entity.setIt_(headIn.getInt("It_"));
                entity.setAccountName_(headIn.getString("AccountName_"));
                entity.setAccountBank_(headIn.getString("AccountBank_"));
                entity.setAccountNo_(headIn.getString("AccountNo_"));
                entity.setIsDefault_(def);
                entity.setShareInfo_(headIn.getBoolean("ShareInfo_"));
                entity.setDisable_(headIn.getBoolean("Disable_"));
                entity.setInitAmount_(headIn.getDouble("InitAmount_"));
                entity.setRemark_(headIn.getString("Remark_"));
                entity.setPreHost_(headIn.getString("PreHost_"));
                entity.setTermId_(headIn.getString("TermId_"));
                entity.setAutomatic_(headIn.getInt("Automatic_"));
                entity.setDealType_(headIn.getInt("DealType_"));
                entity.setCustid_(headIn.getString("Custid_"));
                entity.setCusopr_(headIn.getString("Cusopr_"));
                if (headIn.hasValue("Currency_")) {
                    entity.setCurrency_(headIn.getString("Currency_"));
                }
            });

            tx.commit();
            return true;
        }
    }

    /**
     * 获取缺省银行账户，简称写入输出的 Name_
     * 
     * @return 总是返回 true
     */
    public boolean getDefBank() throws DataValidateException {
        // When several accounts carry the flag, the first one loaded wins. With none, 现金 is
        // returned without checking that such an account exists.
        EntityMany<BankInfoEntity> bankMany = EntityMany.open(this, BankInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("IsDefault_", true));
        if (bankMany.isPresent()) {
            dataOut().head().setValue("Name_", bankMany.get(0).getName_());
        } else {
            // 如果不存在默认银行，建议用户使用现金账户
            dataOut().head().setValue("Name_", "现金");
        }
        return true;
    }

    public boolean Delete()
            throws AccCodeNotFindException, WorkingException, DataValidateException, DataQueryException {
        // Deletion order is accounting code, then object code, then the receipt and payment
        // reference checks, then the account row; all run in one transaction, so a failing check
        // leaves the earlier deletions uncommitted.
        try (Transaction tx = new Transaction(this)) {
            String bankName = dataIn().head().getString("Name_");
            EntityOne<BankInfoEntity> loadOne = EntityOne.open(this, BankInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("Name_", bankName))
                    .isEmptyThrow(() -> new DataQueryException("银行帐户 %s 不存在，无法执行删除动作！", bankName));
            BankInfoEntity entity = loadOne.get();
            // 如果有会计账，优先删除会计账号，确保业务会计联动
            String accCode = entity.getAccCode_();
            if (!Utils.isEmpty(accCode)) {
                // The existence check means TAppAccType2.Delete runs only for a code actually
                // present in AccType2; a stale AccCode_ is silently skipped.
                boolean exists = this.DBExists(
                        String.format("select * from %s where CorpNo_='%s' and Code_='%s'", "AccType2", this.getCorpNo(), escapeSql(accCode)));
                if (exists) {
                    TAppAccType2 app2 = Application.getBean(this, TAppAccType2.class);
                    app2.dataIn().head().setValue("Code_", accCode);
                    // A false result from the subordinate delete becomes an exception, which stops
                    // the whole deletion before commit.
                    if (!app2.Delete()) {
                        throw new WorkingException(String.format("银行帐户 %s 已被使用，不允许删除！", bankName));
                    }
                }
            }
            if (!Utils.isEmpty(entity.getCode_())) {
                // 尝试连带着对象代码一并删除掉，但如果该对象已被使用，则不会成功
                TAppObjType app1 = Application.getBean(this, TAppObjType.class);
                app1.dataIn().head().setValue("Code_", entity.getCode_());
                if (!app1.Delete()) {
                    throw new WorkingException("无法删除相关连的对象代码！");
                }
            }

            {// 检查银行帐号是否被收款单据引用过
                BuildQuery f = new BuildQuery(this);
                f.byField("CorpNo_", this.getCorpNo());
                f.byField("BankName_", bankName);
                // Limiting the query to one row is enough, because only whether any referencing
                // document exists matters.
                f.setMaximum(1);
                f.add("select * from %s", "ARCashH");
                f.open();
                if (!f.dataSet().eof()) {
                    throw new DataValidateException("该银行帐号已存在收款数据，无法删除该银行帐号！");
                }
            }

            {// 检查银行帐号是否被付款单据引用过
                BuildQuery f = new BuildQuery(this);
                f.byField("CorpNo_", this.getCorpNo());
                f.byField("BankName_", bankName);
                f.setMaximum(1);
                f.add("select * from %s", "APCashH");
                f.open();
                if (!f.dataSet().eof()) {
                    throw new DataValidateException("该银行帐号已存在付款数据，无法删除该银行帐号！");
                }
            }

            loadOne.delete();
            tx.commit();
            return true;
        }
    }

    /**
     * 设置或者更新期初值
     * 
     * @param initAmount  期初值
     * @throws DataValidateException 如果期初余额已经生效，则会抛出异常，不允许修改
     * */
    private void saveInitAmount(String bankCode, double initAmount) throws DataValidateException {
        // Callers pass the bank name as bankCode; the opening-balance row is keyed by the initial
        // year-month plus that name.
        String initYM = AccInitYearMonth.getYearMonth(this);
        EntityOne<AcBankInitEntity> entityOne = EntityOne.open(this, AcBankInitEntity.class, new String[] {initYM, bankCode});
        if (entityOne.isPresent()) {
            AcBankInitEntity entity = entityOne.get();
            // An unchanged amount returns before the Final_ check, so resaving the same value on a
            // finalised balance does not throw.
            if (entity.getAmount_().doubleValue() == initAmount) {
                return;
            }
            if (entity.getFinal_()) {
                throw new DataValidateException(String.format("银行帐户 %s 的期初余额已经生效，不允许变更！", bankCode));
            }
            entityOne.update(item -> item.setAmount_(initAmount));
        } else {
            entityOne.orElseInsert(item -> {
                item.setYm_(initYM);
                item.setBank_name_(bankCode);
                item.setAmount_(initAmount);
                item.setFinal_(false);
                item.setRemark_("银行基本资料录入");
            });
        }
    }

    /**
     * Sets Used_ on the named account; switching to the state with ordinal 2 is refused while the
     * current calendar month's BankAmount row shows a non-zero EndAmount_, and a month with no row
     * is allowed.
     */
    public boolean updateUsed() throws DataValidateException, DataQueryException {
        DataRow headIn = this.dataIn().head();
        String name = headIn.getString("Name_");
        DataValidateException.stopRun("银行名称不允许为空！", Utils.isEmpty(name));
        var used = headIn.getEnum("Used_", UsedEnum.class);
        // 如果是修改成停用，判断期末余额是否为0，为0才可修改
        if (used.ordinal() == 2) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "BankAmount");
            // The month checked is the current calendar month from new Datetime(), not the initial
            // year-month used by saveToBankAmount and Download.
            ds.add("where CorpNo_='%s' and YM_=%s", this.getCorpNo(), new Datetime().getYearMonth());
            ds.add("and BankCode_='%s'", escapeSql(name));
            ds.open();
            if (!ds.eof()) {
                double endAmount = ds.getDouble("EndAmount_");
                if (endAmount != 0)
                    throw new DataValidateException(String.format("银行账户 %s 当前期末余额不为0，不允许停用", name));
            }
        }
        EntityOne.open(this, BankInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("Name_", name))
                .isEmptyThrow(() -> new DataQueryException(String.format("银行账户 %s 不存在，无法执行！", name)))
                .update(item -> item.setUsed_(used));
        return true;
    }

    /**
     * Plugin hook found through PluginsFactory during appendDefaultBank; it receives the cash
     * entity after its name, codes and amounts are set, and before ShareInfo_, Used_ and Currency_
     * are set.
     */
    public interface TAppBankInfo_appendDefaultBankImpl extends PluginsImpl {

        void appendDefaultBank_defaultBank(BankInfoEntity entity);

    }

}
