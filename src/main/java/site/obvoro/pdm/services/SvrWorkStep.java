/*
 * Maintains work-step records for the current company: listing, creating, reading, editing and
 * enabling or disabling them, plus listing the process codes that steps use. Each public method
 * reads its parameters from the input head, writes results to the output and returns true, while
 * bad input stops the call with DataValidateException or WorkingException. Reads run through
 * BuildQuery or MysqlQuery limited to the company and then fill in process names from a
 * BomProcessEntity batch. Writes go through EntityOne keyed by step code, and new codes come from
 * getObjCode, which numbers steps under a prefix taken from the year.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.entity.BomProcessEntity;
import site.obvoro.common.pdm.entity.WorkStepEntity;

/**
 * 工序代码
 *
 */
@Component
@Scope("prototype")
public class SvrWorkStep extends CustomService {

    // 读取
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery query = new BuildQuery(this);
        // The company filter is always applied; each optional filter below is added only when the
        // input head carries a value for it.
        query.byField("CorpNo_", this.getCorpNo());
        if (headIn.hasValue("SearchText_")) {
            // SearchText_ is matched against both the step name and the step code through byLink.
            query.byLink(new String[]{"StepName_", "StepCode_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("ProcCode_")) {
            query.byField("ProcCode_", headIn.getString("ProcCode_"));
        }

        if (headIn.hasValue("Disable_")) {
            // Disable_ is filtered only when it is sent, so leaving it out returns enabled and
            // disabled steps alike.
            query.byField("Disable_", headIn.getBoolean("Disable_"));
        }
        query.add("select ProcCode_,StepCode_,StepName_,StepWage_,Remark_,Disable_");
        query.add("from %s", "WorkStep");
        query.setOrderText("order by ProcCode_");
        var cdsStep = query.open();

        // 返回前端数据
        DataSet dataSet = this.dataOut().appendDataSet(cdsStep);
        // The process batch is built once before the loop and reused for every row; the resolved
        // name goes into ProName_, a column the query itself does not select.
        var procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // 读取工序名称
        while (dataSet.fetch()) {
            String procCode = dataSet.getString("ProcCode_");
            var procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataSet.setValue("ProName_", procName);
        }
        return true;
    }

    // 建立工序信息
    public boolean append() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();

        // 判断制程编码不能为空
        String procCode = headIn.getString("ProcCode_");
        // An empty process code, an empty name or a negative wage stops the call before a code is
        // generated or anything is written; a wage of exactly 0 is accepted.
        DataValidateException.stopRun("制程代码不能为空", "".equals(procCode));

        // 判断工序名称不允许为空
        String stepName = headIn.getString("StepName_");
        DataValidateException.stopRun("工序名称不允许为空", "".equals(stepName));

        // 判断工序单价不能为负数
        double stepWage = headIn.getDouble("StepWage_");
        DataValidateException.stopRun("工序单价不允许小于零", stepWage < 0);

        // 获取指定公司单据编号
        String stepCode = getObjCode();
        // If the generated code already exists, the call fails with WorkingException instead of
        // overwriting it; otherwise a new enabled row is inserted with the input values under the
        // current company.
        EntityOne.open(this, WorkStepEntity.class, stepCode)
                .isPresentThrow(() -> new WorkingException(String.format("%s 工序代码已存在！", stepCode)))
                .orElseInsert(item -> {
                    item.setCorpNo_(this.getCorpNo());
                    item.setProcCode_(procCode);
                    item.setStepCode_(stepCode);
                    item.setStepName_(headIn.getString("StepName_"));
                    item.setStepWage_(headIn.getDouble("StepWage_"));
                    item.setDisable_(false);
                    item.setRemark_(headIn.getString("Remark_"));
                });
        // The generated code is handed back to the caller in the output head as stepCode.
        this.dataOut().head().setValue("stepCode", stepCode);
        return true;
    }

    // 读取工序内容信息
    public boolean download() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        // 判断工序代码不能为空
        String stepCode = headIn.getString("StepCode_");
        DataValidateException.stopRun("工序代码不能为空", "".equals(stepCode));

        // A missing step aborts with WorkingException; otherwise the stored row is copied whole
        // into the output head before the derived names are added.
        var cdsStep = EntityOne.open(this, WorkStepEntity.class, stepCode)
                .isEmptyThrow(() -> new WorkingException(String.format("工序代码不存在", stepCode)));
        var entity = cdsStep.get();
        var record = this.dataOut().head();
        record.copyValues(cdsStep.current());

        // 读取制程名称
        var procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        String procCode = record.getString("ProcCode_");
        var procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
        // Here the process name is returned as ProcessName_, while search returns it as ProName_.
        record.setValue("ProcessName_", procName);

        // 读取建档人名称
        String appUser = entity.getAppUser_();
        // Creator and last-updater codes are turned into display names through UserList and
        // returned as AppName_ and UpdateName_.
        String appName = UserList.getName(appUser);
        record.setValue("AppName_", appName);

