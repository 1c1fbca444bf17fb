/*
 * Maps the dept table to a CustomEntity keyed by CorpNo_ with Code_, with corpNo set in the key,
 * and each @Column carries a Chinese name. Callers can read the code, name, object code and
 * positions, and can set every field but UID_ and ObjCode_.
 */
package site.obvoro.common.admin.entity;

import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A department of a company: four characters a level below the category of all departments. */
@Entity
@Table(name = "dept")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class DeptEntity extends CustomEntity {
    // UID_ is a row id only; rows are told apart by CorpNo_ and Code_, as the key above declares.
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "部门代码")
    private String Code_;
    @Column(name = "部门名称")
    private String Name_;
    @Column(name = "金额")
    private Double Amount_;
    // Disable_ and Depute_ are Boolean objects, so a row may leave them null rather than false.
    @Column(name = "停用否")
    private Boolean Disable_;
    @Column(name = "委外否")
    private Boolean Depute_;
    @Column(name = "职位")
    private String Positions_;
    @Column(name = "备注")
    private String Remark_;
    @Column(name = "效率系数")
    private Double EfficiencyCoefficient_;
    @Column(name = "负责人")
    private String Assignee_;
    // ObjCode_ has a getter but no setter here, so its value comes only from the row as read.
    @Column(name = "核算对象代码")
    private String ObjCode_;

    public String getCode_() {
        return Code_;
    }

    public String getName_() {
        return Name_;
    }

    public String getObjCode_() {
        return ObjCode_;
    }

    // A null Positions_ comes back as an empty Optional, so callers test for presence instead of
    // null.
    public Optional<String> getPositions_() {
        return Optional.ofNullable(Positions_);
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public void setAmount_(Double Amount_) {
        this.Amount_ = Amount_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public void setDepute_(Boolean Depute_) {
        this.Depute_ = Depute_;
    }

    public void setPositions_(String Positions_) {
        this.Positions_ = Positions_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public void setEfficiencyCoefficient_(Double EfficiencyCoefficient_) {
        this.EfficiencyCoefficient_ = EfficiencyCoefficient_;
    }

    public void setAssignee_(String Assignee_) {
        this.Assignee_ = Assignee_;
    }
}
