/*
 * Starts the program in order: sets the Spring context, runs each statement of schema.sql, inserts
 * the configured sign-in user and its company into the tables just made, then starts Jetty with
 * Dispatcher on every path and returns the running server.
 */
package site.obvoro;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.Dispatcher;

/** Starts the program: Spring over site.obvoro, the tables of schema.sql, and the dispatcher on Jetty. */
public class Start {

    public static Server start(int port) throws Exception {
        Application.setContext(new AnnotationConfigApplicationContext("site.obvoro"));
        try (InputStream in = Start.class.getResourceAsStream("/schema.sql");
                Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement()) {
            // The script is split at each semicolon that ends a line (spaces may follow it), so a
            // semicolon inside a line stays in its statement; blank pieces are skipped.
            for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*\\n"))
                if (!sql.isBlank())
                    st.execute(sql);
            // The signed-in user of the settings is a user of its company, and the company is known
            try (PreparedStatement user = conn.prepareStatement("insert ignore into s_userinfo (CorpNo_,Code_,Name_) values (?,?,?)");
                    PreparedStatement corp = conn.prepareStatement("insert ignore into ourinfo (CorpNo_) values (?)")) {
                // insert ignore skips a duplicate-key clash instead of failing, so a restart over
                // existing rows carries on; both rows get this same corpNo.
                String corpNo = ServerConfig.getProperty("signin.corpNo");
                user.setString(1, corpNo);
                user.setString(2, ServerConfig.getProperty("signin.code"));
                user.setString(3, ServerConfig.getProperty("signin.name"));
                user.execute();
                corp.setString(1, corpNo);
                corp.execute();
            }
        }
        Server server = new Server(port);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(Dispatcher.class, "/*");
        server.setHandler(handler);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(ServerConfig.getProperty("server.port", "8080"));
        // server.start returns once Jetty is running; join keeps main alive until the server
        // stops.
        start(port).join();
    }
}
