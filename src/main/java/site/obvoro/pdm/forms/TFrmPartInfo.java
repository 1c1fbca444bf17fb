package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.page.ExportFile;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.ObvoroCommon;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.user.ShowBottomUP;
import site.obvoro.common.admin.options.user.ShowInUP;
import site.obvoro.common.admin.options.user.ShowOutUP;
import site.obvoro.common.admin.options.user.ShowWholesaleUP;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.CusMenus;
import site.obvoro.common.core.other.ExternalUrl;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

/**
 * 资料维护
 */
@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "赵刚", date = "2024-03-28")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {
    /**
     * Hooks through which plugins extend the search form and the toolbar of this page.
     */
    public interface TFrmPartInfo_executeImpl extends PluginsImpl {

        /**
         * Called after the built-in search blocks and before the request is read, so fields added
         * here are filled from the request.
         */
        public void execute_addParam(VuiForm search, SsrFormStyleDefault style);

        public void execute_UISheetUrl(UISheetUrl sheetUrl);

        /**
         * Returning false hides the merge-duplicate-codes entry, subject to the last-plugin rule
         * where it is called.
         */
        public boolean execute_section3();

        /**
         * Called after the merge entry and before the stop/enable entries, so added items appear
         * between them.
         */
        public void execute_attachMenu(UISheetUrl sheetUrl);
    }

    private static final Logger log = LoggerFactory.getLogger(TFrmPartInfo.class);
    /**
     * Default objType, also posted as the hidden PCode of form2.
     */
    public static final String ObjPartType = "1003";

    @Override
    public IPage execute() throws WorkingException {
        // jsp界面
        UICustomPage jspPage = new UICustomPage(this);
        {
            // 头部部份
            UIHeader header = jspPage.getHeader();
            header.setPageTitle("商品资料维护");
        }

        // 插件列表
        List<TFrmPartInfo_executeImpl> plugin = PluginsFactory.getPluginsList(this, TFrmPartInfo_executeImpl.class);

        // 底部部份
        UIFooter footer = jspPage.getFooter();
        footer.addButton("增加商品", "TFrmPartInfo.appendBySelf?classify=0");
        footer.addButton("增加型号", "TFrmPartInfo.appendBySelf?classify=1");
        footer.setCheckAllTargetId("checkBoxName");

        // 读取权限
        int hide = TUserUPControl.upHide.ordinal();
        // Each price is shown unless the user's option for it equals the upHide ordinal. These
        // flags gate both the phone rows and the grid columns.
        boolean showOutUP = ShowOutUP.val(this) != hide;
        boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
        boolean showBottomUP = ShowBottomUP.val(this) != hide;
        boolean showInUP = ShowInUP.val(this) != hide;
        // The buffer is scoped to this user and this form, and it is closed when the page is
        // built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            // 记录页码方便重新载入时定位
            buff.setValue("partInfoPage", Utils.strToIntDef(getRequest().getParameter("pageno"), 1));

            jspPage.addScriptFile("js/base/product/TFrmPartInfo.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("page_main();");
                html.println("setFocusSelect('searchText,desc,spec');");
            });

            // objType comes from the per-user buffer first. When it is empty, the search falls
            // back to ObjPartType.
            String objType = buff.getString("objType");

            // 查询条件
            {
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow searchData = new DataRow();
                searchData.setValue("objType", Utils.isEmpty(objType) ? ObjPartType : objType);
                search.action("TFrmPartInfo").strict(false);
                search.dataRow(searchData);
                search.buffer(buff);
                SsrFormStyleDefault style = search.defaultStyle();

                // 根据设备选择查询模板
                int display;
                // Phones hide the extra search fields by default and use their own template.
                // Desktop lets the user choose which ones to show.
                if (isPhone()) {
                    display = ViewDisplay.默认隐藏.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search");
                } else {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }

                search.addBlock(style.getSearchTextButton().field("searchText").maxRecord("maxRecord").autofocus(true));
                search.addBlock(style.getString("品名搜索", "desc").expand(true)).display(display);
                search.addBlock(style.getString("规格搜索", "spec").expand(true)).display(display);
                search.addBlock(style.getString("商品品牌", "brand")
                        .dialog(DialogConfig.showBrandDialog()).placeholder("请点击获取品牌")).display(display);
                search.addBlock(style.getString("商品类别", "partClass").dialog("showProductClassDialog", "", "true")
                        .placeholder("请点击选择大类").readonly(true)).display(display);

                // Location codes map to names for both the location filter and the
                // default-location filter.
                List<CWCode_Recoder> stockCWList = getAllCW("");
                Map<String, String> fdCWMap = new HashMap<>();
                Map<String, String> fdWHMap = new HashMap<>();
                stockCWList.forEach(cw -> {
                    fdCWMap.put(cw.getCode(), cw.getName());
                    fdWHMap.put(cw.getCode(), cw.getName());
                });
                search.addBlock(style.getString("分仓查询", "CWCode").toMap(fdCWMap)).display(display);
                search.addBlock(style.getString("默认仓别", "WHCode").toMap(fdWHMap)).display(display);
                search.addBlock(style.getString("商品进价", "inUP")).display(display);
                search.addBlock(style.getString("售价范围", "listUP").placeholder("起始售价 - 截止售价")).display(display);
                search.addBlock(style.getString("商品图片", "fileNum")
                        .toMap("", "所有商品").toMap("0", "无图片").toMap("1", "有图片")).display(display);
                search.addBlock(style.getString("型号类别", "Assortment")
                        .toMap("", "请选择").toMap("0", "普通").toMap("1", "型号").toMap("2", "子项")).display(display);
                search.addBlock(style.getString("销售类别", "SalesStatus")
                        .toMap("", "所有类别").toMap("0", "普通").toMap("1", "新品").toMap("2", "热销")
                        .toMap("3", "特价").toMap("4", "经典")).display(display);

                // Set before readAll, so 500 is the default that a submitted value can replace.
                searchData.setValue("maxRecord", 500);
                search.addBlock(style.getBoolean("库存不等于零", "stock")).display(display);
                search.addBlock(style.getBoolean("商品下架", "lowerShelf")).display(display);
                search.addBlock(style.getString("商品状态", "used").toMap("", "未停用").toMap("2", "已停用"))
                        .display(display);

                // These advanced fields are tagged with option "2" instead of a display mode.
                search.addBlock(style.getString("上市年月", "pushMonth").dialog(DialogConfig.showYMDialog())
                        .placeholder("yyyyMM").patten("\\d{4}\\d{2}")).option("option", "2");
                search.addBlock(style.getString("账面库存", "rangeStock").placeholder("起始库存 ~ 截止库存"))
                        .option("option", "2");
                search.addBlock(style.getString("批发范围", "outUP2").placeholder("起始批发 ~ 截止批发")).option("option",
                        "2");

                // An objType passed in the request overrides the buffered one and is saved back to
                // the buffer. This happens before readAll, which may still replace the value in
                // searchData.
                String objTypeField = "objType";
                String objType_re = getRequest().getParameter(objTypeField);
                if (objType_re != null && !"".equals(objType_re.trim())) {
                    searchData.setValue(objTypeField, objType_re);
                    buff.setValue(objTypeField, objType_re);
                }

                search.addBlock(style.getDateRange("建档日期", "appDateFrom", "appDateTo").placeholder("yyyy-MM-dd")
                        .patten("\\d{4}-\\d{2}-\\d{2}")).option("option", "2");
                search.addBlock(style.getDateRange("更新日期", "updateDateFrom", "updateDateTo")
                        .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")).option("option", "2");

                search.addBlock(style.getString("商品来源", "partSource").toMap("", "全部")
                        .toMap("0", "外购件").toMap("1", "自制件").toMap("2", "委外件")
                        .toMap("3", "客供件")).option("option", "2");
                search.addBlock(style.getString("是否打折", "allowDiscount").toMap("", "全部")
                        .toMap("0", "不允许打折").toMap("1", "允许打折")).option("option", "2");

                search.addBlock(style.getCodeName("主供应商", "supCode", DialogConfig.showSupDialog()))
                        .display(ViewDisplay.默认隐藏.ordinal());

                // 让插件处理查询条件
                plugin.forEach(p -> p.execute_addParam(search, style));


                // Every search block, including those added by plugins, must exist before the
                // request is read so that its value gets picked up.
                search.loadConfig(this);
                search.readAll(getRequest(), "submit", "search");
                String desc = searchData.getString("desc");
                String spec = searchData.getString("spec");
                String brand = searchData.getString("brand");
                // The category filter arrives as "level1->level2->level3". For example, "A->B->C"
                // fills Class1_, Class2_ and Class3_. An empty value still splits into one empty
                // element, so Class1_ is always sent, possibly blank.
                String[] partClass = searchData.getString("partClass").split("->");
                String searchText = searchData.getString("searchText");
                String cwCode = searchData.getString("CWCode");
                String whCode = searchData.getString("WHCode");
                String inUP = searchData.getString("inUP");
                // A missing or zero maxRecord falls back to 500, the same default set on
                // searchData before the request is read.
                int maxRecord = searchData.getInt("maxRecord") == 0 ? 500 : searchData.getInt("maxRecord");
                String stock = searchData.getString("stock");
                String used = searchData.getString("used");
                String pushMonth = searchData.getString("pushMonth");
                objType = searchData.getString("objType");
                String appDateFrom = searchData.getString("appDateFrom");
                String appDateTo = searchData.getString("appDateTo");
                String updateDateFrom = searchData.getString("updateDateFrom");
                String updateDateTo = searchData.getString("updateDateTo");
                String supCode = searchData.getString("supCode");

                UrlMenu urlParent = null;
                {
                    if (!"".equals(objType) && objType.length() > 4) {
                        urlParent = new UrlMenu(null);
                        urlParent.setName("返回上级");
                        // The parent category is the current objType with its last four characters
                        // dropped. For example, "10030005" links back to "1003". Codes of four
                        // characters or fewer get no parent link, so the default ObjPartType is
                        // the top level.
                        urlParent.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff", objType.substring(0, objType.length() - 4)));
                    }
                }

                String submit = getRequest().getParameter("submit");
                String pageno = getRequest().getParameter("pageno");
                DataRow head = new DataRow();
                head.setValue("MaxRecord_", maxRecord);
                head.setValue("ObjType_", objType);
                // Filters are sent only when the request carries submit or pageno. A plain first
                // visit instead asks the service for its default top view through PartViewTop_.
                if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                    // Following a category link (submit=updateBuff) stores that objType in the
                    // user buffer, so later visits open in the same category.
                    if ("updateBuff".equals(submit)) {
                        buff.setValue(objTypeField, objType);
                    }

                    head.setValue("Desc_", desc);
                    head.setValue("Spec_", spec);
                    // The status filter is sent only for "2" (stopped). An empty choice means not
                    // stopped and sends nothing.
                    if (!"".equals(used) && "2".equals(used)) {
                        head.setValue("Used_", used);
                    }

                    // "*" and empty both mean no brand filter.
                    if (!"".equals(brand) && !"*".equals(brand)) {
                        head.setValue("Brand_", brand);
                    }

                    if (partClass.length > 0) {
                        head.setValue("Class1_", partClass[0]);
                    }

                    if (partClass.length > 1) {
                        head.setValue("Class2_", partClass[1]);
                    }

                    if (partClass.length > 2) {
                        head.setValue("Class3_", partClass[2]);
                    }

                    // "*" and empty both mean all locations, for both CWCode and WHCode.
                    if (!"".equals(cwCode) && !"*".equals(cwCode)) {
                        head.setValue("CWCode_", cwCode);
                    }

                    if (!"".equals(whCode) && !"*".equals(whCode)) {
                        head.setValue("WHCode_", whCode);
                    }

                    if (!"".equals(pushMonth)) {
                        head.setValue("PushMonth_", pushMonth);
                    }

                    if (!"".equals(searchText)) {
                        head.setValue("SearchText_", searchText);
                    }

                    if (!"".equals(supCode)) {
                        head.setValue("SupCode_", supCode);
                    }

                    if (!"".equals(inUP)) {
                        head.setValue("InUP_", inUP);
                    }

                    // The retail range uses "-" as separator, as its placeholder says. "10 - 20"
                    // gives From "10" and To "20". Input with only one side, such as "10-", yields
                    // a single element, so no range is sent.
                    String[] list = searchData.getString("listUP").trim().split("-");
                    if (list.length > 1) {
                        head.setValue("ListUP_From", list[0].trim());
                        head.setValue("ListUP_To", list[1].trim());
                    }

                    // The stock and wholesale ranges use "~", matching their placeholders. A
                    // one-sided range is dropped the same way.
                    String[] stocks = searchData.getString("rangeStock").trim().split("~");
                    if (stocks.length > 1) {
                        head.setValue("Stock_From", stocks[0].trim());
                        head.setValue("Stock_To", stocks[1].trim());
                    }

                    String[] outUP2 = searchData.getString("outUP2").trim().split("~");
                    if (outUP2.length > 1) {
                        head.setValue("OutUP2_From", outUP2[0].trim());
                        head.setValue("OutUP2_To", outUP2[1].trim());
                    }

                    // Any value from the checkbox sends Stock_ = 0, which asks for stock not equal
                    // to zero.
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

                    // Only a checked box is sent; unchecked sends nothing rather than false.
                    if (searchData.getBoolean("lowerShelf")) {
                        head.setValue("LowerShelf_", searchData.getBoolean("lowerShelf"));
                    }

                    if (!"".equals(searchData.getString("fileNum"))) {
                        head.setValue("FileNum_", searchData.getString("fileNum"));
                    }

                    if (!"".equals(searchData.getString("SalesStatus"))) {
                        head.setValue("SalesStatus_", searchData.getString("SalesStatus"));
                    }

                    if (!"".equals(searchData.getString("Assortment"))) {
                        // This key has no trailing underscore, unlike the other filters.
                        head.setValue("Assortment", searchData.getString("Assortment"));
                    }

                    // isCodeOrder, partSource and allowDiscount are sent whenever the field is
                    // present, even if its value is empty.
                    if (searchData.hasValue("isCodeOrder")) {
                        head.setValue("isCodeOrder", searchData.getBoolean("isCodeOrder"));
                    }

                    if (searchData.hasValue("partSource")) {
                        head.setValue("PartSource_", searchData.getString("partSource"));
                    }

                    if (searchData.hasValue("allowDiscount")) {
                        head.setValue("AllowDiscount_", searchData.getString("allowDiscount"));
                    }
                } else {// 如果是第一次进入系统
                    head.setValue("PartViewTop_", true);
                }

                // On failure, the page shows only the service message. The category links, the
                // list and the toolbar are all skipped.
                ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 生成品类
                UIGroupBox levels = new UIGroupBox(jspPage.getContent());
                levels.setId("category");
                DataSet dataOut = svr.dataOut();
                // Rows flagged IsType_ are subcategories, not products. Each becomes a link into
                // that category and is then deleted from dataOut, so the product list built below
                // shows only products.
                while (dataOut.fetch()) {
                    if (dataOut.getBoolean("IsType_")) {
                        UrlMenu url = new UrlMenu(levels);
                        url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                        url.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff", dataOut.getString("Code_")));
                        url.setCssStyle("padding-right:1.5em;");
                        dataOut.delete();
                    }
                }
                // The parent link is added after the subcategory links, so it renders at the end
                // of the category group.
                if (urlParent != null) {
                    levels.addComponent(urlParent);
                }
                // The category loop left the cursor past the last row, so it is rewound before the
                // phone chunk or the grid reads dataOut.
                dataOut.first();// 重新指向第一行

                // 商品档案
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                form2.addHidden("PCode", ObjPartType);
                form2.addHidden("categoryTag", "part");
                form2.addHidden("type", "");
                form2.addHidden("code", "");
                form2.addHidden("class", "");
                form2.addHidden("service", "");
                form2.addHidden("exportKey", "");
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(form2);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                    VuiBlock310101 block8 = new VuiBlock310101(chunk);
                    // Checkbox values are part codes under the name checkBoxName. This matches the
                    // footer's check-all target and the grid checkbox, so batch actions see the
                    // same codes on phone and desktop.
                    block8.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("Code_")));
                    block8.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmPartInfo.modify");
                        url.putParam("partCode", dataOut.getString("Code_"));
                        return url.getUrl();
                    }));
                    block8.slot1(chunkStyle2.getCustomString("", "descSpec", () -> {
                        String descSpec = dataOut.getString("Desc_");
                        String partCode = dataOut.getString("Code_");
                        String spec_ = dataOut.getString("Spec_");
                        String html = "";
                        if (!"".equals(spec_))
                            spec_ = String.format("<font style=\"color: #666666;\">%s</font>", encodeHtml(spec_));
                        // 按建档时长显示颜色标记
                        Datetime appdate = dataOut.getDatetime("AppDate_");
                        FastDate now = new FastDate();
                        int days = now.subtract(Datetime.DateType.Day, appdate);
                        String colorCss = "oneMonth";
                        // Age is measured in days since AppDate_. 30 days or less is oneMonth, 31
                        // to 89 threeMonth, 90 to 364 overThreeMonth, 365 and more overOneYear.
                        // For example, 45 days gives threeMonth.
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
                        // Each row starts with an age marker whose tooltip shows the creation
                        // date.
                        html += String.format("<em class=\"%s\" title='%s'>&nbsp;</em>", colorCss, title);
                        String readmeUrl = dataOut.getString("ReadmeUrl_");
                        if (!"".equals(readmeUrl)) {
                            ExternalUrl url = new ExternalUrl(readmeUrl);
                            html += String.format("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), ImageConfig.TAOBAO());
                        }
                        //下架商品
                        UISpan lowerImg = null;
                        boolean lowerShelf = dataOut.getBoolean("LowerShelf_");
                        if (lowerShelf) {
                            lowerImg = new UISpan();
                            lowerImg.setRole("salesStatus");
                            lowerImg.setText("下架");
                        }

                        // 1 to 4 match the sales categories offered in the search form; 0 shows no
                        // badge.
                        int salesStatus = dataOut.getInt("SalesStatus_");
                        UISpan img = null;
                        if (salesStatus > 0) {
                            img = new UISpan();
                            img.setRole("salesStatus");

                            if (salesStatus == 1) {
                                img.setText("新品");
                            } else if (salesStatus == 2) {
                                img.setText("热销");
                            } else if (salesStatus == 3) {
                                img.setText("特价");
                            } else if (salesStatus == 4) {
                                img.setText("经典");
                            }
                        }
                        UISpan classify = null;
                        // 1 is a model and 2 is a child item, the same values as the Assortment
                        // filter.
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
                        url.setName(descSpec);
                        url.putParam("code", partCode);
                        // Badges for off-shelf, sales status and model type come before the
                        // escaped name inside the link. The spec follows outside the link.
                        html += String.format("<a href=\"%s\" >%s%s%s%s</a> %s", url.getUrl(),
                                (lowerImg != null ? lowerImg.toString() : ""),
                                (img != null ? img.toString() : ""),
                                (classify != null ? classify.toString() : ""),
                                encodeHtml(url.getName()), spec_);
                        return html;
                    }));
                    VuiBlock2101 block11 = new VuiBlock2101(chunk);
                    block11.slot0(chunkStyle2.getPartClassField().row());
                    block11.slot1(chunkStyle.getRowString2("单位", "Unit_"));

                    if (showInUP) {
                        VuiBlock2101 block31 = new VuiBlock2101(chunk);
                        block31.slot0(chunkStyle2.getCustomRowString("进货价", "InUP_", () -> {
                            // Model rows (Classify_ 1) print the stored text as is. All other rows
                            // format the number with the pattern "#.####".
                            if (dataOut.getInt("Classify_") == 1) {
                                return dataOut.getString("InUP_");
                            } else {
                                return Utils.formatFloat("#.####", dataOut.getDouble("InUP_"));
                            }
                        }));
                    }
                    // On phones, the factory and wholesale prices share one row when both are
                    // visible. If the factory price is hidden, wholesale takes the first slot of
                    // its own row.
                    if (showBottomUP) {
                        VuiBlock2101 block31 = new VuiBlock2101(chunk);
                        block31.slot0(chunkStyle2.getCustomRowString("出厂价", "OutUP_", () -> {
                            if (dataOut.getInt("Classify_") == 1) {
                                return dataOut.getString("OutUP_");
                            } else {
                                return Utils.formatFloat("#.####", dataOut.getDouble("OutUP_"));
                            }
                        }));
                        if (showWholesaleUP) {
                            block31.slot1(chunkStyle2.getCustomRowString("批发价", "OutUP2_", () -> {
                                if (dataOut.getInt("Classify_") == 1) {
                                    return dataOut.getString("OutUP2_");
                                } else {
                                    return Utils.formatFloat("#.####", dataOut.getDouble("OutUP2_"));
                                }
                            }));
                        }
                    } else {
                        if (showWholesaleUP) {
                            VuiBlock2101 block31 = new VuiBlock2101(chunk);
                            block31.slot0(chunkStyle2.getCustomRowString("批发价", "OutUP2_", () -> {
                                if (dataOut.getInt("Classify_") == 1) {
                                    return dataOut.getString("OutUP2_");
                                } else {
                                    return Utils.formatFloat("#.####", dataOut.getDouble("OutUP2_"));
                                }
                            }));
                        }
                    }
                    if (showOutUP) {
                        VuiBlock2101 block41 = new VuiBlock2101(chunk);
                        block41.slot0(chunkStyle2.getCustomRowString("零售价", "ListUP_", () -> {
                            if (dataOut.getInt("Classify_") == 1) {
                                return dataOut.getString("ListUP_");
                            } else {
                                return Utils.formatFloat("#.####", dataOut.getDouble("ListUP_"));
                            }
                        }));
                        block41.slot1(chunkStyle2.getCustomRowString("会员价", "VipUP_", () -> {
                            if (dataOut.getInt("Classify_") == 1) {
                                return dataOut.getString("VipUP_");
                            } else {
                                return Utils.formatFloat("#.####", dataOut.getDouble("VipUP_"));
                            }
                        }));
                    }

                    VuiBlock2101 block21 = new VuiBlock2101(chunk);
                    block21.slot0(chunkStyle.getRowString2("默认仓别", "CWCode_"));
                    block21.slot1(chunkStyle.getRowString2("品牌", "Brand_"));
                } else {
                    DataGrid grid = jspPage.createGrid(form2, dataOut);
                    AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                    // The name must stay checkBoxName to match the footer's check-all target and
                    // the phone checkbox.
                    select.createText((rs, html) -> html.print("<input type=\"checkbox\" " +
                            "id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", rs.getString("Code_")));
                    // 序号
                    new ItField(grid);

                    new StringField(grid, "品牌", "Brand_", 4);
                    AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
                    // Category levels are joined with "-", skipping empty ones. For example, "A",
                    // "B", "" prints "A-B".
                    col2.createText((record, html) -> {
                        String partClass1 = record.getString("Class1_");
                        if (!"".equals(record.getString("Class2_"))) {
                            partClass1 += "-" + record.getString("Class2_");
                        }
                        if (!"".equals(record.getString("Class3_"))) {
                            partClass1 += "-" + record.getString("Class3_");
                        }
                        html.print(encodeHtml(partClass1));
                    });
                    col2.setRole("partClass");
                    StringField col11 = new StringField(grid, "商品编号", "Code_", 6);
                    StringField col3 = new StringField(grid, "品名规格", "descSpec", 12);
                    col3.setShortName("");
                    col3.createText((record, html) -> {
                        String descSpec = record.getString("Desc_");
                        String partCode = record.getString("Code_");
                        String spec_ = record.getString("Spec_");
                        if (!"".equals(spec_))
                            spec_ = String.format("<font style=\"color: #666666;\">%s</font>", encodeHtml(spec_));
                        // 按建档时长显示颜色标记
                        Datetime appdate = dataOut.getDatetime("AppDate_");
                        FastDate now = new FastDate();
                        int days = now.subtract(Datetime.DateType.Day, appdate);
                        String colorCss = "oneMonth";
                        // Same age bands as the phone view: 30 days or less oneMonth, 31–89
                        // threeMonth, 90–364 overThreeMonth, 365 and more overOneYear.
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
                        String readmeUrl = record.getString("ReadmeUrl_");
                        if (!"".equals(readmeUrl)) {
                            ExternalUrl url = new ExternalUrl(readmeUrl);
                            html.println("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), ImageConfig.TAOBAO());
                        }
                        //下架商品
                        UISpan lowerImg = null;
                        boolean lowerShelf = record.getBoolean("LowerShelf_");
                        if (lowerShelf) {
                            lowerImg = new UISpan();
                            lowerImg.setRole("salesStatus");
                            lowerImg.setText("下架");
                        }

                        int salesStatus = record.getInt("SalesStatus_");
                        UISpan img = null;
                        if (salesStatus > 0) {
                            img = new UISpan();
                            img.setRole("salesStatus");

                            if (salesStatus == 1) {
                                img.setText("新品");
                            } else if (salesStatus == 2) {
                                img.setText("热销");
                            } else if (salesStatus == 3) {
                                img.setText("特价");
                            } else if (salesStatus == 4) {
                                img.setText("经典");
                            }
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
                        url.setName(descSpec);
                        url.putParam("code", partCode);

                        html.print("<a href=\"%s\" >%s%s%s%s</a> %s", url.getUrl(), (lowerImg != null ? lowerImg.toString() : ""),
                                (img != null ? img.toString() : ""), (classify != null ? classify.toString() : ""), encodeHtml(url.getName()), spec_);
                    });
                    StringField col4 = new StringField(grid, "单位", "Unit_", 2);
                    col4.setAlign("center");
                    StringField col13 = new StringField(grid, "英文名称", "EnDescSpec", 8);
                    col13.createText((record, html) -> {
                        // The English spec is appended after a full-width comma only when it is
                        // present.
                        if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                            html.print(encodeHtml(record.getString("EnDesc_") + "，" + record.getString("EnSpec_")));
                        } else {
                            html.print(encodeHtml(record.getString("EnDesc_")));
                        }
                    });
                    AbstractField col14 = null;
                    if (showInUP) {
                        col14 = new StringField(grid, "进货价", "InUP_", 3).setAlign("right");
                        col14.createText((record, html) -> {
                            // Model rows (Classify_ 1) print the raw stored text. Other rows use
                            // the "#.####" pattern, the same rule as every price column.
                            if (record.getInt("Classify_") == 1) {
                                html.print(record.getString("InUP_"));
                            } else {
                                html.print(Utils.formatFloat("#.####", record.getDouble("InUP_")));
                            }
                        });
                    }
                    AbstractField col5 = null;
                    if (showBottomUP) {
                        col5 = new StringField(grid, "出厂价", "OutUP_", 3).setAlign("right");
                        col5.createText((record, html) -> {
                            if (record.getInt("Classify_") == 1) {
                                html.print(record.getString("OutUP_"));
                            } else {
                                html.print(Utils.formatFloat("#.####", record.getDouble("OutUP_")));
                            }
                        });
                    }
                    AbstractField col6 = null;
                    if (showWholesaleUP) {
                        col6 = new StringField(grid, "批发价", "OutUP2_", 3).setAlign("right");
                        col6.createText((record, html) -> {
                            if (record.getInt("Classify_") == 1) {
                                html.print(record.getString("OutUP2_"));
                            } else {
                                html.print(Utils.formatFloat("#.####", record.getDouble("OutUP2_")));
                            }
                        });
                    }
                    AbstractField col7 = null;
                    AbstractField col8 = null;
                    if (showOutUP) {
                        col7 = new DoubleField(grid, "零售价", "ListUP_", 3);
                        col7.createText((record, html) -> {
                            if (record.getInt("Classify_") == 1) {
                                html.print(record.getString("ListUP_"));
                            } else {
                                html.print(Utils.formatFloat("#.####", record.getDouble("ListUP_")));
                            }
                        });
                        col8 = new DoubleField(grid, "会员价", "VipUP_", 3);
                        col8.createText((record, html) -> {
                            if (record.getInt("Classify_") == 1) {
                                html.print(record.getString("VipUP_"));
                            } else {
                                html.print(Utils.formatFloat("#.####", record.getDouble("VipUP_")));
                            }
                        });
                    }
                    StringField col9 = new StringField(grid, "默认仓别", "CWCode_", 4);
                    StringField col12 = new StringField(grid, "储位", "DefaultCW_", 4);
                    new DoubleField(grid, "当前库存", "Stock_", 3);
                    DoubleField col10 = new DoubleField(grid, "可用库存", "AvaiStock_");
                    StringField col15 = new StringField(grid, "主供应商", "SupName_", 4);
                    AbstractField opera1 = new OperaField(grid).setShortName("");
                    opera1.setValue("内容");
                    opera1.setField("opera1");
                    opera1.createUrl((record, url) -> {
                        url.setSite("TFrmPartInfo.modify");
                        url.putParam("partCode", record.getString("Code_"));
                    });
                    // Each record gets a second grid line holding a blank cell and the remark.
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    new StringField(line1, "备注", "Remark_");

                    // These optional columns are handed to the column manager together with the
                    // settings stored under "TFrmPartInfo". The purchase price column is included
                    // only when it is shown.
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col9);
                    items.add(col10);
                    items.add(col11);
                    items.add(col12);
                    items.add(col13);
                    items.add(col15);
                    if (col14 != null)
                        items.add(col14);

                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmPartInfo", items, true);
                    // 如果备注为空，则不显示
                    grid.setBeforeOutput(line -> {
                        if (line.getFields().toString().contains("Remark_")) {
                            line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                        }
                    });
                    // Cell 0 of the second line is the blank placeholder, so the remark spans
                    // every remaining master column. The width is read after the column manager
                    // has run, so it uses the final master line.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }
                // The service may attach a notice in the head even on success, and it is shown
                // above the list.
                if (dataOut.head().exists("message")) {
                    jspPage.setMessage(dataOut.head().getString("message"));
                }

                // 加入快捷查询菜单
                {
                    UIToolbar toolbar = jspPage.getToolBar(this);
                    // 副功能
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName("商品图片维护");
                        url.setSite("TFrmPartImage");
                    }
                    {
                        UrlRecord url = section2.addUrl();
                        url.setName("标准成本查询");
                        url.setSite("TFrmProductCost");
                    }
                    {
                        section2.addUrl().setName("商品替换料维护").setSite("FrmPartReplace");
                    }
                    {
                        section2.addUrl().setName("表格自定义").setSite("TFrmPartInfo.setCustomGrid");
                    }
                    {
                        section2.addUrl().setName("销售类型排序").setSite("TFrmBatchPartSales.setSort");
                    }
                    plugin.forEach(impl -> {
                        impl.execute_UISheetUrl(section2);
                    });

                    // The service id and export key of this query feed all four barcode print
                    // links. The print actions therefore work on the current result set.
                    ExportFile export = new ExportFile(svr.id(), svr.getExportKey());// 其它功能
                    UISheetUrl section3 = new UISheetUrl(toolbar);
                    section3.setCaption("批次操作");
                    {
                        UrlRecord url = section3.addUrl();
                        url.setName("分类授权管控");
                        url.setSite("javascript:switchAction('TFrmPartInfo.moveCategory')");
                    }
                    {
                        UrlRecord url = section3.addUrl();
                        url.setName("修改商品类别");
                        url.setSite("javascript:switchAction('TFrmPartInfo.modifyPartClassify')");
                    }
                    {
                        boolean ismergePartCode = true;
                        for (TFrmPartInfo_executeImpl item : plugin) {
                            // The flag is overwritten by each plugin in turn. With no plugins the
                            // merge entry is shown; otherwise only the last plugin's answer
                            // decides.
                            ismergePartCode = item.execute_section3();
                        }

                        if (ismergePartCode) {
                            UrlRecord url = section3.addUrl();
                            url.setName("合并重复料号");
                            url.setSite("javascript:switchAction('TFrmPartInfo.mergeRepeatPartCode')");
                        }
                    }
                    plugin.forEach(impl -> {
                        impl.execute_attachMenu(section3);
                    });
                    {
                        UrlRecord url = section3.addUrl();
                        url.setName("停用料号");
                        // used=2 stops the selected parts and used=1 enables them. "2" is also the
                        // value the search form uses for 已停用.
                        url.setSite("javascript:switchAction('TFrmPartInfo.batchUpdatePartUsed?used=2')");
                    }
                    {
                        UrlRecord url = section3.addUrl();
                        url.setName("启用料号");
                        url.setSite("javascript:switchAction('TFrmPartInfo.batchUpdatePartUsed?used=1')");
                    }
                    {
                        UrlRecord url = section3.addUrl();
                        // Argument order differs between these two calls. maintainByServeice takes
                        // the export key first, while batchUpdatePart takes the service id first.
                        // Keep each order matching its script function.
                        url.setSite(String.format("javascript:maintainByServeice('%s','%s')", svr.getExportKey(), svr.id()));
                        url.setName("商品属性维护");
                    }
                    {
                        UrlRecord url = section3.addUrl();
                        url.setName("商品批次维护");
                        url.setSite(String.format("javascript:batchUpdatePart('%s','%s')", svr.id(), svr.getExportKey()));
                    }
                    // 导入打印
                    UISheetUrl section4 = new UISheetUrl(toolbar);
                    section4.setCaption("导入打印");
                    {
                        UrlRecord url = section4.addUrl();
                        url.setSite("TFrmPartInfo.importExcel");
                        url.setName("导入商品资料");
                        // Both import entries carry the current objType.
                        url.putParam("objType", objType);
                    }
                    {
                        UrlRecord url = section4.addUrl();
                        url.setSite("FrmImpMarqueClassify");
                        url.setName("批次导入型号子项");
                        url.putParam("objType", objType);
                    }
                    {
                        UrlRecord url = new UrlRecord();
                        // The third argument selects the barcode kind: idCode1 for internal codes,
                        // idCode2 for product codes, idCode3 for outer cartons, idCode4 for old
                        // codes.
                        url.setSite("javascript:print('%s','%s','idCode1');", export.getService(), export.getKey());
                        url.setName("打印内部条码");
                        section4.addUrl(url);
                    }
                    {
                        UrlRecord url = new UrlRecord();
                        url.setSite("javascript:print('%s','%s','idCode2');", export.getService(), export.getKey());
                        url.setName("打印商品条码");
                        section4.addUrl(url);
                    }
                    {
                        UrlRecord url = new UrlRecord();
                        url.setSite("javascript:print('%s','%s','idCode3');", export.getService(), export.getKey());
                        url.setName("打印外箱条码");
                        section4.addUrl(url);
                    }
                    {
                        UrlRecord url = new UrlRecord();
                        url.setSite("javascript:print('%s','%s','idCode4');", export.getService(), export.getKey());
                        url.setName("打印旧条码");
                        section4.addUrl(url);
                    }
                    // Syncing to the cloud warehouse is offered only when the CSM check passes.
                    if (ObvoroCommon.checkCsmVerify(this)) {
                        {
                            section3.addUrl().setName("同步选中商品至云仓").setSite("TFrmPartInfo.csmSyncPart")
                                    .putParam("Classify_", "1");
                        }
                    }

                    // The e-commerce tools appear only when the FrmLinkShop menu is available to
                    // this user.
                    if (CusMenus.isOrderMenu(this, "FrmLinkShop")) {
                        // 电商专用
                        UISheetUrl section = new UISheetUrl(toolbar);
                        section.setCaption("电商专用");
                        {
                            section.addUrl().setName("导入线上店铺商品编码")
                                    .setSite("TFrmPartInfo.importPartSyncExcel")
                                    .putParam("objType", objType);
                        }
                        {
                            section.addUrl().setName("导入线上店铺商品编码(新版)")
                                    .setSite("TFrmPartInfo2.importExcel");
                        }
                        {
                            section.addUrl().setName("线上店铺商品编码检查")
                                    .setSite("TFrmPartInfo.shopSyncManage");
                        }
                    }

                    UISheetExportUrl section5 = new UISheetExportUrl(toolbar);
                    {
                        UrlRecord url = section5.addUrl();
                        url.setName("导出到文件");
                        url.setSite("TFrmPartInfo.export");
                        url.putParam("service", svr.id());
                        url.putParam("exportKey", svr.getExportKey());
                    }

                    {
                        UrlRecord url = section5.addUrl();
                        url.setName("导出电商平台商品模版");
                        url.setSite("TFrmPartInfo.exportQimen");
                        url.putParam("service", svr.id());
                        url.putParam("exportKey", svr.getExportKey());
                    }
                }
            }

            {
                // The buffered message is shown once and then cleared, so it does not reappear on
                // the next load.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }
        return jspPage;
    }

    /**
     * Escapes the five HTML-special characters; null returns "". For example, a<b&"c" becomes
     * a&lt;b&amp;&quot;c&quot;.
     */
    private static String encodeHtml(String text) {
        if (text == null)
            return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }

}
