/*
 * Holds one extra contact of a supplier for a company: name, email, QQ, mobile and a remark. Rows
 * are keyed by company, supplier code and the sequence It_, so the sequence tells contacts of one
 * supplier apart. Callers fill a row through the setters. Only the sequence, name, mobile and
 * email can be read back here, since QQ_ and Remark_ have setters only.
 */
package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** One more contact of a supplier; the first one is copied to the supplier. */
@Entity
@Table(name = "supcontact")
@EntityKey(fields = { "CorpNo_", "SupCode_", "It_" }, corpNo = true)
public class SupcontactEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "供应商代码")
    private String SupCode_;
    // An Integer object, so it is null until setIt_ is called, and getIt_ may then return null.
    @Column(name = "序")
    private Integer It_;
    @Column(name = "联系人")
    private String Contact_;
    @Column(name = "邮箱")
    private String Email_;
    @Column(name = "QQ")
    private String QQ_;
    @Column(name = "手机号码")
    private String Mobile_;
    @Column(name = "备注")
    private String Remark_;

    public Integer getIt_() {
        return It_;
    }

    public String getContact_() {
        return Contact_;
    }

    public String getMobile_() {
        return Mobile_;
    }

    public String getEmail_() {
        return Email_;
    }

    // The company is set by the caller here, not taken from the handle inside this class.
    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public void setSupCode_(String SupCode_) {
        this.SupCode_ = SupCode_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public void setContact_(String Contact_) {
        this.Contact_ = Contact_;
    }

    public void setEmail_(String Email_) {
        this.Email_ = Email_;
    }

    public void setQQ_(String QQ_) {
        this.QQ_ = QQ_;
    }

    public void setMobile_(String Mobile_) {
        this.Mobile_ = Mobile_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
