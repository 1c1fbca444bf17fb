/*
 * Serves assembly change orders: a header row plus numbered body lines that record edits to one
 * part assembly's material list. The order is created by append with status 未生效, filled through
 * appendMeterial and save, and trimmed through deleteBody. Except for 新增材料 lines, body lines come
 * in pairs: a 原始数据 snapshot at it_ n and its change line at n+1. deleteBody and
 * updatePartAssemblyB both depend on that layout. update_status either voids the order or confirms
 * it. Confirming may send the order into a workflow (已送签), or it writes the paired changes back
 * into the assembly's material lines and marks header and lines final.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;
import cn.cerc.mis.core.IService;
import cn.cerc.mis.security.PassportRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

import site.obvoro.common.TBStatusEnum;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BuildTBNo;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.AssemblyChangeBEntity;
import site.obvoro.common.core.entity.AssemblyChangeHEntity;
import site.obvoro.common.core.entity.PartAssemblyBEntity;
import site.obvoro.common.core.entity.PartAssemblyHEntity;
import site.obvoro.common.core.other.TBNoNotFindException;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.utils.EntityUtils;

/**
 * Registered as a Spring component and exposed through IService. Each public method takes the
 * caller's handle with a DataRow or DataSet, and every method except appendMeterial and
 * updateFlowHB returns a DataSet marked by setOk.
 */
@Component
public class SvrAssemblyChange implements IService {


    /**
     * Only runs ServiceSign.buildSourceCode against this class. No service method calls it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrAssemblyChange.class);
    }

    /**
     * 搜索条件
     *
     * @param handle 上下文
     * @param headIn 前端传递的 head 值
     */
    public DataSet search(IHandle handle, DataRow headIn) throws DataValidateException {
        // Lists change order headers for the caller's corp within the TBDate_From to TBDate_To
        // range, and adds display-only values to each fetched row.
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select h.tb_no_,h.tb_date_,h.src_code_,h.manage_no_,h.remark_,h.status_");
        query.add("from %s h", "t_assembly_change_h");
        SqlWhere where = query.addWhere(headIn);
        where.eq("h.corp_no_", handle.getCorpNo())
                .between("h.tb_date_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // 单据编号
        where.eq("h.tb_no_");
        // 状态
        if (headIn.hasValue("status_")) {
            // A status_ of -2 does not match a status exactly. It selects every row whose status
            // is not 已作废.
            if (headIn.getInt("status_") == Integer.parseInt("-2"))
                where.neq("h.status_", TBStatusEnum.已作废.ordinal());
            else
                where.eq("h.status_", headIn.getInt("status_"));
        }
        // 搜索
        SqlWhere whereSearch = where.AND();
        if (headIn.hasValue("SearchText_")) {
            // Trimmed so stray spaces around the typed text do not stop the LIKE matches.
            String searchText = headIn.getString("SearchText_").trim();
            // 管理编号、备注、组件编号、单据编号
            whereSearch
                    .like("h.manage_no_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.remark_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.src_code_", searchText, SqlWhere.LinkOptionEnum.All).or()
                    .like("h.tb_no_", searchText, SqlWhere.LinkOptionEnum.All);
        }
        where.build();

        // Without MaxRecord_ the query keeps whatever row limit the library applies by default.
        if (headIn.hasValue("MaxRecord_")) {
            query.setMaximum(headIn.getInt("MaxRecord_"));
        }
        // Opened read-only. The values set in the loop below only enrich the returned rows and are
        // not written back.
        query.openReadonly();
        // A batch cache keyed by assembly code, so looking up src_code_ names does not run one
        // query per row.
        BatchCache<PartAssemblyHEntity> partAssembly = EntityQuery.findBatch(handle, PartAssemblyHEntity.class);
        while (query.fetch()) {
            // Only orders sent for signing carry an audit record. If that workflow call fails, the
            // whole search stops with its message.
            if (query.getInt("status_") == TBStatusEnum.已送签.ordinal()) {
                // 工作流信息
                String tbNo = query.getString("tb_no_");
                ServiceSign svr = TradeServices.SvrMyWorkFlow.getAuditRecord.callLocal(handle, DataRow.of("TBNo_", tbNo));
                DataValidateException.stopRun(svr.message(), svr.isFail());
                String result = svr.dataOut().head().getString("result");
                // Line breaks in the audit text become non-breaking spaces, so the record shows as
                // a single line.
                query.setValue("CheckRecord", result.replace("<br>", "&nbsp;"));
            }
            // When the assembly code is unknown, srcCodeName is simply left unset.
            Optional<PartAssemblyHEntity> assembly = partAssembly.get(query.getString("src_code_"));
            if (assembly.isPresent())
                query.setValue("srcCodeName", assembly.get().getName_());
        }
        return query.setOk();
    }

    /**
     * 新增变更单
     */
    @DataValidate(value = "src_code_", name = "组件编号", message = "%s 不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) throws DataQueryException {
        // The new number comes from BuildTBNo with TBType.UP. If a header with that number already
        // exists, the call throws instead of retrying, and the caller must submit again.
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.UP);
        EntityOne.open(handle, AssemblyChangeHEntity.class, tbNo)
                .isPresentThrow(() -> new DataQueryException("变更单号已存在，请重新尝试新增"))
                .orElseInsert(item -> {
                    // A new order is dated today, starts at 未生效 with final_ false, and is tied to
                    // one assembly through src_code_. Only tb_no_ is returned.
                    item.setTb_date_(new FastDate());
                    item.setTb_no_(tbNo);
                    item.setStatus_(TBStatusEnum.未生效.ordinal());
                    item.setFinal_(false);
                    item.setSrc_code_(headIn.getString("src_code_"));
                });
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("tb_no_", tbNo);
        return dataOut.setOk();
    }

