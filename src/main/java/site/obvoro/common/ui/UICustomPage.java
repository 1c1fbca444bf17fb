package site.obvoro.common.ui;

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
import site.obvoro.common.ui.parts.UIHeader;

/** The program's page: a header with the title, the message, the content and the footer buttons. */
public class UICustomPage extends AbstractPage {
    private final UIHeader header = new UIHeader(null);
    private final UIComponent content = new UIComponent();
    private final UIFooter footer = new UIFooter(null);
    private String message;
    private int forms = 0;

    public UICustomPage(IForm form) {
        super(form);
        content.setRootLabel("main");
        Webform webform = form.getClass().getAnnotation(Webform.class);
        if (webform != null)
            header.setPageTitle(webform.name());
    }

    public UIHeader getHeader() {
        return header;
    }

    public UIComponent getContent() {
        return content;
    }

    public UIFooter getFooter() {
        return footer;
    }

    public IPage setMessage(String message) {
        this.message = message;
        return this;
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

    public UIFormHorizontal createForm() {
        UIFormHorizontal form = new UIFormHorizontal(content, getForm().getRequest());
        form.setId("form" + (++forms));
        return form;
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

    @Override
    protected String title() {
        return header.getPageTitle() == null ? "" : header.getPageTitle();
    }

    @Override
    protected void outputBody(HtmlWriter html) {
        header.output(html);
        if (message != null && !message.isEmpty())
            html.println("<div class=\"message\" id=\"message\">%s</div>", HtmlWriter.escape(message));
        content.output(html);
        footer.output(html);
    }
}
