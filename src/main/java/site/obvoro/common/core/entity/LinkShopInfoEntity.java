/*
 * Maps an online shop linked to the company, keyed by company and shop code, with its name and
 * platform. It has no setters, and only the shop code can be read; PartSyncInfoEntity also keys on
 * a shop_code_.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** An online shop of the company that its stock is sent to. */
@Entity
@Table(name = "t_link_shop_info")
@EntityKey(fields = { "corp_no_", "shop_code_" }, corpNo = true)
public class LinkShopInfoEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "店铺代码")
    private String shop_code_;
    @Column(name = "店铺名称")
    private String shop_name_;
    @Column(name = "电商平台")
    private String platform_;

    public String getShop_code_() {
        return shop_code_;
    }
}
