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
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.core.Variant;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.HideHistory;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.BomL1Entity;
import site.obvoro.common.core.entity.Bomb;
import site.obvoro.common.core.entity.Bomh;
import site.obvoro.common.core.entity.MaterialCalculate;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-02")
public class TAppBOM extends CustomService {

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
            item.setManageNo_("");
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
}
