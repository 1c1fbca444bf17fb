/*
 * Maps one t_part_category row, keyed by company and category code, with a link to its parent code
 * that forms a tree and two numbers for serial coding.
 */
package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A stock category, by company: its code holds its parent's code and two digits of its own. */
@Entity
@Table(name = "t_part_category")
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
public class PartCategoryEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "分类编号")
    private String code_;
    @Column(name = "分类名称")
    private String name_;
    // Nothing here checks that code_ begins with parent_code_.
    @Column(name = "上级分类编号")
    private String parent_code_;
    // serial_no_length_ and last_code_ are Integer wrappers, null until set, so their getters may
    // return null and unboxing them then throws.
    @Column(name = "流水号长度")
    private Integer serial_no_length_;
    // last_code_ stores the last serial as a number, so leading zeros are not kept; padding it to
    // serial_no_length_ digits, e.g. 7 with length 3 giving 007, has to happen where the code is
    // built.
    @Column(name = "最后流水号")
    private Integer last_code_;
    @Column(name = "备注")
    private String remark_;

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public void setParent_code_(String parent_code_) {
        this.parent_code_ = parent_code_;
    }

    public Integer getSerial_no_length_() {
        return serial_no_length_;
    }

    public void setSerial_no_length_(Integer serial_no_length_) {
        this.serial_no_length_ = serial_no_length_;
    }

    public Integer getLast_code_() {
        return last_code_;
    }

    public void setLast_code_(Integer last_code_) {
        this.last_code_ = last_code_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