        // 读取更新人名称
        String updateUser = entity.getUpdateUser_();
        String updateName = UserList.getName(updateUser);
        record.setValue("UpdateName_", updateName);

        return true;
    }

    // 修改工序代码内容
    public boolean modify() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();

        // 判断工序代码不能为空
        String stepCode = headIn.getString("StepCode_");
        DataValidateException.stopRun("工序代码不能为空", "".equals(stepCode));

        // Only name, wage and remark are overwritten; process code, step code and the disable flag
        // keep their stored values.
        EntityOne.open(this, WorkStepEntity.class, stepCode)
                .isEmptyThrow(() -> new WorkingException(String.format("工序代码不存在", stepCode)))
                .update(item -> {
                    item.setStepName_(headIn.getString("StepName_"));
                    item.setStepWage_(headIn.getDouble("StepWage_"));
                    item.setRemark_(headIn.getString("Remark_"));
                });
        return true;
    }

    // 工序是否启用
    public boolean updateDisable() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();

        // 判断工序代码不能为空
        String stepCode = headIn.getString("StepCode_");
        DataValidateException.stopRun("工序代码不能为空", "".equals(stepCode));

        // Only Disable_ changes: true disables the step and false enables it again.
        EntityOne.open(this, WorkStepEntity.class, stepCode)
                .isEmptyThrow(() -> new WorkingException(String.format("工序代码不存在", stepCode)))
                .update(item -> {
                    item.setDisable_(headIn.getBoolean("Disable_"));
                });
        return true;
    }

    // 读取工序所用的制程列表
    public boolean getProcess() {
        MysqlQuery cdsProc = new MysqlQuery(this);
        // distinct gives one row for each process code that has at least one step in this company.
        cdsProc.add("select distinct ws.ProcCode_ as Code_ from %s ws", "WorkStep");
        // For this one company number the query joins BOMProcess and sorts by its It_ column,
        // which also drops codes that have no BOMProcess row; every other company gets neither the
        // join nor an ORDER BY.
        if ("184016".equals(this.getCorpNo())) {
            cdsProc.add("inner join %s bp on ws.CorpNo_=bp.CorpNo_ and ws.ProcCode_=bp.Code_",
            "BOMProcess");
        }
        cdsProc.add("where ws.CorpNo_='%s'", this.getCorpNo());
        if ("184016".equals(this.getCorpNo())) {
            cdsProc.add("order by bp.It_");
        }
        cdsProc.open();
        var dataOut = this.dataOut().appendDataSet(cdsProc);
        // Names are resolved the same way as in search and written to Name_ beside Code_.
        var procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        while (dataOut.fetch()) {
            var procCode = dataOut.getString("Code_");
            var procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);
            dataOut.setValue("Name_", procName);
        }
        return true;
    }

    private String getObjCode() throws DataValidateException {

        // flag is a two-character piece of the current four-digit year and forms the prefix after
        // T, so numbering starts again at 1 once that piece changes and no code matches it.
        String flag = cn.cerc.db.core.Utils.copy(new cn.cerc.db.core.FastDate().format("yyyy"), 3, 2);
        BuildQuery query = new BuildQuery(this);
        query.byField("CorpNo_", this.getCorpNo());
        query.byParam(String.format("StepCode_ like '%s'", "T" + flag + "%"));
        // Only seven-character codes (T, the two flag characters, four digits) are considered, and
        // the descending sort limited to one row fetches the highest of them.
        query.byParam("len(StepCode_)=7");
        query.add("select StepCode_ ");
        query.add("from %s ", "WorkStep");
        query.setOrderText("order by StepCode_ desc");
        query.setMaximum(1);
        var cdsTmp = query.open();

        // 取当前最大流水号并加一，检查是否已到上限
        int seq = 1;
        if (!cdsTmp.eof()) {
            String stepCode = cdsTmp.getString("StepCode_");
            stepCode = stepCode.substring("T".length());
            // The four characters after the flag are parsed and increased by one, e.g. a highest
            // suffix of 0041 gives seq 42; a non-numeric suffix counts as 0, so seq becomes 1.
            seq = cn.cerc.db.core.Utils.strToIntDef(cn.cerc.db.core.Utils.copy(stepCode, 3, 4), 0) + 1;
        }
        // A seq of 10000 or more stops the call, because the suffix holds only four digits.
        DataValidateException.stopRun("编码总数大于 9999，系统暂不支持", seq > 9999);
        
        // Putting four zeros in front and keeping the last four characters pads seq to four
        // digits, e.g. seq 42 gives padded 000042 and suffix 0042.
        String padded = "0000" + cn.cerc.db.core.Utils.intToStr(seq);
        return "T" + flag + cn.cerc.db.core.Utils.copy(padded, padded.length() - 3, 4);
    }
}
