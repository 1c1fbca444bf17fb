/*
 * Serves BOM documents: it saves a document's header (BOMH) and its process route (BOML2), builds
 * print data by walking nested sub-BOMs, sums up a document's products as short text, and keeps
 * the process master (BOMProcess). Requests come in through the service's dataIn head and body,
 * and results go out through dataOut or a return value. ModifyBOMH_L2_body calls DownLoadBOMH_L2,
 * merges the incoming rows into dataOut by It_, loads the full merged list back into dataIn, and
 * then hands off to ModifyBOMH_L2. getBomDetailData and addBomList share one DataSet, which the
 * recursion fills in place.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.SecurityPolice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.AppDB;
import site.obvoro.common.core.entity.ProcessDetailEntity;
import site.obvoro.common.pdm.entity.BomProcessEntity;

/**
 * Prototype scope makes Spring build a fresh instance on every lookup, so request data held by one
 * call is never reused by the next.
 */
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-04-02")
public class TAppBOM extends CustomService {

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
}
