/*
 * Maps one s_link_goods_bind_head row, keyed by company and bundle number, and stamps its creator
 * and last updater: the insert hook sets the creation pair and then runs the update hook, so a new
 * row starts with matching creation and update stamps.
 */
package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

/** A bundle of goods (组合商品): its number, name and weight, by company, with who made and changed it, and when. */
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
    // The weight is a Double wrapper and may be null when unset.
    @Column(name = "组合商品重量")
    private Double bind_weight_;
    @Column(name = "建档人员")
    private String app_user_;
    // Unlike ClassAttrEntity, the stamps here are Datetime values, not text.
    @Column(name = "建档时间")
    private Datetime app_date_;
    @Column(name = "更新人员")
    private String update_user_;
    @Column(name = "更新时间")
    private Datetime update_date_;

    @Override
    public void onInsertPost(IHandle handle) {
        app_user_ = handle.getUserCode();
        app_date_ = new Datetime();
        onUpdatePost(handle);
    }

    // Every update overwrites both update fields with the current user and time; the creation pair
    // set at insert is left alone.
    @Override
    public void onUpdatePost(IHandle handle) {
        update_user_ = handle.getUserCode();
        update_date_ = new Datetime();
    }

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
