/*
 * Serves the pages for keeping product pictures and attachments. There is a searchable product
 * list with picture counts, a per-product picture page that uploads to and deletes from Mongo file
 * storage, and an attachment page with upload, download and delete. Picture URLs live in one Mongo
 * document per product, as the mainImages_ and otherImages_ lists plus an iconImage_ string;
 * attachments are one Mongo document each. Picture uploads and deletes also change the product's
 * file count through a service and run plugin hooks, and picture and attachment changes queue a
 * change notice. Action methods do not render: they store a message in a per-user MemoryBuffer
 * named after the page they redirect to, and that page shows and clears it, so writer and reader
 * must use the same buffer name.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import com.mongodb.client.gridfs.model.GridFSFile;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.NumBadgeItem;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.Vine012Upload;
import site.obvoro.common.ui.other.UIImageList;
import site.obvoro.common.ui.other.UploadView;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;
import site.obvoro.pdm.queue.QueuePartAccessoryNotice;
import site.obvoro.pdm.queue.data.PartAccessoryChangeSendMsgData;

/**
 * Registered as a prototype-scoped Spring bean, so each lookup gets a new instance. Execute is the
 * default page, and the other public methods are reached by URLs of the form
 * TFrmPartImage.methodName, as built below.
 */
@Webform(module = "Pdm", name = "商品图片维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "王明", date = "2024-03-02")
public class TFrmPartImage extends CustomForm {
    private static final Logger log = LoggerFactory.getLogger(TFrmPartImage.class);

    /**
     * Builds the product search page. The search form's values, kept in the user's TFrmPartImage
     * buffer between visits, go to the searchPartImageTOSS service. Its rows are drawn as cards on
     * phones or as a grid elsewhere, each linking to listPartImages for that product.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("商品图片维护");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品图片维护");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        UrlRecord url1 = section2.addUrl();
        url1.setName("同步上游图片");
        url1.setSite("TFrmPartCodeCompare");

        // The footer button that starts syncPartImage_131001 is offered only to the company whose
        // number equals this literal.
        if ("131001".equals(getCorpNo())) {
            UIFooter footer = jspPage.getFooter();
            footer.addButton("同步到个体户", "TFrmPartImage.syncPartImage_131001");
        }

        // The buffer is opened under the page name TFrmPartImage, the same name
        // syncPartImage_131001 and clearImages write their result message to. That message is
        // shown once at the end of this method and then cleared.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartImage")) {
            jspPage.addScriptFile("js/base/product/TFrmPartInfo.js");
            jspPage.addScriptCode(html -> {
                html.print("trPosition();");
                html.print("page_main();");
            });

            // 默认查询条件
            DataRow dataIn = new DataRow();
            // Defaults used when nothing is stored yet. FileNum_ 1 selects the with-pictures
            // option (0 all, 1 with, 2 without, per the labels below), an empty Classify_ means
            // any type, and at most 500 rows are asked for.
            dataIn.setValue("FileNum_", 1);
            dataIn.setValue("Classify_", "");
            dataIn.setValue("MaxRecord_", 500);

            // 检查用户录入
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("TFrmPartImage").buffer(buff).dataRow(dataIn).strict(false);
            // On phones the filter blocks other than the search box start hidden. Elsewhere they
            // use the selectable display mode, and each client type loads its own template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault formStyle = search.defaultStyle();
            // The search box also carries the row limit through the MaxRecord_ field.
            search.addBlock(formStyle.getSearchTextButton().field("SearchText_").autofocus(true).maxRecord("MaxRecord_"));
            search.addBlock(formStyle.getString("商品品牌", "Brand_").dialog(DialogConfig.showBrandDialog()))
                    .display(display);
            search.addBlock(formStyle.getString("商品类别", "PartClass_").dialog("showProductClassDialog").readonly(true))
                    .display(display);
            search.addBlock(formStyle.getString("有无图片", "FileNum_").toMap("0", "全部类型").toMap("1", "有图片").toMap("2", "无图片"))
                    .display(display);
            search.addBlock(formStyle.getString("型号类别", "Classify_").toMap("", "请选择").toMap("0", "普通").toMap("1", "型号").toMap("2", "子项"))
                    .display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // maxRecord is read through the buffer and falls back to 500 when missing or not a
            // number. It is handed to the page separately from the search row.
            int maxRecord = Utils.strToIntDef(jspPage.getValue(buff, "maxRecord"), 500);
            jspPage.add("maxRecord", maxRecord);

            // 将用户录入数据存入DataRow传给服务去检索表格
            DataRow headIn = new DataRow();
            // headIn copies every searched value and then adds the split category levels, leaving
            // PartClass_ itself in place.
            headIn.copyValues(search.dataRow());
            // The category picker yields a path joined by ->, split here into up to three level
            // fields. For example A->B->C gives Class1_ A, Class2_ B and Class3_ C. An empty value
            // splits into one empty string, so Class1_ is set to empty.
            String[] partClass = search.dataRow().getString("PartClass_").split("->");
            if (partClass.length > 0) {
                headIn.setValue("Class1_", partClass[0]);
            }
            if (partClass.length > 1) {
                headIn.setValue("Class2_", partClass[1]);
            }
            if (partClass.length > 2) {
                headIn.setValue("Class3_", partClass[2]);
            }
            // On failure the page returns with only the service message, skipping the result list
            // and the buffered message.
            ServiceSign svr = StockServices.TAppPartStock.searchPartImageTOSS.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // Phones get one card per row: the linked name, a 图片管理 action to listPartImages, and
            // the unit and picture count. Other clients get the same data as grid columns.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock310101 block1 = new VuiBlock310101(chunk);
                block1.slot0(blockStyle.getIt());
                // Builds the link for the chunk's current row of dataOut. Description and spec are
                // HTML-escaped before going into markup, and a non-empty spec is greyed. Classify_
                // 1 or 2 puts a 型号 or 子项 tag in front of the name; any other positive value adds a
                // tag with no text set.
                block1.slot1(chunkStyle.getCustomHideTitle("品名规格", "Code_", () -> {
                    String desc = HtmlWriter.escape(dataOut.getString("Desc_"));
                    String partCode = dataOut.getString("Code_");
                    String spec = HtmlWriter.escape(dataOut.getString("Spec_"));
                    if (!"".equals(spec)) {
                        spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                    }
                    UISpan classify = null;
                    if (dataOut.getInt("Classify_") > 0) {
                        classify = new UISpan();
                        classify.setRole("salesStatus");
                        if (dataOut.getInt("Classify_") == 1) {
                            classify.setText("型号");
                        } else if (dataOut.getInt("Classify_") == 2) {
                            classify.setText("子项");
                        }
                    }

                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.setName(desc);
                    url.putParam("code", partCode);
                    url.setTarget("_blank");

                    return String.format("<a href=\"%s\" target=\"%s\">%s%s</a> %s",
                            url.getUrl(), url.getTarget(), classify != null ? classify.toString() : "", url.getName(), spec);
                })).option("_ratio", "2");
                // The action link carries only partCode, which listPartImages reads back through
                // getValue.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("TFrmPartImage.listPartImages");
                    url.putParam("partCode", dataOut.getString("Code_"));
                    return url.getUrl();
                }).text("图片管理"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString2("单位", "Unit_"));
                block2.slot1(blockStyle.getRowString2("图片数量", "FileNum_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                StringField col1 = new StringField(grid, "品名规格", "Code_", 12);
                col1.setShortName("");
                // Same link markup as the phone card, but read from the record the grid passes in
                // and printed straight into the cell.
                col1.createText((record, html) -> {
                    String desc = HtmlWriter.escape(record.getString("Desc_"));
                    String partCode = record.getString("Code_");
                    String spec = HtmlWriter.escape(record.getString("Spec_"));
                    if (!"".equals(spec)) {
                        spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                    }
                    UISpan classify = null;
                    if (record.getInt("Classify_") > 0) {
                        classify = new UISpan();
                        classify.setRole("salesStatus");
                        if (record.getInt("Classify_") == 1) {
                            classify.setText("型号");
                        } else if (record.getInt("Classify_") == 2) {
                            classify.setText("子项");
                        }
                    }

                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.setName(desc);
                    url.putParam("code", partCode);
                    url.setTarget("_blank");

                    html.print("<a href=\"%s\" target=\"%s\">%s%s</a> %s",
                            url.getUrl(), url.getTarget(), classify != null ? classify.toString() : "", url.getName(), spec);
                });
                new StringField(grid, "单位", "Unit_", 4);
                new DoubleField(grid, "图片数量", "FileNum_", 4);
                // Grid action column linking to listPartImages with the row's Code_ as partCode.
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("图片管理");
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmPartImage.listPartImages");
                    url.putParam("partCode", record.getString("Code_"));
                });
            }

            // Shows a message that another action left under this page's buffer name, then blanks
            // it so a reload does not repeat it.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 图片管理 -> 上传图片/删除图片
     */
    public IPage listPartImages() {
        Vine012Upload jspPage = new Vine012Upload(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("TFrmPartImage", "商品图片维护");
        header.setPageTitle("图片管理");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品附档管理");
        section1.addLine("商品主图建议上传尺寸：800*800");
        section1.addLine("商品附图建议上传尺寸：宽度800，高度不限");
        section1.addLine("图片大小不宜超过2M，超过2M图片显示较慢");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartImage.listPartImages")) {
            String partCode = jspPage.getValue(buff, "partCode");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            // Counts the product's attachment documents for the badge on the 上传文件 link to
            // uploadFile. The link is added before the empty-code check, so it appears even when
            // the page stops with an error.
            MongoQuery fileDs = new MongoQuery(this);
            fileDs.add("select * from %s", MongoTable.getTemplate());
            fileDs.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), Utils.safeString(partCode));
            fileDs.open();
            NumBadgeItem numBadgeItem = new NumBadgeItem("fileNum", fileDs.size());
            numBadgeItem.setSite("TFrmPartImage.uploadFile")
                    .putParam("partCode", partCode).setName("上传文件");
            section2.addUrl(numBadgeItem.addScriptCode(jspPage).setTarget("_brank"));
            // An empty part code stops here, so the upload form and picture list are never built
            // without a product.
            if ("".equals(partCode)) {
                jspPage.setMessage("商品编号不允许为空");
                return jspPage;
            }

            // The form posts its hidden partCode field with the files. In uploadsImg that
            // multipart field replaces the request parameter for the files that follow it.
            UploadView upload = jspPage.createUploadView(buff);
            upload.setAction("TFrmPartImage.uploadsImg");
            new StringField(upload, "商品料号", "partCode").setHidden(true);
            new StringField(upload, "品名规格", "descSpec").setReadonly(true);
            // Looks up the product entity to fill the read-only description. With no spec only the
            // description is shown; otherwise description and spec are joined by a comma. An
            // unknown code leaves the field blank.
            BatchCache<PartinfoEntity> partList = EntityQuery.findBatch(this, PartinfoEntity.class);
            partList.get(partCode).ifPresent(item -> {
                if (Utils.isEmpty(item.getSpec_())) {
                    upload.current().setValue("descSpec", item.getDesc_());
                } else {
                    upload.current().setValue("descSpec", String.join(",", item.getDesc_(), item.getSpec_()));
                }
            });
            // These field names drive uploadsImg: pcFile goes to mainImages_, and any field other
            // than pcFile or phoneFile goes to otherImages_.
            new UploadField(upload, "商品主图", "pcFile").setMultiple(true);
            new UploadField(upload, "商品附图", "otherFile").setMultiple(true);

            upload.current().setValue("partCode", partCode);
            new ButtonField(upload.getButtons(), "上传图片", "submit", "upload");
            upload.readAll();

            // Picture URLs come from the MongoTable.getPartInfo collection, not the template
            // collection counted above for attachments.
            MongoQuery ds = new MongoQuery(this);
            ds.add("select * from %s", MongoTable.getPartInfo());
            ds.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), Utils.safeString(partCode));
            ds.open();
            // With no picture document for the product, no picture list is drawn.
            if (!ds.eof()) {
                UIGroupBox group = new UIGroupBox(jspPage.getContent());
                group.setCssClass("scrollArea");
                UIImageList uiMainFiles = new UIImageList(group, "商品主图");
                UIImageList uiOtherFiles = new UIImageList(group, "商品附图");
                // i is each URL's position in its list and becomes the fileNo that delete uses to
                // pick the entry. The links match only while the stored list keeps this order. i
                // is reset before the second list because each list is indexed from zero.
                int i = 0;
                List<Object> mainImages = ds.assignList("mainImages_");
                for (Object key : mainImages) {
                    UrlRecord deleteUrl = new UrlRecord();
                    deleteUrl.setSite("TFrmPartImage.delete");
                    deleteUrl.putParam("partCode", partCode);
                    deleteUrl.putParam("fileField", "mainImages_");
                    deleteUrl.putParam("fileNo", String.valueOf(i++));
                    // Plus signs become %20 in both the image URL and the delete link, so a + is
                    // not decoded as a space.
                    uiMainFiles.add(key.toString().replaceAll("\\+", "%20"), deleteUrl.getUrl().replaceAll("\\+", "%20"));
                }
                i = 0;
                List<Object> otherImages = ds.assignList("otherImages_");
                for (Object key : otherImages) {
                    UrlRecord deleteUrl = new UrlRecord();
                    deleteUrl.setSite("TFrmPartImage.delete");
                    deleteUrl.putParam("partCode", partCode);
                    deleteUrl.putParam("fileField", "otherImages_");
                    deleteUrl.putParam("fileNo", String.valueOf(i++));
                    uiOtherFiles.add(key.toString().replaceAll("\\+", "%20"), deleteUrl.getUrl().replaceAll("\\+", "%20"));
                }
            }

            // Every registered TFrmPartImage_listPartImages plugin may add its own script for this
            // part code.
            PluginsFactory.getPluginsList(this, TFrmPartImage_listPartImages.class)
                    .forEach(item -> item.listPartImages_checkScript(this, jspPage, partCode));

            // Shows and clears the result message that uploadsImg or delete stored under this
            // page's buffer name.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Receives the picture upload. Each non-empty file is checked to be an image, stored in Mongo
     * file storage under a new name, and its URL recorded in the product's Mongo document, raising
     * the product file count by one per file. Afterwards the plugins and change queue are notified
     * once, and the browser is redirected to listPartImages.
     */
    public IPage uploadsImg() throws Exception {
        String partCode = getRequest().getParameter("partCode");

        // 获取上传文件参数
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Items up to 5 × 1024 = 5120 bytes stay in memory and larger ones go to temporary files.
        // Either way getInputStream returns a new stream on each call, which lets the type check
        // and the upload below both read the file.
        factory.setSizeThreshold(5 * 1024);
        ServletFileUpload upload = new ServletFileUpload(factory);
        // Part headers, file names included, are read as ISO-8859-1.
        upload.setHeaderEncoding(StandardCharsets.ISO_8859_1.name());
        // 上传的文件
        List<FileItem> uploadFiles = upload.parseRequest(getRequest());
        String fileName = "";
        // Items are handled in request order, so a partCode form field only replaces the request
        // parameter for files that come after it.
        for (FileItem fileItem : uploadFiles) {
            if (!fileItem.isFormField()) {
                if (fileItem.getSize() > 0) {
                    // The type is detected from the file's bytes, not its name. A file that is not
                    // an image rejects the request, but files already handled earlier in the loop
                    // stay saved.
                    String type = getMimeType(fileItem.getInputStream());
                    log.debug("file type {}", type);
                    if (!type.contains("image/")) {
                        throw new DataValidateException("上传失败,请确认上传的文件存在并且类型是图片!");
                    }
                    if ("".equals(partCode)) {
                        throw new DataValidateException("part is null");
                    }
                    // fileName only tells the code after the loop whether any file was stored; the
                    // stored names are generated.
                    fileName = fileItem.getName().toLowerCase();
                    log.debug("接收并保存文件：{}", fileName);

                    // pcFile appends to mainImages_, phoneFile replaces the single iconImage_, and
                    // any other field appends to otherImages_. Each branch first opens the
                    // product's document and creates it with corpNo_ and partCode_ if none exists.
                    if ("pcFile".equals(fileItem.getFieldName())) {
                        MongoQuery ds = new MongoQuery(this);
                        ds.add("select * from %s", MongoTable.getPartInfo());
                        ds.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), Utils.safeString(partCode));
                        ds.open();
                        if (ds.eof()) {
                            ds.append();
                            ds.setValue("corpNo_", getCorpNo());
                            ds.setValue("partCode_", partCode);
                        } else {
                            ds.edit();
                        }
                        // The storage key is company/product/part/GUID.jpg, for example
                        // C1/product/P100/ followed by a GUID and .jpg. The .jpg suffix is used
                        // whatever the image type, and delete later removes only keys under
                        // /company/product/.
                        String ossFile = String.format("%s/product/%s/%s", getCorpNo(), partCode, Utils.getGuid() + ".jpg");
                        MongoOSS.upload(ossFile, fileItem.getInputStream(), null);
                        List<Object> items = ds.assignList("mainImages_");
                        // The list entry is the storage host, a slash and the key; the %20
                        // replacement only changes keys that contain a +.
                        items.add(String.format("%s/%s", ObvoroOss.host(), ossFile.replaceAll("\\+", "%20")));
                        ds.post();
                    } else if ("phoneFile".equals(fileItem.getFieldName())) {
                        MongoQuery ds = new MongoQuery(this);
                        ds.add("select * from %s", MongoTable.getPartInfo());
                        ds.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), Utils.safeString(partCode));
                        ds.open();
                        if (ds.eof()) {
                            ds.append();
                            ds.setValue("corpNo_", getCorpNo());
                            ds.setValue("partCode_", partCode);
                        } else {
                            ds.edit();
                        }
                        String ossFile = String.format("%s/product/%s/%s", getCorpNo(), partCode, Utils.getGuid() + ".jpg");
                        MongoOSS.upload(ossFile, fileItem.getInputStream(), null);
                        // Setting iconImage_ replaces any earlier URL in the document.
                        ds.setValue("iconImage_", String.format("%s/%s", ObvoroOss.host(), ossFile.replaceAll("\\+", "%20")));
                        ds.post();
                    } else {
                        MongoQuery ds = new MongoQuery(this);
                        ds.add("select * from %s", MongoTable.getPartInfo());
                        ds.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), Utils.safeString(partCode));
                        ds.open();
                        if (ds.eof()) {
                            ds.append();
                            ds.setValue("corpNo_", getCorpNo());
                            ds.setValue("partCode_", partCode);
                        } else {
                            ds.edit();
                        }
                        String ossFile = String.format("%s/product/%s/%s", getCorpNo(), partCode, Utils.getGuid() + ".jpg");
                        MongoOSS.upload(ossFile, fileItem.getInputStream(), null);
                        List<Object> items = ds.assignList("otherImages_");
                        items.add(String.format("%s/%s", ObvoroOss.host(), ossFile.replaceAll("\\+", "%20")));
                        ds.post();
                    }
                    // 修改商品附件数量
                    LocalService svr = new LocalService(this, PdmServices.TAppPartInfo.UpdateFileNum.id());
                    // Adds one to the product's file count for each stored file, the iconImage_
                    // case included. A failure stops the request, with the file and URL already
                    // saved.
                    if (!svr.exec("Code_", partCode, "Value_", 1)) {
                        throw new WorkingException(svr.message());
                    }
                }
            } else {
                if ("partCode".equals(fileItem.getFieldName())) {
                    // The field text is taken as ISO-8859-1 bytes and re-decoded as UTF-8, so a
                    // non-ASCII part code comes through intact.
                    partCode = new String(fileItem.getString().getBytes(StandardCharsets.ISO_8859_1),
                            StandardCharsets.UTF_8);
                    log.debug(partCode);
                }
            }
        }

        // The message goes to the listPartImages buffer, where that page shows it after the
        // redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartImage.listPartImages")) {
            if (!"".equals(fileName)) {
                // 防止被变更
                String code = partCode;
                // Plugins and the change notice run once per request, not per file, and only when
                // at least one file was stored.
                List<TFrmPartImage_uploadsImgImpl> list = PluginsFactory.getPluginsList(this, TFrmPartImage_uploadsImgImpl.class);
                list.forEach(item -> item.syncPartImage(this, code));
                PartAccessoryChangeSendMsgData data = new PartAccessoryChangeSendMsgData();
                data.setPartCode(partCode);
                data.setOperateType(PartAccessoryChangeSendMsgData.OperateType.新增);
                new QueuePartAccessoryNotice().appendToLocal(this, data);
                buff.setValue("msg", "图片上传成功！");
            } else {
                buff.setValue("msg", "请先选择需要上传的图片，并且后缀为.jpg！");
            }
        }
        JspPageDialog jspPage = new JspPageDialog(this);
        jspPage.add("partCode", partCode);
        // Redirects with partCode so listPartImages reopens the same product.
        String redirect = UrlRecord.builder("TFrmPartImage.listPartImages").put("partCode", partCode).build().getUrl();
        return new RedirectPage(this, redirect);
    }

    /**
     * Detects the content type with Tika. With an empty parser map the content is not parsed, so
     * only type detection fills Content-Type in the metadata. The stream is closed after a
     * successful parse; on an error the failure is logged and whatever type was found, possibly
     * none, is returned.
     */
    private String getMimeType(InputStream inputStream) {
        AutoDetectParser parser = new AutoDetectParser();
        parser.setParsers(new HashMap<>());
        Metadata metadata = new Metadata();
        try {
            parser.parse(inputStream, new DefaultHandler(), metadata, new ParseContext());
            inputStream.close();
        } catch (TikaException | SAXException | IOException e) {
            log.error(e.getMessage(), e);
        }
        return metadata.get("Content-Type");
    }

    /**
     * 图片管理 -> 删除图片
     */
    public IPage delete() throws DataValidateException {
        String partCode = getRequest().getParameter("partCode");
        String fileField = getRequest().getParameter("fileField");
        // Messages go to the listPartImages buffer and are shown there after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartImage.listPartImages")) {
            MongoQuery ds = new MongoQuery(this);
            ds.add("select * from %s", MongoTable.getPartInfo());
            ds.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), Utils.safeString(partCode));
            ds.open();
            // When the product has no picture document nothing changes, yet the deleted message
            // below is still stored.
            if (!ds.eof()) {
                ds.edit();
                if ("iconImage_".equals(fileField)) {
                    // 小图 iconImage_
                    String fileUrl = ds.getString("iconImage_");
                    // Only URLs containing /company/product/ are removed from storage; any other
                    // URL is just cleared from the document.
                    if (fileUrl.contains(String.format("/%s/product/", getCorpNo()))) {
                        MongoOSS.delete(fileUrl);
                    }
                    ds.setValue("iconImage_", "");
                } else if ("mainImages_".equals(fileField)) {
                    // 主图 mainImages_
                    int fileNo = Integer.parseInt(getRequest().getParameter("fileNo"));
                    List<Object> items = ds.assignList(fileField);
                    // fileNo is the position sent by listPartImages. An empty list or a position
                    // past the end stores a message and redirects without changing anything.
                    if (items.isEmpty() || fileNo >= items.size()) {
                        buff.setValue("msg", "找不到对应图片，请重试！");
                        return new RedirectPage(this, "TFrmPartImage.listPartImages");
                    }
                    String fileUrl = (String) items.get(fileNo);
                    // Customer copies are matched on the URL exactly as stored, so this runs
                    // before the URL is decoded for the storage delete.
                    deleteCusPart(partCode, fileUrl, "mainImages_");
                    // The stored URL is URL-decoded, for example %20 back to a space, before the
                    // storage delete.
                    fileUrl = Utils.decode(fileUrl, StandardCharsets.UTF_8);
                    if (fileUrl.contains(String.format("/%s/product/", getCorpNo()))) {
                        MongoOSS.delete(fileUrl);
                    }
                    // fileNo is an int, so this removes by position, not by value.
                    items.remove(fileNo);
                } else if ("otherImages_".equals(fileField)) {
                    // 附图 otherImages_
                    int fileNo = Integer.parseInt(getRequest().getParameter("fileNo"));
                    List<Object> items = ds.assignList(fileField);
                    if (items.isEmpty() || fileNo >= items.size()) {
                        buff.setValue("msg", "找不到对应图片，请重试！");
                        return new RedirectPage(this, "TFrmPartImage.listPartImages");
                    }
                    String fileUrl = (String) items.get(fileNo);

                    // Unlike main pictures, the URL goes to the storage delete as stored, without
                    // decoding.
                    if (fileUrl.contains(String.format("/%s/product/", getCorpNo()))) {
                        MongoOSS.delete(fileUrl);
                    }
                    deleteCusPart(partCode, fileUrl, "otherImages_");
                    items.remove(fileNo);
                } else {
                    // Any other field name is rejected before the document is saved.
                    throw new DataValidateException("不支持的字段名称：" + fileField);
                }
                // Saves the edited document first, then lowers the product's file count by one. A
                // failed service call throws with the document change already saved.
                ds.post();
                // 修改商品附件数量
                ServiceSign svr = PdmServices.TAppPartInfo.UpdateFileNum.callLocal(this,
                        DataRow.of("Code_", partCode, "Value_", -1));
                if (svr.isFail()) {
                    throw new DataValidateException(svr.message());
                }

                // Plugins and the change notice run only when a picture document existed.
                List<TFrmPartImage_uploadsImgImpl> list = PluginsFactory.getPluginsList(this, TFrmPartImage_uploadsImgImpl.class);
                list.forEach(item -> item.syncPartImage(this, partCode));

                PartAccessoryChangeSendMsgData data = new PartAccessoryChangeSendMsgData();
                data.setPartCode(partCode);
                data.setOperateType(PartAccessoryChangeSendMsgData.OperateType.删除);
                new QueuePartAccessoryNotice().appendToLocal(this, data);
            }
            buff.setValue("msg", "该图片已删除！");
        }
        String redirect = UrlRecord.builder("TFrmPartImage.listPartImages").put("partCode", partCode).build().getUrl();
        return new RedirectPage(this, redirect);
    }

    /**
     * Removes a deleted picture from each linked customer product. Each row of part_cus maps this
     * company's part to a customer company and part. For each one that has a picture document, the
     * same URL string is removed from the same list. The customer's file count is then sent as a
     * total through a remote call, not as a change.
     */
    private void deleteCusPart(String partCode, String fileUrl, String imagesType) {
        // 同步删除个体户商品
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", "part_cus");
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("PartCode_", partCode).build();
        // Opened read-only because only the link rows are read here; the changes go to Mongo.
        query.openReadonly();
        for (query.first(); query.fetch(); ) {
            String cusPartCode = query.getString("CusPart_");
            String cusCorpNo = query.getString("CusCorpNo_");
            MongoQuery mongoNet = new MongoQuery(this);
            mongoNet.add("select * from %s", MongoTable.getPartInfo());
            mongoNet.add("where corpNo_='%s' and partCode_='%s'", cusCorpNo, cusPartCode);
            mongoNet.open();
            if (!mongoNet.eof()) {
                mongoNet.edit();
                List<Object> assignList = mongoNet.assignList(imagesType);
                // remove with an Object argument drops the first entry equal to the URL; if the
                // copy holds the URL in another form, nothing is removed.
                assignList.remove(fileUrl);
                mongoNet.post();
                // The total is counted after post; for example 2 main and 1 other picture give
                // 3.0. It is sent with UpdateTotal true, unlike the -1 change used for this
                // company's own product.
                double size = mongoNet.assignList("mainImages_").size() + mongoNet.assignList("otherImages_").size();
                PdmServices.TAppPartInfo.UpdateFileNum.callRemote(new RemoteToken(this, cusCorpNo),
                        DataRow.of("Code_", cusPartCode, "Value_", size, "UpdateTotal", true));
            }
        }
    }

    /**
     * 图片管理 -> 附件管理
     */
    public IPage uploadFile() {
        Vine012Upload jspPage = new Vine012Upload(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("TFrmPartImage", "商品图片维护");
        header.addLeftMenu("TFrmPartImage.listPartImages", "图片管理");
        header.setPageTitle("附件");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("商品资料附件管理");

        // The buffer name TFrmPartImage.uploadFile is shared with upload and deleteFile, whose
        // messages are shown and cleared below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartImage.uploadFile")) {
            String partCode = jspPage.getValue(buff, "partCode");
            UploadView upload = jspPage.createUploadView(buff);
            upload.setAction("TFrmPartImage.upload");
            new StringField(upload, "商品编号", "partCode").setHidden(true);
            new UploadField(upload, "附件", "ARFile").setMultiple(true);
            upload.current().setValue("partCode", partCode);
            new ButtonField(upload.getButtons(), "上传", "submit", "upload");
            upload.readAll();

            MongoQuery ds = new MongoQuery(this);
            ds.add("select * from %s", MongoTable.getTemplate());
            ds.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), Utils.safeString(partCode));
            ds.open();

            String ossSite = ObvoroOss.host();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "文件名", "fileName_", 10);
            col1.createUrl((record, url) -> {
                // The link points straight at the storage host, for example
                // host/C1/template/P100/spec.pdf, the same key that upload stored the file under.
                String ossFile = String.format("%s/template/%s/%s", getCorpNo(), partCode,
                        record.getString("fileName_"));
                url.setSite(ossSite + "/" + ossFile);
                url.setTarget("_blank");
            });
            DoubleField col2 = new DoubleField(grid, "文件大小", "fileSize_", 4);
            DateTimeField col3 = new DateTimeField(grid, "上传时间", "uploadTime_");
            OperaField opera1 = new OperaField(grid);
            opera1.setShortName("").setValue("下载").createUrl((record, url) -> {
                url.setSite("TFrmPartImage.download");
                url.putParam("fileName", record.getString("fileName_"));
                url.putParam("partCode", partCode);
            });
            OperaField opera2 = new OperaField(grid);
            opera2.setShortName("").setValue("删除").createUrl((record, url) -> {
                url.setSite("TFrmPartImage.deleteFile");
                url.putParam("fileName", record.getString("fileName_"));
                url.putParam("partCode", partCode);
            });
            // On phones each row takes two lines: the file link and actions, then size and upload
            // time as a table.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera1, opera2);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 上传
     */
    public IPage upload() throws IOException, FileUploadException, DataValidateException {
        String partCode = getRequest().getParameter("partCode");

        // 获取上传文件参数
        DiskFileItemFactory factory = new DiskFileItemFactory();
        // Same 5120-byte in-memory threshold as uploadsImg, but no header encoding is set here.
        factory.setSizeThreshold(5 * 1024);
        ServletFileUpload upload = new ServletFileUpload(factory);
        // 上传的文件
        List<FileItem> uploadFiles = upload.parseRequest(getRequest());
        String fileName = "";
        for (FileItem fileItem : uploadFiles) {
            if (!fileItem.isFormField()) {
                if (fileItem.getSize() > 0) {
                    if ("".equals(partCode)) {
                        throw new DataValidateException("partCode is null");
                    }
                    fileName = fileItem.getName().toLowerCase();
                    // Keeps only the file-name part of a path some browsers send. The lowercased
                    // name is split on backslashes and the first piece containing a dot wins, so
                    // c:\docs\spec.pdf becomes spec.pdf. A name with no dot stays whole.
                    String[] arr = fileName.split("\\\\");
                    for (String name : arr) {
                        if (name.contains(".")) {
                            fileName = name;
                            break;
                        }
                    }

                    // Only the ARFile field is stored. Other file fields are skipped, though they
                    // have already set fileName.
                    if ("ARFile".equals(fileItem.getFieldName())) {
                        MongoQuery ds = new MongoQuery(this);
                        ds.add("select * from %s", MongoTable.getTemplate());
                        ds.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), Utils.safeString(partCode));
                        ds.add("and fileName_='%s'", Utils.safeString(fileName));
                        ds.open();
                        if (ds.eof()) {
                            ds.append();
                            ds.setValue("corpNo_", getCorpNo());
                            ds.setValue("partCode_", partCode);
                        } else {
                            ds.edit();
                        }

                        // 上传到文件存储
                        String ossFile = String.format("%s/template/%s/%s", getCorpNo(), partCode, fileName);
                        MongoOSS.upload(ossFile, fileItem.getInputStream(), null);

                        // fileSize_ is the byte count and uploadTime_ the current time.
                        ds.setValue("fileName_", fileName);
                        ds.setValue("fileSize_", fileItem.getSize());
                        ds.setValue("uploadTime_", new Datetime());
                        ds.post();
                    }
                }
            } else {
                if ("partCode".equals(fileItem.getFieldName())) {
                    partCode = new String(fileItem.getString().getBytes(StandardCharsets.ISO_8859_1),
                            StandardCharsets.UTF_8);
                }
            }
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartImage.uploadFile")) {
            // An empty string ends with x only when x is empty, so this branch runs once a file
            // name was set.
            if (!"".endsWith(fileName)) {
                PartAccessoryChangeSendMsgData data = new PartAccessoryChangeSendMsgData();
                data.setPartCode(partCode);
                data.setOperateType(PartAccessoryChangeSendMsgData.OperateType.新增);
                new QueuePartAccessoryNotice().appendToLocal(this, data);
                buff.setValue("msg", "附件上传成功！");
            } else {
                buff.setValue("msg", "请先选择需要上传的附件！");
            }
        }
        JspPageDialog jspPage = new JspPageDialog(this);
        jspPage.add("partCode", partCode);
        UrlRecord url = new UrlRecord();
        url.setSite("TFrmPartImage.uploadFile");
        url.putParam("partCode", partCode);
        // The redirect carries partCode so uploadFile reopens the same product's attachments.
        return new RedirectPage(this, url.getUrl());
    }

    /**
     * 附件 -> 下载文件
     */
    public void download() throws IOException {
        String fileName = getRequest().getParameter("fileName");
        String partCode = getRequest().getParameter("partCode");
        String ossFile = String.format("%s/template/%s/%s", getCorpNo(), partCode, fileName);
        getResponse().reset();
        getResponse().setContentType("application/octet-stream;charset=UTF-8");
        // The name is URL-encoded as UTF-8 so a non-ASCII name survives in the header.
        fileName = Utils.encode(fileName, StandardCharsets.UTF_8.name());
        getResponse().addHeader("Content-Disposition", "attachment;filename=" + fileName);
        Optional<GridFSFile> file = MongoOSS.findByName(ossFile);
        if (file.isPresent()) {
            MongoOSS.bucket().downloadToStream(file.get().getId(), getResponse().getOutputStream());
        }
    }

    /**
     * 附件 -> 删除文件
     */
    public IPage deleteFile() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartImage.uploadFile")) {
            String fileName = getRequest().getParameter("fileName");
            String partCode = getRequest().getParameter("partCode");
            String ossFile = String.format("%s/template/%s/%s", getCorpNo(), partCode, fileName);
            buff.setValue("msg", fileName + "已删除！");
            try {
                MongoQuery ds = new MongoQuery(this);
                ds.add("select * from %s", MongoTable.getTemplate());
                ds.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), Utils.safeString(partCode));
                ds.add("and fileName_='%s'", Utils.safeString(fileName));
                ds.open();
                if (!ds.eof()) {
                    ds.delete();
                    if (ossFile.contains(String.format("%s/template/", getCorpNo()))) {
                        MongoOSS.delete(ossFile);
                    }
                }
                PartAccessoryChangeSendMsgData data = new PartAccessoryChangeSendMsgData();
                data.setPartCode(partCode);
                data.setOperateType(PartAccessoryChangeSendMsgData.OperateType.删除);
                new QueuePartAccessoryNotice().appendToLocal(this, data);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
            }
            return new RedirectPage(this, "TFrmPartImage.uploadFile");
        }
    }

    /**
     * Queues TAppSyncPartImage as an async job. The stored message says only whether queuing
     * worked, not whether the sync finished. execute shows it after the redirect through the
     * shared TFrmPartImage buffer.
     */
    public IPage syncPartImage_131001() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartImage")) {
            AsyncService svr = new AsyncService(this, ScmServices.TAppSyncPartImage.execute);
            svr.setSubject("同步商品资料与图片至个体户");
            buff.setValue("msg", svr.exec() ? "发送同步成功！" : svr.message());
            return new RedirectPage(this, "TFrmPartImage");
        }
    }

    /**
     * Same pattern for the clearUnusedPartImage job; the result message reaches execute through
     * the TFrmPartImage buffer.
     */
    public IPage clearImages() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartImage")) {
            AsyncService svr = new AsyncService(this, StockServices.TAppPartStock.clearUnusedPartImage);
            svr.setSubject("清理无效图片");
            buff.setValue("msg", svr.exec() ? "发送清理成功！" : svr.message());
            return new RedirectPage(this, "TFrmPartImage");
        }
    }

    /**
     * Passes the function code to callDefault of the base form and returns its result.
     */
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

    //页面加载时，js获取数据（非必须）
    public interface TFrmPartImage_listPartImages extends PluginsImpl {
        /**
         * Called for every registered plugin by listPartImages, with the page and part code, after
         * the picture list is built.
         */
        void listPartImages_checkScript(IHandle handle, UICustomPage jspPage, String partCode);
    }

    // 商品图片变更后同步图片
    public interface TFrmPartImage_uploadsImgImpl extends PluginsImpl {
        /**
         * Called for every registered plugin by uploadsImg after at least one picture is stored,
         * and by delete after a picture is removed, with the part code.
         */
        void syncPartImage(IHandle handle, String partCode);

    }
}
