/*
 * Maps one line of s_link_goods_bind_body: one part (item_code_) in a bundle (bind_sn_), with its
 * quantity and whether it is a gift. Company, bundle and part form the key, so a part appears at
 * most once per bundle.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A part of a combined goods (bundle), by bundle code and part. */
@Entity
@Table(name = "s_link_goods_bind_body")
@EntityKey(fields = { "corp_no_", "bind_sn_", "item_code_" }, corpNo = true)
public class S_link_goods_bind_body extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "组合编码")
    private String bind_sn_;
    @Column(name = "商品编号")
    private String item_code_;
    // These are primitive fields, so they can never hold null and default to 0 and false.
    @Column(name = "数量")
    private int item_quantity_;
    @Column(name = "赠品")
    private boolean is_gift_;

    public String getItem_code_() {
        return item_code_;
    }
}
