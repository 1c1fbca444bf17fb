/*
 * Maps a sales order line, keyed by company, order number and line number, and exposes only the
 * ordered part code, with no setters.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A line of a sales order: the part ordered. */
@Entity
@Table(name = "OrdB")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
public class Ordb extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "订单编号")
    private String TBNo_;
    @Column(name = "订单序")
    private Integer It_;
    @Column(name = "商品编号")
    private String PartCode_;

    public String getPartCode_() {
        return PartCode_;
    }
}
