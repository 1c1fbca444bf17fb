/*
 * Maps the head of a BOM document, one record per company and TBNo_; Bomb and BomL2Entity also
 * carry TBNo_ in their keys. It holds a customer code, management number, document date, status,
 * version, approval flag and audit fields. Status_ is the only field with a getter, and every
 * other field is written through its setter. No hook is overridden, so every audit field is
 * whatever the caller sets.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;

/** The head of a BOM document (产品BOM表). */
@Entity
@Table(name = "BOMH")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
public class Bomh extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "单据编号")
    private String TBNo_;
    @Column
    private Integer Status_;
    @Column
    private Datetime AppDate_;
    @Column
    private String AppUser_;
    // Ordh.getBOML1 matches this field against the customer or the empty string and sorts it
    // descending, so a customer's own BOM wins and an empty CusCode_ serves as the standard BOM.
    @Column
    private String CusCode_;
    // Ordh.getBOML1 picks only heads with Final_ = 1, so a head left null or false is never chosen
    // there.
    @Column
    private Boolean Final_;
    @Column
    private String ManageNo_;
    @Column
    private String Remark_;
    @Column
    private FastDate TBDate_;
    @Column
    private String TB_;
    @Column
    private Datetime UpdateDate_;
    @Column
    private Boolean UpdatePartLevel_;
    @Column
    private String UpdateUser_;
    // The version is only stored, and nothing here increments it.
    @Column
    private Integer Ver_;

    // Returns the boxed Integer, which is null when never set, so unboxing it into an int would
    // then throw.
    public Integer getStatus_() {
        return Status_;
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

    public void setCusCode_(String CusCode_) {
        this.CusCode_ = CusCode_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public void setManageNo_(String ManageNo_) {
        this.ManageNo_ = ManageNo_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public void setStatus_(Integer Status_) {
        this.Status_ = Status_;
    }

    public void setTBDate_(FastDate TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public void setTB_(String TB_) {
        this.TB_ = TB_;
    }

    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }

    public void setUpdatePartLevel_(Boolean UpdatePartLevel_) {
        this.UpdatePartLevel_ = UpdatePartLevel_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    public void setVer_(Integer Ver_) {
        this.Ver_ = Ver_;
    }
}
