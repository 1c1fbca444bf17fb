/*
 * Maps the head row of TranC2H, found by company and TBNo_, the same pair that each Tranc2bEntity
 * line carries along with its It_; of its fields only Status_ can be read, and nothing here can
 * change it.
 */
package site.obvoro.common.stock.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** The head of a material requisition (领料单). */
@Entity
@Table(name = "TranC2H")
@EntityKey(fields = { "CorpNo_", "TBNo_" }, corpNo = true)
public class Tranc2hEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "单据编号")
    private String TBNo_;
    @Column(name = "单据状态")
    private Integer Status_;

    public Integer getStatus_() {
        return Status_;
    }
}
