/*
 * Maps a material-use formula for one kind of process work, keyed by company and code. It holds a
 * name, a type from ProductTypeEnum, the formula text, and create and update audit fields. It
 * extends CustomEntity and overrides no hook, so the creating and updating user and time change
 * only through their setters.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A formula of material use (材料用量计算公式) of a kind of process work. */
@Entity
@Table(name = "material_calculate")
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
public class MaterialCalculate extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "制造工艺代码")
    private String code_;
    @Column(name = "制造工艺名称")
    private String name_;
    @Column(name = "工艺类型")
    private ProductTypeEnum type_;
    // The formula is stored as free text, and nothing here parses it or checks it against the
    // letters in FieldTypeEnum.
    @Column(name = "计算公式")
    private String formula_;
    // These audit fields carry the same labels as those of CreateUpdateEntity, but here the caller
    // must fill both pairs itself.
    @Column(name = "建档人员")
    private String create_user_;
    @Column(name = "建档时间")
    private Datetime create_date_;
    @Column(name = "更新人员")
    private String update_user_;
    @Column(name = "更新时间")
    private Datetime update_date_;

    // type_ holds one of these three constants, or null, since setType_ accepts null.
    public enum ProductTypeEnum {
        封边, 贴纸, 喷漆
    }

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public void setCode_(String code_) {
        this.code_ = code_;
    }

    public void setName_(String name_) {
        this.name_ = name_;
    }

    public void setType_(ProductTypeEnum type_) {
        this.type_ = type_;
    }

    public void setFormula_(String formula_) {
        this.formula_ = formula_;
    }

    public void setCreate_user_(String create_user_) {
        this.create_user_ = create_user_;
    }

    public void setCreate_date_(Datetime create_date_) {
        this.create_date_ = create_date_;
    }

    public void setUpdate_user_(String update_user_) {
        this.update_user_ = update_user_;
    }

    public void setUpdate_date_(Datetime update_date_) {
        this.update_date_ = update_date_;
    }
}
