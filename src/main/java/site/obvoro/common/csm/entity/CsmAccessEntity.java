/*
 * Maps one row of t_csm_access: a company's access to a cloud-warehouse company, keyed by the
 * company and that warehouse company, with a warehouse code and a review state. The warehouse
 * company's code is the only value the class reads back.
 */
package site.obvoro.common.csm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A company's access to a cloud warehouse (the warehouse's company), and its state. */
@Entity
@Table(name = "t_csm_access")
@EntityKey(fields = { "corp_no_", "csm_corp_no_" }, corpNo = true)
public class CsmAccessEntity extends CustomEntity {

    // status_ takes one of these three values.
    public enum AccessStatus {
        待审核, 通过, 拒绝;
    }

    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    // This is the company that runs the cloud warehouse. It is the one field getCsm_corp_no_
    // returns.
    @Column(name = "云仓帐套")
    private String csm_corp_no_;
    @Column(name = "仓别")
    private String wh_code_;
    @Column(name = "状态")
    private AccessStatus status_;

    public String getCsm_corp_no_() {
        return csm_corp_no_;
    }
}
