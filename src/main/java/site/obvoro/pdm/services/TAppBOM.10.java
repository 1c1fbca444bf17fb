/*
 * Imports bills of materials (BOMs) from uploaded rows, revokes effective ones, and walks their
 * material trees. batchImportBom lets plugins adjust the input first. It then groups rows by
 * manage number into a header plus part, material and process detail sets, all inside one
 * transaction. saveLPartInfo registers missing material or part records through the stock append
 * service. getFormula and calculateAssNum together supply formula-based quantities. UpdateStatus0
 * and checkL1BOM act on finalized BOMs through the BOMB, BOML1 and PartInfo tables.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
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
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.options.corp.AllowDiyPartCode;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.FieldTypeEnum;
import site.obvoro.common.core.entity.MaterialCalculate;
import site.obvoro.common.func.MathUtil;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope makes the container hand out a fresh instance per lookup, so the dataIn and
 * dataOut state a call uses is not shared with other requests.
 */
@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-02")
public class TAppBOM extends CustomService {

    /**
     * 用户定义计算长宽高的算法
     */
    private double calculateAssNum(String formula, String length, String width, String height) throws DataValidateException {
        // A blank formula is rejected before any substitution, so the evaluator never receives an
        // empty expression.
        if (Utils.isEmpty(formula)) {
            throw new DataValidateException("材料用量计算公式不允许为空！");
        }
        // 长
        formula = formula.replaceAll(FieldTypeEnum.长.getField(), length);
        // 宽
        formula = formula.replaceAll(FieldTypeEnum.宽.getField(), width);
        // 高
        formula = formula.replaceAll(FieldTypeEnum.高.getField(), height);
        // 执行公式
        try {
            // Any evaluation failure is reported with the already substituted formula, so the
            // message shows the numbers that were plugged in.
            return MathUtil.arithmetic(formula).doubleValue();
        } catch (Exception e) {
            throw new DataValidateException(String.format("表达式 %s 不正确，请检查！", formula));
        }
    }

    /**
     * Returns every material_calculate row of the current corp whose name_ equals pdCode and whose
     * type_ equals the enum's ordinal, so reordering ProductTypeEnum constants would change which
     * rows match.
     */
    private DataSet getFormula(String pdCode, MaterialCalculate.ProductTypeEnum type) throws DataQueryException {
        MysqlQuery values = new MysqlQuery(this);
        values.add("select * from %s", "material_calculate");
        SqlWhere wh = values.addWhere();
        wh.eq("corp_no_", this.getCorpNo()).eq("name_", pdCode);
        wh.eq("type_", type.ordinal()).build();
        values.open();
        // An empty result throws instead of returning an empty set, so callers can read the first
        // formula row without checking eof.
        if (values.eof()) {
            throw new DataQueryException(String.format("未找到【%s】相关的计算公式，请先维护材料用量计算公式！", pdCode));
        }
        return values;
    }

