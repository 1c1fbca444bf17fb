package site.obvoro.common.scm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A supplier of a company. */
@Entity
@Table(name = "supinfo")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class SupInfoEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "厂商代码")
    private String Code_;
    @Column(name = "厂商简称")
    private String ShortName_;
    @Column(name = "厂商分类")
    private String ObjType_;
    @Column(name = "停用否")
    private Boolean Disable_;

    public void setObjType_(String objType_) {
        ObjType_ = objType_;
    }

    public String getCode_() {
        return Code_;
    }

    public String getShortName_() {
        return ShortName_;
    }
}
