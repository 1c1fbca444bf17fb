/*
 * Maps one grant row of dept_user_permission; the key of company, user and linked department lets
 * a user hold many departments, but each pair only once per company.
 */
package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A department (other than his own) whose records a user may see. */
@Entity
@Table(name = "dept_user_permission")
@EntityKey(fields = { "CorpNo_", "UserCode_", "LinkDeptCode_" }, corpNo = true)
public class DeptUserPermissionEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "用户代码")
    private String UserCode_;
    // Holds one department code; several departments for one user take several rows.
    @Column(name = "可查看部门代码")
    private String LinkDeptCode_;

    public String getUserCode_() {
        return UserCode_;
    }

    public String getLinkDeptCode_() {
        return LinkDeptCode_;
    }

    public void setUserCode_(String UserCode_) {
        this.UserCode_ = UserCode_;
    }

    public void setLinkDeptCode_(String LinkDeptCode_) {
        this.LinkDeptCode_ = LinkDeptCode_;
    }
}
