/*
 * Maps UserAccredit with the key CorpNo_, UserCode_, ObjCode_, so a user holds one row per granted
 * category. The setters fill all three key fields, and UserAccreditVirautl.delCache drops the
 * buffered copy of a user's grants.
 */
package site.obvoro.common.admin.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** An object category (and all below it) that a user is granted; 0000 stands for all objects. */
@Entity
@Table(name = "UserAccredit")
@EntityKey(fields = { "CorpNo_", "UserCode_", "ObjCode_" }, corpNo = true)
public class UserAccreditEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "用户代码")
    private String UserCode_;
    @Column(name = "对象代码")
    private String ObjCode_;

    // ObjCode_ is the one field with a getter.
    public String getObjCode_() {
        return ObjCode_;
    }

    public void setCorpNo_(String CorpNo_) {
        this.CorpNo_ = CorpNo_;
    }

    public void setUserCode_(String UserCode_) {
        this.UserCode_ = UserCode_;
    }

    public void setObjCode_(String ObjCode_) {
        this.ObjCode_ = ObjCode_;
    }
}
