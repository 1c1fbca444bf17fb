/*
 * Maps the head row of t_assembly_change_h, unique per company and document number. The line
 * entity's key extends this key with it_. Its status and flag getters turn unset values into 0 and
 * false.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;

/** The head of an assembly change (料品组件变更单): the assembly it changes and its status. */
@Entity
@Table(name = "t_assembly_change_h")
@EntityKey(fields = { "corp_no_", "tb_no_" }, corpNo = true)
public class AssemblyChangeHEntity extends CreateUpdateEntity {
    // Null until assigned; getUID_ reports 0 meanwhile.
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "单据编号")
    private String tb_no_;
    @Column(name = "单据日期")
    private FastDate tb_date_;
    @Column(name = "组件编号")
    private String src_code_;
    @Column(name = "管理编号")
    private String manage_no_;
    @Column(name = "备注")
    private String remark_;
    @Column(name = "单据状态")
    private Integer status_;
    @Column(name = "已生效")
    private Boolean final_;

    public long getUID_() {
        return UID_ == null ? 0 : UID_;
    }

    public void setUID_(Long UID_) {
        this.UID_ = UID_;
    }

    public String getTb_no_() {
        return tb_no_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public void setTb_date_(FastDate tb_date_) {
        this.tb_date_ = tb_date_;
    }

    public String getSrc_code_() {
        return src_code_;
    }

    public void setSrc_code_(String src_code_) {
        this.src_code_ = src_code_;
    }

    // An unset status reads as 0, the same as a stored 0, so the two cannot be told apart here.
    public int getStatus_() {
        return status_ == null ? 0 : status_;
    }

    // Takes a primitive, so the status cannot be cleared back to null through this setter.
    public void setStatus_(int status_) {
        this.status_ = status_;
    }

    // An unset flag reads as false.
    public boolean getFinal_() {
        return final_ != null && final_;
    }

    public void setFinal_(boolean final_) {
        this.final_ = final_;
    }
}
