/*
 * Builds the edit page of a document in one run of execute: a status change asked for in the
 * request is applied first, then the document is downloaded, a posted head of a draft is saved and
 * downloaded again, and the grid, tool bar and footer are filled from that data. Subclasses fill
 * these parts through the init hooks, which execute calls in a fixed order. The form id and the
 * services must be set before execute, which reads them. The number and a one-time message pass
 * between requests in the user's buffer named formId.modify.
 */
package site.obvoro.common.ui;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ExportFile;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetLine;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * The page that edits a document ("Form.modify"): its head as a form that saves (opera), its lines
 * as a grid, its status buttons (status=1 生效, 0 撤销, -1 作废), the totals, links, exports and
 * prints of the tool bar. The document's number (tbNo) and a result message (msg) are kept in the
 * page's buffer; the form fills in the parts through the init methods.
 */
public abstract class CustomModifyDocument implements IHandle {
    protected final AbstractForm form;
    protected final UICustomPage jspPage;
    private String formId;
    private String formName;
    private String serviceDownload;
    private String serviceModify;
    private String serviceUpdateStatus;
    private String serviceWorkFlowStatus;
    /**
     * null until execute runs a download; afterwards it gives the export key of the last download.
     */
    private ServiceSign download;
    /**
     * Empty until execute downloads, then the document as last downloaded.
     */
    private DataSet dataOut = new DataSet();

    public CustomModifyDocument(AbstractForm form, UICustomPage jspPage) {
        this.form = form;
        this.jspPage = jspPage;
    }

    public void initScript(UIFormHorizontal search) {
    }

    public abstract void initHeadFields(UIFormHorizontal search);

    public abstract OperaField initBodyFields(DataGrid grid, int status, OperaField fdDelete);

    public void initBottom(UIFooter footer, int status) {
    }

    public void initHeadInfo(UIToolbar toolbar, DataSet dataOut) {
    }

    public void initDataTotal(UISheetLine section, DataSet dataOut) {
    }

    public void initLinkOpera(UIToolbar toolbar, DataSet dataOut, MemoryBuffer buff) {
    }

