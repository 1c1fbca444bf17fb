/*
 * Maps one material row of an order line's plan, keyed by company, order number, order line and
 * part code. It holds needed, taken and requested quantities, current stock and a remark. It
 * extends AppUpdateEntity and declares no audit fields or hooks of its own. Quantities are read
 * and written as given, and none is computed from another here.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;

/** A material of the purchase plan of an order line: what it needs, has taken and has requested. */
@Entity
@Table(name = "MakeListB")
@EntityKey(fields = { "CorpNo_", "OrdNo_", "OrdIt_", "PartCode_" }, corpNo = true)
public class Makelistb extends AppUpdateEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    // TBDate_ is a Datetime with a time of day, where Bomh keeps its document date as a FastDate.
    @Column(name = "单据日期")
    private Datetime TBDate_;
    @Column(name = "订单单号")
    private String OrdNo_;
    @Column(name = "订单单序")
    private Integer OrdIt_;
    @Column(name = "商品编号")
    private String PartCode_;
    // NeedNum_, TakeNum_ and ReqNum_ are independent, and no rule such as taken not exceeding
    // needed is kept here.
    @Column(name = "需求数量")
    private Double NeedNum_;
    @Column(name = "已领数量")
    private Double TakeNum_;
    @Column(name = "已请购数量")
    private Double ReqNum_;
    // CurStock_ has a setter but no getter.
    @Column(name = "当前库存")
    private Double CurStock_;
    @Column(name = "备注")
    private String Remark_;

    public Datetime getTBDate_() {
        return TBDate_;
    }

    public void setTBDate_(Datetime TBDate_) {
        this.TBDate_ = TBDate_;
    }

    public void setOrdNo_(String OrdNo_) {
        this.OrdNo_ = OrdNo_;
    }

    public void setOrdIt_(Integer OrdIt_) {
        this.OrdIt_ = OrdIt_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    // Getters return the boxed value, which is null when unset, so unboxing into double needs a
    // null check.
    public Double getNeedNum_() {
        return NeedNum_;
    }

    public void setNeedNum_(Double NeedNum_) {
        this.NeedNum_ = NeedNum_;
    }

    public Double getTakeNum_() {
        return TakeNum_;
    }

    public void setTakeNum_(Double TakeNum_) {
        this.TakeNum_ = TakeNum_;
    }

    public void setReqNum_(Double ReqNum_) {
        this.ReqNum_ = ReqNum_;
    }

    public void setCurStock_(Double CurStock_) {
        this.CurStock_ = CurStock_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }
}
