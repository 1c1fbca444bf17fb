/*
 * Serves a product list where users filter parts, view them as mobile cards or a desktop grid,
 * tick rows, and batch-set each part's sales status or off-shelf flag. Companion actions order
 * parts within a sales status, edit one part's order value, export, and import orders from a
 * spreadsheet. State between requests lives in per-user MemoryBuffers keyed by action name. These
 * hold objType, the page number and a one-shot "msg" that the update and import actions write
 * before redirecting, and that the matching page shows and then clears. The update actions read
 * the "checkBoxName" values posted by the list, send one service row per part code, and redirect
 * back, keeping the search or page position.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormStringField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowBottomUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.admin.options.user.ShowWholesaleUP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.ExternalUrl;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.Class1Record;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * Registered as a web form in the Pdm module behind the base.product.manage permission. Prototype
 * scope gives each Spring lookup a new instance, so request data kept in fields is not shared
 * between requests.
 */
@Webform(module = "Pdm", name = "销售类型维护", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class TFrmBatchPartSales extends CustomForm {
    // 商品类型编号
    public static final String ObjPartType = "1003";

    /**
     * Builds the search form, turns its values into a head row for the stock download service, and
     * moves category rows into a breadcrumb bar. It renders the remaining part rows as cards or a
     * grid and wires the batch-update buttons. If the download service fails, it returns early
     * with only the search form and the error message.
     */
    @Override
    public IPage execute() throws WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("销售类型维护");
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        // Each price group is shown unless the user's option value equals the ordinal of upHide,
        // so any other setting counts as visible.
        int hide = TUserUPControl.upHide.ordinal();
        boolean showOutUP = ShowOutUP.val(this) != hide;
        boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
        boolean showBottomUP = ShowBottomUP.val(this) != hide;

        // Uses the same buffer key as updatePartSales and updateLowerShelf, so a "msg" they store
        // before redirecting is found here. The buffer is closed when the try block ends,
        // including on the early return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBatchPartSales")) {
            // Remembers the current page number, falling back to 1 when "pageno" is absent or not
            // a number.
            buff.setValue("partInfoPage", Utils.strToIntDef(getRequest().getParameter("pageno"), 1)); // 纪录页码
            jspPage.addScriptFile("js/base/product/TFrmBatchPartSales-1.js");
            // These calls run once on page load and come from the included script file, which must
            // define them.
            jspPage.addScriptCode(html -> {
                html.print("trCheck();");
                html.print("trPosition();");
                html.print("page_main();");
            });

            // The category kept from an earlier request. It is empty on first visit, so the
            // default below applies.
            String objType = buff.getString("objType");

            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow searchData = new DataRow();
            searchData.setValue("brand", "*");
            // Defaults are set before readAll, so request values replace them and these only apply
            // when the user sent nothing.
            searchData.setValue("maxRecord", 500);
            // Falls back to ObjPartType when no category has been remembered for this user.
            searchData.setValue("objType", Utils.isEmpty(objType) ? ObjPartType : objType);

            search.action("TFrmBatchPartSales");
            search.strict(false);
            search.dataRow(searchData);
            search.buffer(buff);
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("searchText").maxRecord("maxRecord").autofocus(true));

            int display;
            // On a phone the extra filters are hidden by default and a separate template id is
            // used, so phone and PC layouts are saved apart.
            if (isPhone()) {
                display = ViewDisplay.默认隐藏.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
            } else {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            search.addBlock(style.getString("商品品牌", "brand").dialog(DialogConfig.showBrandDialog())).display(display);

            search.addBlock(style.getString("商品类别", "partClass").dialog("showProductClassDialog").readonly(true)
                    .placeholder("请点击选择大类")).display(display);

            FormStringField fdCWCode = style.getString("仓别查询", "CWCode");
            // The first entry has an empty code, so picking "all warehouses" leaves CWCode empty
            // and the filter is skipped further down.
            List<CWCode_Recoder> CWCode_list = getAllCW("");
            for (CWCode_Recoder list : CWCode_list) {
                fdCWCode.toMap(list.getCode(), list.getName());
            }
            search.addBlock(fdCWCode).display(display);
            search.addBlock(style.getString("商品进价", "inUP")).display(display);
            search.addBlock(style.getString("售价范围", "listUP").placeholder("起始售价 - 截止售价")).display(display);
            search.addBlock(style.getString("商品图片", "fileNum").toMap("", "所有商品").toMap("0", "无图片").toMap("1", "有图片"))
                    .display(display);
            // Codes 0 to 4 match the badges drawn per row below, and an empty code means no
            // filter.
            SsrBlock salesStauts = search.addBlock(style.getString("销售类别", "SalesStatus").toMap("", "所有销售类别")
                    .toMap("0", "普通").toMap("1", "新品").toMap("2", "热销").toMap("3", "特价").toMap("4", "经典"));
            // Only this company account gets the extra code 5, which the row renderers also label.
            if ("194005".equals(this.getCorpNo())) { // 特定帐套专用
                salesStauts.toMap("5", "外发");
            }
            salesStauts.display(display);
            search.addBlock(style.getBoolean("库存不等于零", "stock")).display(display);
            search.addBlock(style.getBoolean("商品下架", "lowerShelf")).display(display);

            search.addBlock(style.getString("商品状态", "used").toMap("", "未停用").toMap("2", "已停用")).display(2);
            search.addBlock(style.getString("上市年月", "pushMonth").patten("\\d{4}\\d{2}")
                    .dialog(DialogConfig.showYMDialog())).display(2);
            search.addBlock(style.getString("账面库存", "rangeStock").placeholder("起始库存 ~ 截止库存"))
                    .display(2);

            // 点击类别，刷新buff中的商品类别
            String objType_re = getRequest().getParameter("objType");
            // A category link (breadcrumb or parent) carries objType in the URL. That value
            // overrides both the form row and the buffer, so the choice survives later requests
            // without the parameter.
            if (objType_re != null && !"".equals(objType_re.trim())) {
                search.dataRow().setValue("objType", objType_re);
                buff.setValue("objType", objType_re);
            }
            search.addBlock(style.getDate("建档起始", "appDateFrom").pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(2);
            search.addBlock(style.getDate("建档截止", "appDateTo").pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(2);
            search.addBlock(style.getDate("更新起始", "updateDateFrom").pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(2);
            search.addBlock(style.getDate("更新截止", "updateDateTo").pattern("\\d{4}-\\d{2}-\\d{2}"))
                    .display(2);
            // Configuration and request values are read after every block is added and every
            // default is set, so they land on the defined fields.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // 商品品牌
            String brand = search.dataRow().getString("brand");
            // 商品分类
            String[] partClass = search.dataRow().getString("partClass").split("->");
            // 查询内容
            String searchText = search.dataRow().getString("searchText");
            // 仓别
            String CWCode = search.dataRow().getString("CWCode");
            // 商品进价
            String inUP = search.dataRow().getString("inUP");
            // 库存
            String stock = search.dataRow().getString("stock");
            // 商品状态
            String used = search.dataRow().getString("used");
            // 上市年月
            String pushMonth = search.dataRow().getString("pushMonth");
            // 商品类别
            objType = search.dataRow().getString("objType");
            // Date bounds are kept as plain strings and are forwarded only when non-empty.
            String appDateFrom = search.dataRow().getString("appDateFrom");
            String appDateTo = search.dataRow().getString("appDateTo");
            String updateDateFrom = search.dataRow().getString("updateDateFrom");
            String updateDateTo = search.dataRow().getString("updateDateTo");

            // 返回上级菜单的按钮：
            UrlMenu urlParent = null;
            // Category codes are cut by their last four characters to form the parent. For
            // example, "10030001" links to "1003", while a four-character code such as "1003" gets
            // no parent link.
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName("返回上级");
                urlParent.setUrl(String.format("TFrmBatchPartSales?objType=%s&submit=updateBuff",
                        objType.substring(0, objType.length() - 4)));
            }

            // Filters are applied only when the request carries a submit or a page number. A bare
            // first visit sends PartViewTop_ instead of any filter.
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            DataRow head = new DataRow();

            head.setValue("MaxRecord_", search.dataRow().getString("maxRecord"));
            head.setValue("ObjType_", objType);
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                // Only the "updateBuff" submit from category links stores the category. An
                // ordinary search leaves the remembered one as it is.
                if ("updateBuff".equals(submit)) {
                    buff.setValue("objType", objType);
                }
                // Only the "stopped" choice is sent. The empty choice means active parts and adds
                // no Used_ key.
                if (!"".equals(used) && "2".equals(used)) {
                    head.setValue("Used_", used);
                }
                // "*" is the default brand and means no brand filter.
                if (!"".equals(brand) && !"*".equals(brand)) {
                    head.setValue("Brand_", brand);
                }
                // partClass was split on "->": "A->B->C" fills Class1_ to Class3_. An empty picker
                // value still splits into one empty element, so Class1_ is then set to "".
                if (partClass.length > 0) {
                    head.setValue("Class1_", partClass[0]);
                }
                if (partClass.length > 1) {
                    head.setValue("Class2_", partClass[1]);
                }
                if (partClass.length > 2) {
                    head.setValue("Class3_", partClass[2]);
                }
                if (!"".equals(CWCode) && !"*".equals(CWCode)) {
                    head.setValue("CWCode_", CWCode);
                }
                if (!"".equals(pushMonth)) {
                    head.setValue("PushMonth_", pushMonth);
                }
                if (!"".equals(searchText)) {
                    head.setValue("SearchText_", searchText);
                }
                if (!"".equals(inUP)) {
                    head.setValue("InUP_", inUP);
                }
                // 售价范围
                String[] list = search.dataRow().getString("listUP").trim().split("-");
                // The price range is split on "-": "10 - 20" gives "10" and "20" after trimming. A
                // single number without a dash has length 1 and is ignored, and only the first two
                // pieces of a longer split are used.
                if (list != null && list.length > 1) {
                    head.setValue("ListUP_From", list[0].trim());
                    head.setValue("ListUP_To", list[1].trim());
                }
                //账面库存
                String[] stocks = search.dataRow().getString("rangeStock").trim().split("~");
                // Same rule as the price range, but split on "~": "5 ~ 50" sends 5 and 50.
                if (stocks != null && stocks.length > 1) {
                    head.setValue("Stock_From", stocks[0].trim());
                    head.setValue("Stock_To", stocks[1].trim());
                }
                // Any non-empty checkbox value sends the fixed value 0 for Stock_, not the box's
                // own value.
                if (!"".equals(stock)) {
                    head.setValue("Stock_", 0);
                }
                if (!"".equals(appDateFrom)) {
                    head.setValue("AppDateFrom_", appDateFrom);
                }
                if (!"".equals(appDateTo)) {
                    head.setValue("AppDateTo_", appDateTo);
                }
                if (!"".equals(updateDateFrom)) {
                    head.setValue("UpdateDateFrom_", updateDateFrom);
                }
                if (!"".equals(updateDateTo)) {
                    head.setValue("UpdateDateTo_", updateDateTo);
                }
                // Off-shelf is sent only when ticked, so an unticked box does not narrow the
                // search.
                if (search.dataRow().getBoolean("lowerShelf")) {
                    head.setValue("LowerShelf_", search.dataRow().getBoolean("lowerShelf"));
                }
                if(!"".equals(search.dataRow().getString("fileNum"))){
                    head.setValue("FileNum_", search.dataRow().getString("fileNum"));
                }
                if(!"".equals(search.dataRow().getString("SalesStatus"))){
                    head.setValue("SalesStatus_", search.dataRow().getString("SalesStatus"));
                }
            } else {
                head.setValue("PartViewTop_", true);
            }
            // One call returns both category entries and part rows in a single data set. The loop
            // below separates them.
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // 页面顶部路径栏
            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            levels.setId("category");
            DataSet dataOut = svr.dataOut();

            // Rows flagged IsType_ become breadcrumb links that re-enter this page with their code
            // and the updateBuff submit. Each such row is then deleted, so only part rows reach
            // the cards or grid.
            while (dataOut.fetch()) {
                if (dataOut.getBoolean("IsType_")) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                    url.setUrl(String.format("TFrmBatchPartSales?objType=%s&submit=updateBuff",
                            dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }
            // The parent link is added after the child category links, so it appears at the end of
            // the bar.
            if (urlParent != null) {
                levels.addComponent(urlParent);
            }
            // The fetch loop left the cursor at the end. Rewinding lets the renderers start from
            // the first remaining part row.
            dataOut.first();

            UIForm partForm = new UIForm(jspPage.getContent());
            partForm.setId("form2");
            // Hidden fields are posted with form2 together with the ticked checkboxes when a
            // footer button submits it.
            partForm.addHidden("PCode", ObjPartType);
            partForm.addHidden("categoryTag", "part");

            // Phones get a card list built from blocks, other clients get a column grid. Both use
            // the same dataOut rows.
            if (this.getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(partForm);
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                // 复选框与商品名称
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // The checkbox name is the one the footer's check-all targets and that the update
                // actions read. Its value is the part code.
                block1.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> {
                    return dataOut.getString("Code_");
                }));
                block1.slot1(chunkCommonStyle.getCustomString("", "Code_", () -> {
                    // Description and spec are HTML-escaped because they are concatenated straight
                    // into markup below.
                    String desc = HtmlWriter.escape(dataOut.getString("Desc_"));
                    String partCode = dataOut.getString("Code_");
                    String spec = HtmlWriter.escape(dataOut.getString("Spec_"));
                    String html = "";
                    if (!"".equals(spec)) {
                        spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                    }

                    // 颜色标识
                    Datetime appdate = dataOut.getDatetime("AppDate_");
                    FastDate now = new FastDate();
                    int days = now.subtract(Datetime.DateType.Day, appdate);
                    String colorCss = "oneMonth";
                    String title = String.format("建档日期小于一个月(%s)", appdate.toString());
                    if (days > 30 && days < 90) {
                        colorCss = "threeMonth";
                        title = String.format("建档日期一至三个月(%s)", appdate);
                    }
                    if (days >= 90 && days < 365) {
                        colorCss = "overThreeMonth";
                        title = String.format("建档日期三个月至1年(%s)", appdate);
                    }
                    if (days >= 365) {
                        colorCss = "overOneYear";
                        title = String.format("建档日期大于1年(%s)", appdate);
                    }
                    html += String.format("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title);

                    // 商品的自述描述连接
                    String readmeUrl = dataOut.getString("ReadmeUrl_");
                    // A non-empty ReadmeUrl_ adds an image link in front of the name. An empty one
                    // adds nothing.
                    if (!"".equals(readmeUrl)) {
                        ExternalUrl url = new ExternalUrl(readmeUrl);
                        html += String.format("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), ImageConfig.TAOBAO());
                    }

                    // 商品下架标志
                    UISpan lowerImg = null;
                    // The off-shelf badge is drawn before the sales status badge inside the same
                    // link.
                    boolean lowerShelf = dataOut.getBoolean("LowerShelf_");
                    if (lowerShelf) {
                        lowerImg = new UISpan();
                        lowerImg.setRole("salesStatus");
                        lowerImg.setText("下架");
                    }
                    // 商品标志
                    int salesStatus = dataOut.getInt("SalesStatus_");
                    UISpan img = null;
                    // Status 0 or below draws no badge, and 1 to 5 get a label. A value above 5
                    // creates a span with no text set.
                    if (salesStatus > 0) {
                        img = new UISpan();
                        img.setRole("salesStatus");
                        if (salesStatus == 1)
                            img.setText("新品");
                        else if (salesStatus == 2)
                            img.setText("热销");
                        else if (salesStatus == 3)
                            img.setText("特价");
                        else if (salesStatus == 4)
                            img.setText("经典");
                        else if (salesStatus == 5)
                            img.setText("外发");
                    }

                    // The name links to the PartInfo page with the part code, opening in a new
                    // tab. The styled spec is placed after the link, outside it.
                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.setName(desc);
                    url.putParam("code", partCode);
                    url.setTarget("_blank");
                    html += String.format("<a href=\"%s\" target=\"%s\">%s%s%s</a> %s", url.getUrl(), url.getTarget(),
                            lowerImg != null ? lowerImg.toString() : "", img != null ? img.toString() : "",
                            url.getName(), spec);
                    return html;
                }));

                // 商品分类：
                VuiBlock1101 partClassBlock = new VuiBlock1101(chunk);
                // Shows the part's class fields on a row of their own.
                partClassBlock.slot0(chunkCommonStyle.getPartClassField().row());

                // 价格类
                if (showBottomUP) { // 出厂价、批发价、零售价、会员价
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkCommonStyle.getCustomRowString("出厂价", "OutUP_", () -> {
                        // Rows with Classify_ 1 show the stored text of the price as it is. Other
                        // rows format the number with the "#.####" pattern.
                        if (dataOut.getInt("Classify_") == 1)
                            return String.format(dataOut.getString("OutUP_"));
                        else
                            return String.format(Utils.formatFloat("#.####", dataOut.getDouble("OutUP_")));
                    }));
                    if (showWholesaleUP) {
                        block2.slot1(chunkCommonStyle.getCustomRowString("批发价", "OutUP2_", () -> {
                            if (dataOut.getInt("Classify_") == 1)
                                return String.format(dataOut.getString("OutUP2_"));
                            else
                                return String.format(Utils.formatFloat("#.####", dataOut.getDouble("OutUP2_")));
                        }));
                    }

                } else { // 批发价，零售价，会员价(UserUP)
                    if (showWholesaleUP) {
                        VuiBlock2101 block2 = new VuiBlock2101(chunk);
                        block2.slot0(chunkCommonStyle.getCustomRowString("批发价", "OutUP2_", () -> {
                            if (dataOut.getInt("Classify_") == 1)
                                return String.format(dataOut.getString("OutUP2_"));
                            else
                                return String.format(Utils.formatFloat("#.####", dataOut.getDouble("OutUP2_")));
                        }));
                    }
                }
                // Retail and member prices share one permission and one block.
                if (showOutUP) {
                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(chunkCommonStyle.getCustomRowString("零售价", "ListUP_", () -> {
                        if (dataOut.getInt("Classify_") == 1)
                            return String.format(dataOut.getString("ListUP_"));
                        else
                            return String.format(Utils.formatFloat("#.####", dataOut.getDouble("ListUP_")));
                    }));
                    block2.slot1(chunkCommonStyle.getCustomRowString("会员价", "VipUP_", () -> {
                        if (dataOut.getInt("Classify_") == 1)
                            return String.format(dataOut.getString("VipUP_"));
                        else
                            return String.format(Utils.formatFloat("#.####", dataOut.getDouble("VipUP_")));
                    }));
                }

                // 默认仓别:
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                // Default warehouse and brand are plain value rows shown for every card, with no
                // permission check.
                block3.slot0(chunkStyle.getRowString2("默认仓别", "CWCode_"));
                block3.slot1(chunkStyle.getRowString2("品牌", "Brand_"));
            } else {
                // The desktop grid shows the same rows, with optional columns decided by the same
                // three price flags.
                DataGrid grid = jspPage.createGrid(partForm, dataOut);
                // Each checkbox carries the part code under the name read by updatePartSales and
                // updateLowerShelf.
                AbstractField select = new StringField(grid, "选择", "checkbox", 3).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    html.print(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            record.getString("Code_"));
                });
                new ItField(grid);
                new StringField(grid, "品牌", "Brand_", 4);
                AbstractField classCol = new StringField(grid, "商品类别", "Class1_", 6);
                // Joins the class levels with "-", skipping empty ones. For example, "A", "B", ""
                // prints "A-B".
                classCol.createText((record, html) -> {
                    String partClassText = record.getString("Class1_");
                    if (!"".equals(record.getString("Class2_"))) {
                        partClassText += "-" + record.getString("Class2_");
                    }
                    if (!"".equals(record.getString("Class3_"))) {
                        partClassText += "-" + record.getString("Class3_");
                    }
                    html.print(partClassText);
                });
                classCol.setRole("partClass");

                // Only this company account gets a separate part code column.
                if ("141011".equals(getCorpNo())) {
                    new StringField(grid, "商品编号", "Code_", 6);
                }

                // Uses the same colour band, readme link, badge and link markup as the phone card,
                // written directly to the grid cell.
                StringField specCol = new StringField(grid, "品名规格", "Code_", 10);
                specCol.setShortName("");
                specCol.createText((record, html) -> {
                    String desc = HtmlWriter.escape(record.getString("Desc_"));
                    String partCode = record.getString("Code_");
                    String spec = HtmlWriter.escape(record.getString("Spec_"));
                    if (!"".equals(spec)) {
                        spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                    }

                    // 颜色标识
                    Datetime appdate = dataOut.getDatetime("AppDate_");
                    FastDate now = new FastDate();
                    // Same day thresholds as the card view, for example 60 days gives threeMonth.
                    int days = now.subtract(Datetime.DateType.Day, appdate);
                    String colorCss = "oneMonth";
                    String title = String.format("建档日期小于一个月(%s)", appdate.toString());
                    if (days > 30 && days < 90) {
                        colorCss = "threeMonth";
                        title = String.format("建档日期一至三个月(%s)", appdate);
                    }
                    if (days >= 90 && days < 365) {
                        colorCss = "overThreeMonth";
                        title = String.format("建档日期三个月至1年(%s)", appdate);
                    }
                    if (days >= 365) {
                        colorCss = "overOneYear";
                        title = String.format("建档日期大于1年(%s)", appdate);
                    }
                    html.print("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title);

                    // 商品的自述描述连接
                    String readmeUrl = record.getString("ReadmeUrl_");
                    if (!"".equals(readmeUrl)) {
                        ExternalUrl url = new ExternalUrl(readmeUrl);
                        html.println("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), ImageConfig.TAOBAO());
                    }

                    // 商品下架标志
                    UISpan lowerImg = null;
                    boolean lowerShelf = record.getBoolean("LowerShelf_");
                    if (lowerShelf) {
                        lowerImg = new UISpan();
                        lowerImg.setRole("salesStatus");
                        lowerImg.setText("下架");
                    }
                    // 商品标志
                    int salesStatus = record.getInt("SalesStatus_");
                    UISpan img = null;
                    if (salesStatus > 0) {
                        img = new UISpan();
                        img.setRole("salesStatus");
                        if (salesStatus == 1)
                            img.setText("新品");
                        else if (salesStatus == 2)
                            img.setText("热销");
                        else if (salesStatus == 3)
                            img.setText("特价");
                        else if (salesStatus == 4)
                            img.setText("经典");
                        else if (salesStatus == 5)
                            img.setText("外发");
                    }

                    UrlRecord url = new UrlRecord();
                    url.setSite("PartInfo");
                    url.setName(desc);
                    url.putParam("code", partCode);
                    url.setTarget("_blank");
                    html.print("<a href=\"%s\" target=\"%s\">%s%s%s</a> %s", url.getUrl(), url.getTarget(),
                            lowerImg != null ? lowerImg.toString() : "", img != null ? img.toString() : "",
                            url.getName(), spec);
                });
                new StringField(grid, "单位", "Unit_", 3).setAlign("center");

                // 出厂价/批发价/零售价/会员价[权限控制]
                AbstractField outUpCol = null;
                AbstractField wholesaleCol = null;
                if (showBottomUP) {
                    outUpCol = new DoubleField(grid, "出厂价", "OutUP_", 3);
                    outUpCol.createText((record, html) -> {
                        // Same rule as the cards: Classify_ 1 prints the raw text, and other rows
                        // format the number.
                        if (record.getInt("Classify_") == 1)
                            html.print(record.getString("OutUP_"));
                        else
                            html.print(Utils.formatFloat("#.####", record.getDouble("OutUP_")));
                    });
                }
                if (showWholesaleUP) {
                    wholesaleCol = new DoubleField(grid, "批发价", "OutUP2_", 3);
                    wholesaleCol.createText((record, html) -> {
                        if (record.getInt("Classify_") == 1)
                            html.print(record.getString("OutUP2_"));
                        else
                            html.print(Utils.formatFloat("#.####", record.getDouble("OutUP2_")));
                    });
                }

                AbstractField listUpCol = null;
                AbstractField vipCol = null;
                if (showOutUP) {
                    listUpCol = new DoubleField(grid, "零售价", "ListUP_", 3);
                    listUpCol.createText((record, html) -> {
                        if (record.getInt("Classify_") == 1)
                            html.print(record.getString("ListUP_"));
                        else
                            html.print(Utils.formatFloat("#.####", record.getDouble("ListUP_")));
                    });
                    vipCol = new DoubleField(grid, "会员价", "VipUP_", 3);
                    vipCol.createText((record, html) -> {
                        if (record.getInt("Classify_") == 1)
                            html.print(record.getString("VipUP_"));
                        else
                            html.print(Utils.formatFloat("#.####", record.getDouble("VipUP_")));
                    });
                }
                // Only the warehouse column is handed to GridColumnsManager. The column layout
                // saved through setCustomGrid under the "TFrmBatchPartSales" key is then applied
                // to the grid.
                StringField cwCol = new StringField(grid, "默认仓别", "CWCode_", 4);
                new DoubleField(grid, "当前库存", "Stock_", 3);
                List<AbstractField> items = new ArrayList<>();
                items.add(cwCol);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmBatchPartSales", items, true);
            }

            // A message the service placed in the result head is shown even though the call
            // succeeded.
            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }

            // 修改销售类型
            footer.addButton("修改销售类别",
                    String.format("javascript:updateSales('%s','%s','%s','%s')", partForm.getId(),
                            scriptText(submit), scriptText(pageno), this.getCorpNo()));
            // 批量维护商品下架
            footer.addButton("维护商品下架",
                    String.format("javascript:updateLowerShelf('%s','%s','%s')", partForm.getId(),
                            scriptText(submit), scriptText(pageno)));

            // The help lines explain the colour bands and the "from - to" input format expected by
            // the range split above.
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("颜色说明 绿色：小于一个月、红色：一至三个月、深红色：三个月至1年、黑色：大于一年");
            helpSection.addLine("售价范围和账面库存请按标准格式输入查询 起始范围 - 截止范围");

            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // Opens the column customisation page whose saved layout is applied to the grid above.
            urlSection.addUrl().setName("表格自定义").setSite("TFrmBatchPartSales.setCustomGrid");

            // Shows the one-shot message left by an update action and clears it, so a reload does
            // not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        // Reached both on success and after the buffer is closed at the end of the try block.
        return jspPage;
    }

    // 将文本写为 JavaScript 字符串内容，非字母数字字符以 \\uXXXX 表示
    private static String scriptText(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        // Chars are UTF-16 units, so a character outside the basic plane comes out as two escapes,
        // one per surrogate.
        for (char ch : text.toCharArray()) {
            if ((ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    // 获得所有的仓别
    public List<CWCode_Recoder> getAllCW(String CWCode) throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        CWCode_Recoder item = new CWCode_Recoder("", "所有仓别");
        items.add(item);

        // 获取所有的仓别
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            // The warehouse code is used as both the code and the display name.
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            // The outer test already ensures equality, so a matching entry is marked selected and
            // the others keep the default.
            if (ds.getString("CWCode_").equals(CWCode)) {
                item.setSelected(item.getCode().equals(CWCode));
            }
            items.add(item);
        }
        return items;
    }

    // 获得所有的大类
    public static List<Class1Record> getClass1(IHandle handle, String class1) throws WorkingException {
        List<Class1Record> items = new ArrayList<>();
        Class1Record item = new Class1Record("*", "所有大类");
        items.add(item);

        // 获取所有的大类
        ServiceSign svr = AdminServices.SvrPartClass.GetNameList.callRemote(new CenterToken(handle));
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            // As with warehouses, the class name serves as both code and label.
            item = new Class1Record(ds.getString("Name_"), ds.getString("Name_"));
            if (ds.getString("Name_").equals(class1)) {
                item.setSelected(item.getCode().equals(class1));
            }
            items.add(item);
        }

        return items;
    }

    /**
     * @Description: 设置表格的自定义函数
     */
    public IPage setCustomGrid() {
        // The owner page and action match the key used by loadFromMongo in execute, so the layout
        // saved here is the one the grid loads.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmBatchPartSales", "销售类型维护");
        page.setOwnerPage("TFrmBatchPartSales");
        page.setAction("TFrmBatchPartSales.setCustomGrid");
        page.call();
        return page;
    }

    public IPage updatePartSales() {
        // Shares execute's buffer key, so the message stored here is displayed once after the
        // redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBatchPartSales")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String salesStatus = getRequest().getParameter("salesStatus");
            // The status is checked before the selection, so sending neither reports the missing
            // status first.
            if (salesStatus == null || "".equals(salesStatus)) {
                buff.setValue("msg", "销售类型不允许为空！");
                return new RedirectPage(this, "TFrmBatchPartSales");
            }
            // No ticked rows means no parameter values at all, which the check catches as null.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要修改销售类别的商品！");
                return new RedirectPage(this, "TFrmBatchPartSales");
            }

            LocalService svr = new LocalService(this, PdmServices.TAppPartClass.updatePartSales.id());
            DataSet dataIn = svr.dataIn();
            // Appends one input row per ticked code, all carrying the same status, and sends them
            // in a single exec.
            for (String partCode : items) {
                dataIn.append();
                dataIn.setValue("SalesStatus_", salesStatus);
                dataIn.setValue("PartCode_", partCode);
            }
            // Failure stores the service's message and success a fixed text. Either way the user
            // is redirected and sees it once.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "批次设置商品销售类型成功！");
            }
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            // The buttons pass scriptText(submit), so a list page opened without a search sends
            // the text "null". A real search returns to page 1. Otherwise a page number, such as
            // "3", is kept, and without either the base page opens. A request with no submit
            // parameter at all also passes both tests and goes to page 1.
            if (!"null".equals(submit) && !"".equals(submit)) {
                return new RedirectPage(this, "TFrmBatchPartSales?pageno=1");
            } else {
                if (!"null".equals(pageno) && !"".equals(pageno))
                    return new RedirectPage(this, String.format("TFrmBatchPartSales?pageno=%s", pageno));
                else
                    return new RedirectPage(this, "TFrmBatchPartSales");
            }
        }
    }

    public IPage updateLowerShelf() {
        // Same buffer and redirect rules as updatePartSales. The off-shelf value is sent as given
        // for every ticked code.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBatchPartSales")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String lowerShelf = getRequest().getParameter("lowerShelf");
            // Only the selection is required here. The lowerShelf value has no emptiness check.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请选择要维护下架的商品！");
                return new RedirectPage(this, "TFrmBatchPartSales");
            }

            LocalService svr = new LocalService(this, PdmServices.TAppPartClass.updateLowerShelf.id());
            DataSet dataIn = svr.dataIn();
            for (String partCode : items) {
                dataIn.append();
                dataIn.setValue("LowerShelf_", lowerShelf);
                dataIn.setValue("PartCode_", partCode);
            }
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "批次维护商品下架成功！");
            }
            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");
            if (!"null".equals(submit) && !"".equals(submit)) {
                return new RedirectPage(this, "TFrmBatchPartSales?pageno=1");
            } else {
                if (!"null".equals(pageno) && !"".equals(pageno))
                    return new RedirectPage(this, String.format("TFrmBatchPartSales?pageno=%s", pageno));
                else
                    return new RedirectPage(this, "TFrmBatchPartSales");
            }
        }
    }

    /**
     * Lists parts by sales status with their order value and links each row to the detail editor.
     * The batch link and the import action feed back into this page through its own buffer key.
     */
    public IPage setSort() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("销售类型排序");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可自行定义每种销售类型下商品的显示次序，在线订货会依此顺序显示每种类型的商品。");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBatchPartSales.setSort")) {
            jspPage.addScriptFile("js/TFrmBatchPartSales_setSort.js");

            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("TFrmBatchPartSales.setSort");
            StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            // Only statuses 1 to 4 can be chosen. "1" is set before readAll, so it applies only
            // when the request gives none.
            OptionField fdSalesStatus = new OptionField(search, "销售类别", "SalesStatus_");
            fdSalesStatus.put("1", "新品");
            fdSalesStatus.put("2", "热销");
            fdSalesStatus.put("3", "特价");
            fdSalesStatus.put("4", "经典");
            search.current().setValue(fdSalesStatus.getField(), "1");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // The whole current search row, text and status, is passed as the query.
            ServiceSign svr = PdmServices.TAppPartClass.searchPartSales.callLocal(this, search.current());
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            StringField it = new StringField(grid, "次序", "It_", 3);
            StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
            // Status values are shown as radio labels in the order 0 to 4, matching the codes used
            // elsewhere.
            RadioField col2 = new RadioField(grid, "类型", "SalesStatus_", 4);
            col2.add("普通", "新品", "热销", "特价", "经典");
            DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
            col3.setShortName("");
            StringField col4 = new StringField(grid, "单位", "Unit_", 4);
            // 直接在内容进行编辑
            AbstractField opera = new OperaField(grid).setShortName("");
            opera.setValue("内容");
            // Each row links to the detail action with its part code, where the order value can be
            // edited.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmBatchPartSales.detail");
                url.putParam("partCode", record.getString("PartCode_"));
            });

            // Phones get a three-line layout per record. Other clients keep the default one-row
            // grid.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col3, opera);
                grid.addLine().addItem(col1, col2).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
            }

            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url = section2.addUrl();
            url.setName("批次维护商品次序");
            // Passes the search service's id and export key to the page script, which runs the
            // batch ordering.
            url.setSite(String.format("javascript:batchUpPartSales('%s','%s')", svr.id(), svr.getExportKey()));

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Loads one part by code, shows its code, description and spec read-only, and lets only the
     * order value be edited. Posting with "opera" saves it.
     */
    public IPage detail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("TFrmBatchPartSales.setSort", "销售类型排序");
        header.setPageTitle("修改次序");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBatchPartSales.detail")) {
            // The code comes through getValue with this action's own buffer, and an empty result
            // stops before any service call.
            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                jspPage.setMessage("商品编号不允许为空！");
                return jspPage;
            }
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmBatchPartSales.detail");
            search.setId("modify");

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s')", search.getId()));

            // Only the first returned row is bound to the form. readAll then replaces its fields
            // with posted values before a save.
            ServiceSign svr = PdmServices.TAppPartClass.searchPartSales.callLocal(this, DataRow.of("PartCode_", partCode));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            search.setRecord(dataOut.current());
            new StringField(search, "商品编号", "PartCode_").setReadonly(true);
            new StringField(search, "品名", "Desc_").setReadonly(true);
            new StringField(search, "品名", "Spec_").setReadonly(true);
            new StringField(search, "次序", "It_");
            search.readAll();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("修改商品次序");

            // The save button posts the form with "opera", and only then is the edited row sent to
            // the order update service.
            String submit = getRequest().getParameter("opera");
            if (submit != null && !"".equals(submit)) {
                ServiceSign updateSvr = PdmServices.TAppPartClass.updatePartSalesIt.callLocal(this, search.current());
                // On failure the page returns at once. The buffered message below is read only on
                // success or when nothing was posted.
                if (updateSvr.isFail()) {
                    jspPage.setMessage(updateSvr.message());
                    return jspPage;
                } else
                    jspPage.setMessage("保存成功！");
            }

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * @Description: 导出所有有销售类型的商品
     */
    public IPage exportPartSales() throws WorkingException {
        // Delegates to ExportExcelQueue with the sort page and this action's name as its two
        // arguments.
        return new ExportExcelQueue(this)
                .export("TFrmBatchPartSales.setSort", "TFrmBatchPartSales.exportPartSales");
    }

    /**
     * @Description: 批量修改商品销售类型中的次序
     */
    public IPage importPartSalesExcel() {
        // Reads uploaded spreadsheets and sends each data row to the order update service. The
        // result is stored in the sort page's buffer and the user is redirected there.
        UICustomPage jspPage = new UICustomPage(this);

        String msg = "";
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmBatchPartSales.importPartSalesExcel");
            imp.init();

            // Rows are processed only when the upload marks importBatchPartFile as "true".
            // Otherwise msg stays empty.
            if ("true".equals(imp.dataSet().head().getString("importBatchPartFile"))) {
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    // Each outer row describes one uploaded file, and readFileData returns that
                    // file's rows. data.first() starts the inner loop from the top.
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        data.first();
                        while (data.fetch()) {
                            ServiceSign svr = PdmServices.TAppPartClass.updatePartSalesIt.callLocal(this, data.current());
                            // A failure replaces msg with the latest error. The success text is
                            // set only while msg is empty, so ok-fail ends with the error and
                            // fail-ok keeps it.
                            if (svr.isFail())
                                msg = svr.message();
                            else if ("".equals(msg))
                                msg = "商品次序批次维护完成！";
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column are zero-based in the exception and shown one-based, so row 0, column
            // 2 is reported as row 1, column 3.
            msg = String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            // Some exceptions carry no message, so their toString is used instead to avoid storing
            // null.
            msg = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        // Uses the setSort buffer key so the sort page displays this message after the redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBatchPartSales.setSort")) {
            // Single quotes are escaped with a backslash, so "it's" is stored as "it\'s".
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }

        return new RedirectPage(this, "TFrmBatchPartSales.setSort");
    }

    /**
     * Hands dispatch of the requested function name to the base class's callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
