/*
 * Serves a product brand maintenance page whose actions share a per-user MemoryBuffer named
 * "TFrmPartBrand". execute queries brands by search criteria and renders them as stacked blocks on
 * phones or a grid elsewhere, with links to modify and to an Excel export. append and modify read
 * multipart posts through FileUpload, check the input, store an optional logo, and call the brand
 * services. Actions that redirect (append, modify, delete, delImageUrl) put a "msg" into the
 * buffer, and the page they land on shows it once and then clears it. exportBarCode keeps its own
 * buffer, "TFrmPartBrand.export", and lists one brand's products for barcode export through
 * export1.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.UploadField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.FieldMark;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileUploadException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ObvoroOss;
import site.obvoro.common.core.FileUpload;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.mvc.PageHelp;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * Prototype scope makes Spring create a new instance on each lookup instead of sharing a
 * singleton, and access requires the base.product.manage permission.
 */
@Webform(module = "Pdm", name = "商品品牌维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-03-28")
public class TFrmPartBrand extends CustomForm {

    /**
     * Default action: builds the search form, turns its values into service criteria, queries
     * brands, renders the result for the device type and links an export to the same query.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品品牌维护");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加", "TFrmPartBrand.append");

        UIToolbar toolbar = jspPage.getToolBar(this);
        PageHelp.get(toolbar, "TFrmPartBrand");

        UISheetUrl section = new UISheetUrl(toolbar);
        section.addUrl().setSite("TFrmPartInfo")
                .setName("商品资料维护");

        section.addUrl().setSite("TWebCountBrandBC")
                .setName("品牌销售统计");

        section.addUrl().setSite("TWebCountBrandBE")
                .setName("品牌零售统计");

        // Opening the buffer in try-with-resources closes it on every exit, including the early
        // return when the query fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartBrand")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
            });

            // 查询表单
            DataRow dataRow = new DataRow();
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.strict(false);
            search.dataRow(dataRow);
            search.action("TFrmPartBrand");
            SsrFormStyleDefault style = search.defaultStyle();
            // 制作查询表单
            int display;
            // On phones the three filter blocks start hidden and a separate template is used; the
            // template id is the simple class name plus a suffix, for example
            // "TFrmPartBrand_execute_search_pc" on a PC.
            if (super.isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getSearchTextButton().field("SearchText_").autofocus(true));
            // The empty key means no share-mode filter; codes 0, 1 and 2 are the share modes also
            // used by append and modify.
            search.addBlock(style.getString("开放模式", "ShareMode_").toMap("", "所有模式").toMap("0", "不允许")
                    .toMap("1", "允许指定客户").toMap("2", "允许全部客户")).display(display);
            search.addBlock(style.getString("库存分享", "StockShare_").toMap("", "所有分享状态")
                    .toMap("0", "不分享").toMap("1", "分享")).display(display);
            // This map has no empty key and its "3" means all states; the conversion below only
            // acts on "1" and "2", so "3" adds no Disable_ criterion.
            search.addBlock(style.getString("停用状态", "Disable_").toMap("1", "未停用").toMap("2", "停用")
                    .toMap("3", "所有停用状态")).display(display);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 查询单据 - 查询条件
            String searchBrand = search.dataRow().getString("SearchText_");
            String shareMode = search.dataRow().getString("ShareMode_");
            String disable = search.dataRow().getString("Disable_");
            String stockShare = search.dataRow().getString("StockShare_");
            // headIn carries only the criteria that narrow the query. For example, SearchText_ "",
            // ShareMode_ "1", Disable_ "2" and StockShare_ "" produce just ShareMode_ "1" and
            // Disable_ true.
            DataRow headIn = new DataRow();
            if (!"".equals(searchBrand))
                headIn.setValue("SearchText_", searchBrand);
            if (!"".equals(shareMode))
                headIn.setValue("ShareMode_", shareMode);
            if ("1".equals(disable))
                headIn.setValue("Disable_", false);
            if ("2".equals(disable))
                headIn.setValue("Disable_", true);
            if ("0".equals(stockShare))
                headIn.setValue("StockShare_", false);
            if ("1".equals(stockShare))
                headIn.setValue("StockShare_", true);
            // 查询单据 - 执行查询
            ServiceSign svr = PdmServices.TAppSCMSupBrand.Download.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            if (this.getClient().isPhone()) {
                // Phone layout: each brand becomes three blocks, giving row number, name and edit
                // link, then share mode and disabled flag, then stock share and pinyin code.
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                {
                    VuiBlock310101 block1 = new VuiBlock310101(chunk);
                    block1.slot0(chunkStyle.getIt());
                    block1.slot1(chunkStyle.getString2("品牌", "Brand_").hideTitle(true));
                    // The lambda reads Brand_ from dataOut itself rather than from a passed
                    // record, so each link carries the row dataOut is positioned on when the
                    // lambda is evaluated.
                    block1.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmPartBrand.modify");
                        url.putParam("brand", dataOut.getString("Brand_"));
                        return url.getUrl();
                    }));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    // Labels follow the share-mode codes 0, 1, 2 in order, so a stored ShareMode_
                    // of 2 displays as the third label.
                    List<String> list = new ArrayList<>();
                    list.add("不允许");
                    list.add("允许指定客户");
                    list.add("允许全部客户");
                    block.slot0(chunkStyle.getRowNumber("开放模式", "ShareMode_").toList(list));
                    block.slot1(chunkStyle.getRowBoolean("停用", "Disable_"));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(chunkStyle.getRowBoolean("库存分享", "StockShare_"));
                    block.slot1(chunkStyle.getRowString2("拼音速查码", "PYCode_"));
                }
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, "品牌", "Brand_", 6).setShortName("");
                RadioField col3 = new RadioField(grid, "开放模式", "ShareMode_", 6);
                // Same label order as the codes 0, 1, 2 used by the search filter and the edit
                // forms.
                col3.add("不允许", "允许指定客户", "允许全部客户");
                BooleanField col4 = new BooleanField(grid, "停用", "Disable_", 3);
                col4.setAlign("center");
                BooleanField col6 = new BooleanField(grid, "库存分享", "StockShare_", 4);
                col6.setAlign("center");
                new StringField(grid, "拼音速查码", "PYCode_", 7);
                new StringField(grid, "备注", "Remark_", 10);
                AbstractField opera = new OperaField(grid);
                // Each grid row links to modify with its own Brand_ as the brand parameter.
                opera.createUrl((record, url) -> {
                    url.setSite("TFrmPartBrand.modify");
                    url.putParam("brand", record.getString("Brand_"));
                });
            }

            // The export link carries this query's service id and export key, which export() hands
            // to ExportExcelQueue.
            UISheetExportUrl section3 = new UISheetExportUrl(toolbar);
            UrlRecord url1 = section3.addUrl();
            url1.setName("导出XLS");
            url1.setSite("TFrmPartBrand.export");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            // A message left in the buffer by append, modify or delete is shown once and then
            // blanked, so a reload does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Excel export of the brand list, passing ExportExcelQueue this form and this action name.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export("TFrmPartBrand", "TFrmPartBrand.export");
    }

    /**
     * First request (no "opera" value) returns the empty registration form; a post with "opera"
     * validates the fields, uploads the logo, calls the Append service and redirects to modify for
     * the new brand.
     */
    public Object append() throws FileUploadException, IOException {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartBrand", "商品品牌维护");
        header.setPageTitle("登记新的品牌");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(
                "商品品牌资料请依实际需求进行建立，品牌资料在使用后不允许删除，并且品牌资料分享模式改为不允许后，在【下游商家管理】中设置的品牌授权将被取消，再次改为允许指定客户，需重新设置品牌授权，请认真操作！");
        section.addLine("品牌Logo尺寸为：66*24");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addUrl().setSite("TWebCountBrandBC").setName("品牌销售统计");
        section2.addUrl().setSite("TWebCountBrandBE").setName("品牌零售统计");

        // 登记
        UIFormVertical form = jspPage.createForm();

        UIFooter footer = jspPage.getFooter();
        // Save submits through the client function submitForm with this form's id.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));
        form.setAction("TFrmPartBrand.append");
        form.setEnctype("multipart/form-data");
        var col = new StringField(form, "品牌", "Brand_");
        col.setRequired(true).setPlaceholder("不能为空");
        var col1 = new OptionField(form, "资料分享模式", "ShareMode_");
        col1.setMark(FieldMark.get("资料分享模式"));
        col1.put("0", "不允许");
        col1.put("1", "允许指定客户");
        col1.put("2", "允许全部客户");

        new StringField(form, "备注", "Remark_");
        BooleanField col4 = new BooleanField(form, "属性", "Disable_");
        col4.setName("停用此品牌");

        BooleanField col5 = new BooleanField(form, "库存分享", "StockShare_");
        col5.setName("库存分享");
        new UploadField(form, "品牌Logo", "BrandLogo_");

        // The form is filled from the request before FileUpload reads the same multipart post for
        // the values actually saved.
        form.readAll();

        FileUpload up = new FileUpload(this);
        up.setFieldName("opera", "Brand_", "ShareMode_", "Remark_", "Disable_", "StockShare_", "BrandLogo_");

        // A missing or empty "opera" means the page is being opened, not posted, so the blank form
        // is returned.
        String submit = up.getValue("opera");
        if (submit == null || "".equals(submit))
            return jspPage;

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartBrand")) {
            // Logos are stored under a folder named by company number, for example
            // "123456/brandLogo", and only .jpg, .jpeg and .png names are accepted; unlike in
            // modify, an upload exception here propagates out of append.
            up.setFolderName(String.format("%s/brandLogo", getCorpNo()));
            up.setFileType(".jpg", ".jpeg", ".png");
            up.upload();
            String brand = up.getValue("Brand_");
            String shareMode = up.getValue("ShareMode_");
            String remark = up.getValue("Remark_");
            // A checkbox counts as ticked only when its value is "1"; a missing value gives false.
            boolean disable = "1".equals(up.getValue("Disable_"));
            boolean stockShare = "1".equals(up.getValue("StockShare_"));
            // A brand shared in any way (share mode other than "0") may not be disabled; for
            // example, mode "1" with the disable box ticked is rejected. A missing share mode also
            // counts as not "0".
            if (!"0".equals(shareMode) && disable) {
                jspPage.setMessage("已分享于客户的品牌不允许停用！");
                return jspPage;
            }

            DataRow head = new DataRow();
            // The blank check comes before the length check, so a null brand returns here instead
            // of reaching brand.length().
            if (brand == null || brand.trim().isEmpty()) {
                jspPage.setMessage("商品品牌不能为空！");
                return jspPage;
            } else {
                head.setValue("Brand_", brand);
            }
            // String.length counts UTF-16 units, so 30 Chinese characters are allowed and a 31st
            // is rejected.
            if (brand.length() > 30) {
                jspPage.setMessage("商品品牌输入过长,请减少输入,最多允许输入30个字符!");
                return jspPage;
            }
            if (remark.length() > 100) {
                jspPage.setMessage("备注输入过长,请减少输入,最多允许输入100个字符!");
                return jspPage;
            }

            // 品牌LOGO上传
            List<FileUpload.FileInfo> list = up.getFileList("BrandLogo_");
            // Only the first uploaded file is used; with no file, BrandLogo_ is not set at all.
            if (list != null) {
                head.setValue("BrandLogo_", list.get(0).getAddress());
            }

            head.setValue("Remark_", remark);
            head.setValue("Disable_", disable);
            head.setValue("ShareMode_", shareMode);
            head.setValue("StockShare_", stockShare);

            // On failure the form is shown again with the service message; on success a message is
            // buffered for the modify page.
            ServiceSign svr = ScmServices.TAppSCMBrand.Append.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            buff.setValue("msg", "增加品牌成功！");
            // The brand is URL-encoded as UTF-8 so Chinese names and reserved characters survive
            // the query string; "A&B" becomes "A%26B".
            String brandutf8 = Utils.encode(brand, StandardCharsets.UTF_8.name());
            return new RedirectPage(this, String.format("TFrmPartBrand.modify?brand=%s", brandutf8));
        }
    }

    /**
     * Without an "opera" value this loads the brand and fills the form; with one it uploads,
     * validates and saves. The brand always comes from jspPage.getValue with the buffer, and the
     * redirects below carry no brand parameter, so the reloaded page relies on that lookup.
     */
    public IPage modify() throws FileUploadException, IOException {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartBrand", "商品品牌维护");
        header.setPageTitle("修改品牌资料");

        // 登記
        UIFormVertical form = jspPage.createForm();

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));
        form.setAction("TFrmPartBrand.modify");
        form.setEnctype("multipart/form-data");
        var col = new StringField(form, "品牌", "Brand_");
        // The brand is the key and is read-only; the save uses the brand found through the buffer,
        // not this field's posted value.
        col.setRequired(true).setReadonly(true);
        var col1 = new OptionField(form, "资料分享模式", "ShareMode_");
        col1.setMark(FieldMark.get("资料分享模式"));
        col1.put("0", "不允许");
        col1.put("1", "允许指定客户");
        col1.put("2", "允许全部客户");
        // It_ is the display order and must be all digits when saved.
        new StringField(form, "显示次序", "It_");
        new StringField(form, "备注", "Remark_");
        BooleanField col4 = new BooleanField(form, "属性", "Disable_");
        col4.setName("停用此品牌");

        BooleanField col5 = new BooleanField(form, "属性", "StockShare_");
        col5.setName("库存分享");
        new UploadField(form, "品牌Logo", "BrandLogo_");

        form.readAll();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartBrand")) {
            String brand = jspPage.getValue(buff, "brand");
            UIToolbar toolbar = jspPage.getToolBar();
            // 导出商品条码按钮
            UISheetUrl section1 = new UISheetUrl(toolbar);
            // The barcode export link is added on both the display and the save path and passes
            // the current brand.
            UrlRecord url = section1.addUrl();
            url.setName("导出商品条码");
            url.setSite("TFrmPartBrand.exportBarCode");
            url.putParam("brand", brand);
            FileUpload up = new FileUpload(this);
            up.setFieldName("opera", "Brand_", "ShareMode_", "It_", "Remark_", "Disable_", "StockShare_", "BrandLogo_");

            String submit = up.getValue("opera");
            // Display path: query the brand, show its logo if any, fill the form and add the help
            // text.
            if (submit == null || "".equals(submit)) {
                // 查询品牌
                ServiceSign svr = ScmServices.TAppSCMBrand.Search.callLocal(this,
                        DataRow.of("Brand", brand));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                // An empty result means the brand from the buffer or request does not exist, so an
                // error page is returned instead of a blank form.
                if (svr.dataOut().eof())
                    return jspPage.showError(String.format("找不到品牌：%s", brand));

                String brandLogo = svr.dataOut().current().getString("BrandLogo_");
                // With a stored logo, the page shows the image, resolved through
                // ObvoroOss.getCommonFile, beside a delete link to delImageUrl for this brand.
                if (brandLogo != null && !"".equals(brandLogo)) {
                    UrlRecord url2 = new UrlRecord();
                    url2.setSite("TFrmPartBrand.delImageUrl");
                    url2.putParam("brand", brand);
                    // 显示logo图片
                    UIGroupBox box = new UIGroupBox(jspPage.getContent());
                    UISpan span = new UISpan(box);
                    span.setCssStyle("display: block;text-align: center;");
                    span.setText(String.format("<img src='%s' align='center' style='padding-right: 2em;'/><a href='%s'>删除</a>",
                            ObvoroOss.getCommonFile(svr.dataOut().current().getString("BrandLogo_")), url2.getUrl()));
                }

                // 显示表单
                form.setRecord(svr.dataOut().current());

                // Shows once, then clears, the message buffered by a previous save or delete.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }

                // The help text and statistics links are only added on this display path.
                UIToolbar helpToolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(helpToolbar);
                section.addLine(
                        "商品品牌资料请依实际需求进行建立，品牌资料在使用后不允许删除，并且品牌资料分享模式改为不允许后，在【下游商家管理】中设置的品牌授权将被取消，再次改为允许指定客户，需重新设置品牌授权，请认真操作！");
                section.addLine("品牌Logo尺寸为：66*24");

                UISheetUrl section2 = new UISheetUrl(helpToolbar);
                section2.addUrl().setSite("TWebCountBrandBC").setName("品牌销售统计");
                section2.addUrl().setSite("TWebCountBrandBE").setName("品牌零售统计");
                return jspPage;
            }

            // 执行保存修改
            up.setFolderName(String.format("%s/brandLogo", getCorpNo()));
            up.setFileType(".jpg", ".jpeg", ".png");
            try {
                up.upload();
            } catch (Exception e) {
                buff.setValue("msg", "上传文件出错,只允许上传jpg,jped,png类型文件,请检查并重新上传!");
                return new RedirectPage(this, "TFrmPartBrand.modify");
            }
            String it = up.getValue("It_");
            String remark = up.getValue("Remark_");
            String shareMode = up.getValue("ShareMode_");

            boolean disable = "1".equals(up.getValue("Disable_"));
            boolean stockShare = false;

            // Display order must be one or more ASCII digits and nothing else: "12" passes, while
            // "-1", "1.5" and "" are sent back with a message.
            if (!Pattern.compile("^\\d+$").matcher(it).matches()) {
                buff.setValue("msg", "【显示次序】输入错误,请重新输入,请输入正整数!");
                return new RedirectPage(this, "TFrmPartBrand.modify");
            }
            if (remark.length() > 100) {
                buff.setValue("msg", "【备注】输入过长,请减少输入,最多允许输入100个字符!");
                return new RedirectPage(this, "TFrmPartBrand.modify");
            }
            if ("1".equals(up.getValue("StockShare_")))
                stockShare = true;
            // Same sharing rule as append; this failure returns the current page instead of
            // redirecting, so the message is not buffered.
            if (!"0".equals(shareMode) && disable) {
                jspPage.setMessage("已分享于客户的品牌不允许停用！");
                return jspPage;
            }

            // brandLogo stays null when no new file was uploaded and is passed on as null in the
            // head.
            String brandLogo = null;
            List<FileUpload.FileInfo> list = up.getFileList("BrandLogo_");
            if (list != null) {
                brandLogo = list.get(0).getAddress();
            }

            DataRow head = new DataRow();
            head.setValue("Brand_", brand);
            head.setValue("It_", it);
            head.setValue("Remark_", remark);
            head.setValue("Disable_", disable);
            head.setValue("ShareMode_", shareMode);
            head.setValue("StockShare_", stockShare);
            head.setValue("BrandLogo_", brandLogo);

            // After a successful save, the redirect reloads the display path, which shows the
            // buffered success message.
            ServiceSign svr = ScmServices.TAppSCMBrand.Modify.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            buff.setValue("msg", "商品品牌修改成功！");
            return new RedirectPage(this, "TFrmPartBrand.modify");
        }
    }

    /**
     * Deletes the brand named by the request parameter through the share-brand Delete service. On
     * failure the message and brand are buffered and the user goes to modify; on success the user
     * goes to the list, which shows the message.
     */
    public IPage delete() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartBrand")) {
            String brand = getRequest().getParameter("brand");
            // The brand comes only from the request parameter here, not from the buffer.
            ServiceSign svr = CrmServices.TAppCusShareBrand.Delete.callLocal(this, DataRow.of("Brand_", brand));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                // Buffering the brand lets modify find it after a redirect that has no brand
                // parameter.
                buff.setValue("brand", brand);
                return new RedirectPage(this, String.format("TFrmPartBrand.modify"));
            }
            buff.setValue("msg", String.format("商品品牌%s删除成功！", brand));
            return new RedirectPage(this, "TFrmPartBrand");
        }
    }

    // 删除品牌logo
    public IPage delImageUrl() {
        // Removes the brand's logo through a LocalService called by the delImageUrl service id,
        // then always redirects to modify. The brand is buffered only when the call fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartBrand")) {
            var brand = getRequest().getParameter("brand");
            LocalService svr = new LocalService(this, CrmServices.TAppCusShareBrand.delImageUrl.id());
            svr.dataIn().head().setValue("Brand_", brand);
            // exec returns false on failure; the service message is buffered for modify to show.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
                buff.setValue("brand", brand);
            } else
                buff.setValue("msg", String.format("【%s】品牌Logo删除成功！", brand));
            return new RedirectPage(this, "TFrmPartBrand.modify");
        }
    }

    /**
     * 导出商品条码
     */
    public IPage exportBarCode() {
        // Shows the products of one brand, filtered by product class and search text, and offers
        // an Excel export of that query through export1.
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartBrand", "商品品牌维护");
        header.addLeftMenu("TFrmPartBrand.modify", "修改品牌资料");
        header.setPageTitle("导出商品条码");

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 在页头加个说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("导出商品条码");

        // This page uses its own buffer name, so its brand and search text are kept apart from the
        // "TFrmPartBrand" buffer used by the other actions.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartBrand.export")) {
            String brand = jspPage.getValue(buff, "brand");
            String searchText = jspPage.getValue(buff, "searchText");

            // 制作查询表单
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmPartBrand.exportBarCode");
            var fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setReadonly(true);
            // The brand field is read-only and preset from the buffered or requested value; the
            // product search field is preset the same way.
            search.current().setValue(fdBrand.getField(), brand);

            var fdpartClass = new StringField(search, "商品类别", "partClass_");
            // The class is chosen through a dialog and arrives as a path joined by "->".
            fdpartClass.setDialog("showProductClassDialog");

            // 查询商品信息
            var fdsearchText = new StringField(search, "商品搜索", "SearchText_");
            search.current().setValue(fdsearchText.getField(), searchText);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // The class path is split into up to three levels; "Food->Snack" sets Class1_ "Food"
            // and Class2_ "Snack" and leaves Class3_ unset. An empty value splits to one empty
            // string, so Class1_ is set to "".
            String[] partClasses = fdpartClass.getString().split("->");

            DataRow head = new DataRow();
            head.setValue("Brand_", brand);
            if (partClasses.length > 0)
                head.setValue("Class1_", partClasses[0]);
            if (partClasses.length > 1)
                head.setValue("Class2_", partClasses[1]);
            if (partClasses.length > 2)
                head.setValue("Class3_", partClasses[2]);
            // Search text is sent only when non-empty, so an empty field adds no filter.
            if (!"".equals(fdsearchText.getString()))
                head.setValue("SearchText_", fdsearchText.getString());

            // On failure only the message is shown, with no grid and no export link.
            ServiceSign svr = StockServices.TAppPartStock.download_PartInfoForBrand.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 导出按钮
            UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
            // Like the list export, this passes the query's service id and export key to export1.
            UrlRecord url1 = section2.addUrl();
            url1.setName("导出商品条码");
            url1.setSite("TFrmPartBrand.export1");
            url1.putParam("service", svr.id());
            url1.putParam("exportKey", svr.getExportKey());

            // 显示商品信息
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            AbstractField col1 = new StringField(grid, "商品类别", "Class1_", 6);
            // Class levels are joined with "-" and empty lower levels are skipped; "Food",
            // "Snack", "" prints "Food-Snack".
            col1.createText((dataSet, html) -> {
                String partClass1 = dataSet.getString("Class1_");
                if (!"".equals(dataSet.getString("Class2_")))
                    partClass1 += ("-" + dataSet.getString("Class2_"));
                if (!"".equals(dataSet.getString("Class3_")))
                    partClass1 += ("-" + dataSet.getString("Class3_"));
                html.print(partClass1);
            });
            col1.setRole("partClass");

            DescSpecField col2 = new DescSpecField(grid, "品名规格", "Code_");
            StringField col3 = new StringField(grid, "商品单位", "Unit_", 4);
            StringField col4 = new StringField(grid, "内部条码", "IDCode_", 6);
            StringField col5 = new StringField(grid, "外箱条码", "BoxCode_", 6);
            StringField col6 = new StringField(grid, "商品条码", "Barcode_", 6);
            StringField col7 = new StringField(grid, "旧条码", "OldBarcode_", 6);
            DoubleField col8 = new DoubleField(grid, "零售价", "ListUP_", 4);

            // On phones the columns are regrouped into six lines per product, with the name and
            // spec first and each code on its own line.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(col2);
                grid.addLine().addItem(col1, col8, col3);
                grid.addLine().addItem(col4);
                grid.addLine().addItem(col5);
                grid.addLine().addItem(col6);
                grid.addLine().addItem(col7);
            }

            // Shows once, then clears, any message buffered under this page's own buffer name.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
            return jspPage;
        }
    }

    /**
     * Excel export for the barcode page, passing that page's action name, its buffer name and this
     * action name to ExportExcelQueue.
     */
    public IPage export1() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmPartBrand.exportBarCode", "TFrmPartBrand.export", "TFrmPartBrand.export1");
    }

    /**
     * Every function code is handed to the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
