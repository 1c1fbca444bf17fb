/*
 * Manages bill-of-materials (BOM) data. It edits and deletes manufacturing formula records, and
 * builds an accessory detail report from BOM body and level-one material rows. It also imports a
 * packaging BOM from uploaded lines, reverts a document's status, and lists a part's BOM material
 * lines with stock levels. Each public method takes a handle and request data, checks required
 * fields first and throws DataValidateException or DataQueryException on bad or missing data. The
 * import runs in one Transaction: it creates head, body, process and material rows in that order
 * and commits only when every input line resolved to a part.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.ui.plugins.PluginsImpl;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.options.corp.AllowDiyPartCode;
import site.obvoro.common.core.entity.BomL1Entity;
import site.obvoro.common.core.entity.Bomb;
import site.obvoro.common.core.entity.Bomh;
import site.obvoro.common.core.entity.MaterialCalculate;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.stock.bo.GetStockTotal;

@Component
@Scope("prototype")
@LastModified(main = "张三", name = "张三", date = "2024-04-02")
public class TAppBOM extends CustomService {

    /**
     * Plugin hook signature that receives the handle and the data set after a level-one BOM
     * download.
     */
    public interface TAppBOM_DownloadBOMH_L1Impl extends PluginsImpl {

        void DownloadBOMH_L1_afterPost(IHandle handle, DataSet dataSet);
    }

    /**
     * Plugin hook signature for processing import input; it may throw DataException to abort with
     * a data error.
     */
    public interface TAppBOM_batchImportBomImpl extends PluginsImpl {

        void batchImportBom_processDataIn(IHandle handle, DataSet dataSet)
                throws DataException;
    }

    /**
     * 保存计算公式数据(修改)
     *
     * @param headIn *
     *               UID_ 主键
     *               code_ 制造工艺代码
     *               name_ 制造工艺名称
     *               type_ 制造工艺类型
     *               formula_ 计算公式
     */
    public DataSet modifyFormula(IHandle handle, DataRow headIn) throws DataException {
        // name_ is not checked, so it may be saved empty; code_, type_ and formula_ must all be
        // present before the formula is checked.
        if (!headIn.hasValue("code_"))
            throw new DataValidateException("制造工艺代码不允许为空！");
        if (!headIn.hasValue("type_"))
            throw new DataValidateException("制造工艺类型不允许为空！");
        if (!headIn.hasValue("formula_"))
            throw new DataValidateException("计算公式不允许为空！");

        // 校验计算公式
        calculateAssNum(headIn.getString("formula_"), "1", "1", "1");
        // 查找制造工艺代码，如果不同uid的代码相同，则校验失败
        EntityOne.open(handle, MaterialCalculate.class, where -> {
            where.eq("code_", headIn.getString("code_"));
            where.neq("UID_", headIn.getInt("UID_"));
        }).isPresentThrow(() -> new DataQueryException("制造工艺代码已存在，请重新填写！"));

        // The duplicate check above skips the record's own UID_, so resaving an unchanged code
        // passes; this second open loads that record and fails if the UID_ does not exist.
        EntityOne<MaterialCalculate> entity = EntityOne.open(handle, MaterialCalculate.class,
                        where -> where.eq("UID_", headIn.getInt("UID_")))
                .isEmptyThrow(() -> new DataQueryException("计算公式数据不存在，修改失败！"));

        entity.update(item -> {
            item.setCode_(headIn.getString("code_"));
            item.setName_(headIn.getString("name_"));
            // type_ is read as a MaterialCalculate.ProductTypeEnum, so the request must carry a
            // value that maps onto that enum.
            item.setType_(headIn.getEnum("type_", MaterialCalculate.ProductTypeEnum.class));
            item.setFormula_(headIn.getString("formula_"));
            // Audit fields are stamped with the caller's user code and the current time on every
            // modification.
            item.setUpdate_user_(handle.getUserCode());
            item.setUpdate_date_(new Datetime());
        });

        // Returns the data set behind the updated entity, flagged as successful.
        return entity.dataSet().setOk();
    }

    /**
     * 删除计算公式数据
     *
     * @param headIn *
     *               UID_ 主键
     */
    public boolean deleteFormula(IHandle handle, DataRow headIn) throws DataException {
        // Only UID_ is required here; a record that is not found raises a query error rather than
        // returning false, so the method only ever returns true.
        if (!headIn.hasValue("UID_"))
            throw new DataValidateException("主键UID不允许为空！");

        EntityOne<MaterialCalculate> entity = EntityOne.open(handle, MaterialCalculate.class,
                where -> where.eq("UID_", headIn.getString("UID_")))
                .isEmptyThrow(() -> new DataQueryException("计算公式数据不存在，删除失败！"));

        entity.delete();
        return true;
    }

    /**
     * 装机材料配件明细表
     */
    public DataSet getReportData2(IHandle handle, DataRow headIn) throws DataException {
        // TBNo_ holds one or more document numbers separated by commas; for example, "A1,A2" gives
        // two passes of the loop below.
        String[] array = headIn.getString("TBNo_").split(",");
        // Materials whose Class2_ is one of these three categories are left out of the report.
        List<String> classList = Arrays.asList("部件", "包材", "包材（纸品）");
        // Each entry joins a product's description prefix and its spec with a backtick, so both
        // travel in one set element; they are split apart again when the head is filled.
        Set<String> parts = new HashSet<>();
        // Groups report rows by the material's Class2_, with one DataSet per category shared
        // across all documents.
        Map<String, DataSet> map = new HashMap<>();
        for (String tbNo : array) {
            EntityMany<Bomb> entity = EntityMany.open(handle, Bomb.class,
                            where -> where.eq("TBNo_", tbNo))
                    .isEmptyThrow(() -> new DataQueryException("未找到对应的bom表"));
            // Only the first body row of each document supplies the finished product.
            Bomb bomb = entity.get(0);
            String partCode = bomb.getPartCode_();
            PartinfoEntity materEntity = EntityOne.open(handle, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new DataQueryException(String.format("未找到【%s】对应的商品信息！", partCode)))
                    .get();
            String desc = materEntity.getDesc_();
            // Only the text before the first slash of the product description is kept; for
            // example, "Fan/White" contributes "Fan".
            String[] materArray = desc.split("/");
            parts.add(materArray[0] + "`" + materEntity.getSpec_());

            EntityMany<BomL1Entity> entityBomL1 = EntityMany.open(
                    handle, BomL1Entity.class, tbNo);
            for (BomL1Entity bomL1Entity : entityBomL1) {
                String materPart = bomL1Entity.getPartCode_();
                PartinfoEntity partinfoEntity = EntityOne.open(handle, PartinfoEntity.class, materPart)
                        .isEmptyThrow(() -> new DataQueryException(String.format("未找到【%s】对应的材料商品信息！", materPart)))
                        .get();
                if (classList.contains(partinfoEntity.getClass2_()))
                    continue;

                DataSet data = new DataSet();
                // A category that has already been seen gets its rows appended to its existing
                // set, so It_ keeps counting across documents; a second material of the same
                // Class2_ gets It_ 2.
                if (map.containsKey(partinfoEntity.getClass2_())) {
                    data = map.get(partinfoEntity.getClass2_());
                } else {
                    data = new DataSet();
                }
                data.append();
                data.setValue("Code", partinfoEntity.getCode_());
                data.setValue("It_", data.recNo());
                data.setValue("Desc_", partinfoEntity.getDesc_());
                data.setValue("Spec_", partinfoEntity.getSpec_());
                data.setValue("Num_", bomL1Entity.getAssNum_());
                data.setValue("BaseNum_", bomL1Entity.getBaseNum_());
                data.setValue("Color_", "");
                data.setValue("UpdateDate_", bomL1Entity.getUpdateDate_());
                data.setValue("Remark_", bomL1Entity.getRemark_());
                // Product_ holds the full description of the document's product and later decides
                // the row order within each category.
                data.setValue("Product_", materEntity.getDesc_());

                map.put(partinfoEntity.getClass2_(), data);
            }
        }

        DataSet dataOut = new DataSet();
        DataRow head = dataOut.head();
        for (String partInfo : parts) {
            String[] arrayPart = partInfo.split("`");
            head.setValue("Desc_", arrayPart[0]);
            // Spec_ falls back to an empty string when nothing follows the backtick; for example,
            // an entry "Fan`" splits into one element.
            if (arrayPart.length > 1)
                head.setValue("Spec_", arrayPart[1]);
            else
                head.setValue("Spec_", "");
            head.setValue("Color_", "");
        }

        // Each category's rows are tagged with their Class2_, sorted by Product_ and appended in
        // HashMap iteration order, which is not fixed.
        for (Map.Entry<String, DataSet> entry : map.entrySet()) {
            DataSet dataSet = entry.getValue();
            dataSet.forEach(item -> item.setValue("Class2_", entry.getKey()));
            dataSet.setSort("Product_ ASC");
            dataOut.appendDataSet(dataSet);
        }

        return dataOut.setOk();
    }

    /**
     * The head supplies the product part code. Each record of dataIn is one packaging material
     * line carrying Code_ or Name_ plus Spec_, along with LAssNum_, Remark_, SupName_ and It_.
     */
    public DataSet batchImportBom_204017_2(IHandle handle, DataSet dataIn) throws DataException {
        DataSet dataOut = new DataSet();

        // All inserts share this transaction; returning before the commit in the error branch
        // leaves them uncommitted.
        try (Transaction tx = new Transaction(handle)) {
            DataRow headIn = dataIn.head();
            String partCode = headIn.getString("PartCode_");
            DataValidateException.stopRun("部件料号不允许为空！", Utils.isEmpty(partCode));
            EntityOne.open(handle, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new DataQueryException("部件商品 %s 不存在！", partCode));
            // The new document number feeds createH, createB and createL2 in that order. The body
            // row holds the part, and the single process is named 包装, which every material line
            // below refers to through ProcName_.
            String tbNo = createH("");
            DataSet dsB = new DataSet();
            dsB.append().setValue("PartCode_", partCode);
            createB(tbNo, dsB);

            DataSet dsL2 = new DataSet();
            dsL2.append().setValue("ProcName_", "包装");
            createL2(tbNo, dsL2);

            // Enabled suppliers (Disable_ = 0) are indexed by both short name and code, so
            // SupName_ may hold either.
            Map<String, SupInfoEntity> sup = new HashMap<>();
            EntityQuery.findMany(this, SupInfoEntity.class, where -> {
                        where.eq("Disable_", 0);
                    })
                    .forEach(item -> {
                        sup.put(item.getShortName_(), item);
                        sup.put(item.getCode_(), item);
                    });
            DataSet dsL1 = new DataSet();
            while (dataIn.fetch()) {
                // 如果料号不为空，表示用料号读取
                String code = dataIn.getString("Code_");
                // When Code_ is given, the part is looked up by code alone; otherwise it is looked
                // up by trimmed Name_ and Spec_ together.
                Set<PartinfoEntity> partMany = EntityQuery.findMany(handle, PartinfoEntity.class, where -> {
                    if (!Utils.isEmpty(code)) {
                        where.eq("Code_", code);
                    } else {
                        where.eq("Desc_", dataIn.getString("Name_").trim());
                        where.eq("Spec_", dataIn.getString("Spec_").trim());
                    }
                });
                // A line without a code that matches nothing is recorded as a message in dataOut
                // and skipped; no part is created for it.
                if (partMany.isEmpty() && Utils.isEmpty(code)) {
                    String descSpec = dataIn.getString("Name_") + "-" + dataIn.getString("Spec_");
                    dataOut.append();
                    dataOut.setValue("msg", String.format("序号 %s 商品 %s 不存在！", dataIn.getInt("It_"),
                            Utils.isEmpty(code) ? descSpec : code));
                    continue;
                }
                // Reaching here means Code_ was given but not found. The part is created only when
                // the AllowDiyPartCode option is on; otherwise the whole import stops.
                if (partMany.isEmpty()) {
                    DataValidateException.stopRun("手动录入商品编号已关闭，请前往系统设置开启！", !AllowDiyPartCode.isOn(this));
                    // 没找到就帮其进行资料建档
                    PartinfoEntity part = new PartinfoEntity();
                    part.setCode_(code);
                    // New parts get fixed defaults: the paper packaging category, a purchased
                    // source, the material warehouse and the unit PCS.
                    part.setBrand_("示例品牌");
                    part.setSpec_(dataIn.getString("Spec_"));
                    part.setDesc_(dataIn.getString("Name_"));
                    part.setClass1_("原材料类");
                    part.setClass2_("包材（纸品）");
                    part.setClass3_("配件盒");
                    part.setEnDesc_(dataIn.getString("Name_"));
                    part.setPartSource_(PartinfoEntity.PartSourceEnum.外购件);
                    part.setCWCode_("材料仓");
                    part.setUnit_("PCS");
                    String supName = dataIn.getString("SupName_");
                    if (!Utils.isEmpty(supName)) {
                        // An unknown supplier name or code aborts the whole import instead of
                        // being reported for that line only.
                        DataValidateException.stopRun(String.format("厂商简称或代码 %s 不存在！", supName), !sup.containsKey(supName));
                        part.setSupCode_(sup.get(supName).getCode_());
                    }
                    var dataRow = new DataRow().loadFromEntity(part);
                    // The part is registered through the local stock service call, and a failure
                    // aborts with that call's message. On success the entity joins partMany so the
                    // code below can use it.
                    var svr = StockServices.TAppPartStock.Append.callLocal(this, dataRow); //新增部件材料资料
                    if (svr.isFail())
                        throw new DataValidateException(String.format("部件材料资料添加失败，原因：%s", svr.message()));
                    partMany.add(part);
                }
                // Only the first element the set yields is used when several parts share a name
                // and spec.
                PartinfoEntity part = partMany.iterator().next();
                dsL1.append();
                dsL1.setValue("Unit_", part.getUnit_());
                dsL1.setValue("ProcName_", "包装");
                dsL1.setValue("LPartCode_", part.getCode_());
                dsL1.setValue("AssNum_", dataIn.getDouble("LAssNum_"));
                // Each line gets base quantity 1 and no loss, so LAssNum_ is the usage per
                // product; none is marked as main material.
                dsL1.setValue("BaseNum_", 1);
                dsL1.setValue("LoseRate_", 0);
                dsL1.setValue("FixedLoss_", 0);
                dsL1.setValue("MainMaterial_", false);
                dsL1.setValue("Remark_", dataIn.getString("Remark_"));
            }
            // Material rows are written only if at least one line resolved.
            if (!dsL1.eof())
                createL1(tbNo, dsL1, false);
            // Any recorded missing part turns the response into an error and skips the commit,
            // even if other lines resolved. On success the new number is returned in the head as
            // TBNos.
            if (!dataOut.eof())
                return dataOut.setError();
            else
                dataOut.head().setValue("TBNos", tbNo);
            tx.commit();
        }
        return dataOut.setOk();
    }


    /**
     * 撤销单据：已生效的单据不允许撤销，否则将状态改回 0
     *
     * @param handle 服务句柄
     * @param headIn 请求数据 TBNo_ 单据编号
     * @return 撤销成功返回 true
     */

    @DataValidate(value = "TBNo_", name = "单据编号")
    public boolean updateFlowH_B(IHandle handle, DataRow headIn) throws DataException {
        // The workflow call runs with this number before the document is loaded and its status
        // checked.
        String tbNo = headIn.getString("TBNo_");
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        var one = EntityOne.open(handle, Bomh.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));

        Bomh entity = one.get();
        // Any status other than 1, including one that is already 0, is written back as 0.
        if (entity.getStatus_().intValue() == 1) {
            throw new DataValidateException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        one.update(item -> item.setStatus_(0));
        return true;
    }
    /**
     * 获取 bom 表数据
     *
     * @param handle     服务句柄
     * @param headIn 所有参数明细如下：
     *                   part_code_ 部件代码
     * @return 以 DataSet 返回结果集
     */
    public DataSet getBomByPartCode(IHandle handle, DataRow headIn) {
        // Without part_code_, an empty successful data set is returned and no query runs.
        String partCode = headIn.getString("part_code_");
        DataSet dataOut = new DataSet();
        if (Utils.isEmpty(partCode))
            return dataOut.setOk();

        BuildQuery query = new BuildQuery(handle);
        query.byField("a.CorpNo_", handle.getCorpNo());
        query.byField("a.PartCode_", partCode);
        // Only rows with Final_ set are listed, and only from documents whose head CusCode_ is
        // blank after trimming.
        query.byField("b.Final_", true);
        query.byParam("ltrim(rtrim(h.CusCode_))=''");
        query.add("select h.TBNo_,b.PartCode_,b.AssNum_,b.BaseNum_,b.LoseRate_,b.FixedLoss_,b.ProcCode_,b.MainMaterial_,");
        query.add("pi.Unit_,b.Genre_,h.CusCode_,b.Remark_,b.Select_,pi.Brand_,pi.Code_,pi.Desc_,pi.BoxUnit_,pi.BoxNum_,");
        query.add("b.BaseNum_,b.AssNum_,b.LoseRate_");
        query.add("from %s a", "BOMB");
        // Alias a is the BOM body row matching the part, b the level-one materials of the same
        // document, h its head, and pi the material's part record.
        query.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH");
        query.add("inner join %s pi on a.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        query.openReadonly();
        dataOut = query.dataSet();

        while (dataOut.fetch()) {
            // Stock_ is added to each row from GetStockTotal using the material code.
            var avaiNum = GetStockTotal.getStockNum(handle, handle.getCorpNo(), dataOut.getString("Code_"));
            dataOut.setValue("Stock_", avaiNum);
            // AssNum_ is replaced with the effective usage per unit, AssNum_ / BaseNum_ × (1 +
            // LoseRate_); for example, 3 / 2 × (1 + 0.1) = 1.65.
            double assNum = dataOut.getDouble("AssNum_") / dataOut.getDouble("BaseNum_") * (1 + dataOut.getDouble("LoseRate_"));
            dataOut.setValue("AssNum_", assNum);
        }
        return query.dataSet().setOk();
    }

    /**
     * Standalone entry point that passes this class to ServiceSign.buildSourceCode; it runs apart
     * from the service methods.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppBOM.class);
    }
}
