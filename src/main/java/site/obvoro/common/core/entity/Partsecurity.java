/*
 * Maps one row of table partsecurity, unique within the company by lot number and security code.
 * Only the lot, the code and the status can be set from outside, and UID_ is the row id.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A security code of a part: its lot, state and the documents it went through. */
@Entity
@Table(name = "partsecurity")
@EntityKey(fields = { "CorpNo_", "LotNo_", "SecurityCode_" }, corpNo = true)
public class Partsecurity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "批号")
    private String LotNo_;
    @Column(name = "防伪码")
    private String SecurityCode_;
    // A boxed Integer, so it stays null until set; this class does not check which values it
    // takes.
    @Column(name = "状态")
    private Integer Status_;

    public void setLotNo_(String lotNo_) {
        LotNo_ = lotNo_;
    }

    public void setSecurityCode_(String securityCode_) {
        SecurityCode_ = securityCode_;
    }

    public void setStatus_(Integer status_) {
        Status_ = status_;
    }
}
