// Stand-in for the framework: the signed-in user of one request, and its database connection.
package cn.cerc.db.core;

import java.sql.Connection;

public interface ISession extends AutoCloseable {

    String getCorpNo();

    String getUserCode();

    String getUserName();

    Object getProperty(String key);

    void setProperty(String key, Object value);

    Connection getConnection();

    @Override
    void close();
}
