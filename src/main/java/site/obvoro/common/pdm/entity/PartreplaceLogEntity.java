/*
 * Logs one part replacement on an order line, as a purchase (采购) or a material requisition (领料).
 * The caller sets the order number, line, type, both part codes and quantity through the setters.
 * onInsertPost then stamps who created the row and when. The entity has no getters, so each row is
 * written once and read through other code.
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

/** A replacement made on an order (in its purchase plan or its material requisition). */
@Entity
@Table(name = "t_part_replace_log")
@EntityKey(fields = { "CorpNo_" }, corpNo = true)
public class PartreplaceLogEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "订单单号")
    private String OrdNo_;
    @Column(name = "订单单序")
    private Integer OrdIt_;
    // Holds one of the two ReplaceType constants, or null if setReplaceType_ was never called.
    @Column(name = "替换类型")
    private ReplaceType ReplaceType_;
    @Column(name = "主商品编号")
    private String PartCode_;
    @Column(name = "替换商品编号")
    private String RePartCode_;
    @Column(name = "替换数量")
    private Double Num_;
    // No setter exists, so this value comes only from onInsertPost.
    @Column(name = "替换时间")
    private Datetime ReplaceDate_;
    @Column(name = "建档人员")
    private String AppUser_;
    @Column(name = "建档时间")
    private Datetime AppDate_;

    public enum ReplaceType {
        采购, 领料
    }

    // Fills the creator, creation time and replacement time from the handle and the clock.
    // Anything a caller assigned to these three fields before the insert is overwritten, and the
    // two times are two separate Datetime instances.
    @Override
    public void onInsertPost(IHandle handle) {
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        ReplaceDate_ = new Datetime();
    }

    public void setOrdNo_(String OrdNo_) {
        this.OrdNo_ = OrdNo_;
    }

    public void setOrdIt_(Integer OrdIt_) {
        this.OrdIt_ = OrdIt_;
    }

    public void setReplaceType_(ReplaceType ReplaceType_) {
        this.ReplaceType_ = ReplaceType_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public void setRePartCode_(String RePartCode_) {
        this.RePartCode_ = RePartCode_;
    }

    // A Double object, so the quantity stays null when it is not set.
    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }
}
