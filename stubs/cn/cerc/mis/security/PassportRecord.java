// Stand-in for the framework: what the signed-in user may do under a permission code. The sign-in
// stand-in lets its user through, so every right is granted.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class PassportRecord {
    private final IHandle handle;
    private final String permission;

    public PassportRecord(IHandle handle, String permission) {
        this.handle = handle;
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }

    private boolean granted() {
        return handle.getUserCode() != null;
    }

    public boolean isAppend() {
        return granted();
    }

    public boolean isFinish() {
        return granted();
    }

    public boolean isExecute() {
        return granted();
    }

    public boolean isCancel() {
        return granted();
    }

    public boolean isOutput() {
        return granted();
    }

    public boolean isRecycle() {
        return granted();
    }
}
