package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

/** A production process (制程) of a company, with its unit prices. */
@Entity
@Table(name = "BOMProcess")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class BomProcessEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "显示序号")
    private Integer It_;
    @Column(name = "制程代码")
    private String Code_;
    @Column(name = "制程名称")
    private String Name_;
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
    @Column(name = "建档人员")
    private String AppUser_;
    @Column(name = "建档时间")
    private Datetime AppDate_;
    @Column(name = "更新人员")
    private String UpdateUser_;
    @Column(name = "更新时间")
    private Datetime UpdateDate_;

    @Override
    public void onInsertPost(IHandle handle) {
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    public String getName_() {
        return Name_;
    }

    public String getCode_() {
        return Code_;
    }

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
