/*
 * Maps a category node of a tree, keyed by company and category code, with a parent code, level,
 * name, remark and child count. The parent link, level and child count are plain fields set by
 * callers. Nothing here checks that PCode_ names an existing category or that Children_ matches
 * the rows under it.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A category of objects (customers, suppliers, parts, accounts, departments): four digits a level. */
@Entity
@Table(name = "ObjType")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class ObjectTypeEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "类别代码")
    private String Code_;
    @Column(name = "上级代码")
    private String PCode_;
    @Column(name = "层级")
    private Integer Level_;
    @Column(name = "类别名称")
    private String Name_;
    @Column(name = "备注")
    private String Remark_;
    // Children_ is a stored count, not a derived one, so adding or removing a child without
    // updating it leaves it stale.
    @Column(name = "子类个数")
    private Integer Children_;

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public String getCode_() {
        return Code_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public void setPCode_(String pCode_) {
        PCode_ = pCode_;
    }

    public void setLevel_(Integer level_) {
        Level_ = level_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }

    // Returns null when never set, and unboxing it into an int then throws.
    public Integer getChildren_() {
        return Children_;
    }

    public void setChildren_(Integer children_) {
        Children_ = children_;
    }

    public String getName_() {
        return Name_;
    }
}
