// Stand-in for the framework: a permission that an operation asks of the user.
package cn.cerc.mis.security;

public class OperatorData {
    private final String permission;

    public OperatorData(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }
}