    /**
     * 下载变更单
     */
    @DataValidate(value = "tb_no_", message = "变更单号不允许为空！")
    public DataSet download(IHandle handle, DataRow headIn) throws DataQueryException {
        // Returns the body lines as the dataset with the header values copied into its head, so
        // one result carries both.
        String tbNo = headIn.getString("tb_no_");
        // Storage is disabled on the header row, so the display names added below never reach the
        // table.
        DataRow dsH = EntityOne.open(handle, AssemblyChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("料品组件变更单 %s 不存在！", tbNo))
                .dataSet().disableStorage().current();
        // 组件编码描述
        BatchCache<PartAssemblyHEntity> partAssembly = EntityQuery.findBatch(handle, PartAssemblyHEntity.class);
        Optional<PartAssemblyHEntity> assembly = partAssembly.get(dsH.getString("src_code_"));
        // 更新人与制单人名称
        dsH.setValue("update_name_", UserList.getName(dsH.getString("update_user_")));
        // User codes are turned into names through the UserList cache for display.
        dsH.setValue("create_name_", UserList.getName(dsH.getString("create_user_")));

        if (assembly.isPresent())
            dsH.setValue("srcCodeName", assembly.get().getName_());

        // The inner join with PartInfo on corp and code means a body line whose part code has no
        // PartInfo row in the same corp is left out of the download.
        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.tb_no_,b.it_,b.part_code_,b.ass_num_,");
        dsB.add("b.opera_type_,p.Desc_,p.Spec_,b.remark_,b.select_");
        dsB.add("from %s b", "t_assembly_change_b");
        dsB.add("inner join %s p on p.CorpNo_=b.corp_no_ and p.Code_=b.part_code_", "PartInfo");
        dsB.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tb_no_", tbNo).build();
        // Lines are returned in it_ order, which keeps each 原始数据 row directly ahead of its change
        // row.
        dsB.add("order by b.it_");
        dsB.open();
        dsB.head().copyValues(dsH);
        return dsB.setOk().disableStorage();
    }

