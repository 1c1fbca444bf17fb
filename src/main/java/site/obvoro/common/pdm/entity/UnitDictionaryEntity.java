/*
 * Records, per company and quantity unit, how many decimals that unit keeps, whether it is
 * enabled, and a remark. Rows are keyed by company and unit name, so each unit has one entry per
 * company. The class offers setters only: callers write rows through it and read them elsewhere.
 */
package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** The decimals a quantity unit keeps, by company. */
@Entity
@Table(name = "unit_dictionary")
@EntityKey(fields = { "corp_no_", "unit_" }, corpNo = true)
public class UnitDictionaryEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "单位")
    private String unit_;
    // An Integer object: null until setDecimal_reserve_ is called, and no range is checked here.
    @Column(name = "小数保留位数")
    private Integer decimal_reserve_;
    @Column(name = "启用否")
    private Boolean enable_;
    @Column(name = "备注")
    private String remark_;

    public void setUnit_(String unit_) {
        this.unit_ = unit_;
    }

    public void setDecimal_reserve_(Integer decimal_reserve_) {
        this.decimal_reserve_ = decimal_reserve_;
    }

    public void setEnable_(Boolean enable_) {
        this.enable_ = enable_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
