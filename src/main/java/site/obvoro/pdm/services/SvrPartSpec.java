/*
 * Maintains spec-code classes: a header row in partspech keyed by company and code, its detail
 * spec codes in partspecb, and material lists in code_class_inventory joined to PartInfo and split
 * by Type_ (1 for 规格, 2 for 子类 with a SpecCode_). Every query is limited to the caller's CorpNo_;
 * input comes from the dataIn head plus its body rows, and results go to the dataOut head and
 * body. Headers are created by append, then their details and lists are rewritten by modify,
 * modifyList and importMaterial inside transactions. delete refuses to drop a header while detail
 * or list rows still use it, and values quoted into SQL text pass through escapeSql first.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.SecurityPolice;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;

@LastModified(name = "张三", date = "2023-11-20")
@Component
@Scope("prototype")
public class SvrPartSpec extends CustomService {
    /**
     * Lists headers for the current company; each optional head field narrows the result, and
     * SearchText_ is trimmed and matched against both Code_ and Name_ through byLink.
     */
    public boolean search() {
        BuildQuery query = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        query.byField("CorpNo_", this.getCorpNo());
        // 规格类码
        if (headIn.hasValue("Code_"))
            query.byField("Code_", headIn.getString("Code_"));
        if (headIn.hasValue("Name_"))
            query.byLink(new String[]{"Name_"}, headIn.getString("Name_"));
        if (headIn.hasValue("SearchText_"))
            query.byLink(new String[]{"Code_", "Name_"},
                    headIn.getString("SearchText_").trim());
        // BuildQuery appends the conditions collected above to this select when it opens, so the
        // byField and byLink calls must come first.
        query.add("select * from %s", "partspech");
        query.open();
        this.dataOut().appendDataSet(query.dataSet());
        return true;
    }

    // 下载明细
    public boolean download() throws DataValidateException {
        // Returns one header in the output head and its spec-code details as body rows, with user
        // codes resolved to display names.
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("规格类码不允许为空！", "".equals(code));

        MysqlQuery dsH = new MysqlQuery(this);
        dsH.add("select * from %s", "partspech");
        dsH.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(code));
        dsH.open();

        if (dsH.eof())
            throw new DataValidateException(String.format("规格类码 %s 不存在！", code));
        // The header is copied before the name lookups so that UpdateName and AppName are added
        // alongside the stored user codes.
        this.dataOut().head().copyValues(dsH.current());
        String updateUser = dsH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        this.dataOut().head().setValue("AppName", UserList.getName(appUser));

        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "partspecb");
        dsB.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(code));
        if (headIn.hasValue("SpecCode_"))
            dsB.add("and SpecCode_='%s'", escapeSql(headIn.getString("SpecCode_")));
        // The doubled percent signs become literal wildcards, so Description_ "red" becomes like
        // '%red%' and matches it anywhere in the text.
        if (headIn.hasValue("Description_"))
            dsB.add("and Description_ like '%%%s%%'", escapeSql(headIn.getString("Description_")));
        // Sorting by SpecCode_ gives a stable display order that does not depend on It_.
        dsB.add("order by SpecCode_");
        dsB.open();
        this.dataOut().appendDataSet(dsB);
        return true;
    }

    /**
     * Creates a header only when no row with this code exists yet for the company; the creating
     * user is stamped as both AppUser_ and UpdateUser_.
     */
    public boolean append() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("规格类码不允许为空！", "".equals(code));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partspech");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(code));
        ds.open();
        if (!ds.eof())
            throw new DataValidateException(String.format("规格类码 %s 已存在，请重新输入！", code));
        ds.append();
        ds.setValue("CorpNo_", this.getCorpNo());
        ds.setValue("Code_", code);
        ds.setValue("Name_", headIn.getString("Name_"));
        // CodeLen_ is the exact length that modify later demands of every new or changed
        // SpecCode_.
        ds.setValue("CodeLen_", headIn.getInt("CodeLen_"));
        ds.setValue("UpdateUser_", this.getUserCode());
        ds.setValue("UpdateDate_", new Datetime());
        ds.setValue("AppUser_", this.getUserCode());
        ds.setValue("AppDate_", new Datetime());
        ds.post();

        this.dataOut().head().setValue("Code_", code);
        return true;
    }

    /**
     * Saves the header and makes partspecb match the body rows of dataIn, matched by It_: stored
     * rows missing from the input are removed, matching rows are edited, and new It_ values are
     * appended. An exception before tx.commit leaves all of it uncommitted.
     */
    public boolean modify() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        DataSet dataIn = this.dataIn();
        String code = headIn.getString("Code_");
        String specCode = headIn.getString("specCode");
        String delete = headIn.getString("delete");
        DataValidateException.stopRun("规格类码不允许为空！", "".equals(code));
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery dsH = new MysqlQuery(this);
            dsH.add("select * from %s", "partspech");
            dsH.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(code));
            dsH.open();
            if (dsH.eof())
                throw new DataValidateException(String.format("规格类码 %s 不存在！", code));
            dsH.edit();
            dsH.setValue("Name_", headIn.getString("Name_"));
            // CodeLen_ is written only when it differs; the length check below reads the posted
            // dsH value, so a new length applies to this same save.
            if (headIn.getInt("CodeLen_") != dsH.getInt("CodeLen_"))
                dsH.setValue("CodeLen_", headIn.getInt("CodeLen_"));
            dsH.setValue("UpdateUser_", this.getUserCode());
            dsH.setValue("UpdateDate_", new Datetime());
            dsH.post();

            // With the delete flag this block only checks: any list row for the code, narrowed to
            // specCode when given, aborts the whole save. It removes nothing itself.
            if ("delete".equals(delete)) {
                // 如果代码定义表在清单中被使用不允许删除
                MysqlQuery ds = new MysqlQuery(this);
                ds.add("select * from %s", "code_class_inventory");
                ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(code));
                if (!"".equals(specCode)) {
                    ds.add("and SpecCode_='%s'", escapeSql(specCode));
                }
                ds.open();
                if (!ds.eof())
                    throw new DataValidateException("材料清单不为空，不允许删除！");
                ds.clear();
            }

            MysqlQuery dsB = new MysqlQuery(this);
            dsB.add("select * from %s", "partspecb");
            dsB.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(code));
            dsB.open();
            // 删除明细
            while (dsB.fetch()) {
                if (!dataIn.locate("It_", dsB.getInt("It_")))
                    dsB.delete();
            }
            dsB.first();
            dataIn.first();
            // Each input row is located in dsB by It_, so an It_ the input sends twice edits the
            // same stored row twice.
            while (dataIn.fetch()) {
                if (dsB.locate("It_", dataIn.getInt("It_")))
                    dsB.edit();
                else {
                    dsB.append();
                    dsB.setValue("CorpNo_", this.getCorpNo());
                    dsB.setValue("Code_", code);
                    dsB.setValue("It_", dataIn.getInt("It_"));
                }
                // Checks run only when the value changes, so untouched rows skip the length and
                // duplicate tests. With CodeLen_ 3, "A01" passes and "A1" throws.
                if (!dataIn.getString("SpecCode_").equals(dsB.getString("SpecCode_"))) {
                    if (dataIn.getString("SpecCode_").length() != dsH.getInt("CodeLen_"))
                        throw new DataValidateException("不符合编码长度要求！");
                    validateFiled(code, "SpecCode_", dataIn.getString("SpecCode_"));
                    dsB.setValue("SpecCode_", dataIn.getString("SpecCode_"));
                }
                // Description_ changes are checked for duplicates against stored rows but have no
                // length rule.
                if (!dataIn.getString("Description_").equals(dsB.getString("Description_"))) {
                    validateFiled(code, "Description_", dataIn.getString("Description_"));
                    dsB.setValue("Description_", dataIn.getString("Description_"));
                }
                dsB.setValue("Remark_", dataIn.getString("Remark_"));
                dsB.post();
            }
            // Renumbers It_ to the row positions after the edits, so stored It_ values 1, 3, 4
            // become 1, 2, 3 and gaps left by removed rows close.
            dsB.first();
            while (dsB.fetch()) {
                dsB.edit();
                dsB.setValue("It_", dsB.recNo());
                dsB.post();
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 该方法验证时只验证保存数据是否重复，未验证补充明细时数据内部是否重复
     *
     * @param code  代码
     * @param field 字段
     * @param value 值
     * @throws DataValidateException 插入值内容重复
     */
    private void validateFiled(String code, String field, String value) throws DataValidateException {
        // The field argument goes into the SQL as a column name; the only callers pass SpecCode_
        // or Description_, and only the value is escaped.
        MysqlQuery dsB = new MysqlQuery(this);
        dsB.add("select * from %s", "partspecb");
        dsB.add("where CorpNo_='%s' and Code_='%s' and %s='%s'", this.getCorpNo(), escapeSql(code), field,
                escapeSql(value));
        dsB.open();
        if (!dsB.eof()) {
            // Picks the label for the message: 代码 for SpecCode_, 描述 for any other field.
            String fieldName = "SpecCode_".equals(field) ? "代码" : "描述";
            throw new DataValidateException(String.format("此规格下已存在相同%s：%s", fieldName, value));
        }
    }

    /**
     * Doubles backslashes and single quotes so the value stays inside the quoted SQL literal, e.g.
     * O'Neil\ becomes O''Neil\\; null is returned unchanged.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Removes a header only after two guards pass: no partspecb details and no
     * code_class_inventory rows for the code. Both guards run before the header is read.
     */
    public boolean delete() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("规格类码不允许为空！", "".equals(code));

        // 如果代码明细存在不允许删除
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "partspecb");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(code));
        ds.open();
        if (!ds.eof())
            throw new DataValidateException("规格明细不为空，不允许删除！");
        // clear resets the same query object so it can be reused for the next statement.
        ds.clear();

        // 如果代码定义表在清单中被使用不允许删除
        ds.add("select * from %s", "code_class_inventory");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(code));
        ds.open();
        if (!ds.eof())
            throw new DataValidateException("材料清单不为空，不允许删除！");
        ds.clear();

        ds.add("select * from %s", "partspech");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(code));
        ds.open();
        if (ds.eof())
            throw new DataValidateException(String.format("规格类码 %s 不存在！", code));
        // Removes the located header row; nothing else is deleted here.
        ds.delete();
        return true;
    }

    /**
     * Returns the header and its material list for one Type_, optionally narrowed to one spec
     * code. With specCode the header is joined to that detail row, so an unknown spec code also
     * reports that the code does not exist.
     */
    public boolean downloadList() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("规格类码不允许为空！", "".equals(code));

        // type picks the list: callers use 1 for the 规格 list and 2 for a 子类 list tied to specCode.
        int type = this.dataIn().head().getInt("type");
        String specCode = headIn.getString("specCode");

        MysqlQuery dsH = new MysqlQuery(this);
        if ("".equals(specCode)) {
            dsH.add("select * from %s", "partspech");
            dsH.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), escapeSql(code));
        } else {
            dsH.add("select h.*,b.It_,b.SpecCode_,b.Description_,b.Remark_ from %s h", "partspech");
            dsH.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.Code_=b.Code_", "partspecb");
            dsH.add("where h.CorpNo_='%s' and h.Code_='%s'", this.getCorpNo(), escapeSql(code));
            dsH.add("and b.SpecCode_='%s'", escapeSql(specCode));
        }
        dsH.open();

        if (dsH.eof())
            throw new DataValidateException(String.format("规格类码 %s 不存在！", code));
        this.dataOut().head().copyValues(dsH.current());
        String updateUser = dsH.getString("UpdateUser_");
        this.dataOut().head().setValue("UpdateName", UserList.getName(updateUser));
        String appUser = dsH.getString("AppUser_");
        this.dataOut().head().setValue("AppName", UserList.getName(appUser));

        // The inner join with PartInfo drops list rows whose PartCode_ has no part record, and it
        // supplies the part's Desc_, Spec_, SupCode_ and BomLevel_.
        MysqlQuery dsL = new MysqlQuery(this);
        dsL.add("select p.Desc_,p.Spec_,p.ReadmeUrl_,p.SupCode_,");
        dsL.add("c.CorpNo_,c.Code_,p.BomLevel_,");
        dsL.add("c.It_,c.ProcCode_,c.PartCode_,c.AssNum_,c.BaseNum_,c.Unit_,");
        dsL.add("c.LoseRate_,c.Remark_,c.Final_,c.MainMaterial_,c.AppUser_,c.AppDate_,");
        dsL.add("c.UpdateUser_,c.UpdateDate_,c.Type_");
        dsL.add("from %s c ", "code_class_inventory");
        dsL.add("inner join %s p on c.CorpNo_=p.CorpNo_ and c.PartCode_=p.Code_ ", "PartInfo");
        // SqlWhere collects equality conditions and build appends them to the query, so it must
        // run before open.
        SqlWhere sqlWhere = dsL.addWhere();
        sqlWhere.eq("c.CorpNo_", this.getCorpNo());
        sqlWhere.eq("c.Code_", code);
        sqlWhere.eq("c.Type_", type);
        if (!"".equals(specCode)) {
            sqlWhere.eq("c.SpecCode_", specCode);
        }
        sqlWhere.build();

        dsL.open();
        DataSet dataOut = this.dataOut().appendDataSet(dsL);
        // Batch caches serve the per-row process and supplier name lookups in the loop below.
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);

        dataOut.first();
        while (dataOut.fetch()) {
            String bodyAppUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", UserList.getName(bodyAppUser));
            String bodyUpdateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(bodyUpdateUser));
            // The supplier comes from the part's SupCode_ in PartInfo, not from a column of the
            // list row.
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));

            String procCode = dataOut.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("ProcName_",procName);

            // Replaces the numeric Type_ with a label: 2 becomes 子类 and every other value becomes
            // 规格.
            dataOut.setValue("Type_", type == 2 ? "子类" : "规格");
        }
        return true;
    }

    /**
     * @throws TBNoNotFindException     数据不存在
     * @throws DataValidateException    数据校验有误
     */
    public boolean modifyList() throws TBNoNotFindException, DataValidateException {
        // Requires update rights on make.base.data; without them fail returns the message and
        // nothing is written.
        if (!SecurityPolice.check(this, "make.base.data", "update")) {
            return fail("您没有规格代码定义表修改权限，无法修改材料清单！");
        }

        try (Transaction tx = new Transaction(this)) {
            BuildQuery headQuery = new BuildQuery(this);
            BuildQuery bodyQuery = new BuildQuery(this);
            String code = dataIn().head().getString("Code_");
            int type = this.dataIn().head().getInt("type");
            String specCode = this.dataIn().head().getString("specCode");
            if ("".equals(code)) {
                throw new DataValidateException("规格代码不允许为空！");
            }

            // 保存表头表信息
            headQuery.byField("CorpNo_", getCorpNo());
            headQuery.byField("Code_", code);
            // Only one header row is needed, because it is then edited in place.
            headQuery.setMaximum(1);
            headQuery.add("select * ");
            headQuery.add("from %s", "partspech");
            headQuery.open();

            if (headQuery.dataSet().eof()) {
                throw new TBNoNotFindException(code);
            }
            headQuery.dataSet().edit();
            // copyRecord copies only the input head fields that exist as header columns, so the
            // other head keys such as type and specCode are not written.
            headQuery.dataSet().copyRecord(this.dataIn().head(), headQuery.dataSet().fields());
            headQuery.dataSet().setValue("UpdateUser_", this.getUserCode());
            headQuery.dataSet().setValue("UpdateDate_", new Datetime());
            headQuery.dataSet().post();

            // With an empty specCode no SpecCode_ filter is added, so every list row of this Type_
            // is loaded and can be removed below.
            if (!"".equals(specCode)) {
                bodyQuery.byField("SpecCode_", specCode);
            }
            bodyQuery.byField("CorpNo_", getCorpNo());
            bodyQuery.byField("Code_", code);
            bodyQuery.byField("Type_", type);
            bodyQuery.add("select * from %s", "code_class_inventory");
            bodyQuery.open();

            bodyQuery.dataSet().first();
            // Rows whose It_ is absent from the input are removed; only the kept branch calls
            // next, so the loop relies on delete leaving the cursor on the following row.
            while (!bodyQuery.dataSet().eof()) {
                if (this.dataIn().locate("It_", bodyQuery.dataSet().getInt("It_"))) {
                    bodyQuery.dataSet().next();
                    continue;
                }
                bodyQuery.dataSet().delete();
            }
            dataIn().first();
            // Tracks whether an earlier input row was already marked main material. If rows 1 and
            // 3 are both marked, row 3 throws and the transaction is not committed.
            boolean existsMainMaterial = false;
            while (!dataIn().eof()) {
                int It = dataIn().getInt("It_");
                if(bodyQuery.dataSet().locate("It_",It))
                    bodyQuery.dataSet().edit();
                else
                    bodyQuery.dataSet().append();
                //一个大类代码，同一子类或规格下，只能有一个料号勾选主材
                if (existsMainMaterial && dataIn().getBoolean("MainMaterial_"))
                    throw new DataValidateException("材料清单中只允许一个材料为主材！");
                if (dataIn().getBoolean("MainMaterial_"))
                    existsMainMaterial = true;
                // Forced values are set after copyRecord so the company, code, type, spec code and
                // updater cannot come from the input row.
                bodyQuery.dataSet().copyRecord(dataIn().current(), bodyQuery.dataSet().fields());
                bodyQuery.dataSet().setValue("CorpNo_", getCorpNo());
                bodyQuery.dataSet().setValue("Code_", code);
                bodyQuery.dataSet().setValue("Type_", type);
                // Every saved row takes the head's specCode, which is empty for a 规格 list.
                bodyQuery.dataSet().setValue("SpecCode_", specCode);
                bodyQuery.dataSet().setValue("MainMaterial_", dataIn().getBoolean("MainMaterial_"));
                bodyQuery.dataSet().setValue("UpdateUser_", this.getUserCode());
                bodyQuery.dataSet().setValue("UpdateDate_", new Datetime());
                bodyQuery.dataSet().post();
                dataIn().next();
            }

            tx.commit();
        }
        return true;
    }

    /**
     * 获取排序后的详情数据
     *
     * @return 返回材料清单排序数据
     * @throws TBNoNotFindException 数据未找到
     */
    public boolean getSortData() throws TBNoNotFindException {
        // Returns the header and one list with rows ordered by the part's class and description
        // fields instead of by It_.
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");
        String type = headIn.getString("type");
        String specCode = headIn.getString("specCode");
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and Code_='%s'",
                "partspech", this.getCorpNo(), escapeSql(code));
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(code);
        }
        this.dataOut().head().copyValues(cdsTranH.current());

        // 显示明细
        MysqlQuery cdsTranB = new MysqlQuery(this);
        // The inner join keeps only list rows whose part exists in PartInfo, and the part columns
        // are used only for sorting.
        cdsTranB.add("select c.* from %s c", "code_class_inventory");
        cdsTranB.add("inner join %s p on c.CorpNo_=p.CorpNo_ and c.PartCode_=p.Code_", "PartInfo");
        // type is read as a string here and compared as a quoted value, unlike the integer filters
        // in the other methods.
        cdsTranB.add("where c.CorpNo_='%s' and c.Code_='%s' and c.Type_ = '%s'", getCorpNo(), escapeSql(code),
                escapeSql(type));
        if (!"".equals(specCode)) {
            cdsTranB.add("and c.SpecCode_ = '%s'", escapeSql(specCode));
        }
        // Converting to GBK makes Chinese class, description and spec text sort by GBK code order
        // rather than by the column's own collation.
        cdsTranB.add("order by convert(p.Class1_ using gbk),convert(p.Class2_ using gbk),convert(p.Class3_ using gbk),");
        cdsTranB.add("convert(p.Desc_ using gbk),convert(p.Spec_ using gbk)");
        cdsTranB.open();
        this.dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * Imports a material list into an empty list: a 规格 list (Type_ 1) when the head specCode is
     * empty, or a 子类 list (Type_ 2) for that specCode otherwise.
     */
    public boolean importMaterial() throws DataValidateException, PartNotFindException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");
        String oldSpecCode = headIn.getString("specCode");
        DataValidateException.stopRun("大类代码不允许为空！", Utils.isEmpty(code));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ","code_class_inventory");
        ds.add("where CorpNo_='%s' and Code_='%s' ",getCorpNo(),escapeSql(code));
        if("".equals(oldSpecCode)){
            ds.add("and Type_ = 1");
        }else{
            ds.add("and Type_ = 2 and SpecCode_ = '%s'",escapeSql(oldSpecCode));
        }
        ds.open();
        // Any existing row for the target list blocks the import, so it never merges with or
        // replaces existing rows.
        if (!ds.eof()) {
            throw new DataValidateException(String.format("规格代码定义表 %s 当前材料清单不为空，不允许导入！", code));
        }

        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun("导入数据为空，无法执行！", dataIn.eof());
        try (Transaction tx = new Transaction(this)) {
            // 获取所有制程代码表
            Map<String, String> process = new HashMap<>();
            // Maps process names to codes so that input rows can name a process; when two
            // processes share a name, the one put last wins.
            EntityQuery.findMany(this, BomProcessEntity.class)
                    .forEach(entity -> process.put(entity.getName_(), entity.getCode_()));

            MysqlQuery cdsTmp = new MysqlQuery(this);
            dataIn.first();
            while (dataIn.fetch()){
                String partCode = dataIn.getString("PartCode_");
                String desc = dataIn.getString("Desc_");
                String spec = dataIn.getString("Spec_");
                String specCode = dataIn.getString("SpecCode_");
                String typeName = dataIn.getString("Type_");

                // Each row must agree with the head: for a 子类 import its SpecCode_ must equal
                // specCode and its Type_ must read 子类; for a 规格 import SpecCode_ must be empty and
                // Type_ must read 规格.
                int type = 0;
                if (!"".equals(oldSpecCode)) {
                    type = 2;
                    if (!oldSpecCode.equals(specCode))
                        throw new DataValidateException(String.format("材料[%s]规格代码定义-表身代码不一致！", specCode));
                    if (!"子类".equals(typeName))
                        throw new DataValidateException(String.format("%s 当前材料清单类别必须为子类！", code));
                } else if ("".equals(oldSpecCode)) {
                    type = 1;
                    if (!"".equals(specCode))
                        throw new DataValidateException(String.format("材料[%s]规格代码定义-表身代码必须为空！", code));
                    if (!"规格".equals(typeName))
                        throw new DataValidateException(String.format("%s 当前材料清单类别必须为规格！", code));
                }

                // A given PartCode_ must exist; otherwise the part is found by exact Desc_ and
                // Spec_, and when several parts match, the first row returned supplies the code.
                if(!Utils.isEmpty(partCode)) {
                    // 判断料号是否存在
                    cdsTmp.clear();
                    cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'", "PartInfo", this.getCorpNo(),
                            escapeSql(partCode));
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new PartNotFindException(partCode);
                    }
                }else {
                    // 当料号未填时才使用料品、规格确认料号，通过料品、规格查询
                    cdsTmp.clear();
                    cdsTmp.add("select * from %s", "PartInfo");
                    cdsTmp.add("where CorpNo_='%s' and Desc_='%s' and Spec_='%s'", this.getCorpNo(), escapeSql(desc),
                            escapeSql(spec));
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof())
                        throw new DataValidateException(String.format("品名规格[%s,%s]在系统中不存在对应料号", desc, spec));
                    partCode = cdsTmp.getString("Code_");
                }
                // The unit comes from whichever PartInfo lookup ran above, so cdsTmp must still be
                // on that part's row here.
                String unit = cdsTmp.getString("Unit_");
                String procName = dataIn.getString("ProcName_");
                if (Utils.isEmpty(procName))
                    throw new DataValidateException("制程不允许为空！");
                String procCode = process.get(procName);
                if (Utils.isEmpty(procCode))
                    throw new DataValidateException(String.format("制程 %s 在系统中不存在对应代码！", procName));
                // ds was opened above and found nothing for this list, so appending to it inserts
                // new code_class_inventory rows.
                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("Code_", code);
                // It_ is the input row's position, so list rows are numbered in import order.
                ds.setValue("It_", dataIn.recNo());
                ds.setValue("PartCode_", partCode);
                ds.setValue("ProcCode_", procCode);
                ds.setValue("Unit_", unit);
                ds.setValue("AssNum_", dataIn.getDouble("AssNum_"));
                ds.setValue("BaseNum_", dataIn.getDouble("BaseNum_"));
                ds.setValue("LoseRate_", dataIn.getDouble("LoseRate_"));
                // Imported rows always start with Final_ off.
                ds.setValue("Final_", false);
                ds.setValue("Remark_", dataIn.getString("Remark_"));
                ds.setValue("Type_", type);
                ds.setValue("SpecCode_", specCode);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
            // One failing row aborts the whole import, because rows are committed only after every
            // input row has passed its checks.
            tx.commit();
        }
        return true;
    }
}
