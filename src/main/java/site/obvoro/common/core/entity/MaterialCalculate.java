package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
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
    @Column(name = "计算公式")
    private String formula_;
    @Column
    private String Code_;
    @Column
    private String Corp_no_;
    @Column
    private Datetime Create_date_;
    @Column
    private String Create_user_;
    @Column
    private String Formula_;
    @Column
    private String Name_;
    @Column
    private ProductTypeEnum Type_;
    @Column
    private Datetime Update_date_;
    @Column
    private String Update_user_;

    public enum ProductTypeEnum {
        封边, 贴纸, 喷漆
    }

    public void setCode_(String Code_) {
        this.Code_ = Code_;
    }

    public void setCorp_no_(String Corp_no_) {
        this.Corp_no_ = Corp_no_;
    }

    public void setCreate_date_(Datetime Create_date_) {
        this.Create_date_ = Create_date_;
    }

    public void setCreate_user_(String Create_user_) {
        this.Create_user_ = Create_user_;
    }

    public void setFormula_(String Formula_) {
        this.Formula_ = Formula_;
    }

    public void setName_(String Name_) {
        this.Name_ = Name_;
    }

    public void setType_(ProductTypeEnum Type_) {
        this.Type_ = Type_;
    }

    public void setUpdate_date_(Datetime Update_date_) {
        this.Update_date_ = Update_date_;
    }

    public void setUpdate_user_(String Update_user_) {
        this.Update_user_ = Update_user_;
    }
}
