/*
 * Serves a cost-estimate document made of one header (PCostEstimateHEntity) and numbered body
 * lines (PCostEstimateBEntity) that share its tb_no_. saveHead creates or edits the header, and it
 * must run before saveBody, because saveBody requires the header to exist. saveBody rewrites the
 * lines, computes each line's amount and rolls the sum back into the header; modify chains the two
 * in one transaction. Header status_ moves between 0 (draft), 2 (waiting in workflow), 1
 * (effective) and -1 (void) through updateStatus, which checks permissions first and sets the
 * lines' final_ flag on confirmation. Other documents record themselves on effective lines through
 * batchUpdateObj and release them through clearObj, and a line that still holds such a reference
 * blocks reverting to draft.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.user.ShowAllCus;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.PartAssemblyHEntity;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.PCostEstimateBEntity;
import site.obvoro.common.pdm.entity.PCostEstimateHEntity;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.mis.other.HistoryLevel;

/**
 * 成本估价单
 */
@LastModified(name = "赵强", date = "2023-10-30")
@Component
public class SvrTranCO implements IService {
    /**
     * Entry point that only runs ServiceSign.buildSourceCode over this class; no service method
     * here calls it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrTranCO.class);
    }

    // 查询成本估价单
    public DataSet search(IHandle handle, DataRow headIn) throws ServiceExecuteException {
        // Part codes that match the filter fields of headIn, kept with their entities so the loop
        // below can fill desc_ and spec_ without another query.
        Map<String, PartinfoEntity> part = new HashMap<>();
        // 料品信息
        EntityQuery.findMany(handle, PartinfoEntity.class, where -> {
            where.setDataRow(headIn)
                    .eq("Code_")
                    .eq("Class1_").eq("Class2_").eq("Class3_")
                    .eq("Brand_").eq("Desc_").eq("Spec_");
        }).forEach(item -> {
            part.put(item.getCode_(), item);
        });
        // 组装查询
        DataSet dataOut = EntityQuery.findDataSet(handle, PCostEstimateHEntity.class, where -> {
            where.setDataRow(headIn)
                    .eq("corp_no_", handle.getCorpNo())
                    .like("tb_no_").eq("cus_code_");
            // When no part matches, the part_code_ condition is dropped, but each fetched row is
            // then deleted in the loop below because its part code is not in the map.
            if (!part.isEmpty()) {
                where.in("part_code_", part.keySet());
            }
            // With the ShowAllCus option on, the creator filter comes from create_user_ in headIn;
            // with it off, users see only documents they created.
            if (ShowAllCus.isOn(handle)) {
                where.eq("create_user_");
            } else
                where.eq("create_user_", handle.getUserCode());
            // A status_ above -2 filters on that exact value; -2 or lower lists every status above
            // -1, i.e. 0, 1 and 2 but not void documents.
            if (headIn.hasValue("status_")) {
                if (headIn.getInt("status_") > -2) {
                    where.eq("status_", headIn.getInt("status_"));
                } else
                    where.gt("status_", -1);
            }
        }).setReadonly(false);
        // Both caches are needed because cus_code_ may hold either a customer code or a supplier
        // code.
        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<SupInfoEntity> sup = EntityQuery.findBatch(handle, SupInfoEntity.class);
        while (dataOut.fetch()) {
            String createUser = dataOut.getString("create_user_");
            dataOut.setValue("create_name_", UserList.getName(createUser));
            String cusCode = dataOut.getString("cus_code_");
            // Codes starting with "C" are resolved as customers and any other code as a supplier,
            // so "C001" reads the customer cache and "S001" the supplier cache.
            if (cusCode.startsWith("C")) {
                dataOut.setValue("cus_name_", cus.getOrDefault(CusInfoEntity::getShortName_, cusCode));
            } else
                dataOut.setValue("cus_name_", sup.getOrDefault(SupInfoEntity::getShortName_, cusCode));
            String partCode = dataOut.getString("part_code_");
            // Rows whose part lies outside the filtered part set are removed, which is how the
            // part filters in headIn narrow the result.
            if (part.containsKey(partCode)) {
                PartinfoEntity partInfo = part.get(partCode);
                dataOut.setValue("desc_", partInfo.getDesc_());
                dataOut.setValue("spec_", partInfo.getSpec_());
            } else
                dataOut.delete();
            // --------------流程信息start--------------
            if (dataOut.getInt("status_") == 2) {
                String result = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle,
                        DataRow.of(
                                "TBNo_", dataOut.getString("tb_no_"),
                                "data", ""
                        )).getHeadOutElseThrow().getString("result");
                dataOut.setValue("check_record", result.replace("<br>", "&nbsp;"));
            }
            // --------------流程信息end--------------
        }
        return dataOut.setOk();
    }

    /**
     * Builds the detail view of one document: the body lines as records, and the header with
     * display names in the dataset head.
     */
    public DataSet download(IHandle handle, DataRow headIn) throws DataException {
        ReportOptions app = new ReportOptions(handle);
        String tbNo = headIn.getString("tbNo");
        DataValidateException.stopRun("单据编号不允许为空！", Utils.isEmpty(tbNo));
        EntityOne<PCostEstimateHEntity> entityH = EntityOne.open(handle, PCostEstimateHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        DataSet dsB = EntityMany.open(handle, PCostEstimateBEntity.class, tbNo)
                .dataSet()
                .disableStorage();
        // Header fields are copied into the head of the body dataset so one result carries both
        // parts; the lookups below read from this copy.
        dsB.head().copyValues(entityH.dataSet().current());
        DataRow head = dsB.head();
        // 制程信息
        BatchCache<BomProcessEntity> proc = EntityQuery.findBatch(handle, BomProcessEntity.class);
        BatchCache<PartinfoEntity> part = EntityQuery.findBatch(handle, PartinfoEntity.class);
        BatchCache<CusInfoEntity> cus = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<SupInfoEntity> sup = EntityQuery.findBatch(handle, SupInfoEntity.class);
        String createUser = head.getString("create_user_");
        dsB.head().setValue("create_name_", UserList.getName(createUser));
        String updateUser = head.getString("update_user_");
        dsB.head().setValue("update_name_", UserList.getName(updateUser));
        String cusCode = head.getString("cus_code_");
        if (cusCode.startsWith("C")) {
            dsB.head().setValue("cus_name_", cus.getOrDefault(CusInfoEntity::getShortName_, cusCode));
        } else
            dsB.head().setValue("cus_name_", sup.getOrDefault(SupInfoEntity::getShortName_, cusCode));
        String partCode = head.getString("part_code_");
        // descSpec joins description and specification with no separator, e.g. "Bolt" and "M6"
        // give "BoltM6".
        dsB.head().setValue("descSpec", part.getOrDefault(p -> p.getDesc_() + p.getSpec_(), partCode));
        dsB.head().setValue("Desc_", part.getOrDefault(PartinfoEntity::getDesc_, partCode));
        dsB.head().setValue("Spec_", part.getOrDefault(PartinfoEntity::getSpec_, partCode));
        dsB.head().setValue("update_name_", UserList.getName(head.getString("update_user_")));
        dsB.head().setValue("create_name_", UserList.getName(head.getString("create_user_")));
        dsB.head().setValue("CorpName_", app.getCorpName());
        BatchCache<PartAssemblyHEntity> assemblyList = EntityQuery.findBatch(handle, PartAssemblyHEntity.class);
        // Each line gets its own part description, process name and genre name; genre_code_ is
        // resolved against assembly headers, not processes.
        while (dsB.fetch()) {
            String code = dsB.getString("part_code_");
            dsB.setValue("Desc_", part.getOrDefault(PartinfoEntity::getDesc_, code));
            dsB.setValue("Spec_", part.getOrDefault(PartinfoEntity::getSpec_, code));
            String procCode = dsB.getString("proc_code_");
            dsB.setValue("proc_name_", proc.getOrDefault(BomProcessEntity::getName_, procCode));
            String genreCode = dsB.getString("genre_code_");
            dsB.setValue("genre_name_", assemblyList.getOrDefault(PartAssemblyHEntity::getName_, genreCode));
        }
        return dsB.setState(1);
    }

    /* 保存单头 */
    public DataSet saveHead(IHandle handle, DataRow headIn) throws DataException {
        String partCode = headIn.getString("part_code_");
        DataValidateException.stopRun("估价料品不允许为空！", Utils.isEmpty(partCode));
        // 校验客户+料品是否存在相同估价单
        String cusCode = headIn.getString("cus_code_");
        // Without a customer code the uniqueness check is skipped; with one, another header
        // (tb_no_ different from the input) for the same part and customer fails the save and
        // names that document.
        if (headIn.hasValue("cus_code_")) {
            var open = EntityOne.open(handle, PCostEstimateHEntity.class, where -> {
                where.setDataRow(headIn)
                        .neq("tb_no_")
                        .eq("part_code_").eq("cus_code_");
            });
            open.isPresentThrow(() -> {
                String hasNo = open.get().getTb_no_();
                return new DataQueryException("客户 %s 已存在料品 %s 的估价单 %s！", cusCode, partCode, hasNo);
            });
        }

        // An incoming tb_no_ edits that document; without one a new CO number is generated, so the
        // open below finds nothing and the else branch creates the header.
        String tbNo = headIn.hasValue("tb_no_") ? headIn.getString("tb_no_") : BuildTBNo.CreateOfTB(handle, TBType.CO);
        EntityOne<PCostEstimateHEntity> entity = EntityOne.open(handle, PCostEstimateHEntity.class, tbNo);
        PCostEstimateHEntity bcActions = entity.get();
        // Existing documents change only while status_ is 0; only fields that already exist on the
        // header are copied from headIn, so unknown input keys are ignored, and setEntityHome
        // binds the rebuilt entity to the opened record for the post below.
        if (entity.isPresent()) {
            DataValidateException.stopRun(String.format("单据 %s 不是草稿状态，不允许修改！", tbNo), bcActions.getStatus_() != 0);
            DataRow row = new DataRow();
            row.copyValues(headIn, entity.dataSet().fields());
            bcActions = row.asEntity(PCostEstimateHEntity.class);
            bcActions.setEntityHome(entity);
        } else {
            // A new header starts with amount 0, quantity 1 and status 0.
            bcActions = new PCostEstimateHEntity();
            bcActions.setTb_no_(tbNo).setTb_date_(new FastDate());
            bcActions.setTb_(TBType.CO.name()).setPart_code_(partCode);
            bcActions.setCus_code_(cusCode).setAmount_(0d).setStatus_(0);
            bcActions.setManage_no_(headIn.getString("manage_no_"));
            bcActions.setNum_(1d);
            bcActions.setRemark_(headIn.getString("remark_"));
        }
        // The returned dataset holds the saved header, including a newly generated tb_no_ that
        // saveBody needs in its head.
        entity.post(bcActions);
        return entity.dataSet().setOk();
    }

    /* 保存单身 */
    public DataSet saveBody(IHandle handle, DataSet dataIn) throws DataException {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun("单号不允许为空！", Utils.isEmpty(tbNo));
        // 判断明细记录数是否超过500笔
        DataValidateException.stopRun("单身记录超过500笔，不允许保存，请您分多张单据保存！", dataIn.size() > 500);
        // Line writes and the header amount update are committed together, only after every row
        // has been processed.
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<PCostEstimateHEntity> entityH = EntityOne.open(handle, PCostEstimateHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("单据编号%s不存在！", tbNo));
            EntityMany<PCostEstimateBEntity> entityB = EntityMany.open(handle, PCostEstimateBEntity.class, tbNo);
            Map<Integer, PCostEstimateBEntity> map = entityB.map(PCostEstimateBEntity::getIt_);
            // 校验是否存有同料号相同制程
            Map<String, List<DataRow>> collect = dataIn.records().stream().collect(Collectors.groupingBy(i -> i.getString("part_code_") + "`" + i.getString("proc_code_")));
            BatchCache<BomProcessEntity> proc = EntityQuery.findBatch(handle, BomProcessEntity.class);
            for (List<DataRow> val : collect.values()) {
                if (val.size() > 1) {
                    String name = proc.getOrDefault(BomProcessEntity::getName_, val.get(0).getString("proc_code_"));
                    String partCode = val.get(0).getString("part_code_");
                    throw new DataValidateException(String.format("商品%s已存在制程为%s的记录！", partCode, name));
                }
            }
            // Processes used by no incoming row; a new line without a process code takes the first
            // of these.
            List<BomProcessEntity> procList = EntityQuery.findMany(handle, BomProcessEntity.class).stream().filter(item -> {
                return !dataIn.locate("proc_code_", item.getCode_());
            }).toList();
            BatchCache<PartinfoEntity> partBatch = EntityQuery.findBatch(handle, PartinfoEntity.class);
            double amount = 0d;
            while (dataIn.fetch()) {
                String code = dataIn.getString("part_code_");
                PCostEstimateBEntity costB = entityB.newEntity();
                // Matched lines get only their editable figures replaced; unit_ keeps its stored
                // value and the part is not looked up again.
                if (map.containsKey(dataIn.recNo())) {
                    costB = map.get(dataIn.recNo());
                    costB.setProc_code_(dataIn.getString("proc_code_"));
                    costB.setPrice_(dataIn.getDouble("price_"));
                    costB.setAss_num_(dataIn.getDouble("ass_num_"));
                    costB.setBase_num_(dataIn.getInt("base_num_"));
                    costB.setLose_rate_(dataIn.getDouble("lose_rate_"));
                    costB.setFixed_loss_(dataIn.getDouble("fixed_loss_"));
                    costB.setMain_material_(dataIn.getBoolean("main_material_"));
                    costB.setGenre_code_(dataIn.getString("genre_code_"));
                } else {
                    // 未指定制程时，取第一个尚未使用的制程
                    String procCode = dataIn.getString("proc_code_");
                    if (Utils.isEmpty(procCode)) {
                        // When every process is already used by some incoming row the list is
                        // empty and the save stops here.
                        DataValidateException.stopRun(String.format("商品 %s 已导入所有制程！", code), procList.isEmpty());
                        procCode = procList.get(0).getCode_();
                    }
                    costB.setProc_code_(procCode);
                    // 校验此商品是否存在
                    PartinfoEntity part = partBatch.get(code).orElseThrow(() -> new DataQueryException("找不到商品%s", code));
                    if (dataIn.current().hasValue("unit_")) {
                        costB.setUnit_(dataIn.getString("unit_"));
                    } else
                        costB.setUnit_(part.getUnit_());
                    if (dataIn.current().hasValue("price_")) {
                        costB.setPrice_(dataIn.getDouble("price_"));
                    } else
                        costB.setPrice_(part.getCostUP_());
                    costB.setAss_num_(dataIn.getDouble("ass_num_"));
                    costB.setBase_num_(dataIn.getInt("base_num_"));
                    costB.setLose_rate_(dataIn.getDouble("lose_rate_"));
                    costB.setFixed_loss_(dataIn.getDouble("fixed_loss_"));
                    costB.setMain_material_(dataIn.getBoolean("main_material_"));
                    costB.setGenre_code_(dataIn.getString("genre_code_"));
                }
                costB.setTb_no_(tbNo);
                // it_ is reset to the row's record number for new and matched lines alike, keeping
                // line numbers aligned with row order.
                costB.setIt_(dataIn.recNo());
                costB.setPart_code_(code);
                costB.setFinal_(false);
                // 用量 = 组成用量 / 底数 * (1 + 损耗率) + 固定损耗，金额 = 用量 * 单价
                double accNum = costB.getAss_num_() / costB.getBase_num_().intValue() * (1 + costB.getLose_rate_()) + costB.getFixed_loss_();
                // Usage is rounded by Utils.roundTo with -4 before the multiplication, so the
                // stored amount is built from the rounded usage.
                costB.setAmount_(Utils.roundTo(accNum, -4) * costB.getPrice_());
                costB.setRemark_(dataIn.getString("remark_"));
                entityB.post(costB);
                // The header amount is the sum over the incoming rows.
                amount += costB.getAmount_();
            }
            double fAmount = amount;
            // total_amount_ is amount times num_; with the default num_ of 1 set at creation, an
            // amount of 6 gives a total of 6.
            entityH.update(item -> {
                item.setAmount_(fAmount);
                item.setTotal_amount_(fAmount * item.getNum_());
            });
            // Same shape as download: the lines as records and the updated header in the head.
            DataSet dataOut = entityB.dataSet().disableStorage();
            dataOut.head().copyValues(entityH.dataSet().current());
            tx.commit();
            return dataOut.setState(1);
        }
    }

