/*
 * Maps the head of a part assembly, keyed by company and assembly code; PartAssemblyBEntity rows
 * key on the same code_ plus a material. It holds a name, a type, an enabled flag and a remark,
 * and takes its audit stamps from CreateUpdateEntity.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;

/** The head of a part assembly (组件): its code and name. */
@Entity
@Table(name = "part_assembly_h")
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
public class PartAssemblyHEntity extends CreateUpdateEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "组件编码")
    private String code_;
    @Column(name = "组件名称")
    private String name_;
    @Column(name = "类型")
    private PartAssemblyHTypeEnum type_;
    // enable_ has a setter but no getter, and it is null when never set.
    @Column(name = "启用否")
    private Boolean enable_;
    @Column(name = "备注")
    private String remark_;

    // The enum has a single constant, so type_ is either 组件 or null.
    public enum PartAssemblyHTypeEnum {
        组件
    }

    public String getCode_() {
        return code_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public String getName_() {
        return name_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public PartAssemblyHTypeEnum getType_() {
        return type_;
    }

    public void setType_(PartAssemblyHTypeEnum type_) {
        this.type_ = type_;
    }

    public void setEnable_(Boolean enable_) {
        this.enable_ = enable_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }

}
