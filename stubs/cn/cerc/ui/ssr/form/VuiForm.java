// Stand-in for the framework: a search form whose values are posted back, kept in a buffer
// between visits, and read into its record.
package cn.cerc.ui.ssr.form;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.ssr.core.SsrBlock;

public class VuiForm extends UIComponent {
    private final List<SsrBlock> blocks = new ArrayList<>();
    private MemoryBuffer buffer;
    private DataRow dataRow = new DataRow();
    private boolean strict = true;
    private String templateId;
    private String action = "";
    private String submitName = "submit";
    private String submitValue = "search";

    private VuiTemplate template;
    private final List<String> columns = new ArrayList<>();

    public VuiForm(UIComponent owner) {
        super(owner);
        setId("form1");
    }

    /**
     * An edit form laid out by the template of the form's method (resource
     * /ssr/Class.method.txt): the items are named by title and shown in the order of addColumn.
     */
    public VuiForm(UIComponent owner, Class<?> clazz, String method) {
        super(owner);
        this.template = VuiTemplate.load(clazz.getSimpleName() + "." + method);
        setId("form1");
    }

    public VuiTemplate template() {
        return template;
    }

    /** Lets the caller fill the item of that title (its choices, list or data). */
    public VuiForm onGetHtml(String title, java.util.function.Consumer<SsrBlock> action) {
        template.get(title).ifPresent(action);
        return this;
    }

    /** The items shown, by title, in this order; "X_开始" and "X_结束" open and close a group. */
    public VuiForm addColumn(String... titles) {
        columns.addAll(List.of(titles));
        return this;
    }

    public MemoryBuffer buffer() {
        return buffer;
    }

    public VuiForm buffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public VuiForm dataRow(DataRow dataRow) {
        this.dataRow = dataRow;
        return this;
    }

    public DataRow dataRow() {
        return dataRow;
    }

    public VuiForm strict(boolean strict) {
        this.strict = strict;
        return this;
    }

    public boolean strict() {
        return strict;
    }

    public SsrFormStyleDefault defaultStyle() {
        return new SsrFormStyleDefault();
    }

    public <T extends SsrBlock> T addBlock(T block) {
        blocks.add(block);
        return block;
    }

    public VuiForm templateId(String templateId) {
        this.templateId = templateId;
        return this;
    }

    public String templateId() {
        return templateId;
    }

    public VuiForm action(String action) {
        this.action = action;
        return this;
    }

    public VuiForm setAction(String action) {
        return action(action);
    }

    /** Loads the layout the user saved for this form; no layouts are saved here, so all items show. */
    public VuiForm loadConfig(IHandle handle) {
        return this;
    }

    /**
     * Reads the form: when the request carries the submit parameter, the posted values are read
     * and kept in the buffer; otherwise the values kept in the buffer are read (the defaults kept where none is).
     */
    public boolean readAll(HttpServletRequest request, String submitName, String... submitValue) {
        this.submitName = submitName;
        if (submitValue.length > 0)
            this.submitValue = submitValue[0];
        boolean submit = request.getParameter(submitName) != null;
        for (SsrBlock block : blocks) {
            if (submit)
                block.readRequest(request, dataRow);
            for (String field : block.fields()) {
                if (submit) {
                    if (buffer != null)
                        buffer.setValue(field, dataRow.getString(field));
                } else if (buffer != null && buffer.exists(field))
                    dataRow.setValue(field, buffer.getString(field));
                else if (buffer != null && dataRow.hasValue(field))
                    buffer.setValue(field, dataRow.getString(field)); // the default the page opens with is kept too
            }
        }
        return submit;
    }

    @Override
    public void output(HtmlWriter html) {
        if (template != null) {
            html.print("<form method=\"post\" id=\"%s\" action=\"%s\">", HtmlWriter.escape(getOrCreateId()),
                    HtmlWriter.escape(action));
            template.output(html, columns, dataRow);
            html.println("</form>");
            return;
        }
        html.print("<form class=\"search\" method=\"post\" id=\"%s\" action=\"%s\">", HtmlWriter.escape(getOrCreateId()),
                HtmlWriter.escape(action));
        // posted by a script too (submitForm), the form still brings its submit field
        html.print("<input type=\"hidden\" name=\"%s\" value=\"%s\">", HtmlWriter.escape(submitName),
                HtmlWriter.escape(submitValue));
        boolean button = false;
        for (SsrBlock block : blocks) {
            html.print("<div class=\"item\">");
            if (block instanceof FormSubmitButton) {
                button = true;
                outputButton(html);
            } else
                block.outputForm(html, dataRow);
            html.print("</div>");
        }
        if (!button)
            outputButton(html);
        html.println("</form>");
    }

    private void outputButton(HtmlWriter html) {
        html.print("<button type=\"submit\" name=\"%s\" value=\"%s\">查询</button>", HtmlWriter.escape(submitName),
                HtmlWriter.escape(submitValue));
    }
}
