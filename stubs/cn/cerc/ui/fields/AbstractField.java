// Stand-in for the framework: a field of a grid (a column) or of a form (an input).
package cn.cerc.ui.fields;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.servlet.http.HttpServletRequest;

import cn.cerc.db.core.DataRow;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;

public abstract class AbstractField extends UIComponent {
    protected String name;
    protected String field;
    protected int width;
    protected String shortName;
    protected String align;
    protected String placeholder;
    protected String pattern;
    protected String value;
    protected boolean readonly;
    /** Set read-only false on purpose: a grid cell of it is an input, edited in place. */
    protected boolean editable;
    protected boolean hidden;
    protected boolean required;
    protected boolean showStar;
    protected boolean autofocus;
    protected Map<String, String> marks = new LinkedHashMap<>();
    protected String dialog;
    private BiConsumer<DataRow, cn.cerc.mis.core.HtmlWriter> buildText;
    protected BiConsumer<DataRow, UrlRecord> buildUrl;
    protected String onclick;
    protected String oninput;
    private Editor editor;

    public AbstractField(UIComponent owner, String name, String field, int width) {
        super(owner);
        this.name = name;
        this.field = field;
        this.width = width;
    }

    public AbstractField(UIComponent owner, String name, String field) {
        this(owner, name, field, 0);
    }

    public String getName() {
        return name;
    }

    public AbstractField setName(String name) {
        this.name = name;
        return this;
    }

    public String getField() {
        return field;
    }

