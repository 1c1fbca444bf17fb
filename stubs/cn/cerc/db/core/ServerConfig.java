// Stand-in for the framework: the program's settings (application.properties).
package cn.cerc.db.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ServerConfig {
    private static final Properties items = new Properties();
    /** Set by the JVM itself (user.name is the system's user): a setting of the same name wins over them. */
    private static final java.util.Set<String> JVM_OWN = java.util.Set.of("user.name", "user.home", "user.dir");

    static {
        try (InputStream in = ServerConfig.class.getResourceAsStream("/application.properties")) {
            if (in != null)
                items.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A setting; a system property of the same name wins, and ${name} is replaced by that setting. */
    public static String getProperty(String key, String def) {
        String value = JVM_OWN.contains(key) && items.containsKey(key) ? items.getProperty(key)
                : System.getProperty(key, items.getProperty(key, def));
        if (value == null)
            return null;
        var matcher = java.util.regex.Pattern.compile("\\$\\{([^}]+)}").matcher(value);
        StringBuilder sb = new StringBuilder();
        while (matcher.find())
            matcher.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(getProperty(matcher.group(1), "")));
        matcher.appendTail(sb);
        return sb.toString();
    }

    public static String getProperty(String key) {
        return getProperty(key, null);
    }

    /** The application this program is run as (app.original), e.g. "csm" for the customer edition. */
    public static String getAppOriginal() {
        return getProperty("app.original", "erp");
    }

    /** A development server, by the server.develop setting. */
    public static boolean isServerDevelop() {
        return "true".equals(getProperty("server.develop", "false"));
    }

    public static void setProperty(String key, String value) {
        System.setProperty(key, value);
    }
}
