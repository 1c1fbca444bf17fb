package site.obvoro.common.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlServer;

/** The users of the program, by user code. */
public class UserList {

    /** The name of the user; the signed-in user of the settings is known by the settings. */
    public static String getName(String userCode) {
        if (userCode == null || userCode.isEmpty())
            return "";
        if (userCode.equals(ServerConfig.getProperty("signin.code")))
            return ServerConfig.getProperty("signin.name");
        try (Connection conn = MysqlServer.getConnection();
                PreparedStatement ps = conn.prepareStatement("select Name_ from s_userinfo where Code_=?")) {
            ps.setString(1, userCode);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : userCode;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
