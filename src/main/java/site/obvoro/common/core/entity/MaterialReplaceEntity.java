/*
 * Maps one allowed substitute: in BOM tb_no_, material part_code_ may be replaced by repart_code_.
 * The key covers company, BOM, material and replacement, so a material can have several
 * substitutes, but each pair appears once per BOM. Audit stamps come from CreateUpdateEntity, and
 * enable_ flags whether the pair is in use.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;

/** A material of a BOM (tb_no_) that another material may replace. */
@Entity
@Table(name = "t_material_replace")
@EntityKey(fields = { "corp_no_", "tb_no_", "part_code_", "repart_code_" }, corpNo = true)
public class MaterialReplaceEntity extends CreateUpdateEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "BOM单号")
    private String tb_no_;
    @Column(name = "材料料号")
    private String part_code_;
    @Column(name = "替换材料料号")
    private String repart_code_;
    @Column(name = "备注")
    private String remark_;
    // enable_ is a boxed Boolean with a setter but no getter, and it stays null when never set.
    @Column(name = "启用否")
    private Boolean enable_;

    public Long getUID_() {
        return UID_;
    }

    public void setTb_no_(String tb_no_) {
        this.tb_no_ = tb_no_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    public String getRepart_code_() {
        return repart_code_;
    }

    public void setRepart_code_(String repart_code_) {
        this.repart_code_ = repart_code_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public void setEnable_(Boolean enable_) {
        this.enable_ = enable_;
    }

}
