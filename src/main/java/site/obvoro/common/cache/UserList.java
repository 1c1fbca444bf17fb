/*
 * Reads users from s_userinfo with plain JDBC on a MysqlServer connection, running one query per
 * call. get turns the first matching row into a UserInfoEntity, while getName returns only the
 * name. The class holds no state between calls.
 */
package site.obvoro.common.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.ado.EntityHelper;
import site.obvoro.common.admin.entity.UserInfoEntity;

/** The users of the program, by user code. */
public class UserList {

    public static UserList build() {
        return new UserList();
    }

    /** The user of the code, read from the users' table. */
    public Optional<UserInfoEntity> get(String userCode) {
        try (Connection conn = MysqlServer.getConnection();
                PreparedStatement ps = conn.prepareStatement("select * from s_userinfo where Code_=?")) {
            ps.setString(1, userCode);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return Optional.empty();
                DataRow row = new DataRow();
                // Each column is copied by its label into a DataRow, which EntityHelper then maps
                // onto the entity.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    row.setValue(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                return Optional.of(EntityHelper.of(UserInfoEntity.class).toEntity(row));
            }
        } catch (SQLException e) {
            // SQL failures are rethrown unchecked, so callers declare no checked exception.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The name of the user; the signed-in user of the settings is known by the settings. */
    public static String getName(String userCode) {
        // A null or empty code returns an empty name without touching the database.
        if (userCode == null || userCode.isEmpty())
            return "";
        // The sign-in user configured in the settings is answered from the settings and never
        // looked up.
        if (userCode.equals(ServerConfig.getProperty("signin.code")))
            return ServerConfig.getProperty("signin.name");
        try (Connection conn = MysqlServer.getConnection();
                PreparedStatement ps = conn.prepareStatement("select Name_ from s_userinfo where Code_=?")) {
            ps.setString(1, userCode);
            try (ResultSet rs = ps.executeQuery()) {
                // An unknown code gives back the code itself, whereas get gives an empty Optional.
                return rs.next() ? rs.getString(1) : userCode;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
