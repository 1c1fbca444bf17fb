/*
 * Serves a web page for searching products and setting the default storage location ("DefaultCW_")
 * of many products in one step. execute reads search conditions, asks the stock service for
 * matching rows, turns category rows into navigation links and shows the rest in a checkbox grid.
 * The footer button's script posts the ticked codes back to updatePartDefaultCW, which saves them
 * and redirects to execute. Both methods open a MemoryBuffer under the same user and form key, so
 * the "msg" written by the update is shown once by execute and then cleared. setCustomGrid edits
 * the saved column layout that execute loads on desktop clients.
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
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.UrlMenu;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UISpan;
import cn.cerc.ui.vcl.ext.UIGroupBox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import site.obvoro.common.core.other.ExternalUrl;
import site.obvoro.common.pdm.bo.Class1Record;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.bo.GridColumnsManager;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * Page form for batch storage-location maintenance, gated by the product-manage permission;
 * prototype scope gives each Spring lookup a fresh instance, so per-request state never leaks
 * between requests.
 */
@Component
@Scope("prototype")
@Webform(module = "Pdm", name = "商品储位维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
public class FrmBatchPartDefaultCW extends CustomForm {
    /**
     * Root product type code, used as the default objType and as the hidden PCode of the grid
     * form; at four characters it is too short to produce a "return to parent" link.
     */
    public static final String ObjPartType = "1003";

    /**
     * Builds the search form, queries the stock service and renders the grid; when the service
     * call fails only the page with its message is returned, with no grid or footer button.
     */
    @Override
    public IPage execute() throws Exception {

        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("商品储位维护");
        UIFooter footer = jspPage.getFooter();
        // The check-all control targets the id given to every row checkbox in the grid below.
        footer.setCheckAllTargetId("checkBoxName");

        // Each price-visibility option counts as shown unless it equals the hide ordinal of
        // TUserUPControl.
        int hide = TUserUPControl.upHide.ordinal();
        boolean showOutUP = ShowOutUP.val(this) != hide;
        boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
        boolean showBottomUP = ShowBottomUP.val(this) != hide;

        // The buffer is keyed by user and form name, so search values and messages survive the
        // redirect from updatePartDefaultCW; try-with-resources closes it when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBatchPartDefaultCW")) {
            // Stores the requested page number, defaulting to 1 when pageno is missing or not an
            // integer.
            buff.setValue("partInfoPage", Utils.strToIntDef(getRequest().getParameter("pageno"), 1));

            jspPage.addScriptFile("js/base/product/FrmBatchPartDefaultCW.js"); // 设置页面的js文件
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("clearNearHidden();");
                html.println("page_main();");
            }); // 在js文件加载完成后初始化
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            // Non-strict mode lets the form work with fields not declared as blocks; dataIn
            // carries the defaults set below.
            search.action("FrmBatchPartDefaultCW").buffer(buff).dataRow(dataIn).strict(false);

            // On phones the extra search blocks start hidden and a phone template is used; other
            // clients get an optional-display mode and the "_pc" template.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            // Defaults of "*" (all brands) and a 500-row limit apply until the request or buffer
            // supplies other values.
            dataIn.setValue("brand", "*")// 预设商品品牌为所有品牌
                    .setValue("maxRecord", 500);
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString("商品搜索", "searchText").autofocus(true), "maxRecord"));
            // 商品品牌查询条件
            search.addBlock(formStyle.getString("商品品牌", "brand").dialog(DialogConfig.showBrandDialog()).placeholder("请点击获取品牌"));
            // 商品类别查询条件
            search.addBlock(formStyle.getString("商品类别", "partClass").dialog(DialogConfig.showProductClassDialog()).placeholder("请点击选择大类").readonly(true));
            // 仓别查询条件，默认为所有仓别
            LinkedHashMap<String, String> CWCodeMap = new LinkedHashMap<>();
            // The first entry from getAllCW is the empty "all warehouses" code, so the exists
            // check sets CWCode to "" and later entries never overwrite it.
            List<CWCode_Recoder> CWCode_list = getAllCW();
            for (CWCode_Recoder list : CWCode_list) {
                CWCodeMap.put(list.getCode(), list.getName());
                if (!dataIn.exists("CWCode")) {
                    dataIn.setValue("CWCode", list.getCode());
                }
            }
            // display is applied to each optional block so phone users see only the search box,
            // brand and class by default.
            search.addBlock(formStyle.getString("分仓查询", "CWCode").toMap(CWCodeMap)).display(display);
            search.addBlock(formStyle.getString("销售类别", "SalesStatus").toMap("", "所有类别").toMap("0", "普通").toMap("1", "新品").toMap("2", "热销").toMap("3", "特价").toMap("4", "经典")).display(display);
            search.addBlock(formStyle.getString("商品状态", "used").toMap("", "未停用").toMap("2", "已停用")).display(display);
            search.addBlock(formStyle.getString("商品储位", "DefaultCW_")).display(display);
            search.addBlock(formStyle.getBoolean("库存不等于零", "stock")).display(display);
            search.addBlock(formStyle.getBoolean("商品下架", "lowerShelf")).display(display);
            search.addBlock(formStyle.getHiddenField("商品分类", "objType"));
            String objType_re = getRequest().getParameter("objType");
            // A blank or missing objType falls back to the root type; only a value that came with
            // the request is remembered in the buffer.
            if (objType_re == null || "".equals(objType_re.trim())) {
                dataIn.setValue("objType", ObjPartType);
            } else {
                dataIn.setValue("objType", objType_re);
                search.buffer().setValue("objType", objType_re);
            }
            search.loadConfig(this);

            // Fills the search row from the request, the buffer and the defaults above; every
            // value read below comes from this merged row.
            search.readAll(getRequest(), "submit");

            DataRow dataRow = search.dataRow();
            String brand = dataRow.getString("brand");
            // Category text is a "->" path; an empty value still splits into one empty element, so
            // Class1_ is then sent as "".
            String[] partClass = dataRow.getString("partClass").split("->");
            String CWCode = dataRow.getString("CWCode");
            String searchText = dataRow.getString("searchText");
            // An empty row limit falls back to 500, matching the default set on dataIn.
            int maxRecord = Utils.isEmpty(dataRow.getString("maxRecord")) ? 500 : dataRow.getInt("maxRecord");
            String stock = dataRow.getString("stock");
            String used = dataRow.getString("used");
            String DefaultCW_ = dataRow.getString("DefaultCW_");
            String objType = dataRow.getString("objType");
            //返回上级菜单
            UrlMenu urlParent = null;
            // A type code longer than four characters gets a link to its parent by dropping the
            // last four characters, e.g. "10030001" gives "1003".
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName("返回上级");
                urlParent.setUrl(String.format("TFrmBatchPartSales?objType=%s&submit=updateBuff", objType.substring(0, objType.length() - 4)));
            }

            String submit = getRequest().getParameter("submit");
            String pageno = getRequest().getParameter("pageno");

            DataRow head = new DataRow();
            head.setValue("MaxRecord_", maxRecord);
            head.setValue("ObjType_", objType);
            head.setValue("Classify_", -1);
            // Filters are sent only when the request carries submit or pageno; a bare first visit
            // instead asks for the top-level view through PartViewTop_.
            if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                if ("updateBuff".equals(submit)) {
                    buff.setValue("objType", objType);
                }
                // Only the "2" option (disabled products) is forwarded; the empty option means not
                // disabled and sends no filter.
                if (!"".equals(used) && "2".equals(used)) {
                    head.setValue("Used_", used);
                }
                // "*" and "" both mean no brand filter; the same rule applies to the warehouse
                // code.
                if (!"".equals(brand) && !"*".equals(brand)) {
                    head.setValue("Brand_", brand);
                }
                if (!"".equals(CWCode) && !"*".equals(CWCode)) {
                    head.setValue("CWCode_", CWCode);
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
                if (!"".equals(DefaultCW_)) {
                    head.setValue("DefaultCW_", DefaultCW_);
                }
                if (!"".equals(searchText)) {
                    head.setValue("SearchText_", searchText);
                }
                // Any non-empty value of the checkbox sends Stock_ as 0, which the service
                // receives as the stock condition.
                if (!"".equals(stock)) {
                    head.setValue("Stock_", 0);
                }
                if (dataRow.getBoolean("lowerShelf")) {
                    head.setValue("LowerShelf_", dataRow.getBoolean("lowerShelf"));
                }
                if (!"".equals(dataRow.getString("SalesStatus"))) {
                    head.setValue("SalesStatus_", dataRow.getString("SalesStatus"));
                }
            } else {
                head.setValue("PartViewTop_", true);
            }

            // Runs the stock download locally with the assembled head row; its dataOut holds both
            // category rows and product rows.
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            UIGroupBox levels = new UIGroupBox(jspPage.getContent());
            levels.setId("category");
            DataSet dataOut = svr.dataOut();
            // Rows flagged IsType_ become links to their sub-category and are deleted, so the grid
            // receives only product rows.
            while (dataOut.fetch()) {
                if (dataOut.getBoolean("IsType_")) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                    url.setUrl(String.format("TFrmBatchPartSales?objType=%s&submit=updateBuff", dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }
            if (urlParent != null) {
                levels.addComponent(urlParent);
            }
            // Rewinds the dataset after the fetch loop so the grid starts from the first remaining
            // row.
            dataOut.first();
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("PCode", ObjPartType);
            form2.addHidden("categoryTag", "part");

            DataGrid grid = jspPage.createGrid(form2, dataOut);
            AbstractField col0 = new StringField(grid, "选择", "checkbox", 3).setAlign("center").setShortName("");
            // Every row checkbox shares the name checkBoxName and carries the product code;
            // updatePartDefaultCW reads them as one multi-valued parameter.
            col0.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("Code_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
            StringField col2 = new StringField(grid, "商品类别", "Class1_", 6);

            // Joins the non-empty class levels with "-", e.g. Class1_ "A", Class2_ "B", empty
            // Class3_ gives "A-B".
            col2.createText((record, html) -> {
                String classText = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    classText += "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    classText += "-" + record.getString("Class3_");
                }
                html.print(classText);
            });
            col2.setRole("partClass");

            if ("141011".equals(getCorpNo())) {
                new StringField(grid, "商品编号", "Code_", 6);
            }

            //品名
            StringField col3 = new StringField(grid, "品名规格", "Code_", 12);
            col3.setShortName("");
            col3.createText((record, html) -> {
                String desc;
                // Description and spec are HTML-escaped before being written into the link text
                // and the grey spec span.
                desc = HtmlWriter.escape(record.getString("Desc_"));
                String partCode = record.getString("Code_");
                String spec = HtmlWriter.escape(record.getString("Spec_"));
                if (!"".equals(spec)) {
                    spec = String.format("<font style=\"color: #666666;\">%s</font>", spec);
                }


                // 建档日期判断
                Datetime appdate = dataOut.getDatetime("AppDate_");
                FastDate now = new FastDate();
                // 判断建档日期超过一年显示黑色、三个月到1年内显示深红、一个月到三个月显示红色、默认显示绿色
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

                // 淘宝网址图号显示
                String readmeUrl = record.getString("ReadmeUrl_");
                // When an external readme URL exists, an image link pointing to it is added before
                // the name.
                if (!"".equals(readmeUrl)) {
                    ExternalUrl externalUrl = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src='%s'></a>", externalUrl.getUrl(), ImageConfig.TAOBAO());
                }

                // 销售状态标识
                int salesStatus = record.getInt("SalesStatus_");
                UISpan img = null;
                // Values 1 to 4 get the same labels as the sales-type search options; 0 or
                // negative values get no span.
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

                // 商品名称
                UrlRecord partUrl = new UrlRecord();
                partUrl.setSite("PartInfo");
                partUrl.setName(desc);
                partUrl.putParam("code", partCode);
                partUrl.setTarget("_blank");
                html.print("<a href=\"%s\" target=\"%s\">%s%s</a> %s", partUrl.getUrl(), partUrl.getTarget(), img != null ? img.toString() : "", partUrl.getName(), spec);
            });
            new StringField(grid, "单位", "Unit_", 2).setAlign("center");

            //出厂价和批发价
            DoubleField col5 = null;
            DoubleField col6 = null;
            // Each price column is created only when its option is not hidden; the retail option
            // controls both the retail and member price columns.
            if (showBottomUP) {
                col5 = new DoubleField(grid, "出厂价", "OutUP_", 3);
            }
            if (showWholesaleUP) {
                col6 = new DoubleField(grid, "批发价", "OutUP2_", 3);
            }
            //零售价和会员价
            DoubleField col7 = null;
            DoubleField col8 = null;
            if (showOutUP) {
                col7 = new DoubleField(grid, "零售价", "ListUP_", 3);
                col8 = new DoubleField(grid, "会员价", "VipUP_", 3);
            }
            StringField col9 = new StringField(grid, "默认仓别", "CWCode_", 4);
            StringField col10 = new StringField(grid, "储位", "DefaultCW_", 4);
            //可用库存和当前库存
            new DoubleField(grid, "当前库存", "Stock_", 3);
            DoubleField col12 = new DoubleField(grid, "可用库存", "AvaiStock_");
            // Phone clients get a fixed multi-line card layout; the price fields passed here stay
            // null when their columns were not created.
            if (getClient().isPhone()) {
                grid.addLine().addItem(col0, it, col3);
                grid.addLine().addItem(col2).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col1).setTable(true);
                grid.addLine().addItem(col10).setTable(true);
            } else {
                // Desktop clients load the user's saved column layout under this form's name,
                // which setCustomGrid edits; the warehouse and available-stock fields are passed
                // to the manager in a separate list.
                List<AbstractField> items = new ArrayList<>();
                items.add(col9);
                items.add(col12);
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("FrmBatchPartDefaultCW", items, true);
            }

            // A message returned by the service in the dataset head is shown to the user.
            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }

            // Submit and pageno are passed through escapeJsString before being placed inside
            // quoted script arguments, so the button can send the current paging state back.
            footer.addButton("修改商品储位", String.format("javascript:updateDefaultCW('%s','%s','%s')", form2.getId(),
                    escapeJsString(submit), escapeJsString(pageno)));

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("颜色说明 绿色：小于一个月、红色：一至三个月、深红色：三个月至1年、黑色：大于一年");
            section1.addLine("售价范围和账面库存请按标准格式输入查询 起始范围 - 截止范围");
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("表格自定义").setSite("FrmBatchPartDefaultCW.setCustomGrid");

            // Shows a message left by updatePartDefaultCW and clears it, so it appears only once.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //增加商品大类查询
    public static List<Class1Record> getClass1(IHandle handle, String class1) throws WorkingException {
        List<Class1Record> items = new ArrayList<>();
        Class1Record item = new Class1Record("*", "所有大类");
        items.add(item);
        ServiceSign svr = AdminServices.SvrPartClass.GetNameList.callRemote(new CenterToken(handle));
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new Class1Record(ds.getString("Name_"), ds.getString("Name_"));
            if (ds.getString("Name_").equals(class1)) {
                item.setSelected(item.getCode().equals(class1));
            }
            items.add(item);
        }
        return items;
    }

    //设置默认储位
    public IPage updatePartDefaultCW() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmBatchPartDefaultCW")) {
            String[] items = getRequest().getParameterValues("checkBoxName");
            String defaultCW = getRequest().getParameter("defaultCW");
            // The location is checked before the selection, so with both missing only the
            // empty-location message is shown.
            if (null == defaultCW || "".equals(defaultCW)) {
                buff.setValue("msg", "商品储位不允许为空！");
                return new RedirectPage(this, "FrmBatchPartDefaultCW");
            }

            if (null == items || items.length == 0) {
                buff.setValue("msg", "请选择要修改储位的商品！");
                return new RedirectPage(this, "FrmBatchPartDefaultCW");
            } else {
                // Sends one row per selected product code, each carrying the same DefaultCW_
                // value, in a single service call.
                LocalService svr = new LocalService(this, StockServices.TAppPartStock.updatePartDefaultCW.id());
                DataSet dataIn = svr.dataIn();
                for (String partCode : items) {
                    dataIn.append();
                    dataIn.setValue("DefaultCW_", defaultCW);
                    dataIn.setValue("PartCode_", partCode);
                }
                if (!svr.exec()) {
                    buff.setValue("msg", svr.message());
                } else {
                    buff.setValue("msg", "批次设置商品储位成功！");
                }
                String submit = getRequest().getParameter("submit");
                String pageno = getRequest().getParameter("pageno");
                // A missing value arrives as the text "null" produced by escapeJsString; a present
                // submit returns to page 1, otherwise a present pageno returns to that page,
                // otherwise the plain page opens.
                if (!"null".equals(submit) && !"".equals(submit)) {
                    return new RedirectPage(this, "FrmBatchPartDefaultCW?pageno=1");
                } else if (!"null".equals(pageno) && !"".equals(pageno)) {
                    return new RedirectPage(this, String.format("FrmBatchPartDefaultCW?pageno=%s", pageno));
                } else {
                    return new RedirectPage(this, "FrmBatchPartDefaultCW");
                }
            }
        }
    }

    // 设置自定义表格
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("FrmBatchPartDefaultCW", "商品储位维护");
        page.setOwnerPage("FrmBatchPartDefaultCW");
        page.setAction("FrmBatchPartDefaultCW.setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Builds the warehouse options, first an empty code labelled as all warehouses, then one per
     * CWCode_ from the local service, used as code and label; a failed call throws
     * WorkingException.
     */
    private List<CWCode_Recoder> getAllCW() throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        CWCode_Recoder item = new CWCode_Recoder("", "所有仓别");
        items.add(item);
        ServiceSign svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
            // A returned row with an empty code is marked selected, matching the empty default of
            // the search form.
            if ("".equals(ds.getString("CWCode_"))) {
                item.setSelected("".equals(item.getCode()));
            }
            items.add(item);
        }
        return items;
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if (ch < 128 && Character.isLetterOrDigit(ch)) {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

    /**
     * Hands dispatch of the function id to the parent form's default handler.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
