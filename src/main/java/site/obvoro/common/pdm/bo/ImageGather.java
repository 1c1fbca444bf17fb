/*
 * Serves the image pages of a form, each public method being one action. exec lists a source's
 * images and handles deletes. append and modify upload or change images. newExec lists the
 * promotion adverts, and salesAppendUrl and delSalesImageUrl upload or delete one advert image.
 * Actions pass state through a per-user MemoryBuffer keyed by page: the source, the uid and a
 * one-shot msg that the page reached by redirect shows and clears. Files go to OSS through store,
 * and the SvrImage services run locally with this object as their handle.
 */
package site.obvoro.common.pdm.bo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.other.UploadView;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;

/**
 * The pages that keep the images (SvrImage, table enclosure) of a form: the list of a source
 * (Source_, from the request or the owner page's buffer) in rows of images, upload, change, and the
 * promotion adverts (one image for each promotion source). The images are stored
 * in OSS; the calls run on the session given (the form's own by default).
 */
public class ImageGather implements IHandle {
    /**
     * Each pair is a promotion caption and its source code. newExec reads the advert address from
     * the column named by that code, and salesAppendUrl sends the file address under the same
     * name.
     */
    private static final String[][] SALES = { { "置顶", "ToppingUrl_" }, { "新品", "NewProUrl_" },
            { "热销", "HotMeltUrl_" }, { "特价", "SaleUrl_" }, { "经典", "ClassicsUrl_" }, { "促销", "PromotionUrl_" } };
    private final IForm form;
    /** The source type (SrcType_) of the images these pages keep. */
    private static final int SRC_TYPE = 1;
    /**
     * Must be positive, because Gallery takes the image index modulo this value to start rows.
     */
    private final int columns;
    private final Map<String, String> menuPath;
    private final String ownerPage;
    /**
     * The services run on this session, and setSession may replace it. Buffers still take the user
     * code from the form's own session.
     */
    private ISession session;
    /**
     * Limit on the images of one source: append adds the stored count to the posted count and
     * checks the sum against it.
     */
    private int maxFileNumber = 10;
    /**
     * When false, no upload, modify or delete links are drawn and exec ignores deleteUid.
     */
    private boolean deleteFile = true;

