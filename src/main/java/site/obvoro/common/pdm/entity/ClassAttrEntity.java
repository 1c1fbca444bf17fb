/*
 * Maps a class_attr row, an attribute code under a class code, and stamps who created and last
 * changed it through the insert and update hooks. Its entity key is the attribute code alone, with
 * no company field, so one attribute code names one row across all companies.
 */
package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

/** An attribute that the parts of one part class (PartClass.Code_) may carry. */
@Entity
@Table(name = "class_attr")
@EntityKey(fields = { "Code_" })
public class ClassAttrEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "大类代码")
    private String ClassCode_;
    @Column(name = "属性代码")
    private String Code_;
    @Column(name = "属性名称")
    private String Name_;
    @Column(name = "备注")
    private String Remark_;
    // The stamps are stored as text, from Datetime.toString(), not as Datetime values.
    @Column(name = "建档人员")
    private String AppUser_;
    @Column(name = "建档时间")
    private String AppDate_;
    @Column(name = "更新人员")
    private String UpdateUser_;
    @Column(name = "更新时间")
    private String UpdateDate_;

    @Override
    public void onInsertPost(IHandle handle) {
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime().toString();
        // Chaining to the update hook makes a new row carry its creator as its last updater too,
        // with both times taken moments apart.
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime().toString();
    }

    public void setClassCode_(String classCode_) {
        ClassCode_ = classCode_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public String getName_() {
        return Name_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public String getRemark_() {
        return Remark_;
    }

    public void setRemark_(String remark_) {
        Remark_ = remark_;
    }
}