    private void saveLPartInfo(DataRow current, boolean isCharact) throws DataException {
        // Creating parts from imported codes depends on the corp option allowing hand-entered part
        // codes; when it is off the whole call fails even if the part already exists.
        boolean allowDiyPartCode = AllowDiyPartCode.isOn(this);
        if (!allowDiyPartCode) {
            throw new DataValidateException("手动录入商品编号已关闭，请前往系统设置开启！");
        }
        var option = EntityOne.open(this, PartinfoEntity.class, current.getString("LPartCode_"));
        // An existing part code is left untouched, so repeated imports of the same material do not
        // create duplicates or overwrite its data.
        if (option.isPresent()) {
            return;
        }
        DataSet ds_ = new DataSet();
        DataRow head = ds_.head();
        head.setValue("Code_", current.getString("LPartCode_"));
        head.setValue("Brand_", "示例品牌");
        head.setValue("Spec_", current.getString("LSpec_"));
        head.setValue("SupCode_", current.getString("SupCode_"));
        head.setValue("Remark_", current.getString("LBandRemark_"));
        // The order letter is upper-cased, so "a" and "A" pick the same branch.
        String order = current.getString("LPartOrder_").toUpperCase();
        if (isCharact) {
            // For characteristic materials, A and B differ only in Class2_, W becomes a self-made
            // semi-finished part without EnDesc_, and any other letter throws
            // IllegalArgumentException rather than a DataException.
            switch (order) {
                case "A" -> {
                    head.setValue("Desc_", current.getString("PartCode_") + "-" + current.getString("LDesc_"));
                    head.setValue("Class1_", "原材料类");
                    head.setValue("Class2_", "包材（纸品）");
                    head.setValue("Class3_", current.getString("LDesc_"));
                    head.setValue("EnDesc_", current.getString("LPartCode_") + "-" + current.getString("LPartOrder_"));
                    head.setValue("CWCode_", "材料仓");
                }
                case "B" -> {
                    head.setValue("Desc_", current.getString("PartCode_") + "-" + current.getString("LDesc_"));
                    head.setValue("Class1_", "原材料类");
                    head.setValue("Class2_", "包材");
                    head.setValue("Class3_", current.getString("LDesc_"));
                    head.setValue("EnDesc_", current.getString("LPartCode_") + "-" + current.getString("LPartOrder_"));
                    head.setValue("CWCode_", "材料仓");
                }
                case "W" -> {
                    head.setValue("Desc_", current.getString("LDesc_"));
                    head.setValue("Class1_", "半成品类");
                    head.setValue("Class2_", "五金包");
                    head.setValue("PartSource_", PartinfoEntity.PartSourceEnum.自制件);
                    head.setValue("CWCode_", "材料仓");
                }
                default -> throw new IllegalArgumentException("Unexpected value: " + order);
            }
        } else {
            // Non-characteristic rows always become self-made semi-finished components stored in
            // the semi-finished warehouse, typed by the Material column.
            head.setValue("Desc_", current.getString("LPartCode_") + "-" + current.getString("LDesc_"));
            head.setValue("Class1_", "半成品类");
            head.setValue("Class2_", "部件");
            head.setValue("EnDesc_", current.getString("LPartCode_") + "-" + current.getString("LPartOrder_"));
            head.setValue("PartType_", current.getString("Material"));
            head.setValue("PartSource_", PartinfoEntity.PartSourceEnum.自制件);
            head.setValue("CWCode_", "半成品仓");
        }
        // 这里调用了商品档案的append服务接口
        var svr = StockServices.TAppPartStock.Append.callLocal(this, ds_);
        // A failed append is rethrown as a validation error carrying the service message, so the
        // caller's transaction can roll back.
        if (svr.isFail()) {
            throw new DataValidateException(String.format("部件商品资料添加失败，原因：%s", svr.message()));
        }

    }

