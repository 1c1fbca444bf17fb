// Stand-in for the framework's dispatcher: the menu at /, forms at /forms/Name.method, services
// at /services/Name.method (JSON {head, body} in and out), files at /files/ (the folder, then
// the OSS store), static files by name, jQuery from its webjar.
package cn.cerc.mis.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.HtmlWriter;

/**
 * Paths are tested in a fixed order: /files/ comes before the suffix test, so stored files with
 * those endings still reach the file lookup. The suffix test comes before /forms/, so a script a
 * page names under /forms/ is served as a static file. The menu lists Webform-annotated beans,
 * grouped by their group name. Forms and services each run under a fresh AppSession that is closed
 * after the call. A form's failure is logged and, if nothing has been sent yet, replaced by a 500
 * page holding the escaped message.
 */
public class Dispatcher extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private static final Map<String, String> TYPES = Map.of("css", "text/css", "js", "application/javascript",
            "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "pdf",
            "application/pdf", "html", "text/html");

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        req.setCharacterEncoding("UTF-8");
        String path = req.getRequestURI().substring(req.getContextPath().length());
        if (path.isEmpty() || path.equals("/"))
            menu(resp);
        else if (path.startsWith("/files/"))
            file(Path.of(ServerConfig.getProperty("files.dir", "data/files")), path.substring(7), resp);
        else if (path.matches(".*\\.(css|js|png|jpg|jpeg|gif|html)$"))
            resource(path, resp);
        else if (path.startsWith("/forms/"))
            form(path.substring(7), req, resp);
        else if (path.startsWith("/services/"))
            service(path.substring(10), req, resp);
        else
            resp.sendError(404);
    }

    private void menu(HttpServletResponse resp) throws IOException {
        Map<String, Map<String, String>> groups = new TreeMap<>();
        for (String name : Application.beanNames().keySet()) {
            Class<?> type = Application.getBeanType(name);
            Webform webform = type == null ? null : type.getAnnotation(Webform.class);
            if (webform != null)
                groups.computeIfAbsent(webform.group().name(), k -> new TreeMap<>()).put(name,
                        webform.name() + " (" + webform.module() + ")");
        }
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>菜单</title></head><body><h1>菜单</h1>");
        for (var group : groups.entrySet()) {
            html.println("<h2>%s</h2><ul>", HtmlWriter.escape(group.getKey()));
            for (var item : group.getValue().entrySet())
                html.println("<li><a href=\"forms/%s\">%s</a></li>", item.getKey(), HtmlWriter.escape(item.getValue()));
            html.println("</ul>");
        }
        html.println("</body></html>");
        resp.setContentType("text/html;charset=utf-8");
        resp.getWriter().print(html);
    }

    private void form(String name, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        int dot = name.indexOf('.');
        String formId = dot < 0 ? name : name.substring(0, dot);
        String funcId = dot < 0 ? "execute" : name.substring(dot + 1);
        Object bean = Application.getBean(formId);
        if (!(bean instanceof IForm form)) {
            resp.sendError(404, "form not found: " + formId);
            return;
        }
        try (AppSession session = AppSession.signIn(null)) {
            form.setSession(session);
            form.setRequest(req);
            // What a form writes itself (JSON answers of its scripts, say) goes out as UTF-8
            resp.setContentType("text/html;charset=utf-8");
            form.setResponse(resp);
            resp.setCharacterEncoding("UTF-8"); // what a form writes itself is UTF-8 text
            String result = form._call(funcId);
            if (result != null && !resp.isCommitted()) {
                resp.setContentType("text/html;charset=utf-8");
                resp.getWriter().print(result);
            }
        } catch (NoSuchMethodException e) {
            resp.sendError(404, "method not found: " + name);
        } catch (Exception e) {
            org.slf4j.LoggerFactory.getLogger(Dispatcher.class).error("form " + name, e);
            if (!resp.isCommitted()) {
                // The message of the error, readable, on a page of its own
                resp.reset();
                resp.setStatus(500);
                resp.setContentType("text/html;charset=utf-8");
                resp.getWriter().print("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>错误</title></head><body>"
                        + "<div class=\"message\" id=\"message\">" + HtmlWriter.escape(e.getMessage()) + "</div></body></html>");
            }
        }
    }

    private void service(String name, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        DataSet dataIn = DataSet.fromJson(body);
        DataSet dataOut;
        try (AppSession session = AppSession.signIn(req.getHeader("X-Corp-No"))) {
            session.setProperty(AppSession.CALLER_CORP_NO, req.getHeader("X-Caller-Corp-No"));
            dataOut = LocalService.call(session(session), name, dataIn);
        }
        resp.setContentType("application/json;charset=utf-8");
        resp.getWriter().print(dataOut.answer());
    }

    private static cn.cerc.db.core.IHandle session(AppSession session) {
        return new cn.cerc.db.core.Handle(session);
    }

    private void resource(String path, HttpServletResponse resp) throws IOException {
        String name = path.substring(path.lastIndexOf('/', path.lastIndexOf('/') - 1) + 1);
        // A file a page names relative to /forms/ (js/base/X.js) is looked up by that path first
        String full = path.startsWith("/forms/") ? path.substring(7) : path.substring(1);
        if (!full.contains("..") && getClass().getResource("/static/" + full) != null)
            name = full;
        // jQuery from its webjar
        String file = path.startsWith("/webjars/") ? "/META-INF/resources" + path : "/static/" + name;
        try (InputStream in = getClass().getResourceAsStream(file)) {
            if (in == null) {
                resp.sendError(404);
                return;
            }
            resp.setContentType(TYPES.get(path.substring(path.lastIndexOf('.') + 1)) + ";charset=utf-8");
            in.transferTo(resp.getOutputStream());
        }
    }

    private void file(Path root, String name, HttpServletResponse resp) throws IOException {
        Path file = root.resolve(name).normalize();
        if (!file.startsWith(root.normalize()) || !Files.isRegularFile(file)) {
            var stored = cn.cerc.db.mongo.MongoOSS.findByName(java.net.URLDecoder.decode(name, StandardCharsets.UTF_8));
            if (stored.isPresent()) {
                String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
                resp.setContentType(type == null ? "application/octet-stream" : type);
                cn.cerc.db.mongo.MongoOSS.bucket().downloadToStream(stored.get().getId(), resp.getOutputStream());
                return;
            }
            resp.sendError(404);
            return;
        }
        String type = Files.probeContentType(file);
        resp.setContentType(type == null ? "application/octet-stream" : type);
        Files.copy(file, resp.getOutputStream());
    }
}
