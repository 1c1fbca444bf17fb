/*
 * Maintains the per-corporation major-class records in `codeclass` and each class's material list
 * in `code_class_inventory`, whose part codes join to `PartInfo`. Each public method reads its
 * parameters from the `dataIn()` head (plus the `dataIn` rows for saving and importing), limits
 * every query to `getCorpNo()`, and writes results into `dataOut()`. Validation failures are
 * reported by throwing exceptions. The exception is the permission check in `modifyCodeClass`,
 * which returns `fail()`. `modifyCodeClass` and `importMaterial` write the material list with
 * `Type_` 0 inside a `Transaction` whose commit runs only after every row has been posted.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.SecurityPolice;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.CodeclassEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;

/**
 * Prototype scope makes Spring create a new instance each time the bean is retrieved, rather than
 * sharing one instance.
 */
@Description("自动编码相关")
@Component
@Scope("prototype")
public class SvrCodeClass extends CustomService {

    /**
     * Every search is limited to the caller's corporation; the optional filters add to that limit.
     * If nothing matches, an empty dataset is appended and the method still returns true.
     */
    public boolean search() {
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = dataIn().head();

        f.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("Code_")) {
            f.byField("Code_", headIn.getString("Code_"));
        }
        if (headIn.hasValue("Name_")) {
            f.byLink(new String[] { "Name_" }, headIn.getString("Name_"));
        }
        // `SearchText_` is matched against both `Code_` and `Name_`, so "ab" can hit either
        // column; unlike `Name_`, it is trimmed first.
        if (headIn.hasValue("SearchText_")) {
            f.byLink(new String[] { "Code_", "Name_" }, headIn.getString("SearchText_").trim());
        }
        f.add("select * from %s", "codeclass");
        f.open();

