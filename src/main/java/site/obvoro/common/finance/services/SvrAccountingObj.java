package site.obvoro.common.finance.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity;
import site.obvoro.common.finance.accounting.entity.AccountingObjEntity.ObjTypeEnum;

/** The objects the accounts are kept by. */
@Component
public class SvrAccountingObj implements IService {

    /**
     * Adds the object (code_, name_, obj_type_) when the company has none of that code; a department
     * object is linked to its department (ObjCode_), which renames it with itself.
     */
    @DataValidate(value = "code_", message = "核算对象代码不允许为空")
    public DataSet append(IHandle handle, DataRow headIn) {
        String code = headIn.getString("code_");
        ObjTypeEnum objType = headIn.getEnum("obj_type_", ObjTypeEnum.class);
        EntityOne.open(handle, AccountingObjEntity.class, code).orElseInsert(item -> {
            item.setName_(headIn.getString("name_"));
            item.setObj_type_(objType);
        });
        if (objType == ObjTypeEnum.部门) {
            MysqlQuery dept = new MysqlQuery(handle);
            dept.add("select * from dept");
            dept.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
            dept.open();
            if (!dept.eof()) {
                dept.edit();
                dept.setValue("ObjCode_", code);
                dept.post();
            }
        }
        return new DataSet().setOk();
    }
}
