/*
 * Maps s_userinfo, keyed by CorpNo_ with Code_, which is the table Start seeds with the configured
 * sign-in user. It exposes the company, name, department code, person code and mobile through
 * getters and has no setters.
 */
package site.obvoro.common.admin.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A user of the program. */
@Entity
@Table(name = "s_userinfo")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class UserInfoEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    // Code_ is part of the key but has no getter of its own.
    @Column(name = "用户代码")
    private String Code_;
    @Column(name = "用户名称")
    private String Name_;
    @Column(name = "部门代码")
    private String DeptCode_;
    @Column(name = "员工代码")
    private String PersonCode_;
    @Column(name = "手机号码")
    private String Mobile_;

    public String getCorpNo_() {
        return CorpNo_;
    }

    public String getName_() {
        return Name_;
    }

    public String getDeptCode_() {
        return DeptCode_;
    }

    public String getPersonCode_() {
        return PersonCode_;
    }

    public String getMobile_() {
        return Mobile_;
    }
}
