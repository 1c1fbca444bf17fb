package site.obvoro;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.mysql.MysqlServer;

/** Starts the program once, on a free port, against the test database emptied first; calls it as a browser would. */
public class TestServer {
    private static String base;
    private static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    public static synchronized String base() throws Exception {
        if (base == null) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            System.setProperty("server.port", String.valueOf(port));
            System.setProperty("db.name", System.getProperty("test.db.name", "obvoro_pdm_test"));
            try (Connection conn = MysqlServer.getConnection(); Statement st = conn.createStatement()) {
                List<String> tables = new ArrayList<>();
                try (ResultSet rs = st.executeQuery("show tables")) {
                    while (rs.next())
                        tables.add(rs.getString(1));
                }
                for (String table : tables)
                    st.execute("drop table `" + table + "`");
            }
            Start.start(port);
            base = "http://localhost:" + port;
        }
        return base;
    }

    public static HttpResponse<String> send(HttpRequest.Builder builder) throws Exception {
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    public static String get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base() + path))).body();
    }

    /** Opens the page without following a redirect: its status and its Location stay readable. */
    public static HttpResponse<String> visit(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base() + path)));
    }

    public static String getPhone(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base() + path)).header("User-Agent", "Mozilla/5.0 (iPhone) Mobile"))
                .body();
    }

    /** Posts a form: name and value pairs. */
    public static HttpResponse<String> post(String path, String... pairs) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2)
            sb.append(sb.length() == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8))
                    .append("=").append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        return send(HttpRequest.newBuilder(URI.create(base() + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(sb.toString())));
    }

    /** Calls a service with {head, body} and gives its JSON answer. */
    public static String service(String name, String json) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base() + "/services/" + name))
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))).body();
    }

    /** Calls a service with {head, body} as the company (X-Corp-No) and gives its JSON answer. */
    public static String service(String corpNo, String name, String json) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base() + "/services/" + name)).header("X-Corp-No", corpNo)
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))).body();
    }

    /** The rows an SQL query reads from the test database. */
    public static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
        base();
        List<Map<String, Object>> result = new ArrayList<>();
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                        row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                    result.add(row);
                }
            }
        }
        return result;
    }

    public static void execute(String sql, Object... params) throws Exception {
        base();
        try (Connection conn = MysqlServer.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ps.execute();
        }
    }

    /** Gets a file (Excel, PDF) as bytes. */
    public static HttpResponse<byte[]> bytes(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base() + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** An Excel (xls) file of one sheet: the lines of cells given. */
    public static byte[] xls(String[][] lines) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        jxl.write.WritableWorkbook book = jxl.Workbook.createWorkbook(out);
        jxl.write.WritableSheet sheet = book.createSheet("sheet1", 0);
        for (int r = 0; r < lines.length; r++)
            for (int c = 0; c < lines[r].length; c++)
                sheet.addCell(new jxl.write.Label(c, r, lines[r][c]));
        book.write();
        book.close();
        return out.toByteArray();
    }

    /** Posts a multipart form: the fields (name and value pairs) and an Excel file under the file field. */
    public static HttpResponse<String> upload(String path, String fileField, byte[] file, String... fields)
            throws Exception {
        return upload(path, fileField, "data.xls", file, fields);
    }

    /** Posts a multipart form: the fields (name and value pairs) and a file of that name under the file field. */
    public static HttpResponse<String> upload(String path, String fileField, String fileName, byte[] file,
            String... fields) throws Exception {
        String boundary = "----testboundary";
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2)
            body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", boundary,
                    fields[i], fields[i + 1]).getBytes(StandardCharsets.UTF_8));
        body.write(String.format("--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n", boundary, fileField, fileName).getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write(String.format("\r\n--%s--\r\n", boundary).getBytes(StandardCharsets.UTF_8));
        return send(HttpRequest.newBuilder(URI.create(base() + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
    }

    /** Waits (up to 15 seconds) for what the program's queue does in the background. */
    public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++)
            Thread.sleep(100);
        return condition.call();
    }
}
