/*
 * Abstract base that keeps audit fields for its subclasses. On insert it records the creating user
 * and time and then runs the update stamp, so a new record starts with the same creating and
 * updating user. Each later update rewrites only the update pair.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

/** An entity that records who made it and who changed it last, and when (create_user_, create_time_, update_user_, update_time_). */
public abstract class CreateUpdateEntity extends CustomEntity {
    @Column(name = "建档人员")
    private String create_user_;
    @Column(name = "建档时间")
    private Datetime create_time_;
    @Column(name = "更新人员")
    private String update_user_;
    @Column(name = "更新时间")
    private Datetime update_time_;

    /**
     * Calls onUpdatePost last, so a subclass that overrides onUpdatePost also changes what an
     * insert stamps.
     */
    @Override
    public void onInsertPost(IHandle handle) {
        create_user_ = handle.getUserCode();
        create_time_ = new Datetime();
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        update_user_ = handle.getUserCode();
        update_time_ = new Datetime();
    }

    public String getCreate_user_() {
        return create_user_;
    }

    public Datetime getUpdate_time_() {
        return update_time_;
    }

    public String getUpdate_user_() {
        return update_user_;
    }
}
