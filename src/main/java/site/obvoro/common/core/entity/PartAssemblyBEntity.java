/*
 * Maps one material row of a part assembly, keyed by company, assembly code and material part
 * code, so a material appears at most once per assembly. Audit stamps come from
 * CreateUpdateEntity. Two getters turn stored nulls into defaults: getAss_num_ gives 0 and
 * isSelect_ gives false.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;

/** A material line of a part assembly (组件): the part and the quantity it takes. */
@Entity
@Table(name = "part_assembly_b")
@EntityKey(fields = { "corp_no_", "code_", "part_code_" }, corpNo = true)
public class PartAssemblyBEntity extends CreateUpdateEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "组件编码")
    private String code_;
    @Column(name = "材料料号")
    private String part_code_;
    @Column(name = "品名")
    private String desc_;
    @Column(name = "规格")
    private String spec_;
    @Column(name = "用量")
    private Double ass_num_;
    @Column(name = "随单发货")
    private Boolean select_;
    @Column(name = "备注")
    private String remark_;

    public Long getUID_() {
        return UID_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getDesc_() {
        return desc_;
    }

    public void setDesc_(String desc_) {
        this.desc_ = desc_;
    }

    public String getSpec_() {
        return spec_;
    }

    public void setSpec_(String spec_) {
        this.spec_ = spec_;
    }

    // A null quantity reads as 0, so a row never given a quantity counts as using none. The setter
    // takes a primitive double, so it cannot put null back.
    public double getAss_num_() {
        return ass_num_ == null ? 0 : ass_num_;
    }

    public void setAss_num_(double ass_num_) {
        this.ass_num_ = ass_num_;
    }

    // Both null and false read as false, and only a stored true reads as true.
    public boolean isSelect_() {
        return select_ != null && select_;
    }

    public void setSelect_(boolean select_) {
        this.select_ = select_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

}
