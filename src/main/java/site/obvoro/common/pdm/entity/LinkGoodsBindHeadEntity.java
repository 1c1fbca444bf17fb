package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A bundle of goods (组合商品): its number, name and weight, by company. */
@Entity
@Table(name = "s_link_goods_bind_head")
@EntityKey(fields = { "corp_no_", "bind_sn_" }, corpNo = true)
public class LinkGoodsBindHeadEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "组合商品货号")
    private String bind_sn_;
    @Column(name = "组合商品名称")
    private String bind_name_;
    @Column(name = "组合商品重量")
    private Double bind_weight_;

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public void setBind_sn_(String bind_sn_) {
        this.bind_sn_ = bind_sn_;
    }

    public void setBind_name_(String bind_name_) {
        this.bind_name_ = bind_name_;
    }

    public void setBind_weight_(Double bind_weight_) {
        this.bind_weight_ = bind_weight_;
    }
}
