package site.obvoro.pdm.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.ServiceException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.security.PassportRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.TBType;
import site.obvoro.common.core.entity.BomL2Entity;
import site.obvoro.common.finance.cost.ChildProductCost;
import site.obvoro.common.manufacture.ManufactureTools;
import site.obvoro.common.oa.workflow.WorkflowConfig;
import site.obvoro.common.oa.workflow.WorkflowImpl;
import site.obvoro.mis.other.HistoryLevel;

@Component
@Scope("prototype")
@LastModified(main = "李明", name = "李明", date = "2024-04-02")
public class TAppBOM extends CustomService {

    /**
     * 确认草稿状态的BOM表，使其生效
     *
     * @throws DataException
     */
    private void UpdateStatus1(MysqlQuery cdsBomH, MysqlQuery cdsBomB, MysqlQuery cdsBomL1,
                               MysqlQuery cdsBomL2, String tbNo) throws DataException, ServiceException {
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        DataValidateException.stopRun("您没有BOM表生效权限，不允许生效！",
                !ps.isFinish());
        BuildQuery f1 = new BuildQuery(this);
        BuildQuery f2 = new BuildQuery(this);
        OpenTranDetail(cdsBomH, cdsBomB, cdsBomL1, cdsBomL2, tbNo);
        if (cdsBomB.size() == 0) {
            throw new DataValidateException(String.format("单号 %s 的单身为空，不允许生效！", tbNo));
        }
        if (cdsBomL1.size() == 0) {
            throw new DataValidateException(String.format("单号 %s 的使用材料为空，不允许生效！", tbNo));
        }
        if (cdsBomL2.size() == 0) {
            throw new DataValidateException(String.format("单号 %s 的制程清单为空，不允许生效！", tbNo));
        }

        TBType tb = TBType.OM;
        boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled
                .callLocal(this, DataRow.of("tb", tb.name()))
                .getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
        WorkflowImpl obj = null;
        if (workFlowEnabled) {
            String flowClass = WorkflowConfig.getFlowClass(this, tb);
            obj = (WorkflowImpl) Application.getBean(this, flowClass);
            if (!obj.check(cdsBomH.current())) {
                cdsBomH.edit();
                cdsBomH.setValue("Status_", 2);
                cdsBomH.post();
                dataOut().head().setValue("WorkFlow_", true);
                return;
            }
        }

        // 同一产品、同一客户不能存在多张已生效的BOM单据
        String ErrorPartCode = "";
        f1.byField("b2.CorpNo_", this.getCorpNo());
        f1.byParam("b2.TBNo_<>b1.TBNo_");
        f1.byParam("b2.Final_=1");
        f1.byParam("b1.PartCode_=b2.PartCode_ and h1.CusCode_=h2.CusCode_");
        f1.setMaximum(1);
        f1.add("select b2.PartCode_ from %s b2 inner join %s h2 " +
                "on b2.CorpNo_=h2.CorpNo_ and b2.TBNo_=h2.TBNo_", "BOMB", "BOMH");

        f2.byField("b1.CorpNo_", this.getCorpNo());
        f2.byField("b1.TBNo_", tbNo);
        f2.byParam(String.format("exists(%s)", f1.getCommandText()));
        f2.add("select b1.PartCode_ from %s b1 inner join %s h1 " +
                "on b1.CorpNo_=h1.CorpNo_ and b1.TBNo_=h1.TBNo_", "BOMB", "BOMH");
        MysqlQuery ds = f2.open();
        while (ds.fetch()) {
            if ("".equals(ErrorPartCode)) {
                ErrorPartCode = ds.getString("PartCode_");
            } else {
                ErrorPartCode = ErrorPartCode + ";"+ ds.getString("PartCode_");
            }
        }
        if (!"".equals(ErrorPartCode)) {
            throw new DataValidateException(String.format("产品编码%s，BOM建立重复，拒绝执行！", ErrorPartCode));
        }

        if (cdsBomH.getInt("Status_") == 1) {
            throw new DataValidateException("不可以重复生效单据！");
        }
        if (cdsBomH.getInt("Status_") == -1) {
            throw new DataValidateException("不可以确认已作废单据！");
        }
        cdsBomH.edit();
        cdsBomH.setValue("Status_", 1);
        cdsBomH.setValue("Final_", true);
        cdsBomH.setValue("SyncStatus_", 0);
        cdsBomH.setValue("Ver_", cdsBomH.getInt("Ver_") + 1);
        cdsBomH.setValue("UpdateUser_", this.getUserCode());
        cdsBomH.setValue("UpdateDate_", new Datetime());
        cdsBomH.post();
        // 更改单身明细状态至“确认后”
        cdsBomB.first();
        while (cdsBomB.fetch()) {
            cdsBomB.edit();
            cdsBomB.setValue("Final_", true);
            cdsBomB.setValue("UpdateUser_", this.getUserCode());
            cdsBomB.setValue("UpdateDate_", new Datetime());
            cdsBomB.post();
        }
        // 更改单身2阶BOM明细至“确认后”
        List<String> items = new ArrayList<>();
        boolean existsMainMaterial = false;
        cdsBomB.first();
        cdsBomL1.first();
        while (cdsBomL1.fetch()) {
            String partCodeFree = cdsBomL1.getString("PartCode_");
            String procCode = cdsBomL1.getString("ProcCode_");
            if (items.contains(partCodeFree + procCode)) {
                throw new DataValidateException(String.format("材料清单中商品 %s 包含重复制程 %s，不允许生效，请确认！",
                        partCodeFree, procCode));
            }
            items.add(partCodeFree + procCode);
            // 校验商品编码是否存在材料清单与成品中
            if (cdsBomB.locate("PartCode_", partCodeFree)) {
                throw new DataValidateException(String.format("材料清单和成品中存在相同商品 %s ，不允许生效！", partCodeFree));
            }
            if (cdsBomL1.getDouble("BaseNum_") == 0) {
                throw new DataValidateException("材料清单中存在底数为0的材料，不允许生效！");
            }
            cdsBomL1.edit();
            cdsBomL1.setValue("Final_", true);
            cdsBomL1.setValue("UpdateUser_", this.getUserCode());
            cdsBomL1.setValue("UpdateDate_", new Datetime());
            cdsBomL1.post();
            if (cdsBomL1.getBoolean("MainMaterial_")) {
                existsMainMaterial = true;
            }
        }
        // 未指定主材料时，默认第1项为主材料
        if (!existsMainMaterial) {
            cdsBomL1.first();
            while (cdsBomL1.fetch()) {
                if (cdsBomL1.getInt("It_") == 1) {
                    cdsBomL1.edit();
                    cdsBomL1.setValue("MainMaterial_", true);
                    cdsBomL1.post();
                    break;
                }
            }
        }

        // 更改单身3阶清单至“确认后”
        cdsBomL2.first();
        while (cdsBomL2.fetch()) {
            cdsBomL2.edit();
            cdsBomL2.setValue("Final_", true);
            cdsBomL2.setValue("UpdateUser_", this.getUserCode());
            cdsBomL2.setValue("UpdateDate_", new Datetime());
            cdsBomL2.post();
        }

        if (cdsBomH.getBoolean("UpdatePartLevel_")) {
            List<String> codes = cdsBomL1.records().stream().map(item -> item.getString("PartCode_")).toList();
            List<String> partCodes = cdsBomB.records().stream().map(item -> item.getString("PartCode_")).toList();
            ManufactureTools.updateBomLevel(this, codes, partCodes);
        }

        String tempStr = String.format("%s 确认了草稿状态的BOM表 %s", getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        WorkflowConfig.notifyUsers(obj, tbNo, this.getUserCode());
    }

    private void UpdateStatus3(MysqlQuery cdsBomH, MysqlQuery cdsBomB, MysqlQuery cdsBomL1,
                               MysqlQuery cdsBOML2, String ATBNo) throws DataException {
        PassportRecord ps = new PassportRecord(this, "make.base.data");
        DataValidateException.stopRun("您没有BOM表作废权限，不允许作废！",
                !ps.isRecycle());
        OpenTranDetail(cdsBomH, cdsBomB, cdsBomL1, cdsBOML2, ATBNo);
        if (cdsBomH.getInt("Status_") == -1)
            throw new DataValidateException("不可以重复作废单据！");
        if (cdsBomH.getBoolean("Final_"))
            throw new DataValidateException("您不可以直接作废已生效的单据！");
        cdsBomH.edit();
        // 更新单据状态为已作废
        cdsBomH.setValue("Status_", -1);
        cdsBomH.setValue("SyncStatus_", 0);
        cdsBomH.setValue("UpdateUser_", this.getUserCode());
        cdsBomH.setValue("UpdateDate_", new Datetime());
        cdsBomH.post();
        String tempStr = String.format("%s 作废了草稿状态的BOM表 %s", getSession().getUserName(), ATBNo);
        HistoryLevel.Year1.append(this, tempStr);
    }

    private void OpenTranDetail(MysqlQuery cdsBomH, MysqlQuery cdsBOMB,
                                MysqlQuery cdsBomL1, MysqlQuery cdsBomL2, String ATBNo)
            throws DataQueryException {
        cdsBomH.clear();
        cdsBomH.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'",
                "BOMH", this.getCorpNo(), ATBNo);
        cdsBomH.open();
        if (cdsBomH.eof()) {
            throw new DataQueryException(ATBNo);
        }

        // 单身
        cdsBOMB.clear();
        cdsBOMB.add("select * From %s where CorpNo_='%s' and TBNo_='%s'",
                "BOMB", cdsBomH.getString("CorpNo_"), ATBNo);
        cdsBOMB.open();

        // 材料BOM
        cdsBomL1.clear();
        cdsBomL1.add("select * From %s where CorpNo_=N'%s' and TBNo_='%s'",
                "BOML1", cdsBomH.getString("CorpNo_"), ATBNo);
        cdsBomL1.open();

        // 清单（三阶BOM）
        cdsBomL2.clear();
        cdsBomL2.add("select * From %s where CorpNo_='%s' and TBNo_='%s'",
                "BOML2", cdsBomH.getString("CorpNo_"), ATBNo);
        cdsBomL2.open();
    }

