/*
 * Maps one row of PartStock, unique per part code within the company; the stock quantity can only
 * be read, since no setters exist.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** The stock of a part. */
@Entity
@Table(name = "PartStock")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class Partstock extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "商品编号")
    private String Code_;
    // A boxed Double, so callers must handle null before doing arithmetic with it.
    @Column(name = "库存数量")
    private Double Stock_;

    public Double getStock_() {
        return Stock_;
    }
}
