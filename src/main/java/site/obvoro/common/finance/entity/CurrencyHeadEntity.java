/*
 * Maps a row of currencyh, one currency of a company keyed by company and currency code, with its
 * name and latest exchange rate. The rate is the only value that can be read.
 */
package site.obvoro.common.finance.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A currency of a company, with its latest exchange rate. */
@Entity
@Table(name = "currencyh")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class CurrencyHeadEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "币别代码")
    private String Code_;
    @Column(name = "币别名称")
    private String Name_;
    // NewRate_ is a Double object, so getNewRate_ may return null, which must be checked before it
    // is converted to double.
    @Column(name = "最新汇率")
    private Double NewRate_;

    public Double getNewRate_() {
        return NewRate_;
    }
}
