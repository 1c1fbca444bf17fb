package site.obvoro.common.admin.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.FastDate;
import cn.cerc.mis.ado.CustomEntity;

/** A department of the company. */
@Entity
@Table(name = "dept")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class DeptEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "部门代码")
    private String Code_;
    @Column(name = "部门名称")
    private String Name_;

    public String getName_() {
        return Name_;
    }
}
