package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** More of a part: its id at an outside shop system, its labels and its virtual-goods names. */
@Entity
@Table(name = "t_partinfo_extend")
@EntityKey(fields = { "corp_no_", "code_" }, corpNo = true)
public class PartinfoExtendEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "商品编号")
    private String code_;
    @Column(name = "外部编号")
    private String i_id_;
    @Column(name = "标签")
    private String labels_;
    @Column(name = "虚拟名称")
    private String vc_name_;

    public String getI_id_() {
        return i_id_;
    }
}
