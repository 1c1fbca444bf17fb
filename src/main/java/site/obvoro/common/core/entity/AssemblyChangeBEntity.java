/*
 * Maps a line of t_assembly_change_b, identified within the company by document number and line
 * order. Its getters of numbers, flags and the remark never return null: an unset value reads as
 * 0, false or an empty string. The document number and material code come back as stored.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;

/** A line of an assembly change: a material line as it stood, or what the change does to it. */
@Entity
@Table(name = "t_assembly_change_b")
@EntityKey(fields = { "corp_no_", "tb_no_", "it_" }, corpNo = true)
public class AssemblyChangeBEntity extends CreateUpdateEntity {
    // Null until assigned; getUID_ reports 0 meanwhile.
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "单据编号")
    private String tb_no_;
    // The line's order within the document; together with corp_no_ and tb_no_ it forms the entity
    // key.
    @Column(name = "单序")
    private Integer it_;
    @Column(name = "操作类型")
    private OperaTypeEnum opera_type_;
    @Column(name = "材料料号")
    private String part_code_;
    @Column(name = "用量")
    private Double ass_num_;
    @Column(name = "随单发货")
    private Boolean select_;
    @Column(name = "备注", length = 200)
    private String remark_;
    @Column(name = "已生效")
    private Boolean final_;

    /** What the line does: the line as it stood, a changed quantity, a material added, deleted or replaced. */
    public enum OperaTypeEnum {
        原始数据, 数据变更, 新增材料, 删除材料, 替换材料
    }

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

    public int getIt_() {
        return it_ == null ? 0 : it_;
    }

    // Takes a primitive, so once set through here the order cannot go back to null. setAss_num_,
    // setSelect_ and setFinal_ work the same way.
    public void setIt_(int it_) {
        this.it_ = it_;
    }

    public OperaTypeEnum getOpera_type_() {
        return opera_type_;
    }

    public void setOpera_type_(OperaTypeEnum opera_type_) {
        this.opera_type_ = opera_type_;
    }

    public String getPart_code_() {
        return part_code_;
    }

    public void setPart_code_(String part_code_) {
        this.part_code_ = part_code_;
    }

    // An unset quantity reads as 0, the same as a stored 0, so the two cannot be told apart
    // through this getter.
    public double getAss_num_() {
        return ass_num_ == null ? 0 : ass_num_;
    }

    public void setAss_num_(double ass_num_) {
        this.ass_num_ = ass_num_;
    }

    // An unset flag reads as false.
    public boolean isSelect_() {
        return select_ != null && select_;
    }

    public void setSelect_(boolean select_) {
        this.select_ = select_;
    }

    // A null remark reads as an empty string, so callers can append to it or compare it without a
    // null check.
    public String getRemark_() {
        return remark_ == null ? "" : remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

    public void setFinal_(boolean final_) {
        this.final_ = final_;
    }
}
