/*
 * Maps one row of t_makelistb_secondary, which holds the usage figures of one material for an
 * order line and a process: assembly use, base number, loss rate and fixed loss.
 */
package site.obvoro.common.trade.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A material of an order line with its use (base, assembly and loss figures), by process. */
@Entity
@Table(name = "t_makelistb_secondary")
@EntityKey(fields = { "corp_no_", "tb_no_", "it_", "part_code_", "proc_code_" }, corpNo = true)
public class MakeListBSecondaryEntity extends CustomEntity {
    // UID_ is the id column, while the EntityKey lists company, order number, line, part and
    // process as the key of a row.
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "订单单号")
    private String tb_no_;
    // The line number within the order; together with tb_no_ it ties the material to one order
    // line.
    @Column(name = "订单单序")
    private Integer it_;
    @Column(name = "商品编号")
    private String part_code_;
    // Because the process code is part of the key, the same part can appear once for each process
    // of a line.
    @Column(name = "制程代码")
    private String proc_code_;
    // The figures are boxed Doubles, so a column left empty reads as null and must be checked
    // before any arithmetic.
    @Column(name = "组成用量")
    private Double ass_num_;
    @Column(name = "底数")
    private Double base_num_;
    @Column(name = "损耗率")
    private Double lose_rate_;
    @Column(name = "固定损耗")
    private Double fixed_loss_;

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getProc_code_() {
        return proc_code_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
    }

    public Double getAss_num_() {
        return ass_num_;
    }

    public void setAss_num_(Double ass_num_) {
        this.ass_num_ = ass_num_;
    }

    public Double getBase_num_() {
        return base_num_;
    }

    public void setBase_num_(Double base_num_) {
        this.base_num_ = base_num_;
    }

    public Double getLose_rate_() {
        return lose_rate_;
    }

    public void setLose_rate_(Double lose_rate_) {
        this.lose_rate_ = lose_rate_;
    }

    public Double getFixed_loss_() {
        return fixed_loss_;
    }

    public void setFixed_loss_(Double fixed_loss_) {
        this.fixed_loss_ = fixed_loss_;
    }
}
