package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

/** A material line of a part assembly (组件): the part and the quantity it takes. */
@Entity
@Table(name = "part_assembly_b")
@EntityKey(fields = { "corp_no_", "code_", "part_code_" }, corpNo = true)
public class PartAssemblyBEntity extends CustomEntity {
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
    @Column(name = "建档人员")
    private String create_user_;
    @Column(name = "建档时间")
    private Datetime create_time_;
    @Column(name = "更新人员")
    private String update_user_;
    @Column(name = "更新时间")
    private Datetime update_time_;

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

    public double getAss_num_() {
        return ass_num_ == null ? 0 : ass_num_;
    }

    public void setAss_num_(double ass_num_) {
        this.ass_num_ = ass_num_;
    }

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

    public String getCreate_user_() {
        return create_user_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }
}
