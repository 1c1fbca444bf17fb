/*
 * Keeps one company's department master data in the dept table, where a department's code is its
 * parent's code plus four more characters and the first eight characters name the top-level
 * department. Request values are read from the dataIn head and results go to dataOut. The boolean
 * methods use the inherited dataIn()/dataOut(), and the others take an IHandle and DataRow and
 * return a DataSet. Beyond list, create and edit, it also keeps accounting objects, document
 * department codes, salary account mappings and a comma-separated position list in step. Some
 * searches are passed on to the central admin and FPL remote services.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IStatus;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.AdminTools;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.DeptEntity;
import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.finance.FinanceServices;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.entity.Acctype2Entity;
import site.obvoro.common.fpl.FplCommonServices;
import site.obvoro.common.hr.entity.PhrEntity;
import site.obvoro.common.hr.entity.SalaryDeptAccEntity;
import site.obvoro.common.pdm.PdmTools;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope makes Spring build a new instance on each lookup, so the request data that
 * CustomService holds for dataIn()/dataOut() is not shared between calls.
 */
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-01-26")
public class TAppDept extends CustomService {

    /**
     * Runs ServiceSign.buildSourceCode over this class; none of the service methods call it.
     */
    public static void main(String[] args) {
        ServiceSign.buildSourceCode(TAppDept.class);
    }