    public void initExportFile(UISheetExportUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    public void initPrintReport(UISheetUrl section, DataRow head, String tbNo, ExportFile export) {
    }

    public void updateBuffer(MemoryBuffer buff, DataSet dataOut) {
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public void execute() {
        var request = form.getRequest();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), formId + ".modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            String status = request.getParameter("status");
            // The status change runs before the download so the page shows the new status; a
            // non-numeric value makes parseInt throw.
            if (status != null && !status.isEmpty()) {
                ServiceSign svr = new ServiceSign(getUpdateStatusService(Integer.parseInt(status))).callLocal(form,
                        DataRow.of("TBNo_", tbNo, "Status_", Integer.parseInt(status)));
                buff.setValue("msg", svr.isOk() ? "单据状态已更新！" : svr.message());
            }
            download = new ServiceSign(serviceDownload).callLocal(form, DataRow.of("TBNo_", tbNo));
            // Without a document nothing else is built and the page shows only the service's
            // message.
            if (download.isFail()) {
                jspPage.setMessage(download.message());
                return;
            }
            dataOut = download.dataOut();
            DataRow head = dataOut.head();
            jspPage.getHeader().setPageTitle("修改" + formName);

            UIFormHorizontal search = new UIFormHorizontal(jspPage.getContent(), request);
            search.setId("head");
            search.setAction(formId + ".modify");
            search.setRecord(head);
            initHeadFields(search);
            // Only a posted form of a draft is saved; the document is then downloaded again so the
            // form and grid show what the service stored.
            if (search.readAll() != null && head.getInt("Status_") == 0) {
                ServiceSign modify = new ServiceSign(serviceModify).callLocal(form, dataOut);
                buff.setValue("msg", modify.isOk() ? "保存成功！" : modify.message());
                download = new ServiceSign(serviceDownload).callLocal(form, DataRow.of("TBNo_", tbNo));
                dataOut = download.dataOut();
                search.setRecord(dataOut.head());
                head = dataOut.head();
            }
            // Read after the possible reload, so the hooks and buttons below see the status as
            // saved.
            int docStatus = head.getInt("Status_");
            jspPage.addScriptFile("js/modifyDocument-7.js");
            initScript(search);

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            OperaField fdDelete = new OperaField(null);
            fdDelete.setName("删除").setValue("删除");
            fdDelete.setField("delete");
            // A form without contentDeleteBody (which deletes and comes back to the page) deletes the
            // line through its deleteBody, which answers in JSON
            if (java.util.Arrays.stream(form.getClass().getMethods())
                    .anyMatch(method -> method.getName().equals("contentDeleteBody")))
                fdDelete.createUrl((record, url) -> url.setSite(formId + ".contentDeleteBody").putParam("it",
                        record.getString("It_")).setName("删除"));
            else
                fdDelete.createUrl((record, url) -> url.setSite(String.format(
                        "javascript:deleteAlter('%s.deleteBody',%s)", formId, record.getString("It_"))).setName("删除"));
            // The hook sets the columns and returns the field that gets the 查看 link to the line's
            // modifyBody page; null means no such link.
            OperaField opera = initBodyFields(grid, docStatus, fdDelete);
            if (opera != null)
                opera.createUrl((record, url) -> url.setSite(formId + ".modifyBody").putParam("it",
                        record.getString("It_")).setName("查看"));

            UIToolbar toolbar = jspPage.getToolBar(form);
            // The tool bar is filled in this order: head info, totals, links, exports, then
            // prints.
            initHeadInfo(toolbar, dataOut);
            initDataTotal(new UISheetLine(toolbar), dataOut);
            initLinkOpera(toolbar, dataOut, buff);
            // Exports and prints share one ExportFile built on the download service.
            ExportFile export = new ExportFile(serviceDownload, "");
            initExportFile(new UISheetExportUrl(toolbar), head, tbNo, export);
            UISheetUrl print = new UISheetUrl(toolbar);
            print.setCaption("打印");
            initPrintReport(print, head, tbNo, export);

            UIFooter footer = jspPage.getFooter();
            // A draft gets save, put-in-force and void buttons; a note in force gets only 撤销; any
            // other status gets none of these.
            if (docStatus == 0) {
                footer.addButton("保存", String.format("javascript:submitForm('%s','save')", search.getId()));
                footer.addButton("生效", statusUrl(1));
                footer.addButton("作废", statusUrl(-1));
            } else if (docStatus == 1)
                footer.addButton("撤销", statusUrl(0));
            initBottom(footer, docStatus);
            updateBuffer(buff, dataOut);

            // The message is shown once and then cleared, so reloading the page after a save or
            // status change does not repeat it.
            String msg = buff.getString("msg");
            if (!msg.isEmpty()) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
    }

    private String statusUrl(int status) {
        // statusUrl(-1) leads back to formId.modify with status=-1, which execute applies on the
        // next request.
        return new UrlRecord().setSite(formId + ".modify").putParam("status", String.valueOf(status)).getUrl();
    }

    /** The service that moves the document to the status (a page whose statuses go to several services says which). */
    public String getUpdateStatusService(int updateStatus) {
        // The base ignores updateStatus and uses one service for every status.
        return serviceUpdateStatus;
    }

    public String getFormId() {
        return formId;
    }

    public String getServiceDownload() {
        return serviceDownload;
    }

    /** The key the download of the document is kept under, so a print can run it again. */
    public String getServiceDownloadExportKey() {
        // Empty before execute has run a download.
        return download == null ? "" : download.getExportKey();
    }

    /** The service that hands a changed document to the workflow (the engine of this program keeps none). */
    public void setServiceWorkFlowStatus(String serviceWorkFlowStatus) {
        this.serviceWorkFlowStatus = serviceWorkFlowStatus;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public void setServiceDownload(String serviceDownload) {
        this.serviceDownload = serviceDownload;
    }

    public void setServiceModify(String serviceModify) {
        this.serviceModify = serviceModify;
    }

    public void setServiceUpdateStatus(String serviceUpdateStatus) {
        this.serviceUpdateStatus = serviceUpdateStatus;
    }

    @Override
    public ISession getSession() {
        // IHandle calls on this object, such as getUserCode in execute, use the form's session.
        return form.getSession();
    }

    @Override
    public void setSession(ISession session) {
        form.setSession(session);
    }

    public IForm getForm() {
        return form;
    }
}
