/*
 * Maps the head row of p_cost_estimate_h, keyed by company and document number, with tb_ holding
 * the document type beside that number. Setters return this so a head can be filled in one chain,
 * and getters expose only the number, quantity and status.
 */
package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import site.obvoro.common.core.entity.CreateUpdateEntity;

/** The head of a cost estimate (成本估价单, CO): the part estimated for a customer, its quantity and amounts. */
@Entity
@Table(name = "p_cost_estimate_h")
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
public class PCostEstimateHEntity extends CreateUpdateEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "单别")
    private String tb_;
    @Column(name = "单据编号")
    private String tb_no_;
    @Column(name = "单据日期")
    private FastDate tb_date_;
    // cus_code_ and part_code_ hold bare codes; this entity does not load the customer or part
    // they name.
    @Column(name = "客户代码")
    private String cus_code_;
    @Column(name = "估价料品")
    private String part_code_;
    @Column(name = "管理编号")
    private String manage_no_;
    // num_ is a Double, so quantities may be fractional, and it is null until set.
    @Column(name = "数量")
    private Double num_;
    // amount_ and total_amount_ are both stored as given; nothing here keeps them consistent with
    // num_.
    @Column(name = "单价金额")
    private Double amount_;
    @Column(name = "总金额")
    private Double total_amount_;
    // status_ is an Integer wrapper, null until set, so a numeric comparison on getStatus_() needs
    // a null check first.
    @Column(name = "状态")
    private Integer status_;
    @Column(name = "备注")
    private String remark_;

    public PCostEstimateHEntity setTb_(String tb_) {
        this.tb_ = tb_;
        return this;
    }

    // getTb_no_ returns the number that PCostEstimateBEntity lines carry in their own tb_no_.
    public String getTb_no_() {
        return tb_no_;
    }

    public PCostEstimateHEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public PCostEstimateHEntity setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
        return this;
    }

    public PCostEstimateHEntity setCus_code_(String cus_code_) {
        this.cus_code_ = cus_code_;
        return this;
    }

    public PCostEstimateHEntity setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
        return this;
    }

    public PCostEstimateHEntity setManage_no_(String manage_no_) {
        this.manage_no_ = manage_no_;
        return this;
    }

    public Double getNum_() {
        return num_;
    }

    public PCostEstimateHEntity setNum_(Double num_) {
        this.num_ = num_;
        return this;
    }

    public PCostEstimateHEntity setAmount_(Double amount_) {
        this.amount_ = amount_;
        return this;
    }

    public PCostEstimateHEntity setTotal_amount_(Double total_amount_) {
        this.total_amount_ = total_amount_;
        return this;
    }

    public Integer getStatus_() {
        return status_;
    }

    public PCostEstimateHEntity setStatus_(Integer status_) {
        this.status_ = status_;
        return this;
    }

    public PCostEstimateHEntity setRemark_(String remark_) {
        this.remark_ = remark_;
        return this;
    }
}