    /**
     * Saves the header and, when dataIn has body records, the lines, all in one transaction; the
     * body result replaces the header result when lines are saved.
     */
    public DataSet modify(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            DataSet dataOut = saveHead(handle, dataIn.head());
            // 若单身信息不空则更新单身
            if (!dataIn.eof()) {
                dataOut = saveBody(handle, dataIn);
            }
            tx.commit();
            return dataOut;
        }
    }

    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataQueryException {
        String tbNo = headIn.getString("tb_no_");
        int it = headIn.getInt("it_");
        EntityOne<PCostEstimateHEntity> entityH = EntityOne.open(handle, PCostEstimateHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        EntityMany<PCostEstimateBEntity> entityB = EntityMany.open(handle, PCostEstimateBEntity.class, tbNo);
        entityB.deleteIf(item -> item.getIt_() == it);
        entityB.updateAll(item -> item.setIt_(item.findRecNo()));
        double totalAmount = entityB.stream().mapToDouble(PCostEstimateBEntity::getAmount_).sum();
        PCostEstimateHEntity item = entityH.get();
        item.setAmount_(totalAmount);
        item.setTotal_amount_(totalAmount * item.getNum_());
        item.post();
        return new DataSet().setOk();
    }

    /**
     * Target status_ -1 voids, 0 reverts to draft and 1 confirms; the permission for the target is
     * checked before the matching handler runs, and the commit happens only after the handler
     * returns.
     */
    @DataValidate(value = "tb_no_", message = "成本估价单号不允许为空！")
    public DataSet updateStatus(IHandle handle, DataRow headIn) throws Exception {
        String tbNo = headIn.getString("tb_no_");
        int status = headIn.getInt("status_");
        try (Transaction tx = new Transaction(handle)) {
            EntityOne<PCostEstimateHEntity> entityH = EntityOne.open(handle, PCostEstimateHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
            // Any other status_ leaves permission false in verifyPassport, so it stops there with
            // the permission message before the default branch is reached.
            verifyPassport(handle, status);
            EntityMany<PCostEstimateBEntity> entityB = EntityMany.open(handle, PCostEstimateBEntity.class, tbNo);
            DataSet result;
            result = switch (status) {
                case -1 -> updateStatus3(handle, entityH, entityB, tbNo);
                case 0 -> updateStatus0(handle, entityH, entityB, tbNo);
                case 1 -> updateStatus1(handle, entityH, entityB, tbNo);
                default -> throw new DataValidateException("错误的调用方式, 不存在的更新状态：" + status);
            };
            tx.commit();
            return result.setOk();
        }
    }

    // 更新为草稿
    private DataSet updateStatus0(IHandle handle, EntityOne<PCostEstimateHEntity> entityH, EntityMany<PCostEstimateBEntity> entityB,
                                  String tbNo) throws DataException, ServiceException {
        PCostEstimateHEntity caH = entityH.get();
        // Reverting runs only from status 1 or 2, since draft and void documents are rejected
        // here.
        DataValidateException.stopRun("不可以重复撤消单据！", caH.getStatus_() == 0);
        DataValidateException.stopRun(String.format("此单据已于 %s 被 %s 作废，不允许再次撤销！", caH.getUpdate_time_(), caH.getUpdate_user_()),
                caH.getStatus_() == -1);
        // 单据是否启用了工作流
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle,
                DataRow.of("tb", TBType.CO.name())
        ).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        // When the CO document type uses workflow, its flow record for this number is updated
        // before the lines are released.
        if (workFlowEnabled) {
            WorkflowConfig.updateFlowStatus(handle, tbNo);
        }
        entityB.updateAll(item -> item.setFinal_(false));
        for (PCostEstimateBEntity entity : entityB) {
            // 明细已被其它单据引用则不允许撤销
            if (!Utils.isEmpty(entity.getObj_no_())) {
                throw new DataQueryException("该成本估价单已存在单据：[%s-%s]，不允许撤销", entity.getObj_no_(), entity.getObj_it_());
            }
            entity.setFinal_(false);
            entityB.post(entity);
        }
        entityH.update(item -> item.setStatus_(0));
        String tempStr = String.format("%s 撤销了生效状态的成本估价单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    // 更新为确认
    private DataSet updateStatus1(IHandle handle, EntityOne<PCostEstimateHEntity> entityH, EntityMany<PCostEstimateBEntity> entityB, String tbNo)
            throws ServiceException, DataException {
        PCostEstimateHEntity caH = entityH.get();
        // Confirmation refuses effective and void documents, so it runs from status 0 or 2.
        DataValidateException.stopRun("不可以重复确认单据！", caH.getStatus_() == 1);
        DataValidateException.stopRun(String.format("此单据已于 %s 被 %s 作废，不允许确认！", caH.getUpdate_time_(), caH.getUpdate_user_()),
                caH.getStatus_() == -1);
        // 单据是否启用了工作流
        TBType tb = TBType.CO;
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle,
                DataRow.of("tb", tb.name())
        ).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(handle, tb);
            WorkflowImpl obj = Application.getBean(handle, flowClass);
            // When the workflow check returns false, the header waits in status 2 and the caller
            // gets work_flow_ true while the lines keep final_ false; a later confirmation whose
            // check passes completes it.
            if (!obj.check(new DataRow().loadFromEntity(caH))) {
                entityH.update(item -> item.setStatus_(2));
                DataSet dataOut = new DataSet();
                dataOut.head().setValue("work_flow_", true);
                return dataOut.setOk();
            }
        }
        // final_ true is what batchUpdateObj requires before another document may reference a
        // line.
        entityB.updateAll(item -> item.setFinal_(true));
        entityH.update(item -> item.setStatus_(1));
        String tempStr = String.format("%s 确认了草稿状态的成本估价单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    // 作废
    private DataSet updateStatus3(IHandle handle, EntityOne<PCostEstimateHEntity> entityH, EntityMany<PCostEstimateBEntity> entityB,
                                  String tbNo) throws DataValidateException {
        PCostEstimateHEntity caH = entityH.get();
        DataValidateException.stopRun("不可以重复作废单据！", caH.getStatus_() == -1);
        // Voiding works only from draft or workflow status; an effective document must first be
        // reverted to 0.
        DataValidateException.stopRun("您不可以直接作废已生效的单据！", caH.getStatus_() == 1);
        entityH.update(item -> item.setStatus_(-1));
        String tempStr = String.format("%s 作废了草稿状态的成本估价单 %s", handle.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(handle, tempStr);
        return new DataSet().setOk();
    }

    /**
     * Maps the target status to the recycle, cancel or finish right of make.stdcost.material; the
     * message uses the action name twice because %1$s reuses the first argument.
     */
    private void verifyPassport(IHandle handle, int status) throws DataValidateException {
        PassportRecord ps = new PassportRecord(handle, "make.stdcost.material");
        boolean permission = false;
        String msg = switch (status) {
            case -1 -> {
                permission = ps.isRecycle();
                yield "作废";
            }
            case 0 -> {
                permission = ps.isCancel();
                yield "撤销";
            }
            case 1 -> {
                permission = ps.isFinish();
                yield "生效";
            }
            default -> "";
        };
        DataValidateException.stopRun(String.format("您没有成本估价单的%s权限，不允许%1$s！", msg), !permission);
    }

    /**
     * Takes a list of document numbers in tb_no_ and returns one flat row per body line across
     * those documents; it stops when none of the headers is found.
     */
    public DataSet exportExcel(IHandle handle, DataRow headIn) throws DataException {
        LinkedHashMap<String, DataRow> headMap = new LinkedHashMap<>();
        List<String> tbNos = ObvoroCommon.castList(headIn.getValue("tb_no_"), String.class);
        EntityQuery.findDataSet(handle, PCostEstimateHEntity.class, where -> where.in("tb_no_", tbNos)).forEach(row -> {
            headMap.put(row.getString("tb_no_"), row);
        });
        DataValidateException.stopRun("数据异常，请重新查询后再执行导出！", headMap.isEmpty());
        DataSet dsBody = EntityQuery.findDataSet(handle, PCostEstimateBEntity.class, where -> where.in("tb_no_", tbNos));
        // Body fields copied unchanged into each export row.
        String[] copy = {"unit_", "ass_num_", "base_num_", "lose_rate_", "fixed_loss_", "main_material_", "remark_"};
        BatchCache<BomProcessEntity> proc = EntityQuery.findBatch(handle, BomProcessEntity.class);
        BatchCache<PartinfoEntity> part = EntityQuery.findBatch(handle, PartinfoEntity.class);
        DataSet dataOut = new DataSet();
        for (DataRow item : dsBody) {
            var head = headMap.get(item.getString("tb_no_"));
            dataOut.append();
            // The header's part goes to part_code_ and its tb_no_ to manage_no_; when the part is
            // unknown, desc_ and spec_ both carry the part code.
            String partCode = head.getString("part_code_");
            dataOut.setValue("part_code_", partCode);
            dataOut.setValue("manage_no_", head.getString("tb_no_"));
            part.get(partCode).ifPresentOrElse(i -> {
                dataOut.setValue("desc_", i.getDesc_());
                dataOut.setValue("spec_", i.getSpec_());
            }, () -> {
                dataOut.setValue("desc_", partCode);
                dataOut.setValue("spec_", partCode);
            });
            dataOut.copyRecord(item, copy);
            // The line's own part is exported under the l_ columns with the same fallback to the
            // code.
            dataOut.setValue("l_part_ode_", item.getString("part_code_"));
            part.get(dataOut.getString("l_part_ode_")).ifPresentOrElse(i -> {
                dataOut.setValue("l_desc_", i.getDesc_());
                dataOut.setValue("l_spec_", i.getSpec_());
            }, () -> {
                dataOut.setValue("l_desc_", item.getString("part_code_"));
                dataOut.setValue("l_spec_", item.getString("part_code_"));
            });
            String procName = proc.getOrDefault(BomProcessEntity::getName_, item.getString("proc_code_"));
            dataOut.setValue("proc_name_", procName);
            // The process name fills both proc_name_ and t_proc_name_, and genre_ is always blank.
            dataOut.setValue("t_proc_name_", procName);
            dataOut.setValue("genre_", "");
        }
        return dataOut.setOk();
    }

    /* 取消流程审核 */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowHB(IHandle handle, DataRow headIn) throws DataException {
        // Cancels the workflow audit of a document that is not yet effective:
        // WorkflowConfig.updateFlowH_B runs first, then status_ returns to 0.
        String tbNo = headIn.getString("tb_no_");
        EntityOne<PCostEstimateHEntity> one = EntityOne.open(handle, PCostEstimateHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        PCostEstimateHEntity headEntity = one.get();
        if (headEntity.getStatus_() == 1) {
            throw new DataQueryException(String.format("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo));
        }
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        one.update(item -> item.setStatus_(0));
        return true;
    }

    /* 批量回写引用单据信息 */
    public boolean batchUpdateObj(IHandle handle, DataSet dataIn) throws DataException {
        try (Transaction tx = new Transaction(handle)) {
            // Each row must address an effective line (final_ true after confirmation) by tb_no_
            // and it_; the commit comes only after all rows pass, so one unconfirmed line stops
            // the batch.
            while (dataIn.fetch()) {
                String tbNo = dataIn.getString("tb_no_");
                String it = dataIn.getString("it_");
                EntityOne<PCostEstimateBEntity> one = EntityOne.open(handle, PCostEstimateBEntity.class, tbNo, it);
                var entity = one.get();
                if (!entity.getFinal_()) {
                    throw new DataValidateException("该单据未生效，不允许生成采购订单");
                }
                entity.setObj_tb_(dataIn.getString("obj_tb_"));
                entity.setObj_no_(dataIn.getString("obj_no_"));
                entity.setObj_it_(dataIn.getInt("obj_it_"));
                one.post(entity);
            }
            tx.commit();
        }
        return true;
    }

    @DataValidates({
            @DataValidate(value = "TBNo_", name = "单据编号"),
            @DataValidate(value = "It_", name = "单序")
    })
    public boolean clearObj(IHandle handle, DataRow headIn) {
        // Releases lines referenced by document TBNo_. With IsDelete_ set, line It_ was removed
        // there: references to it are cleared and later ones shift down, so deleting 3 turns 4
        // into 3 and 5 into 4 and leaves 1 and 2. Otherwise every reference to that document is
        // cleared. Cleared lines can again be reverted to draft.
        String tbNo = headIn.getString("TBNo_");
        int it = headIn.getInt("It_");
        EntityMany<PCostEstimateBEntity> many = EntityMany.open(handle, PCostEstimateBEntity.class, where -> where.eq("obj_no_", tbNo));
        for (var entity : many) {
            if (headIn.getBoolean("IsDelete_")) {
                if (entity.getObj_it_() > it) {
                    entity.setObj_it_(entity.getObj_it_() - 1);
                } else if (entity.getObj_it_() == it) {
                    entity.setObj_tb_(null);
                    entity.setObj_no_(null);
                    entity.setObj_it_(null);
                }
            } else {
                entity.setObj_tb_(null);
                entity.setObj_no_(null);
                entity.setObj_it_(null);
            }
            many.post(entity);
        }
        return true;
    }
}