    // 获取部门基本资料
    public boolean Download() throws ServiceExecuteException {
        // One transaction covers the whole listing because the fetch loop may rewrite dept rows
        // and document department codes, and these are committed together only after the last row.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            BuildQuery f = new BuildQuery(this);
            // Every filter below is added on top of this company restriction.
            f.byField("d.CorpNo_", this.getCorpNo());
            if (headIn.hasValue("SearchText_")) {
                f.byLink(new String[]{"d.Code_", "d.Name_", "d.Remark_"}, headIn.getString("SearchText_"));
            }
            // 根据code精确或者模糊查询
            if (headIn.hasValue("Code_")) {
                f.byField("d.Code_", headIn.getString("Code_"));
            } else if (headIn.hasValue("ACode_")) {
                // ACode_ matches the code itself or exactly one level below it, since the like
                // pattern has four single-character wildcards; for ACode_ 50020001 it matches
                // 50020001 and any 12-character code starting with it. sqlText doubles quotes
                // before the value is placed in the literal.
                String aCode = sqlText(headIn.getString("ACode_"));
                f.byParam(String.format("(d.Code_='%s' or d.Code_ like '%s____')", aCode, aCode));
            }
            if (headIn.hasValue("Disable_")) {
                f.byField("d.Disable_", headIn.getBoolean("Disable_"));
            }
            // DeptLevel_ is a code length and is ignored when SearchText_ is given; for 12 only
            // 12-character codes pass, while 8 also lets rows with Depute_=1 through at any
            // length.
            if (headIn.hasValue("DeptLevel_") && !headIn.hasValue("SearchText_")) {
                int deptLevel = headIn.getInt("DeptLevel_");
                if (deptLevel == 8) {
                    f.byParam(String.format("length(d.Code_)=%s or d.Depute_=1", deptLevel));
                } else {
                    f.byField("length(d.Code_)", deptLevel);
                }
            }
            if (headIn.hasValue("Depute_")) {
                f.byField("d.Depute_", headIn.getBoolean("Depute_"));
            }
            // 获取某部门编号的所有子部门资料
            if (headIn.hasValue("PCode")) {
                // 如：500200010001为某下级部门标识码
                f.byParam(String.format("d.Code_ like '%s%%' and length(d.Code_)>%s and length(d.Code_)=%s", sqlText(headIn.getString("PCode")), headIn.getString("PCode").length(), headIn.getString("PCode").length() + 4));
            }
            //通过权限表进行过滤权限逻辑
            if (PdmTools.enableUserAccredit(this)) {
                // A department passes when the user holds an ObjCode_ that is a prefix of its
                // code, so a grant on 50020001 also admits 500200010003 and every other
                // descendant.
                String fmt = "exists(select * from %s where CorpNo_='%s' and UserCode_='%s' and left(d.Code_,length(ObjCode_))=ObjCode_)";
                f.byParam(String.format(fmt, "UserAccredit", this.getCorpNo(), this.getUserCode()));
            }
            // The table is aliased d because each condition built above refers to d.Code_ and the
            // other d columns.
            f.add("select * from %s d", "dept");
            // Disable_ sorts first, so active departments (0) come before disabled ones (1), then
            // by code and name.
            f.setOrderText("order by d.Disable_,d.Code_,d.Name_");
            MysqlQuery cdsTmp = f.open();
            // Cached lookup of department names by code, used below for the parent and upper-level
            // names of each row.
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            // Rewinds to the first row so the fetch loop sees every row of the query.
            cdsTmp.first();
            while (cdsTmp.fetch()) {
                // 发生过交易但资料未填写的, 顺手完善一下
                if ("".equals(cdsTmp.getString("Name_"))) {
                    // For a row with an empty name, the stored Code_ is treated as the name: a
                    // code is derived from it, the row gets that value as Name_ and the derived
                    // code as Code_, and ReplaceDeptCode then moves documents from the old value
                    // to the new code.
                    String strName = cdsTmp.getString("Code_");
                    String strCode = AdminTools.getDeptCodeByName(this, strName);
                    cdsTmp.edit();
                    cdsTmp.setValue("Name_", strName);
                    cdsTmp.setValue("Code_", strCode);
                    cdsTmp.post();
                    // Runs after post so that documents are pointed at the code the dept row now
                    // carries, within the same transaction.
                    this.ReplaceDeptCode(strName, strCode);
                }

                // ShowSelf keeps only departments whose Remark_ contains the caller's user code as
                // a substring; the repair above still runs for rows skipped here.
                if (headIn.hasValue("ShowSelf") && (cdsTmp.getString("Remark_").indexOf(this.getUserCode()) == -1)) {
                    continue;
                }

                this.dataOut().append();
                // Copies every column of the dept row first, then adds the display names, so these
                // extra fields sit beside the stored ones.
                this.dataOut().current().copyValues(cdsTmp.current());
                String appUser = cdsTmp.getString("AppUser_");
                this.dataOut().setValue("AppName", UserList.getName(appUser));
                String updateUser = cdsTmp.getString("UpdateUser_");
                this.dataOut().setValue("UpdateName", UserList.getName(updateUser));
                // Only codes longer than eight characters have ancestors. For 5002000100011002,
                // ParentName comes from 50020001 and UpName from 500200010001, the code four
                // characters shorter.
                if (cdsTmp.getString("Code_").length() > 8) {
                    String deptCode = cdsTmp.getString("Code_").substring(0, 8);
                    String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                    this.dataOut().setValue("ParentName", deptName);
                    deptCode = cdsTmp.getString("Code_").substring(0, cdsTmp.getString("Code_").length() - 4);
                    deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode);
                    this.dataOut().setValue("UpName", deptName);
                }
                // Assignee_ is read back from the output row, which already holds the copied dept
                // columns.
                String assignee = this.dataOut().getString("Assignee_");
                this.dataOut().setValue("Assignee_name", UserList.getName(assignee));
            }
            tx.commit();
            return true;
        }
    }

    // 添加部门基本资料
    public boolean Append() throws DataValidateException, ServiceExecuteException, DataQueryException {
        // Inserts the dept row and the matching accounting object in one transaction and returns
        // the new code in the output head.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String deptName = headIn.getString("Name_");
            String remark = headIn.getString("Remark_");
            boolean depute = headIn.getBoolean("Depute_");
            String pcode = headIn.getString("PCode_");
            DataValidateException.stopRun("部门名称不允许为空！", "".equals(deptName));
            // 生成部门编码，有上级部门时按上级部门编码生成
            String code = "";
            // Without a parent code the code is derived from the name; with one, the next free
            // child code under that parent is generated.
            if ("".equals(pcode)) {
                code = AdminTools.getDeptCodeByName(this, deptName);
            } else {
                code = this.GetNewDeptCode(pcode);
            }
            // Effectively final copy so the insert lambda can capture the chosen code.
            String deptCode = code;
            // Looks up an existing department by Name_; if one is found it throws, otherwise the
            // lambda fills a new entity and inserts it.
            EntityOne.open(this, DeptEntity.class, where -> {
                        where.eq("Name_", deptName);
                    }).isPresentThrow(() -> new DataQueryException(
                            String.format("部门名称已经存在！", deptName)))
                    .orElseInsert(entity -> {
                        entity.setCorpNo_(getCorpNo());
                        entity.setCode_(deptCode);
                        entity.setName_(deptName);
                        entity.setAmount_(0d);
                        entity.setDisable_(false);
                        entity.setDepute_(depute);
                        // New departments start with two positions in the comma-separated form
                        // that appendPosition and deletePosition later edit.
                        entity.setPositions_("主管,员工");
                        entity.setRemark_(remark);
                        // 导入保存
                        if (headIn.hasValue("EfficiencyCoefficient_")) {
                            // Set only when the request carries it, as imports do; otherwise the
                            // entity keeps its own default.
                            entity.setEfficiencyCoefficient_(headIn.getDouble("EfficiencyCoefficient_"));
                        }
                        entity.setAssignee_(headIn.getString("Assignee_"));
                    });

            // 同步新增部门类型的核算对象
            FinanceServices.SvrAccountingObj.append.callLocal(this, DataRow.of(
                    "code_", deptCode,
                    "name_", deptName,
                    "obj_type_", AccountingObjEntity.ObjTypeEnum.部门));

            // Callers read the generated code from here, since with a parent code it is only known
            // after GetNewDeptCode runs.
            this.dataOut().head().setValue("Code_", deptCode);
            tx.commit();
        }
        return true;
    }

    // 修改部门基本资料
    public boolean Modify() throws DataValidateException, DataQueryException {
        // Updates the dept row by code and renames its linked accounting object, both inside one
        // transaction.
        try (Transaction tx = new Transaction(this)) {
            DataRow headIn = this.dataIn().head();
            String deptCode = headIn.getString("Code_");
            String deptName = headIn.getString("Name_");
            boolean depute = headIn.getBoolean("Depute_");

            // 取得部门编码与部门名称, 保存时以此作为参数
            DataValidateException.stopRun("部门代码不允许为空！", "".equals(deptCode));
            DataValidateException.stopRun("部门名称不允许为空！", "".equals(deptName));
            // Opens the dept by its code as the key and throws when no such row exists, so update
            // below always has a row.
            EntityOne<DeptEntity> dept = EntityOne.open(this, DeptEntity.class, deptCode)
                    .isEmptyThrow(() -> new DataQueryException(String.format("部门代码  %s 不存在！", deptCode)));
            dept.update(item -> {
                // Changing the name also evicts the cached department name for this company and
                // code, so later name lookups read the new value.
                if (headIn.hasValue("Name_")) {
                    item.setName_(headIn.getString("Name_"));
                    MemoryBuffer.delete(BufferType.getDeptName, this.getCorpNo(), item.getCode_());
                }
                if (headIn.hasValue("Amount_")) {
                    item.setAmount_(headIn.getDouble("Amount_"));
                }
                if (headIn.hasValue("Disable_")) {
                    item.setDisable_(headIn.getBoolean("Disable_"));
                }
                // Remark_, Depute_ and Assignee_ are overwritten on every call, so a request that
                // omits them stores empty or false values; callers must send the current values.
                item.setRemark_(headIn.getString("Remark_"));
                item.setDepute_(depute);
                // 导入保存
                if (headIn.hasValue("EfficiencyCoefficient_")) {
                    item.setEfficiencyCoefficient_(headIn.getDouble("EfficiencyCoefficient_"));
                }
                item.setAssignee_(headIn.getString("Assignee_"));
            });

            // After the update, a department linked to an accounting object through ObjCode_ has
            // that object renamed too; a missing object is skipped without error.
            DeptEntity entity = dept.get();
            if (!Utils.isEmpty(entity.getObjCode_())) {
                EntityOne<AccountingObjEntity> AccObj = EntityOne.open(this, AccountingObjEntity.class, entity.getObjCode_());
                if (!AccObj.isEmpty()) {
                    AccObj.update(Item -> {
                        Item.setName_(headIn.getString("Name_"));
                    });
                }
            }
            tx.commit();
            return true;
        }
    }

    // 取代某部门资料下各个单据的部门信息
    private void ReplaceDeptCode(String oldDeptCode, String newDeptCode) {
        // Both codes are escaped because they go straight into quoted SQL literals.
        oldDeptCode = sqlText(oldDeptCode);
        newDeptCode = sqlText(newDeptCode);
        BatchScript bs = new BatchScript(this);
        // The same rewrite is applied to three document header tables, limited to this company;
        // the statements are joined with semicolons and sent in one exec, inside the caller's
        // transaction.
        bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and DeptCode_='%s'",
                "TranD2H", newDeptCode, this.getCorpNo(), oldDeptCode);
        bs.addSemicolon();
        bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and DeptCode_='%s'",
                "APDeptH", newDeptCode, this.getCorpNo(), oldDeptCode);
        bs.addSemicolon();
        bs.add("update %s set DeptCode_='%s' where CorpNo_='%s' and DeptCode_='%s'",
                "TranC2H", newDeptCode, this.getCorpNo(), oldDeptCode);
        bs.exec();
    }

    /**
     * Escapes a value for a single-quoted MySQL literal: backslashes are doubled and quotes
     * doubled, so O'Brien\x becomes O''Brien\\x; null becomes an empty string.
     */
    private static String sqlText(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * 以部门名称取部门编号，默认新增资料
     */
    public static String GetDeptCode(CustomService owner, String deptName) throws ServiceExecuteException, DataValidateException {
        // 取得部门编号与部门名称, 保存时以此作为参数
        if ("".equals(deptName)) {
            // Rejected before any query, so an empty name never creates a department.
            throw new DataValidateException("部门名称不允许为空！");
        }
        // Find-or-create by exact name: the first matching row's code is returned, otherwise a new
        // row is posted with a code derived from the name and audit fields filled by hand.
        MysqlQuery cdsTmp = new MysqlQuery(owner);
        cdsTmp.add("select * from %s where CorpNo_='%s' and Name_='%s'",
                "dept", owner.getCorpNo(), sqlText(deptName));
        cdsTmp.open();
        if (cdsTmp.eof()) {
            cdsTmp.append();
            cdsTmp.setValue("CorpNo_", owner.getCorpNo());
            cdsTmp.setValue("Code_", AdminTools.getDeptCodeByName(owner, deptName));
            cdsTmp.setValue("Name_", deptName);
            cdsTmp.setValue("Amount_", 0.0);
            cdsTmp.setValue("Disable_", false);
            cdsTmp.setValue("UpdateUser_", owner.getUserCode());
            cdsTmp.setValue("UpdateDate_", new Datetime());
            cdsTmp.setValue("AppUser_", owner.getUserCode());
            cdsTmp.setValue("AppDate_", new Datetime());
            // Each inserted row gets a fresh GUID as UpdateKey_.
            cdsTmp.setValue("UpdateKey_", Utils.newGuid());
            cdsTmp.post();
        }
        // After post the current row is the inserted one, so this returns either the found code or
        // the new one.
        return cdsTmp.getString("Code_");
    }

    /**
     * 以上级部门代码生成本部门代码
     */
    public String GetNewDeptCode(String pCode) throws DataValidateException {
        // 1000 is the base, so a suffix that cannot be parsed gives a first child suffix of 1001;
        // suffixes are never zero-padded, so generated children run 1001 to 9999.
        int maxCode = 1000;
        String str = "";
        int aLen = pCode.length();
        MysqlQuery cdsTmp = new MysqlQuery(this);
        // Takes the largest code among direct children only: codes that start with pCode and are
        // exactly four characters longer.
        cdsTmp.add("select Max(Code_) as MaxCode_ from %s", "dept");
        cdsTmp.add("where CorpNo_='%s' and Code_ like '%s%%' and length(Code_)=%d",
                this.getCorpNo(), sqlText(pCode), aLen + 4);
        cdsTmp.open();
        if (!cdsTmp.eof()) {
            str = cdsTmp.getString("MaxCode_");
            // Parses the four-digit suffix of that largest code; with children ending 1001 to 1003
            // this gives 1003 and the new code ends in 1004.
            maxCode = Utils.strToIntDef(Utils.copy(str, str.length() - 3, 4), 1000);
        }
        // Capped at 9998 so the next suffix, at most 9999, still fits in four characters.
        if (maxCode > 9998) {
            throw new DataValidateException("部门编码太多，生成失败！");
        }

        // For pCode 50020001 and maxCode 1003 this gives 500200011004.
        String deptCode = pCode + Utils.intToStr(maxCode + 1);
        // Total code length is limited to 28 characters, which bounds how deep the hierarchy can
        // go.
        if (deptCode.length() > 28) {
            throw new DataValidateException("部门编码长度超过28位，生成失败！");
        }
        return deptCode;
    }

    /**
     * 取得下级部门资料
     */
    public IStatus searchDept(DataSet dataIn, DataSet dataOut) throws WorkingException {
        // Returns direct children from the local dept table marked type=true, then rows from the
        // central admin searchDept call marked type=false.
        DataRow headIn = dataIn.head();
        String deptCode = headIn.getString("DeptCode_");

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s", "dept");
        cdsTmp.add("where CorpNo_='%s' and Code_ like '%s%%'",
                this.getCorpNo(), sqlText(deptCode));
        // Only codes exactly one level deeper pass; with an empty DeptCode_ this matches every
        // four-character code.
        cdsTmp.add("and length(Code_)=%d", deptCode.length() + 4);
        cdsTmp.open();
        while (cdsTmp.fetch()) {
            dataOut.append().copyRecord(cdsTmp.current(), new String[]{"Name_", "Code_"});
            dataOut.setValue("type", true);
        }

        // CorpNo_ is written into the caller's input head, which is then sent as the remote
        // request.
        headIn.setValue("CorpNo_", this.getCorpNo());
        ServiceSign svr = AdminServices.ApiUserInfo.searchDept.callRemote(new CenterToken(this), headIn);
        // A remote failure stops the method with its message; the local rows already appended stay
        // in dataOut.
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            dataOut.append().copyRecord(ds.current());
            dataOut.setValue("type", false);
        }
        return success();
    }

    /**
     * Lists staff from the central admin service and gives each row a breadcrumb of department
     * names in DeptName_.
     */
    public IStatus searchStaff(DataSet dataIn, DataSet dataOut) throws WorkingException {
        DataRow headIn = dataIn.head();
        String deptCode = headIn.getString("DeptCode_");
        if ("".equals(deptCode)) {
            // An empty DeptCode_ falls back to this fixed code before the remote call.
            deptCode = "1005";
        }
        headIn.setValue("CorpNo_", this.getCorpNo());
        headIn.setValue("DeptCode_", deptCode);
        ServiceSign svr = AdminServices.ApiUserInfo.searchStaff.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet cdsTmp = svr.dataOut();
        while (cdsTmp.fetch()) {
            String dept = cdsTmp.getString("DeptCode_");
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            StringBuffer deptNavigation = new StringBuffer("总公司");
            // Walks prefixes of 8, 12, 16 characters and so on; staff in 500200011001 get 总公司>name
            // of 50020001>name of 500200011001, and codes shorter than eight characters keep only
            // 总公司.
            for (int codeLength = 8; codeLength <= dept.length(); codeLength += 4) {
                deptNavigation.append(">");
                String deptCode2 = dept.substring(0, codeLength);
                //获取部门名称
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, deptCode2);
                deptNavigation.append(deptName);
            }
            //设置部门层级导航名称
            cdsTmp.setValue("DeptName_", deptNavigation);
            dataOut.append().copyRecord(cdsTmp.current());
        }
        return success();
    }

    /**
     * Ignores any DeptCode_ in the request and puts the caller's own department code in its place
     * before calling searchAllDept remotely.
     */
    public IStatus searchSubordinate(DataSet dataIn, DataSet dataOut) throws WorkingException, UserNotFindException {
        DataRow headIn = dataIn.head();
        //获取当前用户信息
        UserInfoEntity ur = UserList.build().get(this.getUserCode())
                .orElseThrow(() -> new UserNotFindException(this.getUserCode()));
        //获取当前用户所在的部门编码
        String deptCode = ur.getDeptCode_();
        headIn.setValue("DeptCode_", deptCode);
        headIn.setValue("CorpNo_", this.getCorpNo());
        ServiceSign svr = AdminServices.ApiUserInfo.searchAllDept.callRemote(new CenterToken(this), headIn);
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet cdsUser = svr.dataOut();
        // The remote result is appended unchanged.
        dataOut.appendDataSet(cdsUser);
        return success();
    }

    /**
     * Lists each department, code and name once, that has at least one p_hr row with
     * WorkStatus_=1, leaving out disabled departments.
     */
    public IStatus getDeptAndHRList(DataSet dataIn, DataSet dataOut) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select distinct p.DeptCode_,d.Name_ from %s p", "p_hr");
        ds.add("inner join %s d on p.CorpNo_=d.CorpNo_ and p.DeptCode_=d.Code_", "dept");
        ds.add("where p.CorpNo_='%s' and p.WorkStatus_=1 and d.Disable_=0", this.getCorpNo());
        ds.open();
        dataOut.appendDataSet(ds);
        return success();
    }

    /**
     * Loads one department by exact code into the output head and throws DataValidateException for
     * an empty code or no match.
     */
    public boolean downloadSingle() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        String code = headIn.getString("Code_");
        DataValidateException.stopRun("部门代码不允许为空", "".equals(code));

        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select * from %s where CorpNo_='%s' and Code_='%s'",
                "dept", this.getCorpNo(), sqlText(code));
        cdsTmp.open();
        DataValidateException.stopRun("部门基本资料不存在", cdsTmp.eof());

        // 放到结果集里并返回
        this.dataOut().head().copyValues(cdsTmp.current());
        return true;
    }

    /**
     * Passes headIn unchanged to the FPL department download under a RemoteToken for this company,
     * turning a failure into a DataValidateException with the remote message.
     */
    public DataSet getFleets(IHandle handle, DataRow headIn) throws DataValidateException {
        ServiceSign svr = FplCommonServices.SvrDept.download.callRemote(new RemoteToken(this, getCorpNo()), headIn);
        DataValidateException.stopRun(svr.dataOut().message(), svr.isFail());
        return svr.dataOut();
    }

    /**
     * Returns the department's salary account mapping plus display names, creating an empty
     * mapping on first read, so this download can also write a row.
     */
    @DataValidate(value = "code_", message = "部门代码不允许为空")
    public DataSet deptAccDownload(IHandle handle, DataRow headIn) {
        EntityOne<SalaryDeptAccEntity> entity = EntityOne.open(handle, SalaryDeptAccEntity.class, headIn.getString("code_"));
        // The inserted row has every credit code empty and leaves dr_acc_code_ unset.
        entity.orElseInsert(item -> {
            item.setCorp_no_(handle.getCorpNo());
            item.setDept_code_(headIn.getString("code_"));
            item.setCr_birth_code_("");
            item.setCr_housing_code_("");
            item.setCr_injury_code_("");
            item.setCr_medical_code_("");
            item.setCr_pension_code_("");
            item.setCr_unemployment_code_("");
        });
        DataSet dataSet = entity.dataSet();
        // Made writable so the name columns below can be set on the loaded row.
        dataSet.setReadonly(false);

        BatchCache<Acctype2Entity> findAccBatch = EntityQuery.findBatch(handle, Acctype2Entity.class);
        BatchCache<DeptEntity> dept = EntityQuery.findBatch(handle, DeptEntity.class);
        while (dataSet.fetch()) {
            // The department name comes from the request code, not from the row, which is the same
            // code since the row was opened by it.
            String name = dept.getOrDefault(DeptEntity::getName_, headIn.getString("code_"));
            dataSet.setValue("name_", name);
            // Each account code on the row is resolved to its name through the cached account
            // lookup and stored in the matching name_ column.
            String crAccName = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("dr_acc_code_"));
            dataSet.setValue("dr_acc_name_", crAccName);
            String crPensionCode = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("cr_pension_code_"));
            dataSet.setValue("cr_pension_name_", crPensionCode);
            String crUnemploymentCode = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("cr_unemployment_code_"));
            dataSet.setValue("cr_unemployment_name_", crUnemploymentCode);
            String crMedicalCode = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("cr_medical_code_"));
            dataSet.setValue("cr_medical_name_", crMedicalCode);
            String crBirthCode = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("cr_birth_code_"));
            dataSet.setValue("cr_birth_name_", crBirthCode);
            String crInjuryCode = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("cr_injury_code_"));
            dataSet.setValue("cr_injury_name_", crInjuryCode);
            String crHousingCode = findAccBatch.getOrDefault(Acctype2Entity::getName_, dataSet.getString("cr_housing_code_"));
            dataSet.setValue("cr_housing_name_", crHousingCode);

        }

        // Returns the same data set, now holding the added name columns, with state 1.
        return entity.dataSet().setState(1);
    }

    /**
     * Writes a department's salary account mapping, first checking that the department exists;
     * every code is taken from the request, so an omitted code is stored as empty.
     */
    @DataValidate(value = "code_", message = "部门代码不允许为空")
    public DataSet deptAccModify(IHandle handle, DataRow headIn) throws DataQueryException {
        //判断部门信息是否存在
        EntityOne.open(handle, DeptEntity.class, headIn.getString("code_"))
                .isEmptyThrow(() -> new DataQueryException(
                        String.format("部门代码：%s不存在，无法修改！", headIn.getString("code_"))));

        EntityOne<SalaryDeptAccEntity> entity = EntityOne.open(handle, SalaryDeptAccEntity.class, headIn.getString("code_"));

        // Inserts when no mapping exists for the code, otherwise updates the existing row with the
        // same values.
        if (entity.isEmpty()) {
            entity.orElseInsert(item -> {
                item.setCorp_no_(handle.getCorpNo());
                item.setDept_code_(headIn.getString("code_"));
                item.setDr_acc_code_(headIn.getString("dr_acc_code_"));
                item.setCr_birth_code_(headIn.getString("cr_birth_code_"));
                item.setCr_housing_code_(headIn.getString("cr_housing_code_"));
                item.setCr_injury_code_(headIn.getString("cr_injury_code_"));
                item.setCr_medical_code_(headIn.getString("cr_medical_code_"));
                item.setCr_pension_code_(headIn.getString("cr_pension_code_"));
                item.setCr_unemployment_code_(headIn.getString("cr_unemployment_code_"));
            });
        } else {
            entity.update(item -> {
                item.setDept_code_(headIn.getString("code_"));
                item.setDr_acc_code_(headIn.getString("dr_acc_code_"));
                item.setCr_birth_code_(headIn.getString("cr_birth_code_"));
                item.setCr_housing_code_(headIn.getString("cr_housing_code_"));
                item.setCr_injury_code_(headIn.getString("cr_injury_code_"));
                item.setCr_medical_code_(headIn.getString("cr_medical_code_"));
                item.setCr_pension_code_(headIn.getString("cr_pension_code_"));
                item.setCr_unemployment_code_(headIn.getString("cr_unemployment_code_"));
            });
        }

        // Returns an empty data set with state 1, not the saved row.
        return new DataSet().setState(1);
    }

    /**
     * Removes one position from the department's comma list and logs the change in the three-month
     * history.
     */
    @Description("删除部门职位")
    public DataSet deletePosition(IHandle handle, DataRow headIn) throws DataQueryException {
        EntityOne<DeptEntity> dept = EntityOne.open(handle, DeptEntity.class, headIn.getString("Code_"))
                .isEmptyThrow(() -> new DataQueryException("未查询到此部门"));
        //根据逗号分割，存为list数组
        String[] positions = dept.get().getPositions_().orElse("").split(",");
        List<String> positionList = new ArrayList<>(Arrays.asList(positions));
        //删除指定的position值
        positionList.removeIf(s -> s.equals(headIn.getString("Position_")));
        //再把list数组转换为之前的格式，每个值后面都加逗号分割
        StringBuffer newPosition = new StringBuffer();
        // Rebuilt with a comma after each entry: removing 员工 from 主管,员工 stores 主管, in Positions_.
        for (String position : positionList) {
            newPosition.append(String.format("%s,", position));
        }
        //设置新的数据
        dept.update(item -> item.setPositions_(newPosition.toString()));

        //记录日志
        String deptName = dept.get().getName_();
        // Logged with the session user name and the department name after the update.
        HistoryLevel.Month3.append(handle, String.format("%s 删除了部门职位：%s-%s",
                handle.getSession().getUserName(), deptName, headIn.getString("Position_")));

        return dept.dataSet().setOk();
    }

    /**
     * Adds one position to the department's comma list, refusing an exact duplicate, and logs the
     * change like deletePosition.
     */
    @Description("新增部门")
    public DataSet appendPosition(IHandle handle, DataRow headIn) throws DataQueryException, DataValidateException {
        EntityOne<DeptEntity> one = EntityOne.open(handle, DeptEntity.class, headIn.getString("Code_"))
                .isEmptyThrow(() -> new DataQueryException("未查询到此部门"));
        //根据逗号分割，存为list数组
        String[] positions = one.get().getPositions_().orElse("").split(",");
        // Exact string compare on each split entry, so a name differing only in spaces or case is
        // still added.
        for (String item : positions) {
            if (item.equals(headIn.getString("Position_"))) {
                throw new DataValidateException("部门已存在该职位");
            }
        }
        List<String> positionList = new ArrayList<>(Arrays.asList(positions));
        //添加指定的position值
        positionList.add(headIn.getString("Position_"));
        //再把list数组转换为之前的格式，每个值后面都加逗号分割
        StringBuffer newPosition = new StringBuffer();
        // Adding 经理 to 主管,员工 stores 主管,员工,经理, with the trailing comma that deletePosition expects.
        for (String position : positionList) {
            newPosition.append(String.format("%s,", position));
        }
        //设置新的数据
        one.update(item -> item.setPositions_(newPosition.toString()));

        //记录日志
        String deptName = one.get().getName_();
        HistoryLevel.Month3.append(handle, String.format("%s 新增了部门职位：%s-%s",
                handle.getSession().getUserName(), deptName, headIn.getString("Position_")));

        return one.dataSet().setOk();
    }

    /**
     * Finds the current user's department and returns it as a one-row data set, throwing when the
     * user or the department is missing.
     */
    @Description("获取当前登录用户的部门信息")
    public DataSet getMyDept(IHandle handle, DataRow headIn) throws UserNotFindException, DataQueryException {
        UserInfoEntity userInfo = UserList.build().get(handle.getUserCode())
                .orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
        String personCode = userInfo.getPersonCode_();
        String tempDeptCode = userInfo.getDeptCode_();
        // With a person code, the department from that person's HR record wins when it is set;
        // otherwise the user account's own department code is kept.
        if (!Utils.isEmpty(personCode)) {
            tempDeptCode = EntityQuery.findOne(handle, PhrEntity.class, personCode)
                    .map(PhrEntity::getDeptCode_)
                    .filter(item -> !Utils.isEmpty(item)).orElse(tempDeptCode);
        }
        // Final copy so the exception lambda below can capture the chosen code.
        final String deptCode = tempDeptCode;
        DeptEntity dept = EntityQuery.findOne(handle, DeptEntity.class, deptCode)
                .orElseThrow(() -> new DataQueryException(String.format("%s 部门基本资料不存在", deptCode)));
        DataSet dataOut = new DataSet();
        dataOut.append().current().loadFromEntity(dept);
        return dataOut.setOk();
    }
}