    public boolean batchImportBom() throws DataException {
        // All BOMs of one import share this transaction, and commit is reached only when every
        // manage number succeeded, so the import is all or nothing.
        try (Transaction tx = new Transaction(this)) {
            DataSet dataIn = this.dataIn();
            // 插件处理 in
            List<TAppBOM_batchImportBomImpl> plugins = PluginsFactory.getPluginsList(this, TAppBOM_batchImportBomImpl.class);
            // Plugins may rewrite dataIn in place before grouping, so anything they add or remove
            // affects which BOMs are built.
            if (!plugins.isEmpty()) {
                for (var item : plugins) {
                    item.batchImportBom_processDataIn(this, dataIn);
                }
            }

            List<DataRow> records = dataIn.records();
            // Manage numbers are de-duplicated in first-seen order, and that order sets the order
            // of the returned TBNos.
            List<String> manageNos = records.stream().map(item -> item.getString("ManageNo_")).distinct().collect(Collectors.toList());
            StringBuilder tbNos = new StringBuilder();
            StringBuilder errStr = new StringBuilder();
            // 以管理编号为单位创建BOM单据
            for (String manageNo : manageNos) {
                DataSet dsB = new DataSet();
                DataSet dsL1 = new DataSet();
                DataSet dsL2 = new DataSet();
                // Each manage number rescans dataIn from the top, because rows of different manage
                // numbers may be interleaved.
                dataIn.first();
                while (dataIn.fetch()) {
                    if (manageNo.equals(dataIn.getString("ManageNo_"))) {
                        // 半成品明细
                        if (!Utils.isEmpty(dataIn.getString("PartCode_")) &&
                                !dsB.locate("PartCode_", dataIn.getString("PartCode_"))) {
                            dsB.append();
                            dsB.setValue("PartCode_", dataIn.getString("PartCode_"));
                        }
                        // 材料明细
                        if (!Utils.isEmpty(dataIn.getString("LPartCode_"))) {
                            // Material lines are unique per material and process pair; a repeat
                            // keeps the first row's quantities, except for one corp number where
                            // AssNum_ adds up, e.g. 2 and 3 give 5.
                            if (!dsL1.locate("LPartCode_;ProcName_", dataIn.getString("LPartCode_"), dataIn.getString("ProcName_"))) {
                                dsL1.append();
                                dsL1.copyRecord(dataIn.current(), "LPartCode_", "Unit_", "ProcName_", "Genre_");
                                dsL1.setValue("AssNum_", dataIn.getDouble("AssNum_"));
                                dsL1.setValue("BaseNum_", dataIn.getDouble("BaseNum_"));
                                dsL1.setValue("LoseRate_", dataIn.getDouble("LoseRate_"));
                                dsL1.setValue("FixedLoss_", dataIn.getDouble("FixedLoss_"));
                                dsL1.setValue("AxleNum_", dataIn.getDouble("AxleNum_"));
                                dsL1.setValue("Remark_", dataIn.getString("Remark_"));
                                dsL1.setValue("MainMaterial_",dataIn.getBoolean("MainMaterial_"));
                            } else {
                                if ("214021".equals(getCorpNo())) {
                                    dsL1.setValue("AssNum_", dsL1.getDouble("AssNum_") + dataIn.getDouble("AssNum_"));
                                }
                            }
                            // 处理 L2 的资料
                            if (!Utils.isEmpty(dataIn.getString("TProcName_"))) {
                                // Process names are split on the full-width comma "，", so an ASCII
                                // comma stays part of a single name.
                                String[] procNameList = dataIn.getString("TProcName_").split("，");
                                for (String procName : procNameList) {
                                    if (!dsL2.locate("ProcName_", procName)) {
                                        dsL2.append();
                                        dsL2.setValue("ProcName_", procName);
                                    }
                                }
                            }
                            // Consumed rows are deleted so later manage numbers scan fewer rows.
                            dataIn.delete();
                        } else {
                            // A row with no material code aborts the whole import at once, before
                            // any header for that manage number is created.
                            throw new DataValidateException(String.format("管理编号 %s 存在材料清单料号为空，导入失败！", dataIn.getString("ManageNo_")));
                        }
                    }
                }
                // createH sits outside the try, so its failures stop the import immediately
                // instead of being collected.
                String tbNo = this.createH("", manageNo);
                try {
                    this.createB(tbNo, dsB);
                    this.createL1(tbNo, dsL1, false);
                    this.createL2(tbNo, dsL2);
                    tbNos.append(tbNo).append(",");
                } catch (DataException e) {
                    // Detail failures are collected per manage number so one message can report
                    // them all, and they are thrown after the loop.
                    errStr.append(String.format("管理编号 %s 错误: %s", manageNo, e.getMessage())).append("<br/>");
                }
            }
            if (!Utils.isEmpty(errStr.toString())) {
                throw new DataValidateException(errStr.toString());
            }
            // 去掉末尾的逗号
            if (tbNos.length() > 0) {
                // Drops the trailing comma, e.g. "A1,A2," becomes "A1,A2".
                dataOut().head().setValue("TBNos", tbNos.toString().substring(0, tbNos.toString().length() - 1));
            }
            tx.commit();
        }
        return true;
    }