    /** The list shows the images in rows of that many columns. */
    public ImageGather(IForm form, int columns, Map<String, String> menuPath, String ownerPage) {
        this.form = form;
        this.columns = columns;
        this.menuPath = menuPath;
        this.ownerPage = ownerPage;
        this.session = form.getSession();
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    public void setMaxFileNumber(int maxFileNumber) {
        this.maxFileNumber = maxFileNumber;
    }

    public void setDeleteFile(boolean deleteFile) {
        this.deleteFile = deleteFile;
    }

    /**
     * The form's simple class name is the site prefix of every action url, as in formId() +
     * ".append".
     */
    private String formId() {
        return form.getClass().getSimpleName();
    }

    /** The page the list of images stands on: the last step of the menu path. */
    private String listPage() {
        // The result is the last key in the map's iteration order, so the map's order decides
        // which menu step counts as the list. An empty map leaves the owner page.
        String page = ownerPage;
        for (String key : menuPath.keySet())
            page = key;
        return page;
    }

    private boolean formHas(String method) {
        // getMethod finds only public no-argument methods, declared or inherited, so the advert
        // link appears only on forms that have a public newExecute.
        try {
            form.getClass().getMethod(method);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    private UICustomPage page(String title) {
        UICustomPage page = new UICustomPage(form);
        // Menu entries are added url first, caption second, in the map's order.
        menuPath.forEach((url, caption) -> page.getHeader().addLeftMenu(url, caption));
        page.getHeader().setPageTitle(title);
        return page;
    }

    private MemoryBuffer buffer(String key) {
        // The key is a page, so every action built on the same owner page shares one buffer for
        // source, uid and msg.
        return new MemoryBuffer(BufferType.getUserForm, form.getSession().getUserCode(), key);
    }

    private static void showMessage(UICustomPage page, MemoryBuffer buff) {
        String msg = buff.getString("msg");
        // The message is cleared once shown, so it appears a single time after the redirect that
        // left it.
        if (!msg.isEmpty()) {
            page.setMessage(msg);
            buff.setValue("msg", "");
        }
    }

    /**
     * The images of the source; with deleting on (the default) they can also be uploaded, changed
     * and deleted (a posted deleteUid deletes that image first).
     */
    public IPage exec() {
        UICustomPage page = page("图片管理");
        try (MemoryBuffer buff = buffer(ownerPage)) {
            String source = page.getValue(buff, "source");
            UISheetHelp help = new UISheetHelp(page.getToolBar(form));
            help.addLine(String.format("最多可上传 %d 张图片", maxFileNumber));
            if (deleteFile) {
                UISheetUrl links = new UISheetUrl(page.getToolBar(form));
                links.addUrl().setName("上传图片").setSite(formId() + ".append");
                if (formHas("newExecute"))
                    links.addUrl().setName("商城广告维护").setSite(formId() + ".newExecute");
            }

            String deleteUid = form.getRequest().getParameter("deleteUid");
            // The delete runs before the search, so the list drawn below no longer contains the
            // image. The outcome is stored as msg so that showMessage on the next line shows it.
            if (deleteFile && !Utils.isEmpty(deleteUid)) {
                ServiceSign svr = PdmServices.SvrImage.delete.callLocal(this, DataRow.of("UID_", deleteUid));
                buff.setValue("msg", svr.isFail() ? svr.message() : "图片已删除！");
            }
            showMessage(page, buff);

            // SrcType_ 1 together with the source limits the search to this gather's images.
            ServiceSign svr = PdmServices.SvrImage.search.callLocal(this,
                    DataRow.of("SrcType_", SRC_TYPE, "Source_", source));
            if (svr.isFail())
                return page.setMessage(svr.message());
            new Gallery(page.getContent(), svr.dataOut());
        }
        return page;
    }

    /** Uploads images to the source of the list page, at most maxFileNumber in all. */
    public IPage append() throws FileUploadException, IOException {
        HttpServletRequest request = form.getRequest();
        // A request that is not multipart is the first visit, so the upload form is drawn and
        // posts back to this same action.
        if (!ServletFileUpload.isMultipartContent(request)) {
            UICustomPage page = page("上传图片");
            UploadView upload = new UploadView(page.getContent(), request);
            upload.setAction(formId() + ".append");
            new UploadField(upload, "图片", "file").setMultiple(true);
            new StringField(upload, "说明", "Summary_");
            new StringField(upload, "外部链接", "ExternalLinks_");
            new StringField(upload, "商品编号", "PartCode_");
            new ButtonField(upload.getButtons(), "上传", "submit", "upload");
            return page;
        }
        Upload posted = new Upload(request);
        try (MemoryBuffer buff = buffer(ownerPage)) {
            String source = buff.getString("source");
            DataSet dataIn = new DataSet();
            // Posted texts such as Summary_ go into the head first, and then Source_, SrcType_ and
            // UrlType_ overwrite any posted values of those names. Each file becomes one body row.
            dataIn.head().copyValues(posted.fields);
            dataIn.head().setValue("Source_", source).setValue("SrcType_", SRC_TYPE).setValue("UrlType_", 0);
            // The check covers the whole post: with 8 images stored, 3 posted and a limit of 10,
            // nothing is stored and only the message is set.
            ServiceSign list = PdmServices.SvrImage.search.callLocal(this,
                    DataRow.of("SrcType_", SRC_TYPE, "Source_", source));
            String msg;
            if (posted.files.isEmpty())
                msg = "请先选择需要上传的图片！";
            else if (list.dataOut().size() + posted.files.size() > maxFileNumber)
                msg = String.format("最多只能上传 %d 张图片！", maxFileNumber);
            else {
                for (FileItem item : posted.files)
                    dataIn.append().setValue("FileUrl_", store(item)).setValue("FileName_", item.getName())
                            .setValue("Size_", item.getSize());
                ServiceSign svr = PdmServices.SvrImage.append.callLocal(this, dataIn);
                msg = svr.isFail() ? svr.message() : String.format("已上传 %d 张图片！", posted.files.size());
            }
            // The outcome travels in the buffer because the reply is a redirect. exec shows it
            // there and clears it.
            buff.setValue("msg", msg);
        }
        return new RedirectPage(form, listPage());
    }

    /** Changes the texts of the image (uid of the owner page's buffer), and its file when one is posted. */
    public IPage modify() throws FileUploadException, IOException {
        HttpServletRequest request = form.getRequest();
        try (MemoryBuffer buff = buffer(ownerPage)) {
            String uid = buff.getString("uid");
            // The current record is read first, both to fill the form and to carry Source_,
            // SrcType_ and UrlType_ into the save.
            ServiceSign svr = PdmServices.SvrImage.download.callLocal(this, DataRow.of("UID_", uid));
            UICustomPage page = page("修改图片");
            if (svr.isFail())
                return page.setMessage(svr.message());
            DataRow record = svr.dataOut().head();
            if (ServletFileUpload.isMultipartContent(request)) {
                Upload posted = new Upload(request);
                DataSet dataIn = new DataSet();
                dataIn.head().copyValues(posted.fields);
                dataIn.head().setValue("UID_", uid).setValue("Source_", record.getString("Source_"))
                        .setValue("SrcType_", record.getInt("SrcType_"))
                        .setValue("UrlType_", record.getBoolean("UrlType_"));
                // Without a new file no body row is sent, so the service gets only the head texts.
                // When files are posted, only the first one is used.
                if (!posted.files.isEmpty()) {
                    FileItem item = posted.files.get(0);
                    dataIn.append().setValue("FileUrl_", store(item)).setValue("FileName_", item.getName())
                            .setValue("Size_", item.getSize());
                }
                ServiceSign result = PdmServices.SvrImage.modify.callLocal(this, dataIn);
                if (result.isFail())
                    return page.setMessage(result.message());
                // The message goes under the list page's key, the page the redirect below lands
                // on.
                try (MemoryBuffer list = buffer(listPage())) {
                    list.setValue("msg", "图片已修改！");
                }
                return new RedirectPage(form, listPage());
            }
            // A plain request shows the current picture with a box to replace it, posting back to
            // modify.
            UploadView upload = new UploadView(page.getContent(), request);
            upload.setAction(formId() + ".modify");
            upload.setRecord(record);
            new ImageField(upload, "图片", "FileUrl_");
            new UploadField(upload, "更换图片", "file");
            new StringField(upload, "说明", "Summary_");
            new StringField(upload, "外部链接", "ExternalLinks_");
            new StringField(upload, "商品编号", "PartCode_");
            new ButtonField(upload.getButtons(), "保存", "submit", "modify");
            return page;
        }
    }

    /** The promotion adverts: one image for each promotion source, with its upload and delete links. */
    public IPage newExec() {
        UICustomPage page = page("商城广告维护");
        // A message left by salesAppendUrl or delSalesImageUrl before its redirect is shown once
        // here.
        try (MemoryBuffer buff = buffer(ownerPage)) {
            showMessage(page, buff);
        }
        ServiceSign svr = PdmServices.SvrImage.salesSearch.callLocal(this);
        if (svr.isFail())
            return page.setMessage(svr.message());
        DataSet dataOut = svr.dataOut();
        DataSet items = new DataSet();
        // There is one row per SALES entry, in that order, whether or not an advert exists. locate
        // moves to the service row of the source, and the address is read from the column named by
        // the source code.
        for (String[] sales : SALES) {
            items.append().setValue("Name_", sales[0]).setValue("Source_", sales[1]);
            if (dataOut.locate("Source_", sales[1]))
                items.setValue("FileUrl_", dataOut.getString(sales[1])).setValue("FileName_",
                        dataOut.getString("FileName_"));
        }
        DataGrid grid = page.createGrid(page.getContent(), items);
        new ItField(grid);
        new StringField(grid, "广告类型", "Name_", 4);
        new ImageField(grid, "图片", "FileUrl_");
        new StringField(grid, "文件名", "FileName_", 6);
        // Each link carries the row's source code as the source parameter of its action.
        new OperaField(grid).setShortName("").setValue("上传").createUrl((record, url) -> url
                .setSite(formId() + ".salesAppendUrl").putParam("source", record.getString("Source_")));
        new OperaField(grid).setShortName("").setValue("删除").createUrl((record, url) -> url
                .setSite(formId() + ".delSalesImageUrl").putParam("source", record.getString("Source_")));
        return page;
    }

    /** Uploads the image of one promotion source (source of the request, else of the buffer). */
    public IPage salesAppendUrl() throws FileUploadException, IOException {
        HttpServletRequest request = form.getRequest();
        try (MemoryBuffer buff = buffer(ownerPage)) {
            if (!ServletFileUpload.isMultipartContent(request)) {
                UICustomPage page = page("上传广告图片");
                String source = page.getValue(buff, "source");
                UploadView upload = new UploadView(page.getContent(), request);
                upload.setAction(formId() + ".salesAppendUrl");
                // The source is set on the form record so that the read-only field names the
                // advert the file is for.
                upload.current().setValue("source", source);
                new StringField(upload, "广告类型", "source").setReadonly(true);
                new UploadField(upload, "图片", "file");
                new ButtonField(upload.getButtons(), "上传", "submit", "upload");
                return page;
            }
            Upload posted = new Upload(request);
            String source = buff.getString("source");
            if (posted.files.isEmpty())
                buff.setValue("msg", "请先选择需要上传的图片！");
            else {
                FileItem item = posted.files.get(0);
                // The file address is sent under the source name itself, the column of that
                // advert, for example ToppingUrl_ for 置顶.
                ServiceSign svr = PdmServices.SvrImage.salesAppendUrl.callLocal(this,
                        DataRow.of("Source_", source, "SrcType_", SRC_TYPE, "UrlType_", 0, source, store(item),
                                "FileName_", item.getName(), "Size_", item.getSize()));
                buff.setValue("msg", svr.isFail() ? svr.message() : "广告图片已上传！");
            }
        }
        // Both advert actions return to the form's newExecute, the action the advert link on the
        // list points to.
        return new RedirectPage(form, formId() + ".newExecute");
    }

    /** Deletes the image of the promotion source kept in the buffer. */
    public IPage delSalesImageUrl() {
        try (MemoryBuffer buff = buffer(ownerPage)) {
            ServiceSign svr = PdmServices.SvrImage.delSalesImageUrl.callLocal(this,
                    DataRow.of("Source_", buff.getString("source")));
            buff.setValue("msg", svr.isFail() ? svr.message() : "广告图片已删除！");
        }
        return new RedirectPage(form, formId() + ".newExecute");
    }

    /** Stores the file in OSS under the company's images of this source type; gives its address. */
    private String store(FileItem item) throws IOException {
        String name = item.getName();
        // The extension runs from the last dot to the end and is lowercased, so Photo.JPG gives
        // .jpg. A name without a dot gets no extension.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')).toLowerCase() : "";
        // A new guid per file keeps paths distinct, so the same file uploaded twice is stored
        // twice under corpNo/image/1/.
        String path = String.format("%s/image/%d/%s%s", getCorpNo(), SRC_TYPE, Utils.getGuid(), ext);
        return MongoOSS.upload(path, item.getInputStream(), null);
    }

    /** The images in rows of the gather's columns, each with its name, text and links. */
    private class Gallery extends UIComponent {
        private final DataSet images;

        Gallery(UIComponent owner, DataSet images) {
            super(owner);
            this.images = images;
        }

        @Override
        public void output(HtmlWriter html) {
            html.print("<table class=\"gallery\">");
            int i = 0;
            for (DataRow image : images) {
                // A row opens at each multiple of columns. With 3 columns and 7 images, rows start
                // at indexes 0, 3 and 6, and the last row is closed after the loop.
                if (i % columns == 0)
                    html.print(i == 0 ? "<tr>" : "</tr><tr>");
                html.print("<td><img src=\"%s\" width=\"120\"><p>%s</p><p>%s</p>",
                        HtmlWriter.escape(image.getString("FileUrl_")), HtmlWriter.escape(image.getString("FileName_")),
                        HtmlWriter.escape(image.getString("Summary_")));
                // Modify goes to this form's modify action with uid. Delete goes back to the owner
                // page with deleteUid, which exec handles there.
                if (deleteFile)
                    html.print("<a href=\"%s\">修改</a> <a href=\"%s\">删除</a>",
                            HtmlWriter.escape(new UrlRecord().setSite(formId() + ".modify")
                                    .putParam("uid", image.getString("UID_")).getUrl()),
                            HtmlWriter.escape(new UrlRecord().setSite(ownerPage)
                                    .putParam("deleteUid", image.getString("UID_")).getUrl()));
                html.print("</td>");
                i++;
            }
            // With no images no row was ever opened, so one placeholder row is written, and the
            // table is closed in both cases.
            html.println(i == 0 ? "<tr><td>没有图片</td></tr></table>" : "</tr></table>");
        }
    }

    /** The files and fields of a multipart post. */
    private static class Upload {
        private final List<FileItem> files = new ArrayList<>();
        private final DataRow fields = new DataRow();

        Upload(HttpServletRequest request) throws FileUploadException, IOException {
            ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
            // The header encoding keeps non-ASCII file names readable, and field values are also
            // decoded as UTF-8 below.
            upload.setHeaderEncoding("UTF-8");
            for (FileItem item : upload.parseRequest(request)) {
                if (!item.isFormField()) {
                    // Zero-size parts, such as a file box left empty, are dropped. This is how the
                    // empty checks in append, modify and salesAppendUrl see that no file was
                    // chosen.
                    if (item.getSize() > 0)
                        files.add(item);
                } else if (!"submit".equals(item.getFieldName()))
                    fields.setValue(item.getFieldName(), item.getString("UTF-8"));
            }
        }
    }

    /** An image column or form item: the picture at the address of the field. */
    private static class ImageField extends StringField {

        ImageField(UIComponent owner, String name, String field) {
            super(owner, name, field, 4);
            // In grid cells the field draws the picture at the stored address, and nothing when
            // the address is empty.
            createText((record, html) -> {
                if (!record.getString(field).isEmpty())
                    html.print("<img src=\"%s\" width=\"120\">", HtmlWriter.escape(record.getString(field)));
            });
        }

        @Override
        public void outputInput(HtmlWriter html, DataRow record) {
            // In a form the item prints its caption and then the same cell output, so the current
            // image shows as a picture and not as an input box.
            html.print("<label>%s</label> ", HtmlWriter.escape(getName()));
            outputCell(html, record);
        }
    }
}
