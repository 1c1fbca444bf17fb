/*
 * Maps one row of TranC2B to fields; a line is found by company, document number TBNo_ and
 * sequence It_, the key named in @EntityKey, while UID_ is the @Id column. Some fields, such as
 * Desc_, Spec_, Unit_ and CWCode_, have only setters, so code using this class can fill them when
 * writing a line but cannot read them back through it; add a getter before reading one.
 */
package site.obvoro.common.stock.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A line of a material requisition (领料单). */
@Entity
@Table(name = "TranC2B")
@EntityKey(fields = { "CorpNo_", "TBNo_", "It_" }, corpNo = true)
public class Tranc2bEntity extends CustomEntity {
    // UID_ has no getter or setter here; the line is addressed by the three key fields instead.
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "单据编号")
    private String TBNo_;
    // Sequence of the line inside its document; together with CorpNo_ and TBNo_ it forms the
    // entity key, so the three together name one line.
    @Column(name = "单序")
    private Integer It_;
    @Column(name = "商品编号")
    private String PartCode_;
    @Column(name = "品名")
    private String Desc_;
    @Column(name = "规格")
    private String Spec_;
    @Column(name = "单位")
    private String Unit_;
    // Packing rate, packed quantity and plain quantity are stored as three separate values;
    // nothing in this class keeps them consistent with each other.
    @Column(name = "包装率")
    private Double Rate1_;
    @Column(name = "数量")
    private Double Num_;
    @Column(name = "包装数量")
    private Double Num1_;
    // OrdNo_ and OrdIt_ together point at one line of an order; both have a getter and a setter.
    @Column(name = "订单单号")
    private String OrdNo_;
    @Column(name = "订单单序")
    private Integer OrdIt_;
    @Column(name = "备品数量")
    private Double SpareNum_;
    // Unit price and amount are set separately; the amount is not derived here from price and
    // quantity.
    @Column(name = "单价")
    private Double OriUP_;
    @Column(name = "金额")
    private Double OriAmount_;
    @Column(name = "成本单价")
    private Double CostUP_;
    @Column(name = "备注")
    private String Remark_;
    @Column(name = "仓别")
    private String CWCode_;
    @Column(name = "生效否")
    private Boolean Final_;
    @Column(name = "当前库存")
    private Double CurStock_;
    // Work order number and process code are write-only through this class, like the descriptive
    // fields.
    @Column(name = "工作单号")
    private String WKNo_;
    @Column(name = "制程代码")
    private String ProcCode_;

    public void setTBNo_(String TBNo_) {
        this.TBNo_ = TBNo_;
    }

    public Integer getIt_() {
        return It_;
    }

    public void setIt_(Integer It_) {
        this.It_ = It_;
    }

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public void setDesc_(String Desc_) {
        this.Desc_ = Desc_;
    }

    public void setSpec_(String Spec_) {
        this.Spec_ = Spec_;
    }

    public void setUnit_(String Unit_) {
        this.Unit_ = Unit_;
    }

    public Double getRate1_() {
        return Rate1_;
    }

    public void setRate1_(Double Rate1_) {
        this.Rate1_ = Rate1_;
    }

    public Double getNum_() {
        return Num_;
    }

    public void setNum_(Double Num_) {
        this.Num_ = Num_;
    }

    public void setNum1_(Double Num1_) {
        this.Num1_ = Num1_;
    }

    public String getOrdNo_() {
        return OrdNo_;
    }

    public void setOrdNo_(String OrdNo_) {
        this.OrdNo_ = OrdNo_;
    }

    public Integer getOrdIt_() {
        return OrdIt_;
    }

    public void setOrdIt_(Integer OrdIt_) {
        this.OrdIt_ = OrdIt_;
    }

    public void setSpareNum_(Double SpareNum_) {
        this.SpareNum_ = SpareNum_;
    }

    public Double getOriUP_() {
        return OriUP_;
    }

    public void setOriUP_(Double OriUP_) {
        this.OriUP_ = OriUP_;
    }

    public void setOriAmount_(Double OriAmount_) {
        this.OriAmount_ = OriAmount_;
    }

    public void setCostUP_(Double CostUP_) {
        this.CostUP_ = CostUP_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public void setCWCode_(String CWCode_) {
        this.CWCode_ = CWCode_;
    }

    public void setFinal_(Boolean Final_) {
        this.Final_ = Final_;
    }

    public void setCurStock_(Double CurStock_) {
        this.CurStock_ = CurStock_;
    }

    public void setWKNo_(String WKNo_) {
        this.WKNo_ = WKNo_;
    }

    public void setProcCode_(String ProcCode_) {
        this.ProcCode_ = ProcCode_;
    }
}
