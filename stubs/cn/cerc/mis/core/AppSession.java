// Stand-in for the framework's sign-in: every request is the user of the settings (signin.corpNo,
// signin.code, signin.name); a service call from another company's server names that company.
package cn.cerc.mis.core;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.ISession;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlServer;

public class AppSession implements ISession {
    /** The property that names the company a remote call came from. */
    public static final String CALLER_CORP_NO = "callerCorpNo";
    private final String corpNo;
    private final String userCode;
    private final String userName;
    private final Map<String, Object> properties = new HashMap<>();
    private Connection connection;

    public AppSession(String corpNo, String userCode, String userName) {
        this.corpNo = corpNo;
        this.userCode = userCode;
        this.userName = userName;
    }

    /** The signed-in user of the settings, or the same user as another company. */
    public static AppSession signIn(String corpNo) {
        return new AppSession(corpNo != null && !corpNo.isEmpty() ? corpNo : ServerConfig.getProperty("signin.corpNo"),
                ServerConfig.getProperty("signin.code"), ServerConfig.getProperty("signin.name"));
    }

    @Override
    public String getCorpNo() {
        return corpNo;
    }

    @Override
    public String getUserCode() {
        return userCode;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public Connection getConnection() {
        if (connection == null)
            connection = MysqlServer.getConnection();
        return connection;
    }

    @Override
    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // the connection is gone either way
            }
            connection = null;
        }
    }
}
