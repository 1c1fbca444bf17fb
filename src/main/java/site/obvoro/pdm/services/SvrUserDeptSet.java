/*
 * Manages which departments a user is linked to through DeptUserPermissionEntity rows keyed by
 * UserCode_ and LinkDeptCode_. Both download methods look up the calling user in the UserList
 * cache, throwing UserNotFindException if absent, and leave out that caller's own department.
 * downloadPermission merges the stored links with the full department list from TAppDept.Download
 * into a checklist. saveSelect takes that checklist back and makes the stored links of the user
 * match the submitted rows.
 */
package site.obvoro.pdm.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

import org.springframework.stereotype.Component;

import site.obvoro.common.admin.entity.UserInfoEntity;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.UserNotFindException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.entity.DeptUserPermissionEntity;

@Component
public class SvrUserDeptSet implements IService {

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrUserDeptSet.class);
    }

    /**
     * Returns only the stored links of the requested UserCode_, excluding the department of the
     * calling user rather than that of the requested one.
     */
    public DataSet downloadDeptPermission(IHandle handle, DataRow headIn) throws UserNotFindException {

        UserInfoEntity userinfo = UserList.build().get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
        return EntityMany.open(handle, DeptUserPermissionEntity.class, where -> {
                    where.eq("UserCode_", headIn.getString("UserCode_"))
                            .neq("LinkDeptCode_", userinfo.getDeptCode_());
                })
                .dataSet()
                .setState(1);
    }

    @DataValidate(value = "UserCode_", message = "用户代码不允许为空")
    public DataSet downloadPermission(IHandle handle, DataRow headIn) throws WorkingException, UserNotFindException {
        UserInfoEntity userinfo = UserList.build().get(handle.getUserCode()).orElseThrow(() -> new UserNotFindException(handle.getUserCode()));
        DataSet dataOut = EntityMany.open(handle, DeptUserPermissionEntity.class, where -> {
                    where.eq("UserCode_", headIn.getString("UserCode_"))
                            .neq("LinkDeptCode_", userinfo.getDeptCode_());
                })
                .dataSet()
                .disableStorage();
        // Disable_ false is passed to the department download; a failed call is turned into a
        // WorkingException carrying its message.
        ServiceSign svr = PdmServices.TAppDept.Download.callLocal(handle, DataRow.of("Disable_", false));
        if (svr.isFail())
            throw new WorkingException(svr.dataOut().message());
        DataSet ds = svr.dataOut();
        // first rewinds the result so fetch walks every department from the start.
        ds.first();
        while (ds.fetch()) {
            if (!ds.getString("Code_").equals(userinfo.getDeptCode_())) {
                // Departments already linked are marked Status_ true and others are appended with
                // Status_ false, so each department appears once; linked rows whose code is absent
                // from the department list keep their stored values.
                if (!dataOut.locate("LinkDeptCode_", ds.getString("Code_"))) {
                    dataOut.append();
                    dataOut.setValue("LinkDeptCode_", ds.getString("Code_"));
                    dataOut.setValue("Status_", false);
                } else {
                    dataOut.setValue("Status_", true);
                }
                dataOut.setValue("DeptName_", ds.getString("Name_"));
                dataOut.setValue("Remark_", ds.getString("Remark_"));
            }
        }
        // Sorted by department code, so the checklist is ordered by code whatever order the
        // department service returned.
        dataOut.setSort("LinkDeptCode_");
        return dataOut.setState(1);
    }

    @DataValidate(value = "UserCode_", message = "用户代码不允许为空")
    public DataSet saveSelect(IHandle handle, DataSet dataIn) {
        String userCode = dataIn.head().getString("UserCode_");
        // Opened without a condition; deleteIf and insert below work on this set, and each checks
        // the user code itself.
        EntityMany<DeptUserPermissionEntity> entityMany = EntityMany.open(handle, DeptUserPermissionEntity.class);
        DataSet dataOut = EntityMany.open(handle, DeptUserPermissionEntity.class, where -> {
                    where.eq("UserCode_", dataIn.head().getString("UserCode_"));
                })
                .dataSet()
                .disableStorage();
        // The first pass removes links the submission no longer contains and the second adds
        // submitted departments not yet linked: stored A and B with submitted B and C deletes A,
        // inserts C and keeps B.
        while (dataOut.fetch()) {
            if (!dataIn.locate("LinkDeptCode_", dataOut.getString("LinkDeptCode_")))
                entityMany.deleteIf(x -> x.getLinkDeptCode_().equals(dataOut.getString("LinkDeptCode_")) && x.getUserCode_().equals(userCode));
        }
        DataSet ds = entityMany.dataSet();
        while (dataIn.fetch()) {
            String deptCode = dataIn.getString("LinkDeptCode_");
            boolean exists = ds.locate("LinkDeptCode_;UserCode_", deptCode, userCode);
            if (!exists) {
                entityMany.insert((x) -> {
                   x.setUserCode_(userCode);
                   x.setLinkDeptCode_(deptCode);
                });
            }
        }
        // Returns an empty data set with state 1.
        return new DataSet().setState(1);
    }
}
