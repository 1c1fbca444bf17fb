package site.obvoro.common.ui.parts;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.IFieldOwner;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.vcl.UIForm;

/** What the edit forms share: one input a field, the buttons, the record read back from the request. */
public abstract class UIFormBase extends UIForm implements IFieldOwner {
    private final HttpServletRequest request;
    private DataRow record = new DataRow();
    private MemoryBuffer buffer;
    private UIComponent buttons;
    private UIComponent expender;

    protected UIFormBase(UIComponent owner, HttpServletRequest request) {
        super(owner);
        this.request = request;
    }

    private String searchTitle;

    /** The caption shown above the form's fields. */
    public UIFormBase setSearchTitle(String searchTitle) {
        this.searchTitle = searchTitle;
        return this;
    }

    public UIFormBase setRecord(DataRow record) {
        this.record = record;
        return this;
    }

    /** A search form: its fields keep their last posted values in the buffer. */
    public UIFormBase setBuffer(MemoryBuffer buffer) {
        this.buffer = buffer;
        return this;
    }

    public MemoryBuffer getBuffer() {
        return buffer;
    }

    /** A part shown beside the form's fields. */
    public UIFormBase setLevelSide(UIComponent side) {
        side.setOwner(this);
        return this;
    }

    /** Tabs above the fields: choosing one posts the form with its key as searchTab. */
    public UIFormBase addTabs(java.util.LinkedHashMap<String, String> tabs) {
        new UIComponent(this) {
            @Override
            public void output(HtmlWriter html) {
                String current = record.getString("searchTab");
                html.print("<div class=\"tabs\">");
                for (var tab : tabs.entrySet())
                    html.print("<button type=\"submit\" name=\"searchTab\" value=\"%s\"%s>%s</button>",
                            HtmlWriter.escape(tab.getKey()), tab.getKey().equals(current) ? " class=\"current\"" : "",
                            HtmlWriter.escape(tab.getValue()));
                html.print("<input type=\"hidden\" name=\"searchTab\" value=\"%s\"></div>",
                        HtmlWriter.escape(current));
            }
        };
        return this;
    }

    /** The place of the form's buttons. */
    public UIComponent getButtons() {
        if (buttons == null)
            buttons = new UIComponent(this);
        return buttons;
    }

    /** The place of the fields shown under the "more" toggle; they are read with the others. */
    public UIComponent getExpender() {
        if (expender == null) {
            expender = new Expender();
        }
        return expender;
    }

    /** The fields under the toggle show the form's record. */
    private class Expender extends UIComponent implements IFieldOwner {

        Expender() {
            super(UIFormBase.this);
        }

        @Override
        public DataRow current() {
            return record;
        }
    }

    /** The fields of the form, those under the toggle included. */
    protected java.util.List<AbstractField> fields() {
        java.util.List<AbstractField> fields = new java.util.ArrayList<>();
        for (UIComponent child : this) {
            if (child instanceof AbstractField field)
                fields.add(field);
            else if (child == expender)
                for (UIComponent item : expender)
                    if (item instanceof AbstractField field)
                        fields.add(field);
        }
        return fields;
    }

    /** The request of the page that holds the form, when none was given. */
    protected HttpServletRequest request() {
        if (request != null)
            return request;
        for (UIComponent owner = getOwner(); owner != null; owner = owner.getOwner())
            if (owner instanceof AbstractPage page)
                return page.getForm().getRequest();
        return null;
    }

    @Override
    public DataRow current() {
        return record;
    }

    /** Reads the posted fields into the record when the form was posted; gives the value of its button, else null. */
    protected String readSubmit() {
        HttpServletRequest request = request();
        String submit = request.getParameter("opera");
        if (buffer != null)
            return readSearch(request, submit != null ? submit : request.getParameter("submit"));
        boolean posted = submit != null && !submit.isEmpty();
        for (AbstractField field : fields()) {
            if (posted)
                field.readRequest(request, record);
            // A value the request brings fills the field, a read-only one too (a code the link passes on).
            String value = field.getField() == null ? null : request.getParameter(field.getField());
            if (value != null && (!posted || field.isReadonly()) && !(field instanceof cn.cerc.ui.fields.BooleanField))
                record.setValue(field.getField(), value);
        }
        return posted ? submit : null;
    }

    /** A search form reads each posted field and keeps it; a field not posted takes its kept value. */
    private String readSearch(HttpServletRequest request, String submit) {
        for (AbstractField field : fields()) {
            if (field.getField() != null) {
                String value = request.getParameter(field.getField());
                if (value != null)
                    buffer.setValue(field.getField(), value);
                if (buffer.exists(field.getField()))
                    record.setValue(field.getField(), buffer.getString(field.getField()));
            }
        }
        return submit;
    }

    @Override
    public void output(HtmlWriter html) {
        beginOutput(html);
        if (searchTitle != null)
            html.println("<div class=\"title\">%s</div>", HtmlWriter.escape(searchTitle));
        for (UIComponent child : this) {
            if (child instanceof AbstractField field) {
                html.print("<div class=\"field\">");
                field.outputInput(html, record);
                html.println("</div>");
            } else if (child == expender) {
                html.print("<div class=\"expender\">");
                for (UIComponent item : expender)
                    if (item instanceof AbstractField field) {
                        html.print("<div class=\"field\">");
                        field.outputInput(html, record);
                        html.println("</div>");
                    }
                html.print("</div>");
            } else
                child.output(html);
        }
        endOutput(html);
    }
}
