/*
 * Maps one line of p_cost_estimate_b, keyed by company, document number and line number it_, so
 * one document holds many lines, each it_ once. Every setter returns this, so a line can be filled
 * in one chain, e.g. new PCostEstimateBEntity().setTb_no_(no).setIt_(1).setPart_code_(code).
 * Getters return wrappers that stay null until set.
 */
package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import site.obvoro.common.core.entity.CreateUpdateEntity;

/** A line of a cost estimate: a material, its process, usage and price, and the document that took it up (obj_). */
@Entity
@Table(name = "p_cost_estimate_b")
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
public class PCostEstimateBEntity extends CreateUpdateEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    // tb_no_ ties the line to its head, PCostEstimateHEntity, which carries the same column.
    @Column(name = "单据编号")
    private String tb_no_;
    // it_ orders lines within a document and is part of the key, so two lines with the same number
    // in one document collide.
    @Column(name = "单序")
    private Integer it_;
    @Column(name = "料品编号")
    private String part_code_;
    @Column(name = "制程代码")
    private String proc_code_;
    @Column(name = "组件代码")
    private String genre_code_;
    @Column(name = "单位")
    private String unit_;
    // Usage, base number, loss rate and fixed loss are kept as entered; this class computes
    // nothing from them, and amount_ is stored as set, not derived here.
    @Column(name = "组成用量")
    private Double ass_num_;
    // base_num_ is an Integer while usage is a Double; a null base_num_ unboxed in arithmetic
    // throws.
    @Column(name = "底数")
    private Integer base_num_;
    @Column(name = "损耗率")
    private Double lose_rate_;
    @Column(name = "固定损耗")
    private Double fixed_loss_;
    @Column(name = "单价")
    private Double price_;
    @Column(name = "金额")
    private Double amount_;
    // main_material_ and final_ are Boolean wrappers, so each can be null as well as true or
    // false.
    @Column(name = "主料否")
    private Boolean main_material_;
    @Column(name = "生效否")
    private Boolean final_;
    @Column(name = "备注")
    private String remark_;
    // The three obj_ columns give a document type, number and line, which together point at one
    // line of that document.
    @Column(name = "引用单别")
    private String obj_tb_;
    @Column(name = "引用单号")
    private String obj_no_;
    @Column(name = "引用单序")
    private Integer obj_it_;

    public PCostEstimateBEntity setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
        return this;
    }

    public Integer getIt_() {
        return it_;
    }

    public PCostEstimateBEntity setIt_(Integer it_) {
        this.it_ = it_;
        return this;
    }

    public PCostEstimateBEntity setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
        return this;
    }

    public PCostEstimateBEntity setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
        return this;
    }

    public PCostEstimateBEntity setGenre_code_(String genre_code_) {
        this.genre_code_ = genre_code_;
        return this;
    }

    public PCostEstimateBEntity setUnit_(String unit_) {
        this.unit_ = unit_;
        return this;
    }

    // Numeric getters return the wrapper as stored; arithmetic on an unset value throws a
    // NullPointerException from unboxing.
    public Double getAss_num_() {
        return ass_num_;
    }

    public PCostEstimateBEntity setAss_num_(Double ass_num_) {
        this.ass_num_ = ass_num_;
        return this;
    }

    public Integer getBase_num_() {
        return base_num_;
    }

    public PCostEstimateBEntity setBase_num_(Integer base_num_) {
        this.base_num_ = base_num_;
        return this;
    }

    public Double getLose_rate_() {
        return lose_rate_;
    }

    public PCostEstimateBEntity setLose_rate_(Double lose_rate_) {
        this.lose_rate_ = lose_rate_;
        return this;
    }

    public Double getFixed_loss_() {
        return fixed_loss_;
    }

    public PCostEstimateBEntity setFixed_loss_(Double fixed_loss_) {
        this.fixed_loss_ = fixed_loss_;
        return this;
    }

    public Double getPrice_() {
        return price_;
    }

    public PCostEstimateBEntity setPrice_(Double price_) {
        this.price_ = price_;
        return this;
    }

    public Double getAmount_() {
        return amount_;
    }

    public PCostEstimateBEntity setAmount_(Double amount_) {
        this.amount_ = amount_;
        return this;
    }

    public PCostEstimateBEntity setMain_material_(Boolean main_material_) {
        this.main_material_ = main_material_;
        return this;
    }

    // getFinal_ may return null; Boolean.TRUE.equals(getFinal_()) reads null as false.
    public Boolean getFinal_() {
        return final_;
    }

    public PCostEstimateBEntity setFinal_(Boolean final_) {
        this.final_ = final_;
        return this;
    }

    public PCostEstimateBEntity setRemark_(String remark_) {
        this.remark_ = remark_;
        return this;
    }

    public PCostEstimateBEntity setObj_tb_(String obj_tb_) {
        this.obj_tb_ = obj_tb_;
        return this;
    }

    public String getObj_no_() {
        return obj_no_;
    }

    public PCostEstimateBEntity setObj_no_(String obj_no_) {
        this.obj_no_ = obj_no_;
        return this;
    }

    public Integer getObj_it_() {
        return obj_it_;
    }

    public PCostEstimateBEntity setObj_it_(Integer obj_it_) {
        this.obj_it_ = obj_it_;
        return this;
    }
}
