/*
 * Maps a row of scmbank: one cash, bank or other account of a company, keyed by company and short
 * name Name_. It carries the account details, flags, balances, currency, settings for a linked
 * bank terminal, and an account code. Rows are built through the setters. Only the name, object
 * code, opening balance and account code can be read back.
 */
package site.obvoro.common.finance.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.UsedEnum;

/** A bank (or cash) account of a company, by its short name. */
@Entity
@Table(name = "scmbank")
@EntityKey(fields = { "CorpNo_", "Name_" }, corpNo = true)
public class BankInfoEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "序")
    private Integer It_;
    // Code_ is not part of the key. It carries the same label as code_ in AccountingObjEntity,
    // whose object types include banks.
    @Column(name = "对象代码")
    private String Code_;
    @Column(name = "帐户简称")
    private String Name_;
    // Type_ is stored as an Integer, not as BankType; any mapping between the number and the
    // enum's three kinds is left to callers.
    @Column(name = "帐户类型")
    private Integer Type_;
    @Column(name = "户名")
    private String AccountName_;
    @Column(name = "开户银行")
    private String AccountBank_;
    @Column(name = "银行帐号")
    private String AccountNo_;
    // IsDefault_, ShareInfo_ and Disable_ are Boolean objects and may be null as well as true or
    // false.
    @Column(name = "缺省帐户")
    private Boolean IsDefault_;
    @Column(name = "共享")
    private Boolean ShareInfo_;
    @Column(name = "停用否")
    private Boolean Disable_;
    // Used_ takes the framework's UsedEnum and is kept apart from Disable_, so the two can
    // disagree.
    @Column(name = "使用状态")
    private UsedEnum Used_;
    // InitAmount_ is a Double object, so getInitAmount_ can return null; check before doing
    // arithmetic with it.
    @Column(name = "期初余额")
    private Double InitAmount_;
    // OriAmount_ is kept beside InitAmount_, and nothing in this class ties the two together.
    @Column(name = "原币余额")
    private Double OriAmount_;
    @Column(name = "备注")
    private String Remark_;
    // Currency_ is free text; nothing here checks it against the company's currencies in
    // currencyh.
    @Column(name = "币别")
    private String Currency_;
    // PreHost_, TermId_, Automatic_, DealType_, Custid_ and Cusopr_ are settings for talking to a
    // bank terminal. Each is only stored here.
    @Column(name = "前置机地址")
    private String PreHost_;
    @Column(name = "终端号")
    private String TermId_;
    @Column(name = "自动对账")
    private Integer Automatic_;
    @Column(name = "交易类型")
    private Integer DealType_;
    @Column(name = "客户号")
    private String Custid_;
    @Column(name = "操作员")
    private String Cusopr_;
    // AccCode_ has a getter but no setter in this class, so an entity filled through these setters
    // leaves it as it was.
    @Column(name = "会计科目")
    private String AccCode_;

    // These are the three kinds of account: cash, bank and other.
    public enum BankType {
        现金, 银行, 其它
    }

    public String getName_() {
        return Name_;
    }

    public String getCode_() {
        return Code_;
    }

    public Double getInitAmount_() {
        return InitAmount_;
    }

    public String getAccCode_() {
        return AccCode_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    // Name_ is a key field, so renaming through this setter changes which row the entity keys to.
    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public void setType_(Integer Type_) {
        this.Type_ = Type_;
    }

    public void setAccountName_(String AccountName_) {
        this.AccountName_ = AccountName_;
    }

    public void setAccountBank_(String AccountBank_) {
        this.AccountBank_ = AccountBank_;
    }

    public void setAccountNo_(String AccountNo_) {
        this.AccountNo_ = AccountNo_;
    }

    public void setIsDefault_(Boolean IsDefault_) {
        this.IsDefault_ = IsDefault_;
    }

    public void setShareInfo_(Boolean ShareInfo_) {
        this.ShareInfo_ = ShareInfo_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }

    public void setUsed_(UsedEnum Used_) {
        this.Used_ = Used_;
    }

    public void setInitAmount_(Double InitAmount_) {
        this.InitAmount_ = InitAmount_;
    }

    public void setOriAmount_(Double OriAmount_) {
        this.OriAmount_ = OriAmount_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public void setCurrency_(String Currency_) {
        this.Currency_ = Currency_;
    }

    public void setPreHost_(String PreHost_) {
        this.PreHost_ = PreHost_;
    }

    public void setTermId_(String TermId_) {
        this.TermId_ = TermId_;
    }

    public void setAutomatic_(Integer Automatic_) {
        this.Automatic_ = Automatic_;
    }

    public void setDealType_(Integer DealType_) {
        this.DealType_ = DealType_;
    }

    public void setCustid_(String Custid_) {
        this.Custid_ = Custid_;
    }

    public void setCusopr_(String Cusopr_) {
        this.Cusopr_ = Cusopr_;
    }
}
