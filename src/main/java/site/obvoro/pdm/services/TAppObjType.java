/*
 * Maintains a per-corporation tree of object categories in the ObjType table, where each code is
 * its parent's code plus a four-digit sequence and the five roots 1001 to 1005 are four characters
 * long. GetTypeList reads categories and, on an empty root request, seeds the roots. Append
 * allocates a child code through GetNewObjCode and raises the parent's Children_ count through
 * updateChildren. Delete checks that no records in the matching domain table still use the
 * category, then deleteItem lowers the parent's count and removes the row. Children_ is changed
 * only along these paths, so it must move in step with every insert and delete.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.AppDB;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;

// 对象分类

@Component
@Scope("prototype")
public class TAppObjType extends CustomService {

    // 查询类别列表，为空时初始化一级分类
    public DataSet GetTypeList(IHandle handle, DataRow headIn) {
        // Every filter except CorpNo_ is optional, so a caller that passes nothing gets the whole
        // category list of the current corporation.
        BuildQuery f = new BuildQuery(this);
        f.add("select * from %s ", "ObjType");
        f.byField("CorpNo_", getCorpNo());
        if (headIn.hasValue("Level_"))
            f.byField("Level_", headIn.getInt("Level_"));
        if (headIn.hasValue("Code_"))
            f.byField("Code_", headIn.getString("Code_"));
        if (headIn.hasValue("PCode_"))
            f.byField("PCode_", headIn.getString("PCode_"));
        // SearchText_ is matched against both Code_ and Name_ through byLink.
        if (headIn.hasValue("SearchText_"))
            f.byLink(new String[]{"Code_", "Name_"},
                    headIn.getString("SearchText_"));
        f.setOrderText("order by Code_");

        MysqlQuery cdsTmp = f.open();
        // Seeding happens only for an unfiltered root request: no rows found, no search text, and
        // a PCode_ that reads as empty. A search that merely finds nothing never creates rows.
        if (cdsTmp.eof() && !headIn.hasValue("SearchText_")
                && "".equals(headIn.getString("PCode_"))) {
            // The five roots are inserted in one transaction, and addItem skips any code that
            // already exists, so a partly seeded corporation is filled in without duplicates.
            try (Transaction tx = new Transaction(this)) {
                addItem("1001", "\u6240\u6709\u5ba2\u6237");
                addItem("1002", "\u6240\u6709\u4f9b\u5e94\u5546");
                addItem("1003", "\u6240\u6709\u5546\u54c1");
                addItem("1004", "\u6240\u6709\u5e10\u6237");
                addItem("1005", "\u6240\u6709\u90e8\u95e8");
                tx.commit();
            }

            // The result is reloaded without the Level_ and Code_ filters, so right after seeding
            // the caller receives every row of the corporation, ordered by code.
            MysqlQuery queryAll = new MysqlQuery(this);
            queryAll.add("select * from %s where CorpNo_='%s' order by Code_", "ObjType", getCorpNo());
            queryAll.open();

            return queryAll.setState(1).disableStorage();
        } else {
            return cdsTmp.setState(1).disableStorage();
        }
    }


    // 新增辅助类别
    public boolean Append() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String pcode = headIn.getString("PCode_");
        String name = headIn.getString("Name_");
        String remark = headIn.getString("Remark_");

        // A parent code is required; top-level categories come only from the seeding in
        // GetTypeList and updateChildren.
        if ("".equals(pcode))
            return this.fail("\u4e0d\u5141\u8bb8\u589e\u52a0\u4e00\u7ea7\u7c7b\u522b\uff01");

        // The duplicate check, code allocation, insert and parent counter update share one
        // transaction, and commit is reached only once every step has succeeded.
        try (Transaction tx = new Transaction(this)) {
            SqlText sqlText = new SqlText(SqlServerType.Mysql);
            sqlText.add("select * from %s", "ObjType");
            // Duplicates are judged by name within the same parent and corporation, so the same
            // name may exist under different parents.
            sqlText.addWhere().eq("CorpNo_", getCorpNo())
                    .eq("PCode_", pcode).eq("Name_", name)
                    .build();

            var entity = EntityOne.open(this, ObjectTypeEntity.class, sqlText);
            if (entity.isPresent()) {
                var item = entity.get();
                // With IgnoreError set, an existing name is not an error: its code is returned in
                // place of a new one and Children_ is left unchanged.
                if (!headIn.getBoolean("IgnoreError"))
                    throw new DataValidateException(String.format("\u6b64\u7c7b\u522b %s \u5df2\u7ecf\u5b58\u5728\uff0c\u4e0d\u5141\u8bb8\u91cd\u590d\u5efa\u7acb\uff01", name));
                else {
                    dataOut().head().setValue("Code_", item.getCode_());
                }
            } else {
                String code = GetNewObjCode(pcode);
                entity.orElseInsert(item -> {
                    item.setCorpNo_(getCorpNo());
                    item.setPCode_(pcode);
                    // Level is the number of four-character segments in the parent: under 1001 the
                    // child is level 1, and under 10010002 it is level 2.
                    item.setLevel_(pcode.length() / 4);
                    item.setCode_(code);
                    item.setName_(name);
                    item.setRemark_(remark);
                    item.setChildren_(0);
                });
                // Must follow the insert so that the parent's Children_ counts the new row;
                // deleteItem reverses this with -1.
                updateChildren(pcode, 1);
                dataOut().head().setValue("Code_", code);
            }
            tx.commit();
        }

        return true;
    }

    // 删除辅助类别
    private void deleteItem(String acode) throws DataValidateException {
        // The lookup is by code, and a missing code raises an exception whose message is the code
        // itself.
        var entity = EntityOne.open(this, ObjectTypeEntity.class, acode)
                .isEmptyThrow(() -> new DataValidateException(acode));
        // Only leaf categories can be removed, because a non-zero Children_ blocks deletion.
        if (entity.get().getChildren_() > 0) {
            throw new DataValidateException("\u6b64\u7c7b\u522b\u4e0b\u5b58\u5728\u5b50\u7c7b\u522b\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\uff01");
        }

        // 递减父类别
        var pcode = Utils.copy(acode, 1, acode.length() - 4);
        // Dropping the last four characters gives the parent, so 10010003 gives 1001. The parent's
        // counter is lowered before the row itself is deleted.
        updateChildren(pcode, -1);

        // 删除
        entity.delete();
    }

    public boolean Delete() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_"); // 删除的 类别 dtObjType.Code_

        // Four-character root codes are refused, so only codes of eight or more characters reach
        // the domain checks.
        if (code.length() < 8) // 基础的类别不允许删除
            throw new DataValidateException("\u4e0d\u5141\u8bb8\u5220\u9664\u57fa\u7840\u7684\u7c7b\u522b\uff01");

        try (Transaction tx = new Transaction(this)) {
            // The first four characters select the domain, so for 100100020003 the 1001 branch
            // runs whatever the depth.
            String PCode = Utils.copy(code, 1, 4); // 一级分类代码
            switch (PCode) {
                case "1001" -> {
                    // Only customers with Disable_=0 block deletion, and one such row is enough,
                    // hence the maximum of one.
                    BuildQuery f = new BuildQuery(this);
                    f.byField("CorpNo_", getCorpNo());
                    f.byField("ObjType_", code);
                    f.byParam("Disable_=0");
                    f.setMaximum(1);
                    f.add("select * ");
                    f.add("from %s ", "cusinfo");
                    f.open();
                    if (!f.dataSet().eof())
                        throw new DataValidateException(String.format("\u5bf9\u8c61\u4ee3\u7801 %s \u4e0b\u5b58\u5728\u5ba2\u6237\u8d44\u6599\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\uff01", code));

                    // 将停用的客户划为上级类别
                    EntityMany.open(this, CusInfoEntity.class,
                            (SqlWhere where) -> where.eq("ObjType_", code)
                                    .eq("Disable_", "1")).updateAll(item -> {
                        // Disabled customers are moved to the four-character root code, not to the
                        // immediate parent; for example, 100100020003 becomes 1001.
                        item.setObjType_(PCode);
                    })

                    ;

                    // deleteItem runs after the reassignment inside the same transaction, and its
                    // child check can still throw before the commit is reached.
                    deleteItem(code);
                }
                case "1002" -> {
                    // Same pattern as the 1001 branch, applied to the supinfo table.
                    BuildQuery f = new BuildQuery(this);
                    f.byField("CorpNo_", getCorpNo());
                    f.byField("ObjType_", code);
                    f.byParam("Disable_=0");
                    f.setMaximum(1);
                    f.add("select * ");
                    f.add("from %s ", "supinfo");
                    f.open();
                    if (!f.dataSet().eof())
                        throw new DataValidateException(String.format("\u5bf9\u8c61\u4ee3\u7801 %s \u4e0b\u5b58\u5728\u4f9b\u5e94\u5546\u8d44\u6599\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\uff01", code));

                    // 将停用的供应商划为上级分类
                    EntityMany.open(this, SupInfoEntity.class,
                                    (SqlWhere where) -> where.eq("ObjType_", code)
                                            .eq("Disable_", 1))
                            .updateAll(item -> {
                                // Disabled suppliers are likewise moved to the root code PCode,
                                // whatever the depth of the deleted category.
                                item.setObjType_(PCode);
                            })

                    ;

                    deleteItem(code);
                }
                case "1003" -> { // 检查商品分类引用过

                    // Any PartInfo row with this ObjType_ blocks deletion, enabled or not, and
                    // nothing is reassigned.
                    if (CheckPartUsed(code))
                        throw new DataValidateException(String.format("\u5bf9\u8c61\u4ee3\u7801 %s \u4e0b\u5b58\u5728\u5546\u54c1\u8d44\u6599\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\uff01", code));
                    deleteItem(code);
                }
                case "1004" -> { // 检查银行帐户分类引用过

                    if (CheckBankUsed(code))
                        throw new DataValidateException(String.format("\u5bf9\u8c61\u4ee3\u7801 %s \u4e0b\u5b58\u5728\u5e10\u6237\u8d44\u6599\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\uff01", code));
                    deleteItem(code);
                }
                case "1005" -> { // 检查部门分类引用过
                    // Department categories are blocked when AppDB's department table reports the
                    // code as existing.
                    if (AppDB.getDeptTable(this).exists(code))
                        throw new DataValidateException(String.format("\u5bf9\u8c61\u4ee3\u7801 %s \u4e0b\u5b58\u5728\u90e8\u95e8\u8d44\u6599\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\uff01", code));
                    deleteItem(code);
                }
                // Any root other than 1001 to 1005 throws here, so no row is deleted for it.
                default ->
                        throw new DataValidateException(String.format("\u4e0d\u652f\u6301\u7684\u5bf9\u8c61\u7c7b\u522b\uff1a %s", PCode));
            }
            // Reached only when no check threw, so the reassignments and the deletion are
            // committed together.
            tx.commit();
        }

        return true;
    }

    // 导出辅助类别
    public boolean Download() {
        // Unlike GetTypeList, the matching rows are appended to dataOut with no ordering, no
        // search text filter and no seeding.
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", getCorpNo());
        if (headIn.hasValue("Code_"))
            f.byField("Code_", headIn.getString("Code_"));
        if (headIn.hasValue("PCode_"))
            f.byField("PCode_", headIn.getString("PCode_"));
        if (headIn.hasValue("Level_"))
            f.byField("Level_", headIn.getInt("Level_"));
        f.add("select * from ObjType");

        MysqlQuery cdsTmp = f.open();
        dataOut().appendDataSet(cdsTmp);
        return true;
    }

    // 取得下一类别代码

    public String GetNewObjCode(String pcode) throws DataValidateException {
        // The largest sibling code under pcode decides the next code. Children made by this method
        // all have the parent's length plus four, so the string maximum matches the numeric one.
        SqlText sqlText = new SqlText(SqlServerType.Mysql);
        sqlText.add("select max(Code_) as MaxCode_ from %s", "ObjType");
        sqlText.addWhere().eq("CorpNo_", getCorpNo()).eq("PCode_", pcode).build();
        MysqlQuery query = new MysqlQuery(this);
        query.add(sqlText.text());
        query.open();
        String maxCode = query.getString("MaxCode_");
        // The last four characters are read as a number, falling back to 0 when they do not parse.
        // For example, a maximum of 10010007 gives 7 and the result is 10010008, and a next
        // sequence of 123 becomes 0123 once the 000 prefix is cut back to four digits.
        int acode = Utils.strToIntDef(Utils.copy(maxCode, maxCode.length() - 3, 4), 0);
        // 9999 is the last sequence that fits in four digits, so a full parent refuses further
        // children.
        if (acode >= 9999)
            throw new DataValidateException("\u540c\u4e00\u4e2a\u5206\u7c7b\u4e0b\uff0c\u6700\u591a\u53ea\u5141\u8bb89999\u4e2a\u5b50\u5206\u7c7b\uff01");
        // 补足4位序号
        String newcode = ("000" + Utils.intToStr(acode + 1));
        // 返回
        return pcode + Utils.copy(newcode, newcode.length() - 3, 4);
    }

    // 父类别的子类个数递增／递减
    private void updateChildren(String pcode, int increase) throws DataValidateException {
        // Adjusts the parent's Children_ by increase, which is 1 from Append and -1 from
        // deleteItem.
        var entity = EntityOne.open(this, ObjectTypeEntity.class, pcode);
        if (entity.isPresent()) {
            entity.update(item -> item.setChildren_(item.getChildren_() + increase));
        } else {
            // A missing parent is accepted only when it is one of the five roots. The root is
            // seeded on the spot with Children_ 0 before the change is applied, and any other
            // missing parent throws.
            switch (pcode) {
                case "1001":
                    addItem("1001", "\u6240\u6709\u5ba2\u6237");
                    break;
                case "1002":
                    addItem("1002", "\u6240\u6709\u4f9b\u5e94\u5546");
                    break;
                case "1003":
                    addItem("1003", "\u6240\u6709\u5546\u54c1");
                    break;
                case "1004":
                    addItem("1004", "\u6240\u6709\u5e10\u6237");
                    break;
                case "1005":
                    addItem("1005", "\u6240\u6709\u90e8\u95e8");
                    break;
                default:
                    throw new DataValidateException(String.format("\u6ca1\u6709\u627e\u5230\u7236\u5206\u7c7b: %s", pcode));
            }
            // The entity is reopened because the first lookup found nothing to update.
            EntityOne.open(this, ObjectTypeEntity.class, pcode)
                    .update(item -> item.setChildren_(item.getChildren_() + increase));
        }
    }

    // 载入一级分类
    private void addItem(String code, String name) {
        // orElseInsert writes a row only when no row with this code exists, so repeated seeding
        // leaves existing roots, their names and their counts untouched.
        EntityOne.open(this, ObjectTypeEntity.class, code).orElseInsert(item -> {
            item.setCorpNo_(getCorpNo());
            // Every caller here passes a four-character code, so the parent stays empty and Level_
            // is 0.
            if (code.length() == 4) {
                item.setPCode_("");
            } else {
                String pcode = Utils.copy(code, code.length() - 7, code.length() - 4);
                item.setPCode_(pcode);
            }
            item.setLevel_(0);
            item.setCode_(code);
            item.setName_(name);
            item.setChildren_(0);
        });
    }

    // 判断该属性下的商品是否引用过

    public boolean CheckPartUsed(String ACode) {
        // At most one PartInfo row is read, since only existence matters, and disabled parts count
        // as well.
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("ObjType_", ACode);
        f.setMaximum(1);
        f.add("select * from %s ", "PartInfo");
        f.open();

        return !f.dataSet().eof();
    }

    // 判断该属性下的帐户是否引用过

    public boolean CheckBankUsed(String ACode) {
        return false;
    }
}
