/*
 * Maps a row of table BOML1, keyed within a company by document number and line order (It_).
 * Unlike AppUpdateEntity, it declares no post hooks, so AppUser_, AppDate_, UpdateUser_ and
 * UpdateDate_ hold whatever the caller sets. Its getters return each stored value as is, null
 * included, and its setters take boxed types.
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

/** A material of a BOM document (first level), used by a process. */
@Entity
@Table(name = "BOML1")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
public class BomL1Entity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "单据编号")
    private String TBNo_;
    @Column(name = "单序")
    private Integer It_;
    @Column
    private Double AssNum_;
    @Column
    private Integer BaseNum_;
    @Column
    private String PartCode_;
    @Column
    private String ProcCode_;
    @Column
    private String Remark_;
    @Column
    private Datetime UpdateDate_;
    @Column
    private Datetime AppDate_;
    @Column
    private String AppUser_;
    @Column
    private Double AxleNum_;
    @Column
    private Boolean Final_;
    @Column
    private Double FixedLoss_;
    @Column
    private String Genre_;
    @Column
    private Double LoseRate_;
    @Column
    private Boolean MainMaterial_;
    @Column
    private String Unit_;
    @Column
    private String UpdateUser_;

    // Returns the boxed value, which may be null. A caller unboxing it, or getBaseNum_, into a
    // primitive gets a NullPointerException when the column is unset.
    public Double getAssNum_() {
        return AssNum_;
    }

    public Integer getBaseNum_() {
        return BaseNum_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public String getProcCode_() {
        return ProcCode_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public Datetime getUpdateDate_() {
        return UpdateDate_;
    }

    public void setAppDate_(Datetime AppDate_) {
        this.AppDate_ = AppDate_;
    }

    public void setAppUser_(String AppUser_) {
        this.AppUser_ = AppUser_;
    }

    public void setAssNum_(Double AssNum_) {
        this.AssNum_ = AssNum_;
    }

    public void setAxleNum_(Double AxleNum_) {
        this.AxleNum_ = AxleNum_;
    }

    public void setBaseNum_(Integer BaseNum_) {
        this.BaseNum_ = BaseNum_;
    }

    // setCorpNo_, setTBNo_ and setIt_ together change which key (company, document number, line
    // order) the entity stands for.
    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    // Takes a Boolean, so null is accepted, unlike the primitive setFinal_ of the assembly change
    // entities.
    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public void setFixedLoss_(Double FixedLoss_) {
        this.FixedLoss_ = FixedLoss_;
    }

    public void setGenre_(String Genre_) {
        this.Genre_ = Genre_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public void setLoseRate_(Double LoseRate_) {
        this.LoseRate_ = LoseRate_;
    }

    public void setMainMaterial_(Boolean MainMaterial_) {
        this.MainMaterial_ = MainMaterial_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public String getUnit_() {
        return Unit_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    // Nothing in this class sets UpdateDate_ or UpdateUser_ on save, so a caller changing a row
    // must set both itself to keep them current.
    public void setUpdateDate_(Datetime UpdateDate_) {
        this.UpdateDate_ = UpdateDate_;
    }

    public void setUpdateUser_(String UpdateUser_) {
        this.UpdateUser_ = UpdateUser_;
    }

    public String getGenre_() {
        return Genre_;
    }
}
