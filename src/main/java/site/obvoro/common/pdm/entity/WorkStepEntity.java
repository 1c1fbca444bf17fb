/*
 * Describes a work step of a company: its process code, step code and name, quoted wage, a stop
 * flag and a remark. The key is company plus step code. The process code is not part of it, so a
 * step code can exist only once in a company whatever its process. Every field except UID_ has a
 * setter, and there are no getters here.
 */
package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import site.obvoro.common.core.entity.AppUpdateEntity;

/** A work step (工序) of a process, with its wage. */
@Entity
@Table(name = "WorkStep")
@EntityKey(fields = { "CorpNo_", "StepCode_" }, corpNo = true)
public class WorkStepEntity extends AppUpdateEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    // Not part of the entity key; changing it moves the step to another process without changing
    // which row it is.
    @Column(name = "制程代码")
    private String ProcCode_;
    @Column(name = "工序代码")
    private String StepCode_;
    @Column(name = "工序名称")
    private String StepName_;
    // A Double object: null when not set, and no sign or range check is made here.
    @Column(name = "工序报价")
    private Double StepWage_;
    @Column(name = "停用否")
    private Boolean Disable_;
    @Column(name = "备注")
    private String Remark_;

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setProcCode_(String procCode_) {
        ProcCode_ = procCode_;
    }

    public void setStepCode_(String stepCode_) {
        StepCode_ = stepCode_;
    }

    public void setStepName_(String stepName_) {
        StepName_ = stepName_;
    }

    public void setStepWage_(Double stepWage_) {
        StepWage_ = stepWage_;
    }

    public void setDisable_(Boolean disable_) {
        Disable_ = disable_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

}
