/*
 * Stamps an entity with the user code and the time of its creation and of its last change, taken
 * from the handle when the entity is posted.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.ado.CustomEntity;

/** An entity that records who made it and who changed it last, and when (AppUser_, AppDate_, UpdateUser_, UpdateDate_). */
public abstract class AppUpdateEntity extends CustomEntity {
    @Column(name = "建档人员")
    private String AppUser_;
    @Column(name = "建档时间")
    private Datetime AppDate_;
    @Column(name = "更新人员")
    private String UpdateUser_;
    @Column(name = "更新时间")
    private Datetime UpdateDate_;

    @Override
    public void onInsertPost(IHandle handle) {
        AppUser_ = handle.getUserCode();
        AppDate_ = new Datetime();
        // An insert also fills the update fields, so a new record carries its creator as its last
        // updater too.
        onUpdatePost(handle);
    }

    @Override
    public void onUpdatePost(IHandle handle) {
        UpdateUser_ = handle.getUserCode();
        UpdateDate_ = new Datetime();
    }

    public String getAppUser_() {
        return AppUser_;
    }

    public String getUpdateUser_() {
        return UpdateUser_;
    }
}
