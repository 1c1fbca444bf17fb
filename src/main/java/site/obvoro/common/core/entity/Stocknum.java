/*
 * Maps one row of StockNum: the stock and the planned quantity of one part in one warehouse
 * (CWCode_) for one year-month (YM_), unique per company on those four key fields. Callers can
 * read only the part code and the stock.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** The stock of a part in a warehouse in a month, with its planned (MRP) quantity. */
@Entity
@Table(name = "StockNum")
@EntityKey(fields = { "CorpNo_", "YM_", "CWCode_", "PartCode_" }, corpNo = true)
public class Stocknum extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    // Kept as text, so comparing or ordering months compares strings.
    @Column(name = "年月")
    private String YM_;
    @Column(name = "仓别")
    private String CWCode_;
    @Column(name = "商品编号")
    private String PartCode_;
    // A boxed Double, so it may be null; check it before summing.
    @Column(name = "库存数量")
    private Double Stock_;
    @Column(name = "计划数量")
    private Double PlanNum_;

    public String getPartCode_() {
        return PartCode_;
    }

    public Double getStock_() {
        return Stock_;
    }
}
