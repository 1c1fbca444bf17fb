/*
 * Maps the product line of a BOM document: one record per company, document number and It_, naming
 * the part the BOM makes. Fields are written through setters, and only PartCode_ can be read back.
 * Unlike BomL2Entity, it overrides no update hook, so UpdateUser_ and UpdateDate_ change only when
 * a caller sets them.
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

/** A product of a BOM document: the part the BOM makes. */
@Entity
@Table(name = "BOMB")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
public class Bomb extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "单据编号")
    private String TBNo_;
    // It_ is part of the key with CorpNo_ and TBNo_, so two product lines of one document need
    // different It_ values.
    @Column(name = "单序")
    private Integer It_;
    @Column
    private String PartCode_;
    @Column
    private Datetime AppDate_;
    @Column
    private String AppUser_;
    // Final_ is a boxed Boolean and stays null until setFinal_ is called.
    @Column
    private Boolean Final_;
    @Column
    private Datetime UpdateDate_;
    @Column
    private String UpdateUser_;

    public String getPartCode_() {
        return PartCode_;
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

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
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
