// Stand-in for the framework: opens JDBC connections to the MariaDB server of the settings.
package cn.cerc.db.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import cn.cerc.db.core.ServerConfig;

public class MysqlServer {
    private static final Map<String, Set<String>> columns = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> primaryKeys = new ConcurrentHashMap<>();

    public static String url() {
        return String.format("jdbc:mariadb://%s:%s/%s?useUnicode=true&characterEncoding=utf8",
                ServerConfig.getProperty("db.host", "127.0.0.1"), ServerConfig.getProperty("db.port", "3306"),
                ServerConfig.getProperty("db.name"));
    }

    public static Connection getConnection() {
        try {
            return DriverManager.getConnection(url(), ServerConfig.getProperty("db.user"),
                    ServerConfig.getProperty("db.password"));
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The columns of a table, lower case; empty when there is no such table. */
    public static Set<String> columns(Connection conn, String table) throws SQLException {
        String key = table.toLowerCase();
        Set<String> result = columns.get(key);
        if (result == null) {
            result = new LinkedHashSet<>();
            try (ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), null, key, null)) {
                while (rs.next())
                    result.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
            if (!result.isEmpty())
                columns.put(key, result);
        }
        return result;
    }

    public static List<String> primaryKeys(Connection conn, String table) throws SQLException {
        String key = table.toLowerCase();
        List<String> result = primaryKeys.get(key);
        if (result == null) {
            result = new ArrayList<>();
            try (ResultSet rs = conn.getMetaData().getPrimaryKeys(conn.getCatalog(), null, key)) {
                while (rs.next())
                    result.add(rs.getString("COLUMN_NAME"));
            }
            primaryKeys.put(key, result);
        }
        return result;
    }
}
