/*
 * Maps a row of the BOMProcess table, keyed by company and process code, so one code names one
 * process per company. Setters fill every column but UID_, and getters read back only the name,
 * code and disabled flag.
 */
package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import site.obvoro.common.core.entity.AppUpdateEntity;

/** A production process (制程) of a company, with its unit prices. */
@Entity
@Table(name = "BOMProcess")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class BomProcessEntity extends AppUpdateEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    // Display order number; an Integer, so it is null until set.
    @Column(name = "显示序号")
    private Integer It_;
    @Column(name = "制程代码")
    private String Code_;
    @Column(name = "制程名称")
    private String Name_;
    // Both unit prices, like the machine head and assistant figures, are Double wrappers and may
    // be null.
    @Column(name = "加工单价")
    private Double ProcUP_;
    @Column(name = "制费单价")
    private Double MakeUP_;
    @Column(name = "机头")
    private Double MachineHead_;
    @Column(name = "助手")
    private Double Assistant_;
    @Column(name = "停用否")
    private Boolean Disable_;
    @Column(name = "备注")
    private String Remark_;

    public String getName_() {
        return Name_;
    }

    public String getCode_() {
        return Code_;
    }

    // Returns the Boolean wrapper, which is null when the column was never set; unboxing it
    // straight into a boolean test would then throw a NullPointerException, while
    // Boolean.TRUE.equals(getDisable_()) reads null as not disabled.
    public Boolean getDisable_() {
        return Disable_;
    }

    public void setAssistant_(Double Assistant_) {
        this.Assistant_ = Assistant_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public void setMachineHead_(Double MachineHead_) {
        this.MachineHead_ = MachineHead_;
    }

    public void setMakeUP_(Double MakeUP_) {
        this.MakeUP_ = MakeUP_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public void setProcUP_(Double ProcUP_) {
        this.ProcUP_ = ProcUP_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