    /**
     * 中文规格
     */
    private String BuildDescSpec(DataRow dataSet) {
        if (!"".equals(dataSet.getString("Spec_")))
            return dataSet.getString("Desc_") + "," + dataSet.getString("Spec_");
        else
            return dataSet.getString("Desc_");
    }

    /**
     * 生成制程编码（年份后两位 + 4位流水号）
     */
    private String getObjCode() throws DataValidateException {
        String flag = Utils.copy(new FastDate().format("yyyy"), 3, 2);
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byParam(String.format("Code_ like '%s'", flag + "%"));
        f.byParam("len(Code_)=6");
        f.add("select Code_ ");
        f.add("from %s ", "BOMProcess");
        f.setOrderText("order by Code_ desc");
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();
        int i = 1;
        if (!cdsTmp.eof()) {
            i = Utils.strToIntDef(Utils.copy(cdsTmp.getString("Code_"), 3, 4), 0) + 1;
        }
        DataValidateException.stopRun("编码总数大于 9999，系统暂不支持", i > 9999);
        String str = "0000" + Utils.intToStr(i);
        return flag + Utils.copy(str, str.length() - 3, 4);
    }

    /**
     * 递归展开BOM表明细
     */
    private void ExpandBOMDetail(String APartCode, String AIt, boolean showInUP) {
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.PartCode_", APartCode);
        f.byField("b.Final_", true);
        f.add("select h.CorpNo_,h.TBNo_,h.CusCode_,pi.Desc_,pi.Spec_,pi.Unit_,pi.InUP_,l1.ProcCode_,l1.PartCode_,");
        f.add("l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,l1.AxleNum_,l1.Remark_,l2.ProcUP_,l2.MakeUP_,pi.BomLevel_ ");
        f.add("from %s h inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "BOMH", "BOMB");
        f.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_ ", "BOML1");
        f.add("left join %s l2 on l1.CorpNo_=l2.CorpNo_ and ", "BOML2");
        f.add("l1.TBNo_=l2.TBNo_ and l2.Final_=1 and l1.ProcCode_=l2.ProcCode_ ");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        MysqlQuery ds = f.open();
        // 更新单身本层
        if (!ds.eof() && dataOut().locate("PartCode_", APartCode)) {
            dataOut().setValue("isEnd_", false);
            double AssNum = dataOut().getDouble("AssNum_") / dataOut().getDouble("BaseNum_") * (1 + dataOut().getDouble("LoseRate_"));

            ChildProductCost cpc = new ChildProductCost(this);
            double MakeUP = AssNum * cpc.getMakeUP(APartCode);
            dataOut().setValue("MakeUP_", showInUP ? Utils.roundTo(MakeUP, -4) : 0);

        }
        while (!ds.eof()) {
            // 加入到数据集中
            dataOut().append().current().copyValues(ds.current());
            dataOut().setValue("ParentCode_", APartCode);
            dataOut().setValue("isEnd_", true);
            dataOut().setValue("MakeUP_", 0);
            if ("".equals(AIt))
                dataOut().setValue("It_", ds.recNo());
            else
                dataOut().setValue("It_", AIt + "." + ds.recNo());
            dataOut().setValue("DescSpec", ds.getString("Desc_") + ","
                    + ds.getString("Spec_"));
            if (ds.getDouble("BaseNum_") == 0) dataOut().setValue("BaseNum_", 1);
            double AssNum = ds.getDouble("AssNum_") / dataOut().getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_"));

            if (ds.getInt("BomLevel_") == 0) {  //最低阶
                dataOut().setValue("Amount_", Utils.roundTo(ds.getDouble("InUP_") * AssNum, -4));
            } else {
                dataOut().setValue("Amount_", Utils.roundTo(getMaterialUP(ds.getString("PartCode_")) * AssNum, -4));
            }

            if (!showInUP) {
                dataOut().setValue("Amount_", 0);
                dataOut().setValue("InUP_", 0);
            }
            // 递归调用
            ExpandBOMDetail(ds.getString("PartCode_"), dataOut().getString("It_"), showInUP);
            ds.next();
        }
    }

    private double getMaterialUP(String partCode) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select MaterialUP_ from %s where CorpNo_='%s' and YM_=%s and PartCode_='%s'",
                "ProductCost", getCorpNo(), new Datetime().getYearMonth(), partCode);
        ds.open();
        if (ds.eof()) return 0;
        return ds.getDouble("MaterialUP_");
    }

    // 根据BOM单号、制程代码获取最近一笔已生效委外单的原单价，没有则返回-1
    private double getOriUP(String tbNo, String procCode) {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byParam("h.Status_=1 and B.Final_=1");
        f.byField("h.ProcCode_", procCode);
        f.byField("t.TBNo_", tbNo);
        f.add("select b.OriUP_ ");
        f.add("from %s h inner join %s b on ", "ProcDeputeH", "ProcDeputeB");
        f.add("h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ ");
        f.add("inner join %s t on h.CorpNo_=t.CorpNo_ and t.PartCode_=b.PartCode_ ", "BOMB");
        f.setOrderText("order by h.TBDate_ desc,h.UpdateDate_ desc");
        f.setMaximum(1);
        MysqlQuery ds = f.open();
        if (!ds.eof())
            return ds.getDouble("OriUP_");
        return -1;
    }

    private void createL2(String tbNo, DataSet dataSet) throws DataQueryException {
        EntityMany<BomL2Entity> entity = EntityMany
                .open(this, BomL2Entity.class, (Consumer<SqlWhere>) where -> where.eq("TBNo_", tbNo));
        dataSet.first();
        while (dataSet.fetch()) {
            String procName = dataSet.getString("ProcName_");
            String procCode = getProcCode(procName);
            entity.insert(item -> {
                item.setCorpNo_(this.getCorpNo());
                item.setTBNo_(tbNo);
                item.setIt_(dataSet.recNo());
                item.setProcCode_(procCode);
                item.setProcUP_(0.0);
                item.setMakeUP_(0.0);
                item.setFinal_(false);
                item.setAppUser_(this.getUserCode());
                item.setAppDate_(new Datetime());
                item.setUpdateUser_(this.getUserCode());
                item.setUpdateDate_(new Datetime());
            });
        }
    }

}
