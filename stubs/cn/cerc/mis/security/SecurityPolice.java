// Stand-in for the framework: the rights of the signed-in user. Sign-in is a stand-in (the user
// of the settings), and that user is let through every permission and action.
package cn.cerc.mis.security;

import cn.cerc.db.core.IHandle;

public class SecurityPolice {

    /** The user holds the action (insert, update, delete, ...) of the permission. */
    public static boolean check(IHandle handle, String permission, String action) {
        return handle.getUserCode() != null && !handle.getUserCode().isEmpty();
    }

    /** The user holds the permission of the operation. */
    public static boolean check(IHandle handle, OperatorData data) {
        return check(handle, data.getPermission(), "");
    }
}
