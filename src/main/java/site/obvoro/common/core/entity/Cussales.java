/*
 * Maps the link between a customer and a salesperson, one record per company, customer code and
 * salesperson code, with a level, source, status and remark. Source_ and Status_ are stored as
 * integers. setStatus_ takes either an int or a CusSalesStatus, which it turns into its ordinal.
 * On insert, a preset AppUser_ is kept, otherwise the handle's user is taken, and the update stamp
 * is then delegated to onUpdatePost.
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

/** A salesperson in charge of a customer (客户主责业务): level 1 is the main one. */
@Entity
@Table(name = "cussales")
@EntityKey(fields = { "CorpNo_", "CusCode_", "SalesCode_" }, corpNo = true)
public class Cussales extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "客户代码")
    private String CusCode_;
    @Column(name = "业务代码")
    private String SalesCode_;
    // Level_ is a String, so any ordering or comparison of levels is a text comparison.
    @Column(name = "层级")
    private String Level_;
    @Column(name = "来源")
    private Integer Source_;
    @Column(name = "状态")
    private Integer Status_;
    @Column(name = "备注")
    private String Remark_;
    @Column
    private String AppUser_;
    @Column
    private Datetime AppDate_;
    @Column
    private String UpdateUser_;
    @Column
    private Datetime UpdateDate_;

    /** Where the link comes from. */
    public enum CusSalesSource {
        手工维护, 客户申请, 系统分配
    }

    /** Whether the salesperson may serve the customer. */
    public enum CusSalesStatus {
        /**
         * setStatus_(CusSalesStatus) stores ordinal(), so 未授权 is 0, 已授权 1 and 已停用 2, and
         * reordering or inserting constants would change what stored numbers mean.
         */
        未授权, 已授权, 已停用
    }

    // A caller can preset AppUser_ through setAppUser_ to record another user, and only null or
    // empty falls back to the handle's user. AppDate_ is overwritten with the current time on
    // every insert.
    @Override
    public void onInsertPost(IHandle handle) {
        if (AppUser_ == null || AppUser_.isEmpty())
            AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    public String getSalesCode_() {
        return SalesCode_;
    }

    public void setCusCode_(String cusCode_) {
        CusCode_ = cusCode_;
    }

    public void setSalesCode_(String salesCode_) {
        SalesCode_ = salesCode_;
    }

    public void setLevel_(String level_) {
        Level_ = level_;
    }

    // Takes a primitive int, so Source_ cannot be set to null through here, though it stays null
    // if never set.
    public void setSource_(int source_) {
        Source_ = source_;
    }

    public void setStatus_(int status_) {
        Status_ = status_;
    }

    // Passing null throws NullPointerException at ordinal().
    public void setStatus_(CusSalesStatus status_) {
        Status_ = status_.ordinal();
    }

    public void setAppUser_(String appUser_) {
        AppUser_ = appUser_;
    }
}
