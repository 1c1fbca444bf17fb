/*
 * Maps a row of accounting_obj, an object the accounts are kept by, keyed by company and code_,
 * with a name and a type. Only name_ and obj_type_ can be set, which is what
 * SvrAccountingObj.append fills on insert.
 */
package site.obvoro.common.finance.accounting.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** An object the accounts are kept by (a department, a bank account, ...), by its code. */
@Entity
@Table(name = "accounting_obj")
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
public class AccountingObjEntity extends CustomEntity {

    // obj_type_ holds one of these two types. append also links an object of the first type to the
    // department with the same code.
    public enum ObjTypeEnum {
        部门, 银行
    }

    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "对象代码")
    private String code_;
    @Column(name = "对象名称")
    private String name_;
    @Column(name = "对象类型")
    private ObjTypeEnum obj_type_;

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public void setObj_type_(ObjTypeEnum obj_type_) {
        this.obj_type_ = obj_type_;
    }
}
