/*
 * Maps one t_part_way_cw row, keyed by company and location, so each location maps to at most one
 * site per company; getCWCode_ reads that site back.
 */
package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** The site (仓别) that a fulfillment center of a consignment channel belongs to (库位对照). */
@Entity
@Table(name = "t_part_way_cw")
@EntityKey(fields = { "CorpNo_", "DefaultCW_" }, corpNo = true)
public class PartWayCWEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "库位")
    private String DefaultCW_;
    // CWCode_ has no default and is null until set or loaded.
    @Column(name = "仓别")
    private String CWCode_;

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setDefaultCW_(String defaultCW_) {
        DefaultCW_ = defaultCW_;
    }

    public String getCWCode_() {
        return CWCode_;
    }

    public void setCWCode_(String cWCode_) {
        CWCode_ = cWCode_;
    }
}