    /**
     * 检查 L1 BOM 表
     *
     * @param items   部件编号
     * @param dataOut 检查结果
     */
    private void checkL1BOM(List<String> items, DataSet dataOut) {
        // Looks up finalized BOMs whose finished part is among items and lists their first-level
        // materials that have a PartSource_ of 1 or 2.
        BuildQuery builder = new BuildQuery(this);
        builder.byField("b.CorpNo_", this.getCorpNo());
        builder.byRange("b.PartCode_", items.toArray(new String[]{}));
        builder.byParam("b.Final_=1");
        builder.add("select l1.PartCode_,p.BomLevel_,p.Class1_,p.Class2_,p.Class3_,p.Desc_,p.Spec_,p.Unit_,p.DeptCode_");
        builder.add("from %s b", "BOMB");
        builder.add("inner join %s l1 on l1.CorpNo_=b.CorpNo_ and l1.TBNo_=b.TBNo_", "BOML1");
        builder.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and p.Code_=l1.PartCode_ and p.PartSource_ in (1,2)", "PartInfo");
        MysqlQuery result = builder.openReadonly();
        // No matching rows ends the recursion, which happens once a level has no finalized BOMs.
        if (result.eof()) {
            return;
        }
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        List<String> items1 = new ArrayList<>();
        while (result.fetch()) {
            // Only materials with BomLevel_ 0 are reported, each part code once, with its
            // department name resolved through the batch cache.
            if (result.getInt("BomLevel_") == 0) {
                if (!dataOut.locate("PartCode_", result.getString("PartCode_"))) {
                    dataOut.append();
                    dataOut.copyRecord(result.current(), "PartCode_", "Class1_",
                            "Class2_", "Class3_", "Desc_", "Spec_", "Unit_");
                    String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, result.getString("DeptCode_"));
                    dataOut.setValue("DeptName_", deptName);
                }
            }
            // Every found code, reported or not, becomes input for the next level down.
            items1.add(result.getString("PartCode_"));
        }
        // 继续向下查找
        this.checkL1BOM(items1, dataOut);
    }

    /**
     * 撤销已生效的BOM表
     */
    private void UpdateStatus0(MysqlQuery cdsBomH, MysqlQuery cdsBomB, MysqlQuery cdsBomL1, MysqlQuery cdsBomL2, String tbNo) throws DataException, ServiceException {
        //检查是否有权限操作
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        // Stops unless the user holds the cancel right on make.base.data.
        DataValidateException.stopRun("您没有BOM表撤销权限，不允许撤销！", !ps.isCancel());
        // Called before the status checks so that cdsBomH holds the record whose Status_ is read.
        OpenTranDetail(cdsBomH, cdsBomB, cdsBomL1, cdsBomL2, tbNo);
        // Status_ 0 means already revoked and -1 means voided; both are refused, with the voiding
        // user and time shown for -1.
        if (cdsBomH.getInt("Status_") == 0) {
            throw new DataValidateException("不可以重复撤消单据！");
        }
        if (cdsBomH.getInt("Status_") == -1) {
            throw new DataValidateException(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", cdsBomH.getDatetime("UpdateDate_"), cdsBomH.getString("UpdateUser_")));
        }
        //流程表，撤消BOM
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", TBType.OM.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(this, tbNo);
        }
        // The header returns to status 0 with Final_ and SyncStatus_ cleared, stamped with the
        // current user and time.
        cdsBomH.edit();
        cdsBomH.setValue("Status_", 0);
        cdsBomH.setValue("Final_", false);
        cdsBomH.setValue("SyncStatus_", 0);
        cdsBomH.setValue("UpdateUser_", this.getUserCode());
        cdsBomH.setValue("UpdateDate_", new Datetime());
        cdsBomH.post();
        cdsBomB.first();
        while (!cdsBomB.eof()) {
            cdsBomB.edit();
            cdsBomB.setValue("Final_", false);
            cdsBomB.setValue("UpdateUser_", this.getUserCode());
            cdsBomB.setValue("UpdateDate_", new Datetime());
            cdsBomB.post();
            String partCode = cdsBomB.getString("PartCode_");
            // Each part in the B rows gets BomLevel_ reset to 0, and a missing part throws with
            // its code; checkL1BOM reports parts at this level.
            EntityOne.open(this, PartinfoEntity.class, partCode)
                    .isEmptyThrow(() -> new DataQueryException(partCode))
                    .update(item -> item.setBomLevel_(0));
            cdsBomB.next();
        }
        cdsBomL1.first();
        // Material and process lines lose Final_ as well, so the header and every detail row agree
        // after the revoke.
        while (!cdsBomL1.eof()) {
            cdsBomL1.edit();
            cdsBomL1.setValue("Final_", false);
            cdsBomL1.setValue("UpdateUser_", this.getUserCode());
            cdsBomL1.setValue("UpdateDate_", new Datetime());
            cdsBomL1.post();
            cdsBomL1.next();
        }
        cdsBomL2.first();
        while (!cdsBomL2.eof()) {
            cdsBomL2.edit();
            cdsBomL2.setValue("Final_", false);
            cdsBomL2.setValue("UpdateUser_", this.getUserCode());
            cdsBomL2.setValue("UpdateDate_", new Datetime());
            cdsBomL2.post();
            cdsBomL2.next();
        }
        String tempStr = String.format("%s 撤消了已生效的BOM表 %s", this.getSession().getUserName(), tbNo);
        // The revoke is written to the history log at the Year1 level, naming the session user and
        // the BOM number.
        HistoryLevel.Year1.append(this, tempStr);
    }

    /**
     * Plugin hook that batchImportBom calls on the raw input before grouping; throwing a
     * DataException aborts the import transaction.
     */
    public interface TAppBOM_batchImportBomImpl extends PluginsImpl {
        public void batchImportBom_processDataIn(IHandle handle, DataSet dataIn) throws DataException;
    }
}