        dataOut().appendDataSet(f.dataSet());
        return true;
    }

    // 下载大类
    public boolean download() throws DataValidateException {
        // Returns a single class header: all its columns, plus display names resolved from the
        // approver and updater user codes.
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        // Only an empty code is rejected here; a code that is missing from the table is caught
        // afterwards by the `eof` check.
        DataValidateException.stopRun("大类代码不允许为空！", "".equals(code));
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "codeclass");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), code);
        ds.open();
        if (ds.eof()) {
            throw new DataValidateException(String.format("大类代码%s不存在！", code));
        }
        dataOut().head().copyValues(ds.current());

        String updateUser = ds.getString("UpdateUser_");
        // `UpdateName` and `AppName` are output-only fields; they are not columns of `codeclass`.
        dataOut().head().setValue("UpdateName", UserList.getName(updateUser));

        String appUser = ds.getString("AppUser_");
        dataOut().head().setValue("AppName", UserList.getName(appUser));

        return true;
    }

    // 增加大类
    public boolean append() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // The code is trimmed before the empty check, so "  " is rejected, and the trimmed value
        // becomes the key. The name is not trimmed.
        String code = headIn.getString("Code_").trim();
        DataValidateException.stopRun("大类代码不允许为空！", "".equals(code));
        String name = headIn.getString("Name_");
        DataValidateException.stopRun("大类名称不允许为空！", "".equals(name));

        // `isPresentThrow` rejects a duplicate code before `orElseInsert` runs, so an existing
        // class is never overwritten by an append.
        EntityOne.open(this, CodeclassEntity.class, code)
                .isPresentThrow(() -> new DataValidateException(String.format("大类代码%s已存在，请重新输入！", code)))
                .orElseInsert(item -> {
                    item.setCorpNo_(this.getCorpNo());
                    item.setCode_(code);
                    item.setName_(headIn.getString("Name_"));
                    item.setMaxLength_(headIn.getInt("MaxLength_"));
                    item.setFlowLen_(headIn.getInt("FlowLen_"));
                    // New classes always start not final; only `updateFinal` changes the flag.
                    item.setFinal_(false);
                });

        // The trimmed code is echoed back so the caller knows the exact key that was stored.
        dataOut().head().setValue("Code_", code);
        return true;
    }

    // 修改大类
    public boolean modify() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        // The `delete` head field only controls whether the material-list check below runs; the
        // method then goes on to the update in either case.
        String delete = headIn.getString("delete");

        DataValidateException.stopRun("大类代码不允许为空！", "".equals(code));
        String name = headIn.getString("Name_");
        DataValidateException.stopRun("大类名称不允许为空！", "".equals(name));

        // This check has no `Type_` filter, so material-list rows of any type block it.
        if ("delete".equals(delete)) {
            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select * from %s", "code_class_inventory");
            ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), code);
            ds.open();
            if (!ds.eof()) {
                throw new DataValidateException("材料清单不为空，不允许删除！");
            }
            ds.clear();
        }

        // Only `Name_`, `MaxLength_` and `FlowLen_` are changed; `Final_` and the other columns
        // keep their stored values.
        EntityOne.open(this, CodeclassEntity.class, code)
                .isEmptyThrow(() -> new DataValidateException(String.format("大类代码%s不存在，无法修改！", code)))
                .update(item -> {
                    item.setName_(headIn.getString("Name_"));
                    item.setMaxLength_(headIn.getInt("MaxLength_"));
                    item.setFlowLen_(headIn.getInt("FlowLen_"));
                });
        return true;
    }

    // 删除大类
    public boolean delete() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("大类代码不允许为空！", "".equals(code));
        // A class cannot be deleted while any material-list row of any `Type_` refers to it. This
        // is stricter than `importMaterial`, which looks only at `Type_` 0.
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "code_class_inventory");
        ds.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(), code);
        ds.open();
        if (!ds.eof()) {
            throw new DataValidateException("材料清单不为空，不允许删除！");
        }
        ds.clear();

        EntityOne.open(this, CodeclassEntity.class, code)
                .isEmptyThrow(() -> new DataValidateException(String.format("大类代码%s不存在！", code)))
                .delete();
        return true;
    }

    // 是否完结
    public boolean updateFinal() throws DataValidateException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("大类代码不允许为空！", "".equals(code));
        // Only `Final_` is written; the class must already exist.
        boolean fnl = headIn.getBoolean("Final_");

        EntityOne.open(this, CodeclassEntity.class, code)
                .isEmptyThrow(() -> new DataValidateException(String.format("大类代码%s不存在！", code)))
                .update(item -> item.setFinal_(fnl));
        return true;
    }

    //下载大类
    @DataValidate(value = {"Code_"})
    public boolean downloadCodeClass() throws DataValidateException {
        // `f1` fetches at most one header row. `f2` lists the material rows of the requested
        // `type`, joined to `PartInfo` for description, specification, supplier and BOM level.
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        String code = dataIn().head().getString("Code_");
        int type = dataIn().head().getInt("type");

        f1.byField("CorpNo_", this.getCorpNo());
        f1.byField("Code_", code);
        f1.setMaximum(1);
        f1.add("select * from %s ", "codeclass");
        f1.open();

        if (f1.dataSet().eof()) {
            throw new DataValidateException(String.format("大类代码 %s 不存在！", code));
        }
        dataOut().head().copyValues(f1.dataSet().current());
        f2.byField("c.CorpNo_", this.getCorpNo());
        f2.byField("c.Code_", code);
        f2.byField("c.Type_", type);
        f2.add("select p.Desc_,p.Spec_,p.ReadmeUrl_,p.SupCode_,");
        f2.add("c.CorpNo_,c.Code_,p.BomLevel_,");
        f2.add("c.It_,c.ProcCode_,c.PartCode_,c.AssNum_,c.BaseNum_,c.Unit_,");
        f2.add("c.LoseRate_,c.Remark_,c.Final_,c.MainMaterial_,c.AppUser_,c.AppDate_,");
        f2.add("c.UpdateUser_,c.UpdateDate_,c.Type_");
        f2.add("from %s c ", "code_class_inventory");
        // Because this is an inner join, material rows whose `PartCode_` has no `PartInfo` record
        // are left out of the result.
        f2.add("inner join %s p on c.CorpNo_=p.CorpNo_ and c.PartCode_=p.Code_ ", "PartInfo");
        f2.open();

        // `appendDataSet` returns the output dataset, so the loop below enriches the rows the
        // caller will receive.
        DataSet dataOut = dataOut().appendDataSet(f2.dataSet());
        // Process and supplier names are looked up through caches that are created once before the
        // loop, rather than querying once per row.
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
        // `first()` repositions the dataset so that `fetch()` visits each appended row once.
        dataOut.first();
        while (dataOut.fetch()) {
            // 审核人
            String appUser = dataOut.getString("AppUser_");
            dataOut.setValue("AppName", UserList.getName(appUser));
            //更新人
            String updateUser = dataOut.getString("UpdateUser_");
            dataOut.setValue("UpdateName", UserList.getName(updateUser));
            // 供应商
            dataOut.setValue("SupName_", supList.getOrDefault(SupInfoEntity::getShortName_, dataOut.getString("SupCode_")));
            // 制程
            String procCode = dataOut.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("ProcName_", procName);

            // The numeric `Type_` is replaced by the label that `importMaterial` requires in its
            // `Type_` column, so a downloaded list has the shape the import accepts.
            dataOut.setValue("Type_", "大类");
        }
        return true;
    }

    // 保存大类
    public boolean modifyCodeClass() throws TBNoNotFindException, DataValidateException {
        // Without update rights, the method returns `fail()` before the transaction opens, so
        // nothing is written.
        if (!SecurityPolice.check(this, "make.base.data", "update")) {
            return fail("您没有编码大类维护表修改权限，无法修改材料清单！");
        }
        // `tx.commit()` is reached only when the header and every detail row have posted; any
        // exception leaves the try block without committing.
        try (Transaction tx = new Transaction(this)) {
            BuildQuery f1 = new BuildQuery(this);
            BuildQuery f2 = new BuildQuery(this);
            String code = dataIn().head().getString("Code_");
            // Only the `Type_` 0 material list is synchronised; rows of other types are neither
            // read nor deleted.
            int type = 0;
            if ("".equals(code)) {
                throw new DataValidateException("大类代码不允许为空！");
            }

            f1.byField("CorpNo_", this.getCorpNo());
            f1.byField("Code_", code);
            f1.setMaximum(1);
            f1.add("select * ");
            f1.add("from %s", "codeclass");
            f1.open();
            if (f1.dataSet().eof()) {
                throw new TBNoNotFindException(code);
            }
            f1.dataSet().edit();
            // Only incoming head values whose names exist among the `codeclass` fields are copied;
            // the updater stamp is then set.
            f1.dataSet().copyRecord(dataIn().head(), f1.dataSet().fields());
            f1.dataSet().setValue("UpdateUser_", getUserCode());
            f1.dataSet().setValue("UpdateDate_", new Datetime());
            f1.dataSet().post();
            // 获取明细表的信息
            f2.byField("CorpNo_", this.getCorpNo());
            f2.byField("Code_", code);
            f2.byField("Type_", type);
            f2.add("select * from %s", "code_class_inventory");
            f2.open();

            // First pass: delete stored rows whose `It_` is absent from `dataIn`. `next()` runs
            // only for kept rows, relying on `delete()` to move to the following row. Example:
            // stored 1, 2, 3 and incoming 1, 3 removes row 2.
            f2.dataSet().first();
            while (!f2.dataSet().eof()) {
                if (dataIn().locate("It_", f2.dataSet().getInt("It_"))) {
                    f2.dataSet().next();
                } else {
                    f2.dataSet().delete();
                }
            }
            // Second pass: upsert by `It_`. Continuing the example, incoming 1, 3, 4 edits rows 1
            // and 3 and appends row 4.
            dataIn().first();
            boolean existsMainMaterial = false; //是否存在主材
            while (!dataIn().eof()) {
                int It = dataIn().getInt("It_");
                if (f2.dataSet().locate("It_", It)) {
                    f2.dataSet().edit();
                } else {
                    f2.dataSet().append();
                }

                // At most one row may be the main material. With flags on the second and fifth
                // incoming rows, the fifth throws, and the transaction is left uncommitted.
                if (existsMainMaterial && dataIn().getBoolean("MainMaterial_")) {
                    throw new DataValidateException("材料清单中只允许一个材料为主材！");
                }
                if (dataIn().getBoolean("MainMaterial_")) {
                    existsMainMaterial = true;
                }

                f2.dataSet().copyRecord(dataIn().current(), f2.dataSet().fields());
                // `CorpNo_`, `Code_` and `Type_` are forced after `copyRecord`, so incoming values
                // cannot move a row to another corporation, class or type.
                f2.dataSet().setValue("CorpNo_", this.getCorpNo());
                f2.dataSet().setValue("Code_", code);
                f2.dataSet().setValue("Type_", 0);
                f2.dataSet().setValue("MainMaterial_", dataIn().getBoolean("MainMaterial_"));

                f2.dataSet().setValue("UpdateUser_", getUserCode());
                f2.dataSet().setValue("UpdateDate_", new Datetime());
                f2.dataSet().post();
                dataIn().next();
            }
            tx.commit();
        }
        return true;
    }

    // 读取大类及按料品分类、品名、规格排序的材料清单
    public boolean getSortData() throws TBNoNotFindException {
        // Returns the class header plus its `Type_` 0 material list. A class that does not exist
        // raises `TBNoNotFindException`.
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_");
        int type = 0; // 材料清单类别
        MysqlQuery cdsTranH = new MysqlQuery(this);
        cdsTranH.add("select * from %s where CorpNo_='%s' and Code_='%s'",
                "codeclass", getCorpNo(), code);
        cdsTranH.open();
        if (cdsTranH.eof()) {
            throw new TBNoNotFindException(code);
        }
        dataOut().head().copyValues(cdsTranH.current());
        MysqlQuery cdsTranB = new MysqlQuery(this);
        cdsTranB.add("select c.* from %s c", "code_class_inventory");
        cdsTranB.add("inner join %s p on c.CorpNo_=p.CorpNo_ and c.PartCode_=p.Code_", "PartInfo");
        cdsTranB.add("where c.CorpNo_='%s' and c.Code_='%s' and c.Type_ = '%s'", getCorpNo(), code, type);
        // Converting to gbk makes the Chinese class, description and specification text sort in
        // GBK character order, rather than by the column's own collation.
        cdsTranB.add("order by convert(p.Class1_ using gbk),convert(p.Class2_ using gbk),convert(p.Class3_ using gbk),");
        cdsTranB.add("convert(p.Desc_ using gbk),convert(p.Spec_ using gbk)");
        cdsTranB.open();
        dataOut().appendDataSet(cdsTranB);

        return true;
    }

    //导入材料清单
    public boolean importMaterial() throws DataValidateException, PartNotFindException {
        DataRow headIn = dataIn().head();
        String code = headIn.getString("Code_"); //大类代码
        int typeCode = 0;

        // `Utils.isEmpty` is used for the emptiness test here, unlike the other methods, which
        // compare with "".
        DataValidateException.stopRun("大类代码不允许为空！", Utils.isEmpty(code));

        // 确保大类维护表的材料清单是空的。
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "code_class_inventory");
        ds.add("where CorpNo_='%s' and Code_='%s' and Type_ = %s", getCorpNo(), code, typeCode);
        ds.open();
        if (!ds.eof()) {
            throw new DataValidateException(String.format("编码大类维护表 %s 当前材料清单不为空，不允许导入！", code));
        }

        DataSet dataIn = dataIn();
        // An import with no rows is rejected before the transaction starts.
        DataValidateException.stopRun("导入数据为空，无法执行！", dataIn.eof());

        try (Transaction tx = new Transaction(this)) {
            // The map goes from process name to code; if two processes share a name, the one
            // loaded later wins.
            Map<String, String> process = new HashMap<>();
            EntityQuery.findMany(this, BomProcessEntity.class)
                    .forEach(entity -> process.put(entity.getName_(), entity.getCode_()));

            MysqlQuery cdsTmp = new MysqlQuery(this);

            dataIn.first();
            while (dataIn.fetch()) {
                String partCode = dataIn.getString("PartCode_");
                String desc = dataIn.getString("Desc_");
                String spec = dataIn.getString("Spec_");
                String type = dataIn.getString("Type_");

                // Each row must carry the same type label that `downloadCodeClass` writes into
                // `Type_`.
                if (!"大类".equals(type)) {
                    throw new DataValidateException(String.format("%s 当前材料清单类别必须为大类！", code));
                }

                // 料号或品名规格需要必须填写一项，料号优先
                if (!Utils.isEmpty(partCode)) {
                    cdsTmp.clear();
                    cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'",
                            "PartInfo", getCorpNo(), partCode);
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new PartNotFindException(partCode);
                    }
                } else {
                    cdsTmp.clear();
                    cdsTmp.add("select * from %s", "PartInfo");
                    cdsTmp.add("where CorpNo_='%s' and Desc_='%s' and Spec_='%s'", getCorpNo(), desc, spec);
                    cdsTmp.openReadonly();
                    if (cdsTmp.eof()) {
                        throw new DataValidateException(String.format("品名规格[%s,%s]在系统中不存在对应料号", desc, spec));
                    }
                    partCode = cdsTmp.getString("Code_");
                }
                // The unit always comes from the matched `PartInfo` row, never from the import
                // data.
                String unit = cdsTmp.getString("Unit_");

                String procName = dataIn.getString("ProcName_");
                if (Utils.isEmpty(procName)) {
                    throw new DataValidateException("制程不允许为空！");
                }
                // Process names must match exactly; a name that is missing or unknown aborts the
                // whole import.
                String procCode = process.get(procName);
                if (Utils.isEmpty(procCode)) {
                    throw new DataValidateException(String.format("制程 %s 在系统中不存在对应代码！", procName));
                }

                ds.append();
                ds.setValue("CorpNo_", this.getCorpNo());
                ds.setValue("Code_", code);
                // `It_` takes the row's position in the import data, so the item order follows the
                // import order.
                ds.setValue("It_", dataIn.recNo());
                ds.setValue("PartCode_", partCode);
                ds.setValue("ProcCode_", procCode);
                ds.setValue("Unit_", unit);
                ds.setValue("AssNum_", dataIn.getDouble("AssNum_"));
                ds.setValue("BaseNum_", dataIn.getDouble("BaseNum_"));
                ds.setValue("LoseRate_", dataIn.getDouble("LoseRate_"));
                // Imported rows start not final; `MainMaterial_` is not set by the import.
                ds.setValue("Final_", false);
                ds.setValue("Remark_", dataIn.getString("Remark_"));
                ds.setValue("Type_", typeCode);
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.setValue("AppUser_", this.getUserCode());
                ds.setValue("AppDate_", new Datetime());
                ds.post();
            }
            // Reached only after every row has been validated and posted; any exception thrown for
            // any row skips the commit.
            tx.commit();
        }
        return true;
    }
}
