package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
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

    public String getName_() {
        return name_;
    }
}
