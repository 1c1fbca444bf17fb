/*
 * Maps a row of ac_bank_init: one bank account's opening amount for a year-month, keyed by
 * company, ym_ and bank_name_, with a final flag and a remark. The year-month, account, amount,
 * flag and remark can be set, and the amount and flag read back.
 */
package site.obvoro.common.finance.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** The opening balance of a bank account in the month the books open with; final once in force. */
@Entity
@Table(name = "ac_bank_init")
@EntityKey(fields = { "corp_no_", "ym_", "bank_name_" }, corpNo = true)
public class AcBankInitEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "年月")
    private String ym_;
    @Column(name = "帐户简称")
    private String bank_name_;
    // amount_ is a Double object, so getAmount_ can return null; unboxing it without a check
    // throws NullPointerException.
    @Column(name = "期初金额")
    private Double amount_;
    // final_ is a Boolean object, so it can be null as well as true or false, and callers of
    // getFinal_ must allow for null.
    @Column(name = "生效否")
    private Boolean final_;
    @Column(name = "备注")
    private String remark_;

    public Double getAmount_() {
        return amount_;
    }

    public Boolean getFinal_() {
        return final_;
    }

    // ym_ and bank_name_ are key fields, so setting either points the entity at a different row
    // key.
    public void setYm_(String ym_) {
        this.ym_ = ym_;
    }

    public void setBank_name_(String bank_name_) {
        this.bank_name_ = bank_name_;
    }

    public void setAmount_(Double amount_) {
        this.amount_ = amount_;
    }

    public void setFinal_(Boolean final_) {
        this.final_ = final_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
