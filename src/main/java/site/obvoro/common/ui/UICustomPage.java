package site.obvoro.common.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UIToolbar;

/** The program's page: a header with the title, the message, the content and the footer buttons. */
public class UICustomPage extends AbstractPage {
    private final UIHeader header = new UIHeader(null);
    private final UIComponent content = new UIComponent();
    private final UIFooter footer = new UIFooter(null);
    private final UIToolbar toolbar = new UIToolbar(null);
    private final List<Consumer<HtmlWriter>> scriptCodes = new ArrayList<>();
    private final List<Consumer<HtmlWriter>> scriptFunctions = new ArrayList<>();
    private String message;
    private int forms = 0;
    private boolean error;

    public UICustomPage(IForm form) {
        super(form);
        content.setRootLabel("main");
        content.setOwner(this);
        header.setOwner(this);
        Webform webform = form.getClass().getAnnotation(Webform.class);
        if (webform != null)
            header.setPageTitle(webform.name());
    }

    public UIHeader getHeader() {
        return header;
    }

    /** The document of the page: the page itself, whose content the parts go in. */
    public UICustomPage getDocument() {
        return this;
    }

    public UIComponent getContent() {
        return content;
    }

    public UIFooter getFooter() {
        return footer;
    }

    public UIToolbar getToolBar(IForm form) {
        return toolbar;
    }

    public UIToolbar getToolBar() {
        return toolbar;
    }

    /** Adds HTML of the page's own to the content. */
    public void appendContent(Consumer<HtmlWriter> writer) {
        new UIComponent(content) {
            @Override
            public void output(HtmlWriter html) {
                writer.accept(html);
            }
        };
    }

    /** Data the page's script reads, as a JSON variable of that name; the form reads it back from its request. */
    public void add(String name, Object value) {
        // A part of the page is shown in the content; other values go to the page's script by name.
        if (value instanceof UIComponent component) {
            if (component.getOwner() == null)
                content.addComponent(component);
            return;
        }
        super.add(name, value);
        String json = value instanceof DataSet ds ? ds.json() : cn.cerc.db.core.DataSet.gson().toJson(value);
        addScriptFunction(html -> html.println("var %s = %s;", name, json));
    }

    /** Script that runs once the page has loaded. */
    public void addScriptCode(Consumer<HtmlWriter> code) {
        scriptCodes.add(code);
    }

    /** Script functions of the page. */
    public void addScriptFunction(Consumer<HtmlWriter> function) {
        scriptFunctions.add(function);
    }

    private String searchWaitingId;

    /** The form whose submit shows the page as waiting (the search that reloads the document). */
    public void setSearchWaitingId(String searchWaitingId) {
        this.searchWaitingId = searchWaitingId;
    }

    public String getSearchWaitingId() {
        return searchWaitingId;
    }

    /** A script of a library the page loads (loaded as its own scripts are). */
    public void addSummerScriptFile(String file) {
        addScriptFile(file);
    }

    public void addSummerCssFile(String file) {
        addCssFile(file);
    }

    public IPage setMessage(String message) {
        this.message = message;
        return this;
    }

    /** The page shows only its header and the error. */
    public IPage showError(String message) {
        this.error = true;
        return setMessage(message);
    }

    public String getMessage() {
        return message;
    }

    public boolean isPhone() {
        return getForm().getClient().isPhone();
    }

    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        return new DataGrid(owner).setDataSet(dataSet);
    }

    public UIFormVertical createForm() {
        UIFormVertical form = new UIFormVertical(content);
        form.setId("form" + (++forms));
        return form;
    }

    /** A search form whose fields keep their values in the buffer between visits. */
    public UIFormHorizontal createSearch(MemoryBuffer buff) {
        UIFormHorizontal form = new UIFormHorizontal(content, getForm().getRequest());
        form.setId("search");
        form.setBuffer(buff);
        return form;
    }

    @Override
    protected String title() {
        return header.getPageTitle() == null ? "" : header.getPageTitle();
    }

    @Override
    protected void outputBody(HtmlWriter html) {
        header.output(html);
        toolbar.output(html);
        if (message != null && !message.isEmpty())
            html.println("<div class=\"message\" id=\"message\">%s</div>", message);
        if (error)
            return;
        content.output(html);
        footer.output(html);
        if (scriptCodes.isEmpty() && scriptFunctions.isEmpty())
            return;
        html.println("<script>");
        scriptFunctions.forEach(function -> function.accept(html));
        html.println("window.addEventListener('load', function() {");
        scriptCodes.forEach(code -> code.accept(html));
        html.println("});");
        html.println("</script>");
    }
}
