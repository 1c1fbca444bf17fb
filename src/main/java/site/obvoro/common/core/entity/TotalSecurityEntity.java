/*
 * Maps one row of t_total_security, one per lot number within the company. The row holds how many
 * codes the lot has, how many are used and unused, the site the codes point to, a remark, and who
 * created the lot and when. The creator and the time are filled by the insert hook, not by
 * setters.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

/** A lot of blank QR codes (security codes with no part yet): its size, use and the site the codes point to. */
@Entity
@Table(name = "t_total_security")
@EntityKey(fields = { "corp_no_", "lot_no_" }, corpNo = true)
public class TotalSecurityEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "批号")
    private String lot_no_;
    @Column(name = "总数量")
    private Integer total_num_;
    // The class does not tie total, used and unused together; code that changes one must keep the
    // others in step.
    @Column(name = "已使用")
    private Integer used_num_;
    @Column(name = "未使用")
    private Integer unused_num_;
    @Column(name = "二维码网址")
    private String site_;
    @Column(name = "备注")
    private String remark_;
    @Column(name = "建档人员")
    private String create_user_;
    @Column(name = "生成时间")
    private Datetime create_time_;

    // Called through the CustomEntity insert hook. It stamps the signed-in user's code and the
    // current time, overwriting any value that was set before.
    @Override
    public void onInsertPost(IHandle handle) {
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
    }

    public void setLot_no_(String lot_no_) {
        this.lot_no_ = lot_no_;
    }

    public void setTotal_num_(Integer total_num_) {
        this.total_num_ = total_num_;
    }

    public void setUnused_num_(Integer unused_num_) {
        this.unused_num_ = unused_num_;
    }

    public String getSite_() {
        return site_;
    }

    public void setSite_(String site_) {
        this.site_ = site_;
    }

    public String getRemark_() {
        return remark_;
    }

    public void setRemark_(String remark_) {
        this.remark_ = remark_;
    }
}