    public AbstractField setField(String field) {
        this.field = field;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public AbstractField setWidth(int width) {
        this.width = width;
        return this;
    }

    public AbstractField setShortName(String shortName) {
        this.shortName = shortName;
        return this;
    }

    public String getShortName() {
        return shortName;
    }

    /** Writes the cell itself for each record. */
    public AbstractField createText(BiConsumer<DataRow, cn.cerc.mis.core.HtmlWriter> buildText) {
        this.buildText = buildText;
        return this;
    }

    /** Script that runs when the input is clicked. */
    public AbstractField setOnclick(String onclick) {
        this.onclick = onclick;
        return this;
    }

    /** Marks the field with a note, shown as the title of its label. */
    public AbstractField setMark(String mark) {
        marks.put("title", mark);
        return this;
    }

    /** Marks the field with a term; the term is shown as the title of its label. */
    public AbstractField setMark(cn.cerc.ui.mvc.FieldMark mark) {
        marks.put("title", mark.key());
        return this;
    }

    /** Script that runs when the input's text changes. */
    public AbstractField setOninput(String oninput) {
        this.oninput = oninput;
        return this;
    }

    /** The cell's editor in a grid that is edited in place. */
    public Editor getEditor() {
        if (editor == null)
            editor = new Editor();
        return editor;
    }

    /** How a grid cell is edited in place: the script run when its value changes. */
    public static class Editor {
        private String onUpdate;
        private final java.util.List<String> dataField = new java.util.ArrayList<>();

        /** The fields of the record the editor carries along (as data of its input). */
        public java.util.List<String> getDataField() {
            return dataField;
        }

        public Editor setOnUpdate(String onUpdate) {
            this.onUpdate = onUpdate;
            return this;
        }

        public String getOnUpdate() {
            return onUpdate;
        }
    }

    /** Makes the cell a link, built for each record. */
    public AbstractField createUrl(BiConsumer<DataRow, UrlRecord> buildUrl) {
        this.buildUrl = buildUrl;
        return this;
    }

    /** The script function the input opens a picker with. */
    /** The picker of the field: the inputs it fills (comma separated ids), when more than this one. */
    public static class Dialog {
        private String inputId;

        public Dialog setInputId(String inputId) {
            this.inputId = inputId;
            return this;
        }

        public String getInputId() {
            return inputId;
        }
    }

    private final Dialog dialogOption = new Dialog();

    public Dialog getDialog() {
        return dialogOption;
    }

    public AbstractField setDialog(String dialog) {
        this.dialog = dialog;
        return this;
    }

    /** The value of the field in the record of its form or grid. */
    public String getString() {
        DataRow record = getOwner() instanceof IFieldOwner owner ? owner.current() : null;
        return record == null ? "" : record.getString(field);
    }

    public AbstractField setRole(String role) {
        setCssProperty("role", role);
        return this;
    }

    public int getInt(int def) {
        String text = getString().trim();
        return text.matches("-?\\d+") ? Integer.parseInt(text) : def;
    }

    public boolean getBoolean() {
        DataRow record = getOwner() instanceof IFieldOwner owner ? owner.current() : null;
        return record != null && record.getBoolean(field);
    }

    public AbstractField setAlign(String align) {
        this.align = align;
        return this;
    }

    public AbstractField setReadonly(boolean readonly) {
        this.readonly = readonly;
        this.editable = !readonly;
        return this;
    }

    /** An input in a grid: set read-only false, or given an editor that carries fields of the record. */
    public boolean isEditable() {
        return (editable || editor != null && !editor.getDataField().isEmpty()) && field != null;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public AbstractField setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public AbstractField setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public AbstractField setShowStar(boolean showStar) {
        this.showStar = showStar;
        return this;
    }

    public AbstractField setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public AbstractField setPattern(String pattern) {
        this.pattern = pattern;
        return this;
    }

    public AbstractField setAutofocus(boolean autofocus) {
        this.autofocus = autofocus;
        return this;
    }

    public AbstractField setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return value;
    }

    /** The text a grid cell or a read-only form field shows for the record. */
    public String getText(DataRow record) {
        if (record == null || field == null)
            return value == null ? "" : value;
        return record.getString(field);
    }

    /** Writes the head of the column in a grid, as the page's code gives it (a <br/> in it breaks the line). */
    public void outputTitle(HtmlWriter html) {
        html.print(getName() == null ? "" : getName());
    }

    /** Writes the cell of a grid for the record. */
    public void outputCell(HtmlWriter html, DataRow record) {
        if (isEditable() && buildText == null && buildUrl == null && record.dataSet() != null) {
            outputEditor(html, record);
            return;
        }
        if (buildText != null) {
            buildText.accept(record, html);
            return;
        }
        if (buildUrl != null) {
            UrlRecord url = new UrlRecord();
            buildUrl.accept(record, url);
            // A record the builder gives no address for shows its text alone.
            if ((url.getSite() == null || url.getSite().isEmpty()) && url.getParams().isEmpty())
                html.print(HtmlWriter.escape(getText(record)));
            else
                html.print("<a href=\"%s\">%s</a>", HtmlWriter.escape(url.getUrl()), HtmlWriter.escape(getText(record)));
            return;
        }
        html.print(HtmlWriter.escape(getText(record)));
    }

    /** Writes the input of a grid cell edited in place; data-rec tells the record (from 1) it belongs to. */
    protected void outputEditor(HtmlWriter html, DataRow record) {
        html.print("<input type=\"text\" name=\"%s\" value=\"%s\" data-rec=\"%d\"", HtmlWriter.escape(field),
                HtmlWriter.escape(getText(record)), record.dataSet().records().indexOf(record) + 1);
        if (editor != null && editor.getOnUpdate() != null)
            html.print(" onchange=\"%s\"", HtmlWriter.escape(editor.getOnUpdate()));
        if (onclick != null)
            html.print(" onclick=\"%s\"", HtmlWriter.escape(onclick));
        for (String name : editor == null ? java.util.List.<String>of() : editor.getDataField())
            html.print(" data-%s=\"%s\"", name.toLowerCase(), HtmlWriter.escape(record.getString(name)));
        html.print(">");
    }

    /** Writes the input of a form for the record. */
    public void outputInput(HtmlWriter html, DataRow record) {
        if (hidden) {
            // the value a hidden field's createText writes, else the record's
            HtmlWriter text = new HtmlWriter();
            if (buildText != null)
                buildText.accept(record, text);
            html.print("<input type=\"hidden\" id=\"%s\" name=\"%s\" value=\"%s\">", HtmlWriter.escape(field),
                    HtmlWriter.escape(field), HtmlWriter.escape(buildText != null ? text.toString() : getText(record)));
            return;
        }
        html.print("<label for=\"%s\"%s>%s%s</label> ", HtmlWriter.escape(field),
                marks.containsKey("title") ? " title=\"" + HtmlWriter.escape(marks.get("title")) + "\"" : "",
                showStar ? "*" : "", HtmlWriter.escape(name));
        if (buildText != null) {
            html.print("<span id=\"%s\">", HtmlWriter.escape(field));
            buildText.accept(record, html);
            html.print("</span>");
            return;
        }
        html.print("<input type=\"%s\" id=\"%s\" name=\"%s\" value=\"%s\"", inputType(), HtmlWriter.escape(field),
                HtmlWriter.escape(field), HtmlWriter.escape(getText(record)));
        if (readonly)
            html.print(" readonly");
        if (required)
            html.print(" required");
        if (autofocus)
            html.print(" autofocus");
        if (placeholder != null)
            html.print(" placeholder=\"%s\"", HtmlWriter.escape(placeholder));
        if (pattern != null)
            html.print(" pattern=\"%s\"", HtmlWriter.escape(pattern));
        if (onclick != null)
            html.print(" onclick=\"%s\"", HtmlWriter.escape(onclick));
        if (oninput != null)
            html.print(" oninput=\"%s\"", HtmlWriter.escape(oninput));
        if (dialog != null)
            html.print(" data-dialog=\"%s\"", HtmlWriter.escape(dialog));
        if (dialog != null && dialogOption.getInputId() != null)
            html.print(" data-inputs=\"%s\"", HtmlWriter.escape(dialogOption.getInputId()));
        html.print(">");
    }

    protected String inputType() {
        return "text";
    }

    /** Reads the posted value into the record; read-only fields are not read, but those a picker (dialog) fills. */
    public void readRequest(HttpServletRequest request, DataRow record) {
        if (field == null || readonly && dialog == null)
            return;
        String text = request.getParameter(field);
        if (text != null)
            record.setValue(field, text);
    }

    /** The field's code, by which lists of fields are looked through. */
    @Override
    public String toString() {
        return field == null ? "" : field;
    }

    /** Grids and forms write their fields themselves; a field standing in a plain div writes its input. */
    @Override
    public void output(HtmlWriter html) {
        if (getOwner() instanceof cn.cerc.ui.vcl.UIDiv)
            outputInput(html, null);
    }
}