    /**
     * 保存单头
     */
    public DataSet save(IHandle handle, DataSet dataIn) throws DataException {
        // Saves header edits and, when rows are present, body edits in one transaction. If
        // anything throws before commit, none of the changes are committed.
        DataRow headIn = dataIn.head();
        // 变更单据单号
        String tbNo = headIn.getString("tb_no_");
        // An empty number stops the save before any transaction is opened.
        DataValidateException.stopRun("变更单号不允许为空！", Utils.isEmpty(tbNo));
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            // 变更单
            EntityOne<AssemblyChangeHEntity> oneH = EntityOne.open(handle, AssemblyChangeHEntity.class, tbNo)
                    .isEmptyThrow(() -> new DataQueryException("找不到单据编号%s", tbNo));
            // 变更单是否已生效
            DataValidateException.stopRun("变更单已生效！保存失败！", oneH.get().getFinal_());
            // 传入数据补齐前端未传输的字段
            FieldDefs fields = oneH.dataSet().fields();
            // The row is built on the entity's field list, so input fields that the header table
            // does not have are dropped.
            DataRow drH = new DataRow(fields);
            drH.copyValues(headIn, fields);

            AssemblyChangeHEntity entityH = drH.asEntity(AssemblyChangeHEntity.class);
            // 给实体中EntityHome赋值
            entityH.setEntityHome(oneH);
            // 实体UID_如果为0 赋值null
            entityH.setUID_(entityH.getUID_() == 0 ? null : entityH.getUID_());

            // 单身不为空时才处理
            if (!dataIn.eof()) {
                // The body is posted before the header. The stored body dataset is appended to the
                // output after the header head values.
                dataOut.appendDataSet(saveBody(handle, entityH, dataIn));
            }
            oneH.post(entityH);
            dataOut.head().copyValues(drH);
            tx.commit();
        }
        return dataOut.setOk();
    }

    /**
     * 保存材料
     */
    private DataSet saveBody(IHandle handle, AssemblyChangeHEntity oneH, DataSet dataIn) throws DataValidateException {
        // Existing lines are indexed by it_. An incoming row whose it_ matches one of them updates
        // that line; any other it_ creates a new line.
        EntityMany<AssemblyChangeBEntity> manyB = EntityMany.open(handle, AssemblyChangeBEntity.class, oneH.getTb_no_());
        Map<Integer, AssemblyChangeBEntity> map = manyB.map(AssemblyChangeBEntity::getIt_);
        // 字段名不一致不允许执行
        if (!manyB.dataSet().fields().names().containsAll(dataIn.fields().names())) {
            // Every field name in the incoming body must exist in the entity's field list. A
            // single extra field rejects the whole body.
            throw new DataValidateException("传递的数据字段必须与实体中的字段对应，否则不要使用此方法！");
        }
        while (dataIn.fetch()) {
            int it = dataIn.getInt("it_");
            Optional<Integer> fieldLength = EntityUtils.getEntityFieldLength(AssemblyChangeBEntity.class, "remark_");
            if (fieldLength.isPresent()) {
                DataValidateException.stopRun(String.format("%s-%s 的备注目前只支持%s个字符，请勿超出长度！", oneH.getTb_no_(), it, fieldLength.get()),
                        fieldLength.get() < dataIn.getString("remark_").length());
            }
            AssemblyChangeBEntity entityB = map.containsKey(it) ? map.get(it) : manyB.newEntity();
            // The stored values are loaded first and then overwritten by the incoming row, so
            // fields the caller did not send keep their stored values.
            DataRow drB = new DataRow().loadFromEntity(entityB);
            drB.copyValues(dataIn.current());

            entityB = drB.asEntity(AssemblyChangeBEntity.class);
            entityB.setUID_(entityB.getUID_() == 0 ? null : entityB.getUID_());
            // 给实体中EntityHome赋值
            entityB.setEntityHome(manyB);
            manyB.post(entityB);
        }
        // Returns the full body dataset after posting, including lines the input did not touch.
        return manyB.dataSet();
    }

    /**
     * 更新变更单状态
     */
    @DataValidates({
            @DataValidate(value = "tb_no_", message = "变更单号不允许为空！"),
            @DataValidate(value = "status_", message = "变更状态不允许为空！"),
    })
    public DataSet update_status(IHandle handle, DataRow headIn) throws DataException, ServiceException {
        // Maps the requested status to an action. 已生效 confirms, 已作废 voids, 未生效 is refused
        // outright, and any other value throws IllegalArgumentException.
        String tbNo = headIn.getString("tb_no_");
        TBStatusEnum status = headIn.getEnum("status_", TBStatusEnum.class);
        try (Transaction tx = new Transaction(handle)) {
            DataSet result;
            switch (status) {
                case 未生效:
                    throw new DataValidateException("料品组件变更单不允许撤销，请重新变更");
                case 已生效:
                    result = this.updateStatus1(handle, tbNo);
                    break;
                case 已作废:
                    result = this.updateStatus3(handle, tbNo);
                    break;
                case 已送签:
                default:
                    throw new IllegalArgumentException("Unexpected value: " + status);
            }
            // The transaction commits only when the action reports state 1. Otherwise it closes
            // without commit, and the action's changes are not committed.
            if (result.state() == 1) {
                tx.commit();
            }
            return result;
        }
    }

    /**
     * 作废
     *
     * @param handle context
     * @param tbNo   query tb_no_
     * @throws DataException
     */
    private DataSet updateStatus3(IHandle handle, String tbNo) throws DataException {
        // Voiding needs the recycle right on make.base.data.
        PassportRecord ps = new PassportRecord(handle, "make.base.data");
        DataValidateException.stopRun("您没有料品组件变更单作废权限，不允许作废！", !ps.isRecycle());

        EntityOne<AssemblyChangeHEntity> entityH = EntityOne.open(handle, AssemblyChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("料品组件变更单 %s 不存在！", tbNo));

        AssemblyChangeHEntity dsH = entityH.get();
        // An order already voided cannot be voided again, and a final one cannot be voided at all.
        // An order in 已送签 passes both checks and can still be voided.
        if (dsH.getStatus_() == TBStatusEnum.已作废.ordinal()) {
            throw new DataValidateException("不可以重复作废单据！");
        }
        if (dsH.getFinal_()) {
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        }
        entityH.update(item -> item.setStatus_(TBStatusEnum.已作废.ordinal()));
        return new DataSet().setOk();
    }

    /**
     * 生效
     *
     * @param handle context
     * @param tbNo   query tb_no_
     * @throws DataException
     */
    private DataSet updateStatus1(IHandle handle, String tbNo) throws DataException, ServiceException {
        // Confirming needs the finish right on make.base.data. Orders already effective or voided
        // are refused.
        PassportRecord ps = new PassportRecord(handle, "make.base.data");
        DataValidateException.stopRun("您没有料品组件单生效权限，不允许生效！", !ps.isFinish());

        EntityOne<AssemblyChangeHEntity> entityH = EntityOne.open(handle, AssemblyChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("料品组件变更单 %s 不存在！", tbNo));

        AssemblyChangeHEntity dsH = entityH.get();
        if (dsH.getStatus_() == TBStatusEnum.已生效.ordinal()) {
            throw new DataValidateException("不可以重复生效单据！");
        }
        if (dsH.getStatus_() == TBStatusEnum.已作废.ordinal()) {
            throw new DataValidateException("不可以确认已作废单据！");
        }

        // 检查单身，不允许为空
        EntityMany<AssemblyChangeBEntity> entityB = EntityMany.open(handle, AssemblyChangeBEntity.class, tbNo);
        // An order with no body lines cannot be confirmed.
        if (entityB.isEmpty()) {
            throw new DataValidateException("单身不允许为空！");
        }
        // 检查用量
        for (AssemblyChangeBEntity item : entityB) {
            // Any non-原始数据 line with a zero quantity blocks confirmation. For example, a 新增材料 line
            // still at its initial 0.0 on it_ 3 throws "单序 3 用量为0".
            if (item.getOpera_type_() != AssemblyChangeBEntity.OperaTypeEnum.原始数据 && item.getOpera_type_() != AssemblyChangeBEntity.OperaTypeEnum.原始数据 && item.getAss_num_() == 0) {
                throw new DataValidateException(String.format("单序 %s 用量为0", item.getIt_()));
            }
        }

        // 读取单据模块设置，查出当前是否启用工作流
        ServiceSign callHandle = AdminServices.TAppTBOptions.workflowEnabled.callLocal(handle,
                DataRow.of("tb", TBType.UP.name()));
        // The option lookup throws if no head is returned, so a missing setting stops confirmation
        // rather than skipping the workflow.
        boolean workFlowEnabled = callHandle.getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        if (workFlowEnabled) {
            // 得到当前单据类型设置的工作流类名
            String flowClass = WorkflowConfig.getFlowClass(handle, TBType.UP);
            // 使用工作流实现类对单据进行检查，如果检查false，则进入送签流程
            WorkflowImpl obj = (WorkflowImpl) Application.getBean(handle, flowClass);
            // When the workflow check returns false, the order only moves to 已送签 and returns
            // WorkFlow_ true with state ok. update_status then commits that status change, and
            // nothing is written to the assembly yet.
            if (!obj.check(entityH.current())) {
                entityH.update(item -> item.setStatus_(TBStatusEnum.已送签.ordinal()));
                // 是否进入工作流标记
                DataSet dataOut = new DataSet();
                dataOut.head().setValue("WorkFlow_", true);
                return dataOut.setOk();
            }
        }
        // The header becomes effective and final before the assembly is updated. If
        // updatePartAssemblyB throws, the enclosing transaction is not committed, so the header
        // change is not committed either.
        entityH.update(item -> {
            item.setStatus_(TBStatusEnum.已生效.ordinal());
            item.setFinal_(true);
        });
        // 将变更内容更新回组件材料表
        updatePartAssemblyB(handle, entityH.get().getSrc_code_(), entityB);
        //设置单身为已确认
        entityB.updateAll(item -> item.setFinal_(true));

        return new DataSet().setOk();
    }

    /**
     * 删除材料信息
     *
     * @param handle handle
     * @param headIn query
     * @throws DataException
     */
    public DataSet deleteBody(IHandle handle, DataRow headIn) throws DataException {
        // Deletes one body line together with its paired line, then renumbers the remaining lines.
        String tbNo = headIn.getString("tb_no_");
        DataValidateException.stopRun("单据编号不允许为空！", Utils.isEmpty(tbNo));
        int it = headIn.getInt("it_");
        DataValidateException.stopRun("需要删除的序号不允许为空！", !headIn.hasValue("it_"));

        try (Transaction tx = new Transaction(handle)) {
            EntityMany<AssemblyChangeBEntity> manyB = EntityMany.open(handle, AssemblyChangeBEntity.class, tbNo);
            Map<Integer, AssemblyChangeBEntity> map = manyB.map(AssemblyChangeBEntity::getIt_);
            // The line must still exist. A stale it_ from an outdated page is refused.
            DataValidateException.stopRun(String.format("单序 %d 的数据不存在，请刷新后重试！", it), !map.containsKey(it));
            AssemblyChangeBEntity encB = map.get(it);
            AssemblyChangeBEntity.OperaTypeEnum operaType = encB.getOpera_type_();
            List<Integer> deleteIt = new ArrayList<>();
            // 原始数据同时删除其后的变更行,数据变更、替换材料、删除材料同时删除其前的原始数据
            deleteIt.add(it);
            if (operaType == AssemblyChangeBEntity.OperaTypeEnum.原始数据)
                deleteIt.add(it + 1);
            if (operaType == AssemblyChangeBEntity.OperaTypeEnum.数据变更 || operaType == AssemblyChangeBEntity.OperaTypeEnum.替换材料 || operaType == AssemblyChangeBEntity.OperaTypeEnum.删除材料) {
                deleteIt.add(it - 1);
            }
            manyB.deleteIf(item -> deleteIt.contains(item.getIt_()));
            manyB.updateAll(item -> item.setIt_(item.findRecNo()));
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * 保存 单身数据
     */
    @DataValidate(value = "tb_no_", message = "变更单号不允许为空")
    public boolean appendMeterial(IHandle handle, DataSet dataIn) throws DataException, TBNoNotFindException {
        // The head carries the order number, the assembly code and one operation type that applies
        // to every input row. Each row gives Code_, and ReplaceCode_ when replacing.
        String tbNo = dataIn.head().getString("tb_no_");
        String assemblyCode = dataIn.head().getString("assembly_code_");
        AssemblyChangeBEntity.OperaTypeEnum operaType = dataIn.head().getEnum("opera_type_", AssemblyChangeBEntity.OperaTypeEnum.class);

        EntityMany<AssemblyChangeBEntity> entityMany = EntityMany.open(handle, AssemblyChangeBEntity.class, tbNo);
        DataSet data = entityMany.dataSet();
        // This first pass checks every input row before anything is inserted, so one duplicate
        // rejects the whole batch. A part code may appear only once in the order, and a
        // replacement code only once among 替换材料 lines.
        while (dataIn.fetch()) {
            // 材料编号重复校验
            if (data.locate("part_code_", dataIn.getString("Code_"))) {
                throw new DataQueryException("材料编号 %s 已添加到变更单中，不允许重复添加！", dataIn.getString("Code_"));
            }
            if (operaType == AssemblyChangeBEntity.OperaTypeEnum.替换材料) {
                // 替换材料重复校验
                if (data.locate("opera_type_;part_code_", AssemblyChangeBEntity.OperaTypeEnum.替换材料.ordinal(), dataIn.getString("ReplaceCode_"))) {
                    throw new DataQueryException("替换材料 %s 已添加到变更单中，不允许重复添加！", dataIn.getString("ReplaceCode_"));
                }
            }
        }
        // Numbering continues after the last stored line. If the last line has it_ 4, the first
        // new line is 5, and an empty order starts at 1.
        int it = 1;
        if (!data.eof()) {
            data.last();
            it = data.getInt("it_") + 1;
        }
        List<AssemblyChangeBEntity> items = new ArrayList<>();
        dataIn.first();
        // Each 新增材料 row becomes a single line with quantity 0.0, select false and an empty remark.
        // Its quantity must be set through save before confirm will accept it.
        if (operaType == AssemblyChangeBEntity.OperaTypeEnum.新增材料) {
            while (dataIn.fetch()) {
                String code = dataIn.getString("Code_");
                AssemblyChangeBEntity item = new AssemblyChangeBEntity();
                item.setTb_no_(tbNo);
                item.setIt_(it);
                item.setOpera_type_(operaType);
                item.setPart_code_(code);
                item.setAss_num_(0.0);
                item.setSelect_(false);
                item.setFinal_(false);
                item.setRemark_("");
                items.add(item);
                it++;
            }
        } else {
            // Codes not found among the assembly's current material lines are skipped without any
            // error.
            DataSet partAssembly = EntityQuery.findDataSet(handle, PartAssemblyBEntity.class, where -> where.eq("code_", assemblyCode));
            while (dataIn.fetch()) {
                String code = dataIn.getString("Code_");
                if (partAssembly.locate("part_code_", code)) {
                    // 1、新增原始数据材料相关信息到单身,类型为原始数据,材料编号为原始材料
                    AssemblyChangeBEntity item = new AssemblyChangeBEntity();
                    item.setTb_no_(tbNo);
                    item.setIt_(it);
                    item.setOpera_type_(AssemblyChangeBEntity.OperaTypeEnum.原始数据);
                    item.setPart_code_(code);
                    item.setAss_num_(partAssembly.getDouble("ass_num_"));
                    item.setSelect_(partAssembly.getBoolean("select_"));
                    item.setRemark_(partAssembly.getString("remark_"));
                    item.setFinal_(false);
                    items.add(item);
                    // 2、操作类型为 数据变更、替换材料、删除材料,需插入新的材料相关信息到单身,材料编号为新的材料编号
                    AssemblyChangeBEntity item2 = new AssemblyChangeBEntity();
                    item2.setTb_no_(tbNo);
                    item2.setIt_(++it);
                    item2.setOpera_type_(operaType);
                    // 如果选择的是替换材料,则需要将替换材料的字段赋值给前端显示
                    if (operaType == AssemblyChangeBEntity.OperaTypeEnum.替换材料) {
                        // 显示替换料
                        item2.setPart_code_(dataIn.getString("ReplaceCode_"));
                    } else {
                        item2.setPart_code_(code);
                    }
                    item2.setAss_num_(partAssembly.getDouble("ass_num_"));
                    item2.setSelect_(partAssembly.getBoolean("select_"));
                    item2.setRemark_(partAssembly.getString("remark_"));
                    item2.setFinal_(false);
                    items.add(item2);
                    it++;
                }
            }
        }
        // All new lines are inserted in one call after numbering is complete.
        entityMany.insert(items);
        return true;
    }

    /**
     * 查询材料表
     */
    @DataValidate(value = "code", name = "料品组件编码", message = "%s 不允许为空")
    public DataSet searchMeterial(IHandle handle, DataRow headIn) {
        // Lists the material lines of one assembly code. When search_text_ is given, the text is
        // matched against description, spec, remark and part code.
        String code = headIn.getString("code");
        DataSet dataOut = EntityMany.open(handle, PartAssemblyBEntity.class, (Consumer<SqlWhere>) where -> {
            where.eq("code_", code);
            if (headIn.hasValue("search_text_")) {
                String searchText = headIn.getString("search_text_");
                where.AND().or().like("desc_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("spec_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("remark_", searchText, SqlWhere.LinkOptionEnum.All)
                        .like("part_code_", searchText, SqlWhere.LinkOptionEnum.All);
            }
        }).dataSet().disableStorage();
        // BomLevel_ is added only for part codes found in the PartInfo batch cache. User codes are
        // turned into names for display.
        BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(handle, PartinfoEntity.class);
        for (DataRow row : dataOut) {
            String partCode = row.getString("part_code_");
            partList.get(partCode).ifPresent(item -> row.setValue("BomLevel_", item.getBomLevel_()));
            row.setValue("create_name_", UserList.getName(row.getString("create_user_")));
            row.setValue("update_name_", UserList.getName(row.getString("update_user_")));
        }
        return dataOut.setOk();
    }


    /**
     * 确认时,更新 八大基础资料->物料维护清单Bom 中材料表的数据
     *
     * @param handle context
     */
    private void updatePartAssemblyB(IHandle handle, String assemblyCode, EntityMany<AssemblyChangeBEntity> entityB) throws DataException {
        // 最近一条非变更类型的数据（原始数据）
        AssemblyChangeBEntity oldEntity = null;
        // Walks the body lines in it_ order and applies each change to the assembly's material
        // lines. oldEntity holds the most recent line that fell to the default branch, which a
        // following change line is checked against.
        BatchCache<PartinfoEntity> partInfo = EntityQuery.findBatch(handle, PartinfoEntity.class);
        // 查询组件表中的材料信息
        EntityMany<PartAssemblyBEntity> partAssemblyB = EntityMany.open(handle, PartAssemblyBEntity.class, assemblyCode);
        // The assembly's current material lines are indexed by part code. Both the lookups and the
        // edits below go through this index.
        LinkedHashMap<String, PartAssemblyBEntity> assemblyMap = partAssemblyB.map(PartAssemblyBEntity::getPart_code_);


        for (AssemblyChangeBEntity entityOne : entityB) {
            switch (entityOne.getOpera_type_()) {
                case 数据变更: {
                    // A 数据变更 line must directly follow a 原始数据 line with the same part code, and
                    // that code must still be in the assembly.
                    if (oldEntity == null || oldEntity.getOpera_type_() != AssemblyChangeBEntity.OperaTypeEnum.原始数据) {
                        throw new DataQueryException("数据变更未找到原始数据，无法变更");
                    }

                    if (!entityOne.getPart_code_().equals(oldEntity.getPart_code_())) {
                        throw new DataQueryException("原始数据和变更数据料号不一致，无法变更");
                    }

                    PartAssemblyBEntity partAssemblyBEntity = assemblyMap.get(entityOne.getPart_code_());
                    if (partAssemblyBEntity == null) {
                        throw new DataQueryException("原始数据单据数据不存在，无法变更");
                    }

                    // Only fields that differ from the snapshot are written. For example, a
                    // snapshot quantity of 2 changed to 3 sets 3, while an unchanged remark leaves
                    // the assembly's current remark as it is.
                    if (entityOne.getAss_num_() != oldEntity.getAss_num_()) {
                        partAssemblyBEntity.setAss_num_(entityOne.getAss_num_());
                    }

                    if (entityOne.isSelect_() != oldEntity.isSelect_()) {
                        partAssemblyBEntity.setSelect_(entityOne.isSelect_());
                    }

                    if (!entityOne.getRemark_().equals(oldEntity.getRemark_())) {
                        partAssemblyBEntity.setRemark_(entityOne.getRemark_());
                    }

                    partAssemblyB.post(partAssemblyBEntity);

                    break;
                }

                // The part must exist in PartInfo, which supplies the description and spec of the
                // new material line.
                case 新增材料: {
                    Optional<PartinfoEntity> partInfoEntity = partInfo.get(entityOne.getPart_code_());

                    if (partInfoEntity.isEmpty()) {
                        throw new DataQueryException("没有找到料号为 %s 的商品，新增失败", entityOne.getPart_code_());
                    }
                    PartAssemblyBEntity entity = partAssemblyB.newEntity();

                    entity.setCode_(assemblyCode);
                    entity.setPart_code_(entityOne.getPart_code_());
                    entity.setDesc_(partInfoEntity.get().getDesc_());
                    entity.setSpec_(partInfoEntity.get().getSpec_());
                    entity.setAss_num_(entityOne.getAss_num_());
                    entity.setRemark_(entityOne.getRemark_());
                    entity.setSelect_(entityOne.isSelect_());

                    partAssemblyB.post(entity);
                    break;
                }

                case 删除材料: {

                    // The assembly line is looked up by the change line's own part code, which
                    // matches its 原始数据 partner's code. oldEntity is not consulted here.
                    PartAssemblyBEntity partAssemblyBEntity = assemblyMap.get(entityOne.getPart_code_());
                    if (partAssemblyBEntity == null) {
                        throw new DataQueryException("原始数据单据数据不存在，无法删除");
                    }

                    partAssemblyB.deleteAll(List.of(partAssemblyBEntity));
                    break;
                }

                case 替换材料: {

                    // The material named in the preceding 原始数据 line is deleted first. A new line
                    // for the replacement code is then added with the change line's quantity,
                    // select and remark.
                    if (oldEntity == null || oldEntity.getOpera_type_() != AssemblyChangeBEntity.OperaTypeEnum.原始数据) {
                        throw new DataQueryException("替换材料未找到原始数据，无法变更");
                    }

                    PartAssemblyBEntity partAssemblyBEntity = assemblyMap.get(oldEntity.getPart_code_());
                    if (partAssemblyBEntity == null) {
                        throw new DataQueryException("原始数据单据数据不存在，无法删除");
                    }

                    partAssemblyB.deleteAll(List.of(partAssemblyBEntity));

                    Optional<PartinfoEntity> partInfoEntity = partInfo.get(entityOne.getPart_code_());

                    if (partInfoEntity.isEmpty()) {
                        throw new DataQueryException("没有找到料号为 %s 的商品，新增失败", entityOne.getPart_code_());
                    }
                    PartAssemblyBEntity entity = partAssemblyB.newEntity();

                    entity.setCode_(assemblyCode);
                    entity.setPart_code_(entityOne.getPart_code_());
                    entity.setDesc_(partInfoEntity.get().getDesc_());
                    entity.setSpec_(partInfoEntity.get().getSpec_());
                    entity.setAss_num_(entityOne.getAss_num_());
                    entity.setRemark_(entityOne.getRemark_());
                    entity.setSelect_(entityOne.isSelect_());

                    partAssemblyB.post(entity);
                    break;
                }

                default:
                    // 原始数据 lines write nothing. They are only remembered as the snapshot for the
                    // next change line.
                    oldEntity = entityOne;
                    break;
            }
        }

    }

    /**
     * 变更单更新工作流状态
     *
     * @param handle
     * @param headIn
     * @throws DataException
     */
    @DataValidate(value = "tb_no_", name = "单据编号")
    public boolean updateFlowHB(IHandle handle, DataRow headIn) throws DataException {
        // Refuses orders that are already effective.
        String tbNo = headIn.getString("tb_no_");
        // The workflow is updated after the effective check, and the order's status is then reset
        // to 未生效.
        EntityOne<AssemblyChangeHEntity> one = EntityOne.open(handle, AssemblyChangeHEntity.class, tbNo)
                .isEmptyThrow(() -> new DataQueryException("找不到单据编号：%s", tbNo));
        // After the workflow records are updated, the order returns to 未生效, so it can be edited
        // and confirmed again. The method returns true on success.
        AssemblyChangeHEntity entity = one.get();
        if (entity.getStatus_() == TBStatusEnum.已生效.ordinal()) {
            throw new DataQueryException("单据 %s 已生效，不允许撤销，请重新进入此页面！", tbNo);
        }
        WorkflowConfig.updateFlowH_B(handle, tbNo);
        one.update(item -> item.setStatus_(TBStatusEnum.未生效.ordinal()));
        return true;
    }

}
