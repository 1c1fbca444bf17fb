/*
 * Maps one row of process_detail, a numbered cost line (it_) of one process (proc_code_) in one
 * document (tb_no_) of the company. The four key fields make each line unique. type_ tells which
 * of the two price kinds the unit price ori_up_ belongs to, and remark_ is free text.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A cost item of a process of a BOM: its unit price adds to the process's ProcUP_ or MakeUP_. */
@Entity
@Table(name = "process_detail")
@EntityKey(fields = { "corp_no_", "tb_no_", "proc_code_", "it_" }, corpNo = true)
public class ProcessDetailEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "单据编号")
    private String tb_no_;
    @Column(name = "制程代码")
    private String proc_code_;
    // Part of the key, so two lines of the same process in the same document need different
    // numbers.
    @Column(name = "项次")
    private Integer it_;
    @Column(name = "成本项目")
    private String name_;
    @Column(name = "类别")
    private ProcessDetailType type_;
    // A boxed Double, so a line with no price reads as null and must be checked before adding it
    // into a total.
    @Column(name = "单价")
    private Double ori_up_;
    @Column(name = "备注")
    private String remark_;

    // Only two kinds exist: 加工单价 (processing unit price) and 制费单价 (manufacturing overhead unit
    // price).
    public enum ProcessDetailType {
        加工单价, 制费单价
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public void setProc_code_(String proc_code_) {
        this.proc_code_ = proc_code_;
    }

    public Integer getIt_() {
        return it_;
    }

    public void setIt_(Integer it_) {
        this.it_ = it_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public ProcessDetailType getType_() {
        return type_;
    }

    public void setType_(ProcessDetailType type_) {
        this.type_ = type_;
    }

    public Double getOri_up_() {
        return ori_up_;
    }

    public void setOri_up_(Double ori_up_) {
        this.ori_up_ = ori_up_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
