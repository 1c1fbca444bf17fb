/*
 * Maps a part listed for stock sync to one online shop, keyed by company, shop code and part code,
 * so one part can be linked to several shops. Callers set only the shop and part codes.
 * onInsertPost fills the creating user and time, and nothing is stamped on update.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.db.core.IHandle;

/** A part whose stock is sent to an online shop, by shop and part code. */
@Entity
@Table(name = "part_sync_info")
@EntityKey(fields = { "corp_no_", "shop_code_", "code_" }, corpNo = true)
public class PartSyncInfoEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "店铺代码")
    private String shop_code_;
    @Column(name = "商品编号")
    private String code_;
    @Column(name = "建档人员")
    private String create_user_;
    @Column(name = "建档时间")
    private String create_time_;

    @Override
    public void onInsertPost(IHandle handle) {
        create_user_ = handle.getUserCode();
        // The time is stored as text: Timestamp.toString gives the JVM's default-zone time as
        // year-month-day hour:minute:second plus a fraction, and substring(0, 19) keeps the first
        // 19 characters, dropping the fraction.
        create_time_ = new java.sql.Timestamp(System.currentTimeMillis()).toString().substring(0, 19);
    }

    public Long getUID_() {
        return UID_;
    }

    public void setShop_code_(String shop_code_) {
        this.shop_code_ = shop_code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }
}
