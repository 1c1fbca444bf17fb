package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

/** A material of a BOM (tb_no_) that another material may replace. */
@Entity
@Table(name = "t_material_replace")
@EntityKey(fields = { "corp_no_", "tb_no_", "part_code_", "repart_code_" }, corpNo = true)
public class MaterialReplaceEntity extends CustomEntity {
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
    @Column(name = "启用否")
    private Boolean enable_;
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

    public String getCreate_user_() {
        return create_user_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }
}
