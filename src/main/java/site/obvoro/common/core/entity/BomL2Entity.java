/*
 * Maps one process line of a BOM, keyed by company, document number and line number It_, with a
 * process code and two unit prices, ProcUP_ and MakeUP_. Callers fill the key, price and approval
 * fields through setters. onUpdatePost then stamps the updating user and the current time, so a
 * saved change carries who and when. Final_ is the only field with a getter.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

/** A process line of a BOM (second level), with the unit prices summed from its cost items. */
@Entity
@Table(name = "BOML2")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
public class BomL2Entity extends CustomEntity {
    // UID_ is the @Id, but the entity key above is CorpNo_, TBNo_ and It_, and no setter for UID_
    // exists here.
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "单据编号")
    private String TBNo_;
    @Column(name = "项次")
    private Integer It_;
    @Column(name = "制程代码")
    private String ProcCode_;
    @Column(name = "加工单价")
    private Double ProcUP_;
    @Column(name = "制费单价")
    private Double MakeUP_;
    @Column(name = "生效否")
    private Boolean Final_;
    @Column(name = "更新人员")
    private String UpdateUser_;
    @Column(name = "更新时间")
    private Datetime UpdateDate_;
    @Column
    private Datetime AppDate_;
    @Column
    private String AppUser_;

    // Overrides the CustomEntity hook with the user code from the handle and a fresh Datetime.
    // Whenever it runs, it overwrites anything passed earlier to setUpdateUser_ or setUpdateDate_.
    @Override
    public void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    public Boolean getFinal_() {
        return Final_;
    }

    // Takes a boxed Double, so null can be stored, and no rounding or range check is made here.
    public void setProcUP_(Double procUP_) {
        ProcUP_ = procUP_;
    }

    public void setMakeUP_(Double makeUP_) {
        MakeUP_ = makeUP_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }
}
