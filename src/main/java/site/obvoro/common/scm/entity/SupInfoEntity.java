/*
 * Maps one row of the supinfo table to a supplier of a company, with the entity key made of
 * CorpNo_ and Code_. Readers get the tax, currency, depute, code, name and contact values through
 * getters. The class type and the bank and contact fields are set through setters.
 */
package site.obvoro.common.scm.entity;

import java.util.Optional;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A supplier of a company. */
@Entity
@Table(name = "supinfo")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class SupInfoEntity extends CustomEntity {
    // UID_ is the @Id, while the entity key is the pair CorpNo_ and Code_.
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "厂商代码")
    private String Code_;
    @Column(name = "厂商简称")
    private String ShortName_;
    @Column(name = "厂商分类")
    private String ObjType_;
    // SelectSupInfo lists a supplier only when this flag is false.
    @Column(name = "停用否")
    private Boolean Disable_;
    @Column(name = "开户银行")
    private String SupAccountBank_;
    @Column(name = "银行帐号")
    private String SupAccountNo_;
    @Column(name = "联系人")
    private String Contact_;
    @Column(name = "手机号码")
    private String Mobile_;
    @Column(name = "邮箱")
    private String Email_;
    @Column
    private Integer TaxType_;
    // TaxRate_ and TaxType_ are boxed, so a reader must allow for null when the row holds no
    // value.
    @Column
    private Double TaxRate_;
    @Column
    private String Currency_;
    @Column
    private Boolean Depute_;

    // These getters return the stored value as it is, null included, unlike getContact_.
    public Integer getTaxType_() {
        return TaxType_;
    }

    public Double getTaxRate_() {
        return TaxRate_;
    }

    public String getCurrency_() {
        return Currency_;
    }

    public Boolean getDepute_() {
        return Depute_;
    }

    // This is the only setter for the supplier class, and Code_ and ShortName_ have no setters at
    // all.
    public void setObjType_(String objType_) {
        ObjType_ = objType_;
    }

    public String getCode_() {
        return Code_;
    }

    public String getShortName_() {
        return ShortName_;
    }

    // Wraps the contact in an Optional, which is empty when no contact is set.
    public Optional<String> getContact_() {
        return Optional.ofNullable(Contact_);
    }

    public String getMobile_() {
        return Mobile_;
    }

    public String getEmail_() {
        return Email_;
    }

    public void setSupAccountBank_(String supAccountBank_) {
        SupAccountBank_ = supAccountBank_;
    }

    public void setSupAccountNo_(String supAccountNo_) {
        SupAccountNo_ = supAccountNo_;
    }

    // Stores the value as given, so a null here makes getContact_ return an empty Optional.
    public void setContact_(String contact_) {
        Contact_ = contact_;
    }

    public void setMobile_(String mobile_) {
        Mobile_ = mobile_;
    }

    public void setEmail_(String email_) {
        Email_ = email_;
    }
}
