// Stand-in for the framework: an HTML page of a form, with the style and script files it loads.
package cn.cerc.ui.mvc;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public abstract class AbstractPage extends UIComponent implements IPage {
    private final IForm form;
    private final List<String> cssFiles = new ArrayList<>();
    private final List<String> jsFiles = new ArrayList<>();

    public AbstractPage(IForm form) {
        this.form = form;
        jsFiles.add("/webjars/jquery/3.7.1/jquery.min.js");
        jsFiles.add("/js/main.js");
    }

    @Override
    public IForm getForm() {
        return form;
    }

    /** A value the form reads back from its request. */
    public void add(String key, Object value) {
        form.getRequest().setAttribute(key, value);
    }

    /** The request parameter, kept in the buffer; the buffer's value when the request has none. */
    public String getValue(MemoryBuffer buff, String field) {
        String value = getForm().getRequest().getParameter(field);
        if (value != null) {
            buff.setValue(field, value);
            return value;
        }
        return buff.getString(field);
    }

    public AbstractPage addCssFile(String file) {
        cssFiles.add(file);
        return this;
    }

    public AbstractPage addScriptFile(String file) {
        jsFiles.add(file);
        return this;
    }

    protected abstract String title();

    /** The message the page shows at its top. */
    public abstract IPage setMessage(String message);

    /** Writes what stands inside the body. */
    protected abstract void outputBody(HtmlWriter html);

    @Override
    public String execute() throws IOException {
        HtmlWriter html = new HtmlWriter();
        html.println("<!DOCTYPE html><html><head><meta charset=\"utf-8\">");
        html.println("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        html.println("<title>%s</title>", HtmlWriter.escape(title()));
        for (String file : cssFiles)
            html.println("<link rel=\"stylesheet\" href=\"%s\">", HtmlWriter.escape(file));
        // The framework's page style: a button of role hiddenButton is not shown
        html.println("<style>button[role=\"hiddenButton\"] { display: none; }</style>");
        for (String file : jsFiles)
            html.println("<script src=\"%s\"></script>", HtmlWriter.escape(file));
        html.println("</head><body>");
        outputBody(html);
        html.println("</body></html>");
        var response = form.getResponse();
        response.setContentType("text/html;charset=utf-8");
        response.getWriter().print(html);
        return null;
    }
}
