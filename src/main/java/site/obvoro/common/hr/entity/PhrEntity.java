/*
 * Maps a row of p_hr, one staff member keyed by company and staff code, with a name, a department
 * code and a work status. Only the department code can be read back.
 */
package site.obvoro.common.hr.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A person on the staff of a company. */
@Entity
@Table(name = "p_hr")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class PhrEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "员工代码")
    private String Code_;
    @Column(name = "姓名")
    private String Name_;
    @Column(name = "部门代码")
    private String DeptCode_;
    // WorkStatus_ is a bare Integer; nothing in this class names its values.
    @Column(name = "在职状态")
    private Integer WorkStatus_;

    public String getDeptCode_() {
        return DeptCode_;
    }
}
