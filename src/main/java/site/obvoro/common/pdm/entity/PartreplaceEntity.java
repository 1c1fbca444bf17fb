package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import site.obvoro.common.core.entity.AppUpdateEntity;

/** A replacement part of a part (商品替换料), in use or not. */
@Entity
@Table(name = "t_part_replace")
@EntityKey(fields = { "CorpNo_", "PartCode_", "RePartCode_" }, corpNo = true)
public class PartreplaceEntity extends AppUpdateEntity {
    @Id
    @Column
    private Long UID_;
    // One of the three key fields: the same main and replacement pair can appear once under each
    // company.
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "主商品编号")
    private String PartCode_;
    // The third key field: a main part can have several replacements, one row for each replacement
    // code.
    @Column(name = "替换商品编号")
    private String RePartCode_;
    @Column(name = "备注")
    private String Remark_;
    // A Boolean object, so it stays null until setDisable_ is called.
    @Column(name = "启用否")
    private Boolean Disable_;

    public String getPartCode_() {
        return PartCode_;
    }

    public void setPartCode_(String PartCode_) {
        this.PartCode_ = PartCode_;
    }

    public String getRePartCode_() {
        return RePartCode_;
    }

    public void setRePartCode_(String RePartCode_) {
        this.RePartCode_ = RePartCode_;
    }

    public void setRemark_(String Remark_) {
        this.Remark_ = Remark_;
    }

    public void setDisable_(Boolean Disable_) {
        this.Disable_ = Disable_;
    }
}
