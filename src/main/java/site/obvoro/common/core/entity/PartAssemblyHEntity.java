package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

/** The head of a part assembly (组件): its code and name. */
@Entity
@Table(name = "part_assembly_h")
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
public class PartAssemblyHEntity extends CustomEntity {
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
    @Column(name = "启用否")
    private Boolean enable_;
    @Column(name = "备注")
    private String remark_;
    @Column(name = "建档人员")
    private String create_user_;
    @Column(name = "建档时间")
    private Datetime create_time_;
    @Column(name = "更新人员")
    private String update_user_;
    @Column(name = "更新时间")
    private Datetime update_time_;

    public enum PartAssemblyHTypeEnum {
        组件
    }

    @Override
    public void onInsertPost(IHandle handle) {
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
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

    public String getCreate_user_() {
        return create_user_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }
}
