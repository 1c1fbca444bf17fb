/*
 * Runs the product master-data pages of a web form. These are a searchable part list with category
 * navigation, pages to add, copy, edit, enable, stop, merge and reclassify parts, barcode
 * printing, Excel import and export, online-shop code mapping, and pushing selected parts to a
 * cloud warehouse. Most pages build a filter or data row from request fields, call a stock or PDM
 * service, and render the returned dataset into a grid or template form. Plugins join in through
 * the nested interfaces. State between requests lives in per-user MemoryBuffer entries: the main
 * buffer keeps the last object type, the list page number and a one-shot msg that action methods
 * set before redirecting back. Price columns and price inputs follow the user's price-visibility
 * options, and edits follow the base.product.manage permission.
 */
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
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.ExpendField;
import cn.cerc.ui.fields.OptionField;
import java.util.Objects;
import java.util.Optional;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.csm.entity.CsmAccessEntity;
import site.obvoro.common.pdm.entity.PartinfoExtendEntity;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UISheetHelp;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.FormQuery;
import cn.cerc.mis.core.RedirectPage;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.entity.PartSyncInfoEntity;
import site.obvoro.common.pdm.PdmServices;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.ui.vcl.UIDiv;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.options.corp.AllowDiyPartCode;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.pdm.bo.Class1Record;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.ui.ssr.core.SsrBlock;
import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.options.corp.EnableSyncERP;
import site.obvoro.common.admin.options.corp.SafetyStockSynPartStock;
import site.obvoro.common.core.entity.ObjectTypeEntity;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.pdm.entity.PartInfoRecord;
import site.obvoro.common.pdm.bo.PartClassList;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.page.JspPageDialog;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.bo.PartNotFindException;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.print.ExportPdf;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.itextpdf.text.DocumentException;
import java.io.IOException;
import java.util.Arrays;
import site.obvoro.common.CsmCommonTools;
import site.obvoro.common.admin.CenterToken;
import site.obvoro.common.core.entity.LinkShopInfoEntity;
import site.obvoro.common.csm.queue.QueueSyncPart;
import site.obvoro.common.pdm.bo.CustomGridPage;
import site.obvoro.common.pdm.entity.PartinfoEntity;
import site.obvoro.common.scm.ScmServices;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.page.ResultMessage;
import java.util.stream.Collectors;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.ui.parts.UIFormVertical;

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
     * Plugin hooks for the list page. execute loads every registered implementation once and calls
     * them at fixed points: adding search blocks before the form reads the request, adding side
     * links, deciding whether the merge link appears, and adding links to the batch-operation
     * section.
     */
    public interface TFrmPartInfo_executeImpl extends PluginsImpl {

        /**
         * Called after every built-in search block has been added and before loadConfig and
         * readAll. Blocks added here are therefore read from the request and the buffer in the
         * same pass as the built-in ones.
         */
        public void execute_addParam(VuiForm search, SsrFormStyleDefault style);

        /**
         * Called once the five built-in side-function links exist, so any links a plugin adds
         * follow them in the same toolbar section.
         */
        public void execute_UISheetUrl(UISheetUrl sheetUrl);

        /**
         * The answer decides whether the merge-duplicates link is added to the batch section. The
         * loop in execute shows how the answers of several plugins combine.
         */
        public boolean execute_section3();

        /**
         * Called after the merge link and before the stop and enable links, so plugin links sit in
         * the middle of the batch-operation section.
         */
        public void execute_attachMenu(UISheetUrl sheetUrl);
    }

    /**
     * Used by the redirect helpers to log a form result that lacks the redirect: prefix before it
     * is used as a target anyway.
     */
    private static final Logger log = LoggerFactory.getLogger(TFrmPartInfo.class);
    /**
     * Default object type used when neither the request nor the user's buffer supplies one. It is
     * also written into the PCode hidden field of the list form.
     */
    public static final String ObjPartType = "1003";

    /**
     * Builds the main product list. It reads the search conditions and calls the stock download
     * service once. Category rows from the result become navigation links, and part rows become a
     * phone card list or a desktop grid. Toolbar menus are then added, and their export and print
     * links reuse that call's service id and export key.
     */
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
        // The classify parameter picks what appendBySelf creates: 0 gives an ordinary part and 1 a
        // model. appendBySelf also treats 2 as a child item of a model.
        footer.addButton("增加商品", "TFrmPartInfo.appendBySelf?classify=0");
        footer.addButton("增加型号", "TFrmPartInfo.appendBySelf?classify=1");
        // Ties the footer select-all box to the checkboxes named checkBoxName. Batch actions such
        // as batchUpdatePartUsed, modifyPartClassify and mergeRepeatPartCode read that same name
        // with getParameterValues.
        footer.setCheckAllTargetId("checkBoxName");

        // 读取权限
        int hide = TUserUPControl.upHide.ordinal();
        // Each price column is shown unless the user's option equals the hidden ordinal, so every
        // other level counts as visible on this page. appendBySelf and modify use a stricter rule
        // and require the read-write level before a price can be entered.
        boolean showOutUP = ShowOutUP.val(this) != hide;
        boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
        boolean showBottomUP = ShowBottomUP.val(this) != hide;
        boolean showInUP = ShowInUP.val(this) != hide;
        // The buffer is keyed by user code and the form name. objType, the page number and msg
        // therefore survive between requests, and the action methods that redirect back here share
        // them.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {

            // 记录页码方便重新载入时定位
            buff.setValue("partInfoPage", Utils.strToIntDef(getRequest().getParameter("pageno"), 1));

            jspPage.addScriptFile("js/base/product/TFrmPartInfo.js");
            // These calls run functions from the script file loaded just above once the page
            // opens. The last call names the three search inputs whose text is selected on focus.
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("page_main();");
                html.println("setFocusSelect('searchText,desc,spec');");
            });

            // Object type remembered from an earlier visit. It becomes the search form's default
            // unless the request supplies another one further down.
            String objType = buff.getString("objType");

            // 查询条件
            {
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow searchData = new DataRow();
                // Falls back to ObjPartType, so the head sent to the service always carries an
                // object type even on a first visit.
                searchData.setValue("objType", Utils.isEmpty(objType) ? ObjPartType : objType);
                search.action("TFrmPartInfo").strict(false);
                search.dataRow(searchData);
                search.buffer(buff);
                SsrFormStyleDefault style = search.defaultStyle();

                // 根据设备选择查询模板
                int display;
                // Phones get a compact template with the optional blocks hidden by default. Other
                // clients get a template where the user chooses which optional blocks to show.
                if (isPhone()) {
                    display = ViewDisplay.默认隐藏.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search");
                } else {
                    display = ViewDisplay.选择显示.ordinal();
                    search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
                }

                // Free-text search paired with the record-limit field. Autofocus places the cursor
                // here when the page opens.
                search.addBlock(style.getSearchTextButton().field("searchText").maxRecord("maxRecord").autofocus(true));
                search.addBlock(style.getString("品名搜索", "desc").expand(true)).display(display);
                search.addBlock(style.getString("规格搜索", "spec").expand(true)).display(display);
                search.addBlock(style.getString("商品品牌", "brand")
                        .dialog(DialogConfig.showBrandDialog()).placeholder("请点击获取品牌")).display(display);
                search.addBlock(style.getString("商品类别", "partClass").dialog("showProductClassDialog", "", "true")
                        .placeholder("请点击选择大类").readonly(true)).display(display);

                // getAllCW starts with an entry whose code is empty, labelled for all warehouses.
                // Both option lists below therefore let the user leave the warehouse filter off,
                // and an empty code is skipped when the head is built.
                List<CWCode_Recoder> stockCWList = getAllCW("");
                Map<String, String> fdCWMap = new HashMap<>();
                Map<String, String> fdWHMap = new HashMap<>();
                // Both maps receive identical entries because getAllCW uses each warehouse code as
                // its own display name.
                stockCWList.forEach(cw -> {
                    fdCWMap.put(cw.getCode(), cw.getName());
                    fdWHMap.put(cw.getCode(), cw.getName());
                });
                search.addBlock(style.getString("分仓查询", "CWCode").toMap(fdCWMap)).display(display);
                search.addBlock(style.getString("默认仓别", "WHCode").toMap(fdWHMap)).display(display);
                search.addBlock(style.getString("商品进价", "inUP")).display(display);
                search.addBlock(style.getString("售价范围", "listUP").placeholder("起始售价 - 截止售价")).display(display);
                // The empty value means no image filter. The values 0 and 1 are forwarded as
                // FileNum_ when chosen.
                search.addBlock(style.getString("商品图片", "fileNum")
                        .toMap("", "所有商品").toMap("0", "无图片").toMap("1", "有图片")).display(display);
                search.addBlock(style.getString("型号类别", "Assortment")
                        .toMap("", "请选择").toMap("0", "普通").toMap("1", "型号").toMap("2", "子项")).display(display);
                search.addBlock(style.getString("销售类别", "SalesStatus")
                        .toMap("", "所有类别").toMap("0", "普通").toMap("1", "新品").toMap("2", "热销")
                        .toMap("3", "特价").toMap("4", "经典")).display(display);

                // Seeds the record limit before readAll runs, so 500 shows in the form unless the
                // request or buffer carries another value.
                searchData.setValue("maxRecord", 500);
                search.addBlock(style.getBoolean("库存不等于零", "stock")).display(display);
                search.addBlock(style.getBoolean("商品下架", "lowerShelf")).display(display);
                search.addBlock(style.getString("商品状态", "used").toMap("", "未停用").toMap("2", "已停用"))
                        .display(display);

                // Blocks tagged option 2 form the secondary group of conditions. The pattern
                // expects six digits, four for the year and two for the month, matching the yyyyMM
                // placeholder.
                search.addBlock(style.getString("上市年月", "pushMonth").dialog(DialogConfig.showYMDialog())
                        .placeholder("yyyyMM").patten("\\d{4}\\d{2}")).option("option", "2");
                search.addBlock(style.getString("账面库存", "rangeStock").placeholder("起始库存 ~ 截止库存"))
                        .option("option", "2");
                search.addBlock(style.getString("批发范围", "outUP2").placeholder("起始批发 ~ 截止批发")).option("option",
                        "2");

                // A non-blank objType in the request overrides the buffered value and is saved for
                // later visits. The category links built below send such a value together with
                // submit=updateBuff.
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

                // The supplier code is picked through the supplier dialog. The block is hidden by
                // default on both device types.
                search.addBlock(style.getCodeName("主供应商", "supCode", DialogConfig.showSupDialog()))
                        .display(ViewDisplay.默认隐藏.ordinal());

                // 让插件处理查询条件
                plugin.forEach(p -> p.execute_addParam(search, style));


                // Configuration is loaded before the request is read. readAll then fills
                // searchData with the submitted values on top of the defaults set above.
                search.loadConfig(this);
                search.readAll(getRequest(), "submit", "search");
                String desc = searchData.getString("desc");
                String spec = searchData.getString("spec");
                String brand = searchData.getString("brand");
                // The category dialog returns levels joined by ->, so A->B->C becomes Class1_ A,
                // Class2_ B and Class3_ C. An empty value still splits into one empty element.
                String[] partClass = searchData.getString("partClass").split("->");
                String searchText = searchData.getString("searchText");
                String cwCode = searchData.getString("CWCode");
                String whCode = searchData.getString("WHCode");
                String inUP = searchData.getString("inUP");
                // A missing or zero limit becomes 500, the same value seeded into the form above.
                int maxRecord = searchData.getInt("maxRecord") == 0 ? 500 : searchData.getInt("maxRecord");
                String stock = searchData.getString("stock");
                String used = searchData.getString("used");
                String pushMonth = searchData.getString("pushMonth");
                // objType now holds the value the form settled on, taken from the request, the
                // buffer or the default.
                objType = searchData.getString("objType");
                String appDateFrom = searchData.getString("appDateFrom");
                String appDateTo = searchData.getString("appDateTo");
                String updateDateFrom = searchData.getString("updateDateFrom");
                String updateDateTo = searchData.getString("updateDateTo");
                String supCode = searchData.getString("supCode");

                UrlMenu urlParent = null;
                {
                    // The back link drops the last four characters of the current object type to
                    // reach the parent level, so ABCD1234 leads to ABCD. Codes of four characters
                    // or fewer get no back link.
                    if (!"".equals(objType) && objType.length() > 4) {
                        urlParent = new UrlMenu(null);
                        urlParent.setName("返回上级");
                        urlParent.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff", objType.substring(0, objType.length() - 4)));
                    }
                }

                // Either parameter counts as a real query. Without both, the page treats the visit
                // as the first one and asks only for parts marked to show on top.
                String submit = getRequest().getParameter("submit");
                String pageno = getRequest().getParameter("pageno");
                DataRow head = new DataRow();
                head.setValue("MaxRecord_", maxRecord);
                head.setValue("ObjType_", objType);
                if ((submit != null && !"".equals(submit)) || (pageno != null && !"".equals(pageno))) {
                    // updateBuff is the submit value of the category links, so following one also
                    // remembers the chosen category in the buffer.
                    if ("updateBuff".equals(submit)) {
                        buff.setValue(objTypeField, objType);
                    }

                    head.setValue("Desc_", desc);
                    head.setValue("Spec_", spec);
                    // Only the stopped value 2 is sent. The empty option, labelled as not stopped,
                    // sends no Used_ at all.
                    if (!"".equals(used) && "2".equals(used)) {
                        head.setValue("Used_", used);
                    }

                    // An asterisk is treated like an empty brand and adds no filter. The warehouse
                    // codes below follow the same rule.
                    if (!"".equals(brand) && !"*".equals(brand)) {
                        head.setValue("Brand_", brand);
                    }

                    // Because the split always yields at least one element, Class1_ is set on
                    // every submitted search, to the empty string when no category was chosen.
                    if (partClass.length > 0) {
                        head.setValue("Class1_", partClass[0]);
                    }

                    if (partClass.length > 1) {
                        head.setValue("Class2_", partClass[1]);
                    }

                    if (partClass.length > 2) {
                        head.setValue("Class3_", partClass[2]);
                    }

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

                    // Price range text such as 10 - 20 splits on the hyphen into From 10 and To
                    // 20. A single number gives one element, and then no range is sent.
                    String[] list = searchData.getString("listUP").trim().split("-");
                    if (list.length > 1) {
                        head.setValue("ListUP_From", list[0].trim());
                        head.setValue("ListUP_To", list[1].trim());
                    }

                    // The stock and wholesale ranges split on a tilde instead, matching their
                    // placeholders: 5 ~ 50 gives From 5 and To 50.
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

                    // Any value of the checkbox sends Stock_ 0 to the service as the marker for
                    // stock not equal to zero.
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

                    // LowerShelf_ is sent only when the box is checked. An unchecked box adds no
                    // filter at all rather than asking for parts still on the shelf.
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
                        head.setValue("Assortment", searchData.getString("Assortment"));
                    }

                    // These three use hasValue, so they are forwarded whenever searchData holds
                    // them. isCodeOrder has no block added in this method.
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
                    // PartViewTop_ asks the service only for parts marked to show on top.
                    head.setValue("PartViewTop_", true);
                }

                // One service call returns both category rows and part rows. Its id and export key
                // are reused later by the export, print and maintenance links to refer to this
                // result.
                ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
                // On failure the page is returned with only the header, the footer and the
                // message.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.dataOut().message());
                    return jspPage;
                }

                // 生成品类
                UIGroupBox levels = new UIGroupBox(jspPage.getContent());
                levels.setId("category");
                DataSet dataOut = svr.dataOut();
                // Rows flagged IsType_ are categories. Each one becomes a link that reopens this
                // page at that object type and is then deleted, so only part rows reach the list
                // below.
                while (dataOut.fetch()) {
                    if (dataOut.getBoolean("IsType_")) {
                        UrlMenu url = new UrlMenu(levels);
                        url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                        url.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff", dataOut.getString("Code_")));
                        url.setCssStyle("padding-right:1.5em;");
                        // Deleting inside the fetch loop is how category rows are removed. The
                        // cursor is moved back to the first row after the loop.
                        dataOut.delete();
                    }
                }
                if (urlParent != null) {
                    levels.addComponent(urlParent);
                }
                dataOut.first();// 重新指向第一行

                // 商品档案
                UIForm form2 = new UIForm(jspPage.getContent());
                form2.setId("form2");
                // Hidden fields travel with form2 when its checked boxes are posted to a batch
                // action; PCode carries the default object type.
                form2.addHidden("PCode", ObjPartType);
                form2.addHidden("categoryTag", "part");
                form2.addHidden("type", "");
                form2.addHidden("code", "");
                form2.addHidden("class", "");
                form2.addHidden("service", "");
                form2.addHidden("exportKey", "");
                // Phones get a card layout built from VuiChunk blocks. Other clients get a
                // DataGrid whose optional columns follow the user's saved layout.
                if (getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(form2);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkStyle2 = new SsrChunkStyleCommon();

                    VuiBlock310101 block8 = new VuiBlock310101(chunk);
                    // The checkbox value is the part code, which the batch actions read back from
                    // checkBoxName.
                    block8.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("Code_")));
                    block8.slot2(chunkStyle.getOpera(() -> {
                        UrlRecord url = new UrlRecord();
                        url.setSite("TFrmPartInfo.modify");
                        url.putParam("partCode", dataOut.getString("Code_"));
                        return url.getUrl();
                    }));
                    // Builds the name cell from several parts in order: an age badge, an optional
                    // shop-link icon, then a link to the part page containing the shelf, sales and
                    // model tags, the escaped name and the escaped spec.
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
                        // Days since the record was created choose the badge. Up to 30 days gives
                        // oneMonth, 31 to 89 gives threeMonth, 90 to 364 gives overThreeMonth, and
                        // 365 or more gives overOneYear. For example, 45 days gives threeMonth.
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
                        String readmeUrl = dataOut.getString("ReadmeUrl_");
                        // An empty ReadmeUrl_ means the part has no shop link, so no icon is
                        // shown.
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

                        // Sales status 1 to 4 maps to a tag text. A status of 0 or less gives no
                        // tag, and a value above 4 creates the span without text.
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
                        // Classify_ 1 marks a model and 2 a child item. Ordinary parts, with 0,
                        // get no tag.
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
                        // The name is escaped here. The spec was escaped when it was wrapped in
                        // the font tag, so each part of the output is encoded once.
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

                    // Each price row is added only when that price is visible. For models,
                    // Classify_ 1, the raw stored string is shown. Other rows are formatted with
                    // the pattern #.####, so 12.5000 shows as 12.5.
                    if (showInUP) {
                        VuiBlock2101 block31 = new VuiBlock2101(chunk);
                        block31.slot0(chunkStyle2.getCustomRowString("进货价", "InUP_", () -> {
                            if (dataOut.getInt("Classify_") == 1) {
                                return dataOut.getString("InUP_");
                            } else {
                                return Utils.formatFloat("#.####", dataOut.getDouble("InUP_"));
                            }
                        }));
                    }
                    // Factory and wholesale prices share one row when both are visible. If the
                    // factory price is hidden, the else branch gives wholesale a row of its own.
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
                    // The columns created here are the defaults. Some of them are then handed to
                    // GridColumnsManager as user-configurable columns.
                    DataGrid grid = jspPage.createGrid(form2, dataOut);
                    AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
                    // Uses the same checkbox name as the phone layout, with the part code as the
                    // value.
                    select.createText((rs, html) -> html.print("<input type=\"checkbox\" " +
                            "id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>", rs.getString("Code_")));
                    // 序号
                    new ItField(grid);

                    new StringField(grid, "品牌", "Brand_", 4);
                    AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
                    // Joins the non-empty class levels with hyphens. A, B and C give A-B-C, and A
                    // with empty middle and series gives just A.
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
                    // Produces the same markup as the phone name cell, printed straight to the
                    // grid's HTML writer. The only difference is that the shop link is written
                    // with println.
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
                    // Shows EnDesc_ alone, or EnDesc_ and EnSpec_ joined by a full-width comma
                    // when an English spec exists.
                    col13.createText((record, html) -> {
                        if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                            html.print(encodeHtml(record.getString("EnDesc_") + "，" + record.getString("EnSpec_")));
                        } else {
                            html.print(encodeHtml(record.getString("EnDesc_")));
                        }
                    });
                    AbstractField col14 = null;
                    // Price columns are created only when visible, so their variables stay null
                    // otherwise. Of the prices, only the purchase column joins the configurable
                    // list, and only when it was created.
                    if (showInUP) {
                        col14 = new StringField(grid, "进货价", "InUP_", 3).setAlign("right");
                        col14.createText((record, html) -> {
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
                        // Retail and member prices use DoubleField but replace its text with the
                        // same model-aware formatting as the string price columns.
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
                    // Opens the edit page for the row's part through the partCode parameter.
                    AbstractField opera1 = new OperaField(grid).setShortName("");
                    opera1.setValue("内容");
                    opera1.setField("opera1");
                    opera1.createUrl((record, url) -> {
                        url.setSite("TFrmPartInfo.modify");
                        url.putParam("partCode", record.getString("Code_"));
                    });
                    // The second grid line holds the remark under each part. Its first cell is a
                    // blank spacer.
                    AbstractGridLine line1 = grid.getLine(1);
                    new StringField(line1, "", "blank");
                    new StringField(line1, "备注", "Remark_");

                    // These columns are passed to GridColumnsManager, which loads the layout saved
                    // under the name TFrmPartInfo. setCustomGrid opens CustomGridPage with that
                    // same owner page name.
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
                        // Only the line whose fields include Remark_ is affected, so the master
                        // line always prints. The remark line prints only when the row has a
                        // remark.
                        if (line.getFields().toString().contains("Remark_")) {
                            line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                        }
                    });
                    // The remark cell spans every master column except the one used by the blank
                    // spacer, so 12 master fields give a span of 11. The count is taken after the
                    // saved layout is loaded.
                    line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);
                }
                // A message placed in the result head by the service is shown above the list.
                if (dataOut.head().exists("message")) {
                    jspPage.setMessage(dataOut.head().getString("message"));
                }

                // 加入快捷查询菜单
                {
                    // Side links come first, then batch operations, import and print, the optional
                    // cloud-warehouse and online-shop entries, and finally the export links.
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
                    // Plugins add their own side links after the built-in ones.
                    plugin.forEach(impl -> {
                        impl.execute_UISheetUrl(section2);
                    });

                    // ExportFile pairs this call's service id with its export key. The print links
                    // below pass both values so printing works on the same result set.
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
                        // Starts as true, so the link shows when no plugin is registered. Each
                        // plugin's answer replaces the previous one, so only the last plugin in
                        // the list decides.
                        boolean ismergePartCode = true;
                        for (TFrmPartInfo_executeImpl item : plugin) {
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
                        // This link and the next post form2 to batchUpdatePartUsed, with used 2 to
                        // stop and used 1 to enable the checked parts.
                        UrlRecord url = section3.addUrl();
                        url.setName("停用料号");
                        url.setSite("javascript:switchAction('TFrmPartInfo.batchUpdatePartUsed?used=2')");
                    }
                    {
                        UrlRecord url = section3.addUrl();
                        url.setName("启用料号");
                        url.setSite("javascript:switchAction('TFrmPartInfo.batchUpdatePartUsed?used=1')");
                    }
                    {
                        UrlRecord url = section3.addUrl();
                        // The page function receives the export key and the service id. The next
                        // link passes the same two values in the opposite order.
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
                        // Passes the object type currently being viewed as the objType parameter
                        // of the import page.
                        UrlRecord url = section4.addUrl();
                        url.setSite("TFrmPartInfo.importExcel");
                        url.setName("导入商品资料");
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
                        // Each print link passes a type code from idCode1 to idCode4. sendPrint
                        // and printBarCodePDF map these codes to report classes and PDF templates.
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
                    // The cloud-warehouse link appears only when the check for the current
                    // corporation passes. It opens csmSyncPart with Classify_ 1.
                    if (ObvoroCommon.checkCsmVerify(this)) {
                        {
                            section3.addUrl().setName("同步选中商品至云仓").setSite("TFrmPartInfo.csmSyncPart")
                                    .putParam("Classify_", "1");
                        }
                    }

                    // The online-shop section appears only when CusMenus reports FrmLinkShop as an
                    // ordered menu for this user.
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

                    // Both export links carry the service id and export key of this result, and
                    // export and exportQimen queue the work under those function codes.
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
                // Shows and then clears a message left in the buffer by an action that redirected
                // here, so the message appears only once.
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

    /**
     * Gives the same output as encodeHtml, with null becoming the empty string. Java picks this
     * overload for String arguments; the Object overload further down handles other types and
     * returns null for null.
     */
    private static String escapeHtml(String text) {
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

    /*
     * 商品同步至云仓
     * */
    public IPage csmSyncPart() throws WorkingException, DataQueryException {
        // 新建一个表单
        UICustomPage jspPage = new UICustomPage(this);

        // 表头设置
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("同步选中商品至云仓");

        // 页底设置
        UIFooter footer = jspPage.getFooter();
        // Both buttons open the cloud-warehouse dialog and then post form2 with the chosen row to
        // syncPartToCsm. They differ only in caption.
        footer.addButton("同步商品",
                "javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmPartInfo.syncPartToCsm','form2',row));");
        footer.addButton("修改商品",
                "javascript:showCsmCorpNoDialog('',(row)=>submitFinish('TFrmPartInfo.syncPartToCsm','form2',row));");
        // 设置全选按钮
        footer.setCheckAllTargetId("checkBoxName");

        // 当前登陆客户的配置
        int hide = TUserUPControl.upHide.ordinal();
        // Unlike execute, purchase-price visibility is not read because this grid has no
        // purchase-price column.
        boolean showOutUP = ShowOutUP.val(this) != hide;
        boolean showWholesaleUP = ShowWholesaleUP.val(this) != hide;
        boolean showBottomUP = ShowBottomUP.val(this) != hide;

        // 定义缓存map: formId + cacheId
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            // 缓存分页信息
            buff.setValue("partInfoPage", Utils.strToIntDef(this.getRequest().getParameter("pageno"), 1));

            // 页头基本设置
            jspPage.addScriptFile("js/base/product/TFrmPartInfo.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("trPosition();");
                html.println("page_main();");
                html.println("setFocusSelect('searchText,desc,spec');");
            });

            // The search form is backed by the same buffer as execute, under the key TFrmPartInfo.
            UIFormHorizontal search = jspPage.createSearch(buff);
            // Classify_=1 in the action matches the toolbar link in execute, so repeated searches
            // keep the parameter.
            search.setAction("TFrmPartInfo.csmSyncPart?Classify_=1");

            // 云仓企业
            CodeNameField fdCsm = new CodeNameField(search, "云仓企业", "csmCorpNo");
            fdCsm.setPlaceholder("请点击选择云仓企业");
            // A corporation must be chosen to see any rows. Without one, the method clears the
            // data and asks the user to pick one.
            fdCsm.setReadonly(true).setShowStar(true);
            fdCsm.setDialog("showCsmCorpNoDialog");

            // 商品搜索
            StringField fdSearchText = new StringField(search, "商品搜索", "searchText");
            fdSearchText.setAutofocus(true);
            StringField fdDesc = new StringField(search, "品名搜索", "desc");
            StringField fdSpec = new StringField(search, "规格搜索", "spec");
            // 品牌选择
            StringField fdBrand = new StringField(search, "商品品牌", "brand");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击获取品牌");

            // 商品大类
            StringField fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            fdPartClass.setDialog("showProductClassDialog");
            // 盘点仓
            OptionField fdCWCode = new OptionField(search, "分仓查询", "CWCode");
            List<CWCode_Recoder> stockCWList = getAllCW("");
            stockCWList.forEach(item -> {
                fdCWCode.put(item.getCode(), item.getName());
            });

            // 默认仓
            OptionField fdWHCode = new OptionField(search, "默认仓别", "WHCode");
            stockCWList.forEach(item -> {
                fdWHCode.put(item.getCode(), item.getName());
            });

            StringField fdInUP = new StringField(search, "商品进价", "inUP");
            // 售价范围
            StringField fdListUP = new StringField(search, "售价范围", "listUP");
            fdListUP.setPlaceholder("起始售价 - 截止售价");

            OptionField fdFileNum = new OptionField(search, "商品图片", "fileNum");
            fdFileNum.put("", "所有商品");
            fdFileNum.put("0", "无图片");
            fdFileNum.put("1", "有图片");

            OptionField fdAssortment = new OptionField(search, "型号类别", "Assortment");
            fdAssortment.put("", "请选择");
            fdAssortment.put("0", "普通");
            fdAssortment.put("1", "型号");

            OptionField fdSalesStatus = new OptionField(search, "销售类别", "SalesStatus");
            fdSalesStatus.put("", "所有类别");
            fdSalesStatus.put("0", "普通");
            fdSalesStatus.put("1", "新品");
            fdSalesStatus.put("2", "热销");
            fdSalesStatus.put("3", "特价");
            fdSalesStatus.put("4", "经典");

            StringField fdMaxRecord = new StringField(search, "载入笔数", "maxRecord");
            // Seeds 500 records before readAll. getInt(500) below also falls back to 500 when the
            // field is empty.
            search.current().setValue(fdMaxRecord.getField(), 500);

            OptionField fdSynced = new OptionField(search, "同步状态", "Synced");
            fdSynced.put("", "全部");
            fdSynced.put("1", "已同步");
            fdSynced.put("2", "未同步");
            // Defaults to 2, parts not yet synced. The value reaches the remote check through the
            // head of the local result.
            search.current().setValue(fdSynced.getField(), "2");

            BooleanField fdStock = new BooleanField(search, "库存不等于零", "stock");

            // Fields added to the expander form the secondary conditions, shown under the 其他条件
            // heading.
            new ExpendField(search, "其他条件", "other");
            OptionField fdUsed = new OptionField(search.getExpender(), "商品状态", "used");
            fdUsed.put("", "未停用");
            fdUsed.put("2", "已停用");

            // 商品下架
            BooleanField fdLowerShelf = new BooleanField(search.getExpender(), "商品下架", "lowerShelf");

            // 上市年月
            StringField fdPushMonth = new StringField(search.getExpender(), "上市年月", "pushMonth");
            fdPushMonth.setPlaceholder("yyyyMM");
            fdPushMonth.setPattern("\\d{4}\\d{2}");
            fdPushMonth.setDialog(DialogConfig.showYMDialog());

            // 查询账面库存范围
            StringField fdRangeStock = new StringField(search.getExpender(), "账面库存", "rangeStock");
            fdRangeStock.setPlaceholder("起始库存 ~ 截止库存");

            // 查询批发价范围
            StringField fdOutUP2 = new StringField(search.getExpender(), "批发范围", "outUP2");
            fdOutUP2.setPlaceholder("起始批发 ~ 截止批发");

            // 增加商品分类查询条件
            StringField fdObjType = new StringField(search, "商品分类", "objType");

            fdObjType.setHidden(true);

            // Follows the same objType rule as execute: a non-blank request value is used and
            // saved to the buffer, and otherwise only the form gets the literal default.
            String objType_re = this.getRequest().getParameter(fdObjType.getField());
            if (objType_re == null || "".equals(objType_re.trim())) {
                // 赋默认值
                search.current().setValue(fdObjType.getField(), "1003");
            } else {
                search.current().setValue(fdObjType.getField(), objType_re);
                search.getBuffer().setValue(fdObjType.getField(), objType_re);
            }

            // 建档日期区间
            StringField fdAppDateFrom = new StringField(search.getExpender(), "建档起始", "appDateFrom");
            fdAppDateFrom.setPlaceholder("yyyy-MM-dd");
            fdAppDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdAppDateFrom.setDialog(DialogConfig.showDateDialog());

            StringField fdAppDateTo = new StringField(search.getExpender(), "建档截止", "appDateTo");
            fdAppDateTo.setPlaceholder("yyyy-MM-dd");
            fdAppDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdAppDateTo.setDialog(DialogConfig.showDateDialog());
            // 更新日期区间
            StringField fdUpdateDateFrom = new StringField(search.getExpender(), "更新起始", "updateDateFrom");
            fdUpdateDateFrom.setPlaceholder("yyyy-MM-dd");
            fdUpdateDateFrom.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdUpdateDateFrom.setDialog(DialogConfig.showDateDialog());

            StringField fdUpdateDateTo = new StringField(search.getExpender(), "更新截止", "updateDateTo");
            fdUpdateDateTo.setPlaceholder("yyyy-MM-dd");
            fdUpdateDateTo.setPattern("\\d{4}-\\d{2}-\\d{2}");
            fdUpdateDateTo.setDialog(DialogConfig.showDateDialog());

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // 读取输入参数
            search.readAll();

            // 输出参数及默认值
            String desc = fdDesc.getString();   //品名搜索
            String spec = fdSpec.getString();   //规格搜索
            String brand = fdBrand.getString(); //商品品牌
            String[] partClass = fdPartClass.getString().split("->"); //商品大类
            String searchText = fdSearchText.getString();  //商品关键字搜索
            String cwCode = fdCWCode.getString();  //盘点仓库分仓
            String whCode = fdWHCode.getString(); //默认仓别
            String inUP = fdInUP.getString();  //商品进价
            int maxRecord = fdMaxRecord.getInt(500);    //搜索笔数
            String stock = fdStock.getString(); //库存筛选标记
            String used = fdUsed.getString(); //是否停用
            String pushMonth = fdPushMonth.getString(); //上市年月
            String objType = fdObjType.getString();//商品分类
            String appDateFrom = fdAppDateFrom.getString();
            String appDateTo = fdAppDateTo.getString();
            String updateDateFrom = fdUpdateDateFrom.getString();
            String updateDateTo = fdUpdateDateTo.getString();
            // Reads the chosen cloud-warehouse corporation, which is empty when none was picked.
            String csmCorpNo = Objects.nonNull(fdCsm) ? fdCsm.getString() : "";
            // 同步状态
            String synced = fdSynced.getString();

            UrlMenu urlParent = null;

            // The back link drops the last four characters of the object type, as on the list
            // page.
            if (!"".equals(objType) && objType.length() > 4) {
                urlParent = new UrlMenu(null);
                urlParent.setName("返回上级");
                urlParent.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff",
                        objType.substring(0, objType.length() - 4)));
            }

            String submit = this.getRequest().getParameter("submit");
            String pageno = this.getRequest().getParameter("pageno");

            DataRow head = new DataRow();
            head.setValue("MaxRecord_", maxRecord);
            head.setValue("ObjType_", objType);

            // 未提交查询且未翻页时，只载入置顶数据
            if ((submit == null || "".equals(submit)) && (pageno == null || "".equals(pageno))) {
                head.setValue("PartViewTop_", true);
            } else {
                if ("updateBuff".equals(submit)) {
                    buff.setValue(fdObjType.getField(), objType);
                }

                head.setValue("Desc_", desc);
                head.setValue("Spec_", spec);

                // 是否停用
                if (!"".equals(used) && "2".equals(used)) {
                    head.setValue("Used_", used);
                }
                // 品牌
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
                // 判断仓库，若查询全部则CW为空
                if (!"".equals(cwCode) && !"*".equals(cwCode)) {
                    head.setValue("CWCode_", cwCode);
                }
                // 查询默认仓别
                if (!"".equals(whCode) && !"*".equals(whCode)) {
                    head.setValue("WHCode_", whCode);
                }
                // 上市年月
                if (!"".equals(pushMonth)) {
                    head.setValue("PushMonth_", pushMonth);
                }

                if (!"".equals(searchText)) {
                    head.setValue("SearchText_", searchText);
                }

                // 价格区间
                if (!"".equals(inUP)) {
                    head.setValue("InUP_", inUP);
                }
                // 售价范围
                String listUP = fdListUP.getString().trim();
                String[] list = listUP.split("-");
                if (list.length > 1) {
                    head.setValue("ListUP_From", list[0].trim());
                    head.setValue("ListUP_To", list[1].trim());
                }
                // 账面库存
                String rangeStock = fdRangeStock.getString().trim();
                String[] Stocks = rangeStock.split("~");
                if (Stocks.length > 1) {
                    head.setValue("Stock_From", Stocks[0].trim());
                    head.setValue("Stock_To", Stocks[1].trim());
                }
                // 批发范围
                String outUP2 = fdOutUP2.getString().trim();
                String[] outUP2s = outUP2.split("~");
                if (outUP2s.length > 1) {
                    head.setValue("OutUP2_From", outUP2s[0].trim());
                    head.setValue("OutUP2_To", outUP2s[1].trim());
                }

                // 库存不等于零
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

                // 商品下架
                if (fdLowerShelf.getBoolean()) {
                    head.setValue("LowerShelf_", fdLowerShelf.getBoolean());
                }

                if (!"".equals(fdFileNum.getString())) {
                    head.setValue("FileNum_", fdFileNum.getString());
                }

                if (!"".equals(fdSalesStatus.getString())) {
                    head.setValue("SalesStatus_", fdSalesStatus.getString());
                }

                if (!"".equals(fdAssortment.getString())) {
                    head.setValue("Assortment", fdAssortment.getString());
                }

                // 云仓筛选
                if (!"".equals(csmCorpNo)) {
                    // The corporation is added only when chosen. The remote sync check below runs
                    // only when it is present.
                    head.setValue("csmCorpNo", csmCorpNo);
                }
            }

            // Calls the same local download service as execute. Its output is then handed to the
            // remote check.
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this, head);
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            // 调用云仓快照接口
            if (!Utils.isBlank(head.getString("csmCorpNo"))) {
                // 获取云仓配置信息
                CsmAccessEntity csmAcc = EntityOne.open(this, CsmAccessEntity.class, where -> {
                            where.eq("csm_corp_no_", head.getString("csmCorpNo"));
                            where.eq("status_", CsmAccessEntity.AccessStatus.通过.ordinal());
                        })
                        .isEmptyThrow(() -> new DataQueryException("您当前未接入云仓，请联系相关人员"))
                        .get();

                // RemoteToken targets the corporation of the approved access record loaded just
                // above. If no approved record matched, isEmptyThrow has already raised
                // DataQueryException with its message.
                RemoteToken config = new RemoteToken(this, csmAcc.getCsm_corp_no_());
                // 添加查询状态参数到output中
                svr.dataOut().head().setValue("synced", synced);
                svr.dataOut().head().setValue("net_corp_", getCorpNo());
                svr = StockServices.TAppPartStock.checkSyncPart.callRemote(config, svr.dataOut());
            } else {
                // Without a chosen corporation the local result is cleared, so the grid is empty
                // and no category links are built.
                svr.dataOut().clear();
                jspPage.setMessage("请先选择云仓企业！");
            }

            DataSet dataOut = svr.dataOut();

            // A batch cache of extension records. It is read only by the corporation-specific
            // filter in the loop below.
            BatchCache<PartinfoExtendEntity> extend = EntityQuery.findBatch(this, PartinfoExtendEntity.class);

            UIGroupBox levels = new UIGroupBox(jspPage);
            levels.setId("category");
            search.setLevelSide(levels);

            while (dataOut.fetch()) {
                // 单独为131001提供的功能
                if ("131001".equals(getCorpNo())) {
                    // Only for corporation number 131001: a part whose extension record exists
                    // with an empty I_id_ is removed, while a part with no extension record stays.
                    String code = dataOut.getString("Code_");
                    // 扩展资料中 I_id_ 为空的商品不显示
                    Optional<PartinfoExtendEntity> val = extend.get(code);
                    // The filter keeps the Optional only when I_id_ is empty, so isPresent is true
                    // exactly for parts to drop.
                    if (val.filter(i -> Utils.isEmpty(i.getI_id_())).isPresent()) {
                        dataOut.delete();
                        continue;
                    }
                }

                // Category rows become links and are removed from the data, as on the list page.
                boolean isType = dataOut.getBoolean("IsType_");
                if (isType) {
                    UrlMenu url = new UrlMenu(levels);
                    url.setName(dataOut.getString("Desc_") + dataOut.getString("Spec_"));
                    url.setUrl(String.format("TFrmPartInfo?objType=%s&submit=updateBuff",
                            dataOut.getString("Code_")));
                    url.setCssStyle("padding-right:1.5em;");
                    dataOut.delete();
                }
            }

            if (urlParent != null) {
                levels.addComponent(urlParent);
            }

            // Resets the cursor after the deleting loop so the grid starts at the first remaining
            // row.
            dataOut.first();

            // 增加表单
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");
            form2.addHidden("PCode", "1003");
            form2.addHidden("categoryTag", "part");
            form2.addHidden("type", "");
            form2.addHidden("code", "");
            form2.addHidden("class", "");
            form2.addHidden("service","");
            form2.addHidden("exportKey", "");

            // 商品输出内容表格
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            // 选择框
            AbstractField select = null;
            select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((rs, html) -> {
                // The code is escaped with escapeHtml before it is placed in the value attribute.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        escapeHtml(rs.getString("Code_")));
            });

            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "品牌", "Brand_", 4);

            // 放大分类内容
            AbstractField col2 = new StringField(grid, "商品类别", "Class1_", 6);
            col2.createText((record, html) -> {
                String partClass1 = record.getString("Class1_");
                if (!"".equals(record.getString("Class2_"))) {
                    partClass1 += "-" + record.getString("Class2_");
                }
                if (!"".equals(record.getString("Class3_"))) {
                    partClass1 += "-" + record.getString("Class3_");
                }
                html.print(escapeHtml(partClass1));
            });
            col2.setRole("partClass");

            StringField col11 = new StringField(grid, "商品编号", "Code_", 6);

            // 品名规格
            StringField col3 = new StringField(grid, "品名规格", "descSpec", 12);
            col3.setShortName("");
            // Name and spec are escaped when read, and the part link opens in a new tab.
            col3.createText((record, html) -> {
                String descSpec = escapeHtml(record.getString("Desc_"));
                String partCode = record.getString("Code_");
                String spec_ = record.getString("Spec_");
                if (!"".equals(spec_)) {
                    spec_ = String.format("<font style=\"color: #666666;\">%s</font>", escapeHtml(spec_));
                }
                // 颜色标识
                // 获取当前记录的建档日期
                Datetime appdate = dataOut.getDatetime("AppDate_");
                // 获取当前系统时间
                FastDate now = new FastDate();
                // 计算两个时间的差值，并以相应的单元格格式显示
                int days = now.subtract(Datetime.DateType.Day, appdate);
                // Uses the same age buckets as the list page: 30 days or fewer is oneMonth, 31 to
                // 89 is threeMonth, 90 to 364 is overThreeMonth, and anything longer is
                // overOneYear.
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

                // 关联淘宝
                String readmeUrl = record.getString("ReadmeUrl_");
                if (!"".equals(readmeUrl)) {
                    ExternalUrl url = new ExternalUrl(readmeUrl);
                    html.println("<a href=\"%s\"><img src='%s'></a>", url.getUrl(), ImageConfig.TAOBAO());
                }

                // 商品下架标记
                UISpan lowerImg = null;
                boolean lowerShelf = record.getBoolean("LowerShelf_");
                if (lowerShelf) {
                    lowerImg = new UISpan();
                    lowerImg.setRole("salesStatus");
                    lowerImg.setText("下架");
                }

                // 销售状态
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
                // 型号标识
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
                url.setTarget("_blank");

                // descSpec was escaped when it was read, so url.getName returns the escaped text
                // and is printed as is.
                html.print("<a href=\"%s\" target=\"%s\">%s%s%s%s</a> %s",
                        url.getUrl(),
                        url.getTarget(),
                        lowerImg != null ? lowerImg.toString() : "",
                        img != null ? img.toString() : "",
                        classify != null ? classify.toString() : "",
                        url.getName(),
                        spec_);
            });

            StringField col4 = new StringField(grid, "单位", "Unit_", 2);
            col4.setAlign("center");

            // 增加英文列
            StringField col13 = new StringField(grid, "英文名称", "EnDescSpec", 8);
            col13.createText((record, html) -> {
                if (!Utils.isEmpty(record.getString("EnSpec_"))) {
                    html.print(escapeHtml(record.getString("EnDesc_") + "，" + record.getString("EnSpec_")));
                } else {
                    html.print(escapeHtml(record.getString("EnDesc_")));
                }
            });

            // This grid has no purchase-price column. The other prices follow the same visibility
            // and model rules as execute.
            AbstractField col5 = null;
            AbstractField col6 = null;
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

            // 默认仓别
            StringField col9 = new StringField(grid, "默认仓别", "CWCode_", 4);

            // 增加默认储位
            StringField col12 = new StringField(grid, "储位", "DefaultCW_", 4);

            new DoubleField(grid, "当前库存", "Stock_", 3);
            DoubleField col10 = new DoubleField(grid, "可用库存", "AvaiStock_");

            // Shows the syncPart value of each row of the checked result.
            new StringField(grid, "同步否", "syncPart", 3);

            AbstractField opera1 = new OperaField(grid).setShortName("");
            opera1.setValue("内容");
            opera1.setField("opera1");

            /*连接控制*/
            opera1.createUrl((record, url) -> {
                url.setSite("TFrmPartInfo.modify");
                url.putParam("partCode", record.getString("Code_"));
            });

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");

            new StringField(line1, "备注", "Remark_");

            // On phones the existing columns are rearranged into stacked lines instead of using
            // the saved layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col3, opera1);
                grid.addLine().addItem(col2, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
                grid.addLine().addItem(col7, col8).setTable(true);
                grid.addLine().addItem(col9, col1).setTable(true);
            } else {
                // Desktop uses the same layout key as execute, so both pages share one saved
                // column setup.
                List<AbstractField> items = new ArrayList<>();
                items.add(col9);
                items.add(col10);
                items.add(col11);
                items.add(col12);
                items.add(col13);

                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                gcm.loadFromMongo("TFrmPartInfo", items, true);

                grid.setBeforeOutput(line -> {
                    if (!line.getFields().toString().contains("Remark_"))
                        return;
                    line.setVisible(!"".equals(line.dataSet().getString("Remark_")));
                });

                // The remark cell spans all master columns but the spacer, counted after the
                // layout is loaded.
                int size = grid.getMasterLine().getFields().size() - 1;
                line1.getCell(1).setColSpan(size);
            }

            // 增加帮助说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp help = new UISheetHelp(toolbar);
            help.addLine("同步商品按钮可将商品同步至云仓");
            help.addLine("修改商品按钮则将商品资料信息更新至云仓");

            if (dataOut.head().exists("message")) {
                jspPage.setMessage(dataOut.head().getString("message"));
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            return jspPage;
        }
    }

    //------------------同步商品编码---------------
    public IPage shopSyncManage() throws WorkingException {
        // Lists the linked shops with the number of part-code mappings each one has. The count
        // links to syncPartList, and the operation column links to shopSyncClear.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("店铺商品库存同步商品编码维护");

        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("选择店铺,点击清空");

        // An empty filter row asks the link-shop search for every shop. A failure throws
        // WorkingException instead of showing a page.
        var svr = AdminServices.SvrLinkShop.search.callLocal(this, new DataRow());
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        var dataSet = svr.dataOut();
        MysqlQuery query = new MysqlQuery(this);
        // Runs one count query per shop. The query object is cleared and reused each time, and the
        // count is written into the shop row as num_.
        while (dataSet.fetch()) {
            query.clear();
            query.add("select count(*) as num_ from %s", "part_sync_info");
            query.addWhere().eq("shop_code_", dataSet.getString("shop_code_")).build();
            query.openReadonly();
            dataSet.setValue("num_", query.getString("num_"));
        }
        var grid = jspPage.createGrid(jspPage.getContent(), dataSet);
        var col1 = new StringField(grid, "店铺编号", "shop_code_", 15);
        var col2 = new StringField(grid, "店铺名称", "shop_name_", 15);
        var col3 = new StringField(grid, "商品数", "num_", 15);
        col3.createUrl((record, url) ->
                url.setSite("TFrmPartInfo.syncPartList").putParam("shopCode", record.getString("shop_code_")));

        var opera = new OperaField(grid, "操作", 2);
        opera.setShortName("");
        opera.setValue("清空");
        opera.createUrl((record, url) -> {
            url.setSite("TFrmPartInfo.shopSyncClear");
            url.putParam("shopCode", record.getString("shop_code_"));
        });
        // Phones show each column on its own line.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(col1);
            grid.addLine().addItem(col2);
            grid.addLine().addItem(col3);
            grid.addLine().addItem(opera);
        }
        // Reads the message shopSyncClear leaves under this page's own buffer key, then clears it
        // so it shows once.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.shopSyncManage")) {
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //清空店铺商品编码
    public IPage shopSyncClear() {
        // Clears every part-code mapping of one shop, then returns to the manage page with a
        // message in the shared buffer.
        var shopCode = this.getRequest().getParameter("shopCode");
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.shopSyncManage")) {
            // The shop is loaded first. If that fails, nothing is deleted and the service message
            // is shown instead.
            var svr = AdminServices.SvrLinkShop.download.callLocal(this, new DataRow().setValue("shop_code_", shopCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage().setUrl("TFrmPartInfo.shopSyncManage");
            }
            // Opens every PartSyncInfoEntity row keyed by the shop code and deletes them all in
            // one call.
            EntityMany.open(this, PartSyncInfoEntity.class, shopCode).deleteAll();
            buff.setValue("msg", "清空成功");
            return new RedirectPage().setUrl("TFrmPartInfo.shopSyncManage");
        }
    }

    //店铺同步商品编码列表
    public IPage syncPartList() {
        // Lists the part codes mapped to one shop, with a search on the code and a record limit.
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("TFrmPartInfo.shopSyncManage", "店铺商品库存同步商品编码维护");
        header.setPageTitle("店铺商品库存同步商品编码查询");
        String shopCode = this.getRequest().getParameter("shopCode");
        try (var buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.syncPartList")) {
            // 商品查询
            UIFormHorizontal search = jspPage.createSearch(buffer);
            new StringField(search, "商品编码", "code_");
            new StringField(search, "载入笔数", "maxRecord");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // The shop code is put into the search row after readAll, so the value from the link
            // always wins over buffered input.
            search.current().setValue("shop_code_", shopCode);
            var svr = PdmServices.SvrPartSyncInfo.search.callLocal(this, search.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }
            var dataSet = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            grid.setDataSet(dataSet);
            grid.setCssStyle("text-align:center;");
            // 列设定
            var it = new ItField(grid);
            var col1 = new StringField(grid, "店铺编码", "shop_code_", 10);
            var col2 = new StringField(grid, "商品编码", "code_", 10);
            // Each code links to the part page through the code parameter.
            col2.createUrl((record, url) -> url.setSite("PartInfo").putParam("code", record.getString("code_")));

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it).setTable(true);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
            }
        }
        return jspPage;
    }

    //商品、分类转移
    public IPage moveCategory() throws Exception {
        // Runs the TFrmMoveCategory form and turns its redirect: result into a redirect page. An
        // empty result returns null.
        String form = FormQuery.call(this, "TFrmMoveCategory");
        if (Utils.isEmpty(form)) {
            return null;
        }
        if (form.startsWith("redirect:")) {
            // Strips the nine characters of redirect:, so redirect:TFrmPartInfo becomes
            // TFrmPartInfo.
            form = form.substring(9);
        } else {
            // A result without the prefix is logged and then used unchanged as the redirect
            // target.
            log.warn("错误的重定向方式：{}", form);
        }
        return new RedirectPage(this, form);
    }

    //新增用户自定义
    public IPage appendCusObject() throws Exception {
        // Same pattern as moveCategory, applied to the appendCusObject function of
        // TFrmMoveCategory.
        String form = FormQuery.call(this, "TFrmMoveCategory.appendCusObject");
        if (Utils.isEmpty(form)) {
            return null;
        }
        if (form.startsWith("redirect:")) {
            form = form.substring(9);
        } else {
            log.warn("错误的重定向方式：{}", form);
        }
        return new RedirectPage(this, form);
    }

    //删除用户自定义
    public IPage deleteCusObject() throws Exception {
        // Same pattern as moveCategory, applied to the deleteCusObject function of
        // TFrmMoveCategory.
        String form = FormQuery.call(this, "TFrmMoveCategory.deleteCusObject");
        if (Utils.isEmpty(form)) {
            return null;
        }
        if (form.startsWith("redirect:")) {
            form = form.substring(9);
        } else {
            log.warn("错误的重定向方式：{}", form);
        }
        return new RedirectPage(this, form);
    }

    /**
     * Hooks into appendBySelf. save_paste adds fields to the form row, and attachColumn adds
     * columns before the last section closes. attachDataFromDataOut reads extra fields of a copied
     * part, attachDataFromRequest reads extra submitted fields, and attachHead adds values to the
     * append request.
     */
    public interface TFrmPartInfo_appendBySelfImpl extends PluginsImpl {

        void appendBySelf_save_paste(IHandle handle, DataRow dataRow, String save, String paste, String class1);

        void appendBySelf_attachColumn(IForm form, VuiForm ssrForm);

        void appendBySelf_attachDataFromDataOut(DataSet dataOut);

        void appendBySelf_attachDataFromRequest(IForm iForm);

        void appendBySelf_attachHead(DataRow head);
    }

    /**
     * Shows the add-part form and, when opera is posted, sends the entered values to the append
     * service. It also handles pasting a copied part, adding a child item of a model, and listing
     * the parts added so far. Values start from defaults, are replaced by a pasted part and then
     * by submitted fields, so a submit always wins.
     */
    public IPage appendBySelf() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // getPage adds the stored list page number, so the back link returns to the same page of
        // the list.
        header.addLeftMenu("TFrmPartInfo" + getPage(), "商品资料维护");
        jspPage.addScriptFile("js/TFrmPartInfo.js");
        jspPage.addScriptFile("js/TFrmPartInfo_extend.js");
        final List<TFrmPartInfo_appendBySelfImpl> pluginList = PluginsFactory.getPluginsList(this, TFrmPartInfo_appendBySelfImpl.class);

        UISheetHelp help = new UISheetHelp(jspPage.getToolBar());
        help.addLine("带 * 号的栏位为必填项，关键栏位有给出相应的说明，如有疑问请点击栏位后面的问号按钮");
        help.addLine("【保存&复制】功能会将您当前录入的商品信息自动填写到左侧区域的方框中，方便您登记下一个资料近似的商品！");

        UISheetUrl section1 = new UISheetUrl(jspPage.getToolBar());
        section1.addUrl().setName("单品销售分析").setSite("TSchProductAnalysis");
        if (!this.getClient().isPhone())
            section1.addUrl().setName("历史单价查询").setSite("TFrmPriceChange");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", "javascript:submitForm('form1','true')");

        DataSet partInfo = new DataSet();
        // The append buffer holds marque, msg and the added-parts list. The list buffer holds
        // objType and receives the message used when insert rights are missing.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.append"); MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            // Holds the code stored by copyPart. A paste reads it and clears it.
            try (MemoryBuffer buffCopy = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.copyPart")) {
                // 公共变量
                String save = getRequest().getParameter("opera");
                String paste = getRequest().getParameter("paste");
                // 转跳页面会带过来的参数变量
                String partCode = getRequest().getParameter("partCode");
                String class1 = getRequest().getParameter("class1");
                String brand = getRequest().getParameter("brand");
                String CWCode = getRequest().getParameter("CWCode");
                // A missing classify becomes 0. For 0 any remembered marque is dropped, so an
                // ordinary part is not linked to an earlier model.
                String classify = setValueOfNew(jspPage, "classify", "0");
                String marque = jspPage.getValue(buff, "marque");
                if ("0".equals(classify)) {
                    marque = "";
                    buff.setValue("marque", "");
                }
                // 文本框
                String class2 = null, class3 = null, desc = null, spec = null, enDesc = null, enSpec = null, eShopDesc = null, weight = null, volume = null;
                String oldBarCode = null, partType = null, boxUnit = null, defaultCW = null, remark = null, barCode = null,
                        boxCode = null, deptCode = null, deptName = null, supCode = null, supName = null;
                boolean useLotNumber = false;
                // Each default applies when the request lacks the field or sends it empty, so a
                // missing boxNum gives 1 and a missing unit gives PCS.
                String unit = setValueOfNew(jspPage, "unit", "PCS");
                String inUp = setValueOfNew(jspPage, "inUP", "0");
                String outUp = setValueOfNew(jspPage, "outUP", "0");
                String outUp2 = setValueOfNew(jspPage, "outUP2", "0");
                String listUp = setValueOfNew(jspPage, "listUP", "0");
                String vipUp = setValueOfNew(jspPage, "vipUP", "0");
                String goodsValue = setValueOfNew(jspPage, "goodsValue", "0");
                String initStock = setValueOfNew(jspPage, "initStock", "0");
                String allowDiscount = setValueOfNew(jspPage, "allowDiscount", "0");
                String partSource = setValueOfNew(jspPage, "partSource", "0");
                String warrantyDay = setValueOfNew(jspPage, "WarrantyDay_", "0");
                String boxNum = setValueOfNew(jspPage, "boxNum", "1");

                // 商品分类
                // 0：商品模式 1:款号下单模式 2:款式底色下单模式 3:物料
                String classifyName = (String) TypeSet.getClassify().get(classify);

                // Users without the insert right are sent back to the list page with a message
                // stored in its buffer.
                boolean canInsert = SecurityPolice.check(this, "base.product.manage", "insert");
                if (!canInsert) {
                    buff1.setValue("msg", "您没有增加权限，若要增加，请您与管理员联系！");
                    return new RedirectPage(this, "TFrmPartInfo");
                }

                ReportOptions reportOptions = new ReportOptions(this);

                // On this page a price counts only at the read-write level, because entering a
                // price is an edit. Any other level adds that price to the warning.
                var showInUP = reportOptions.getShowInUP() == TUserUPControl.upReadWrite;
                var showOutUP = reportOptions.getShowOutUP() == TUserUPControl.upReadWrite;
                var showWholesaleUP = reportOptions.getShowWholesaleUP() == TUserUPControl.upReadWrite;
                var showBottomUP = reportOptions.getShowBottomUP() == TUserUPControl.upReadWrite;

                var strUP = "";
                if (!showInUP) {
                    strUP += "进货价，";
                }
                if (!showOutUP) {
                    strUP += "零售价(会员价)，";
                }
                if (!showWholesaleUP) {
                    strUP += "批发价，";
                }
                if (!showBottomUP) {
                    strUP += "出厂价，";
                }
                // If, for example, only the purchase and wholesale prices fall short, the warning
                // lists 进货价，批发价，.
                if (!showInUP || !showOutUP || !showWholesaleUP || !showBottomUP) {
                    jspPage.setMessage(String.format("您没有修改 %s 的权限，无法录入对应价格！", strUP));
                }

                boolean allowDiyPartCode = AllowDiyPartCode.isOn(this);
                // The flags are passed to functions from the script files loaded above.
                // allowDiyPartCode is called twice with the same value.
                jspPage.addScriptCode(html -> {
                    html.println("allowDiyPartCode(%s);", allowDiyPartCode);
                    html.println("showInUP(%s);", showInUP);
                    html.println("showOutUP(%s);", showOutUP);
                    html.println("showWholesaleUP(%s);", showWholesaleUP);
                    html.println("showBottomUP(%s);", showBottomUP);
                    html.println("allowDiyPartCode(%s);", allowDiyPartCode);
                });

                // autoOpen ticks useLotNumber whenever the linked lot-number box is ticked.
                // autoClose unticks the linked box whenever useLotNumber is unticked, so the
                // linked option never stays on alone.
                jspPage.addScriptFunction(html -> {
                    html.println("function autoOpen(){");
                    html.println("if ($('#enable_linked_lotno_').prop('checked')) {");
                    html.println("   $('#useLotNumber').prop('checked', true);");
                    html.println("}");
                    html.println("}");

                    html.println("function autoClose(){");
                    html.println("if (!$('#useLotNumber').prop('checked')) {");
                    html.println("   $('#enable_linked_lotno_').prop('checked', false);");
                    html.println("}");
                    html.println("}");
                });

                // getBrand_List throws when no brand exists at all. The brand equal to the
                // argument, if any, is marked selected.
                List<Brand_Recoder> brand_list = getBrand_List(brand);
                List<Class1Record> class1_list = getClass1_List(class1);

                // 包装单位
                List<String> boxUnit_list = getBoxUnit_List();

                DataSet items = new DataSet();
                // An empty warehouse from the request falls back to the corporation's default
                // warehouse.
                if (CWCode == null || "".equals(CWCode))
                    CWCode = DefaultCWCode.getString(this);
                DataSet ds1 = new DataSet();

                String checkedClass1 = "";
                String checkedBrand = "";

                // Classify 2 adds a child of a model. The model stored as marque is loaded, and
                // its brand, classes, options and prices become the starting values.
                if ("2".equals(classify)) {
                    LocalService svr1 = new LocalService(this, StockServices.TAppPartStock.download.id());
                    // On failure the message is shown, but the values are still read from the
                    // returned output.
                    if (!svr1.exec("Code_", marque, "operate", "modify")) {
                        jspPage.setMessage(svr1.message());
                    }
                    checkedBrand = svr1.dataOut().getString("Brand_");
                    checkedClass1 = svr1.dataOut().getString("Class1_");
                    class2 = svr1.dataOut().getString("Class2_");
                    class3 = svr1.dataOut().getString("Class3_");
                    ds1.setJson(svr1.dataOut().getString("Option_"));
                    // Each option row holds comma-separated choices. Option_ becomes an array for
                    // the form and Option the rejoined text, so 红,蓝 gives the array [红, 蓝] and the
                    // text 红,蓝.
                    for (DataRow r : ds1) {
                        String[] arr = r.getString("Option_").split(",");
                        r.setValue("Option_", arr);
                        StringBuilder optionText = new StringBuilder();
                        for (String opt : arr) {
                            optionText.append(opt).append(",");
                        }
                        r.setValue("Option", optionText.substring(0, optionText.length() - 1));
                        // The name and prices are read inside the option loop, so they take the
                        // model's values only when its Option_ has at least one row.
                        desc = svr1.dataOut().getString("Desc_");
                        class2 = svr1.dataOut().getString("Class2_");
                        class3 = svr1.dataOut().getString("Class3_");
                        inUp = svr1.dataOut().getString("InUP_");
                        outUp = svr1.dataOut().getString("OutUP_");
                        outUp2 = svr1.dataOut().getString("OutUP2_");
                        listUp = svr1.dataOut().getString("ListUP_");
                        vipUp = svr1.dataOut().getString("VipUP_");
                        goodsValue = svr1.dataOut().getString("GoodsValue_");
                    }
                } else {
                    header.setPageTitle("新增商品料号");
                    // Save and copy appears only for ordinary parts. It posts false where plain
                    // save posts true, and that value decides whether the inputs are cleared after
                    // success.
                    if ("0".equals(classify)) {
                        footer.addButton("保存&复制", "javascript:submitForm('form1','false')");
                    }
                }

                // 复制粘贴
                if (paste != null && !"".equals(paste)) {
                    // A paste without a stored code stops with a message asking the user to copy
                    // again.
                    if ("".equals(jspPage.getValue(buffCopy, "code"))) {
                        jspPage.setMessage("复制的商品编号为空，请重新复制");
                        return jspPage;
                    }

                    // The stored code is decoded as UTF-8 and then cleared, so a later visit does
                    // not paste again.
                    var copCode = Utils.decode(jspPage.getValue(buffCopy, "code"), StandardCharsets.UTF_8);
                    buffCopy.setValue("code", "");

                    var svr1 = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", copCode));
                    if (svr1.isFail()) {
                        jspPage.setMessage(svr1.message());
                        return jspPage;
                    }
                    // When custom codes are allowed, the copied code is proposed as the new code;
                    // otherwise the partCode from the request stays.
                    partCode = AllowDiyPartCode.isOn(this) ? copCode : partCode;

                    var ds2 = svr1.dataOut();
                    // A code with no matching part stops the page with a message.
                    if (ds2.eof()) {
                        jspPage.setMessage("复制的商品编号不存在，无法复制");
                        return jspPage;
                    } else {
                        desc = ds2.getString("Desc_");
                        spec = ds2.getString("Spec_");
                        enDesc = ds2.getString("EnDesc_");
                        enSpec = ds2.getString("EnSpec_");
                        eShopDesc = ds2.getString("EShopDesc_");
                        weight = ds2.getString("Weight_");
                        volume = ds2.getString("Volume_");

                        brand_list = getBrand_List(ds2.getString("Brand_"));
                        class1 = ds2.getString("Class1_");
                        class1_list = getClass1_List(class1);
                        class2 = ds2.getString("Class2_");
                        class3 = ds2.getString("Class3_");
                        CWCode = ds2.getString("CWCode_");
                        unit = ds2.getString("Unit_");
                        inUp = ds2.getString("InUP_");
                        outUp = ds2.getString("OutUP_");
                        outUp2 = ds2.getString("OutUP2_");
                        listUp = ds2.getString("ListUP_");
                        vipUp = ds2.getString("VipUP_");
                        barCode = ds2.getString("Barcode_");
                        oldBarCode = ds2.getString("OldBarcode_");
                        partType = ds2.getString("PartType_");
                        boxUnit = ds2.getString("BoxUnit_");
                        boxNum = ds2.getString("BoxNum_");
                        defaultCW = ds2.getString("DefaultCW_");
                        allowDiscount = ds2.getString("AllowDiscount_");
                        remark = ds2.getString("Remark_");
                        partSource = ds2.getString("PartSource_");
                        useLotNumber = ds2.getBoolean("UseLotNumber_");
                        warrantyDay = ds2.getString("WarrantyDay_");
                        goodsValue = ds2.getString("GoodsValue_");
                        pluginList.forEach(item1 -> item1.appendBySelf_attachDataFromDataOut(ds2));
                    }
                    jspPage.setMessage("复制粘贴成功！");
                }

                // On save every field is read from the request, replacing both defaults and pasted
                // values. getParams returns null for absent fields.
                if (save != null && !"".equals(save)) {
                    brand = getParams("brand");
                    class1 = getParams("class1");
                    class2 = getParams("class2");
                    class3 = getParams("class3");
                    desc = getParams("desc");
                    spec = getParams("spec");
                    enDesc = getParams("enDesc");
                    enSpec = getParams("enSpec");
                    eShopDesc = getParams("eShopDesc");
                    unit = getParams("unit");
                    inUp = getParams("inUP");
                    outUp = getParams("outUP");
                    vipUp = getParams("vipUP");
                    outUp2 = getParams("outUP2");
                    listUp = getParams("listUP");
                    initStock = getParams("initStock");
                    barCode = getParams("barCode");
                    oldBarCode = getParams("oldBarCode");
                    partType = getParams("partType");
                    allowDiscount = getParams("allowDiscount");
                    remark = getParams("remark");
                    boxUnit = getParams("boxUnit");
                    CWCode = getParams("CWCode");
                    defaultCW = getParams("defaultCW");
                    boxNum = getParams("boxNum");
                    boxCode = getParams("boxCode");
                    weight = getParams("weight");
                    volume = getParams("volume");
                    classify = getParams("classify");
                    partSource = getParams("partSource");
                    // The checkbox counts as on whenever any non-empty value was posted.
                    useLotNumber = !Utils.isEmpty(getParams("useLotNumber"));
                    warrantyDay = getParams("WarrantyDay_");
                    deptCode = getParams("deptCode");
                    deptName = getParams("deptName");
                    supCode = getParams("supCode");
                    supName = getParams("supName");
                    goodsValue = getParams("goodsValue");
                    pluginList.forEach(item1 -> item1.appendBySelf_attachDataFromRequest(this));
                }

                UIDiv scrollArea = new UIDiv(jspPage.getContent());
                scrollArea.setCssClass("scrollArea");
                DataRow row = new DataRow();
                // hasds1 holds ds1.eof(), which is true when there are no option rows; the next
                // line sets the same two keys again.
                row.setValue("search_icon", ImageConfig.SEARCH_ICON()).setValue("hasds1", ds1.eof()).setValue("ds1", ds1);
                row.setValue("expand_icon", ImageConfig.EXPAND_ICON()).setValue("hasds1", ds1.eof()).setValue("ds1", ds1);
                row.setValue("classify", classify);
                // 仅限224023使用--start
                boolean is224023 = this.getCorpNo().equals("224023");
                // The flag for corporation 224023 goes into the row, and further down that
                // corporation's class select is not filled.
                row.setValue("is224023", is224023);
                // A separate variable that is never reassigned is needed because the lambda cannot
                // capture class1, which is reassigned above.
                String newClass1 = class1;
                pluginList.forEach(item1 -> item1.appendBySelf_save_paste(this, row, save, paste, newClass1));
                // 仅限224023使用--end

                row.setValue("classifyName", classifyName).setValue("class2", class2).setValue("class3", class3)
                        .setValue("partCode", partCode).setValue("desc", desc).setValue("spec", spec)
                        .setValue("unit", unit).setValue("enDesc", enDesc).setValue("enSpec", enSpec)
                        .setValue("eShopDesc", eShopDesc).setValue("CWCode", CWCode).setValue("weight", weight)
                        .setValue("volume", volume);
                row.setValue("inUP", inUp).setValue("outUP", outUp).setValue("outUP2", outUp2)
                        .setValue("listUP", listUp).setValue("vipUP", vipUp).setValue("initStock", initStock)
                        .setValue("barCode", barCode).setValue("oldBarCode", oldBarCode).setValue("boxCode", boxCode)
                        .setValue("partType", partType).setValue("allowDiscount", allowDiscount).setValue("goodsValue", goodsValue);
                row.setValue("boxUnit", boxUnit).setValue("boxNum", boxNum).setValue("defaultCW", defaultCW)
                        .setValue("remark", remark).setValue("deptName", deptName).setValue("supName", supName)
                        .setValue("supCode", supCode).setValue("deptCode", deptCode).setValue("partSource", partSource)
                        .setValue("warrantyDay", warrantyDay).setValue("useLotNumber", useLotNumber)
                        .setValue("enable_linked_lotno_", false);
                VuiForm ssrForm = new VuiForm(scrollArea, TFrmPartInfo.class, "appendBySelf");

                // Brand options keep service order. brandChecked ends as the last brand whose
                // selected name is non-empty or whose code equals the model's brand.
                Map<String, String> brandMap = new LinkedHashMap<>();
                String brandChecked = "";
                for (Brand_Recoder brandRecord1 : brand_list) {
                    brandMap.put(brandRecord1.getCode(), brandRecord1.getName());
                    if (Utils.isEmpty(brandRecord1.getSelected_name()) && !brandRecord1.getCode().equals(checkedBrand))
                        continue;
                    brandChecked = brandRecord1.getName();
                }
                row.setValue("brandChecked", brandChecked);
                // Class options follow the same selection rule as brands, using the model's top
                // class as the fallback match.
                if (!is224023) {
                    Map<String, String> class1Map = new LinkedHashMap<>();
                    String class1Checked = "";
                    for (Class1Record class1Record : class1_list) {
                        class1Map.put(class1Record.getCode(), class1Record.getName());
                        if (Utils.isEmpty(class1Record.getSelected_name())
                                && !class1Record.getCode().equals(checkedClass1))
                            continue;
                        class1Checked = class1Record.getName();
                    }
                    row.setValue("class1Checked", class1Checked);
                    ssrForm.onGetHtml("商品大类", ssr -> ssr.toMap(class1Map));
                }
                // 填充数据
                ssrForm.dataRow(row);
                ssrForm.onGetHtml("商品品牌", ssr -> ssr.toMap(brandMap));
                ssrForm.onGetHtml("是否允许打折", ssr -> ssr.toMap(Map.of("0", "不允许打折", "1", "允许打折")));
                ssrForm.onGetHtml("包装单位", ssr -> {
                    for (String BoxUnit : boxUnit_list) {
                        ssr.toList(BoxUnit);
                    }
                });
                ssrForm.onGetHtml("商品来源", ssr -> ssr.toMap(Map.of("0", "外购件", "1", "自制件", "2", "委外件", "3", "客供件")));
                ssrForm.onGetHtml("商品品名", ssr -> ssr.dataSet(ds1));
                // Column names refer to blocks of the appendBySelf template. The 开始 and 结束 pairs
                // bracket the three groups, and plugins add columns before the last group is
                // closed.
                ssrForm.addColumn("商品信息_开始", "商品类别", "商品品牌", "商品大类", "商品中类", "商品系列", "商品编号", "商品品名",
                        "商品规格", "商品单位", "英文品名", "英文规格", "电商名称", "默认仓别", "单位重量", "单位体积", "期初库存",
                        "商品条码","旧条码", "外箱条码", "商品类型", "货物价值", "商品信息_结束", "价格明细_开始", "进货价", "出厂价", "批发价",
                        "零售价", "会员价", "是否允许打折", "价格明细_结束", "其他内容_开始", "包装单位", "单位包装量",
                        "默认储位", "备注信息", "生产单位", "主供应商", "商品来源", "保质期(天)", "启用批号管理"
                );

                pluginList.forEach(item1 -> item1.appendBySelf_attachColumn(this, ssrForm));

                ssrForm.addColumn("其他内容_结束");

                // The save runs after the form is built, so a failed save still shows the filled
                // form with its message.
                if (save != null && !"".equals(save)) {
                    DataRow head = new DataRow();
                    // Only when custom codes are allowed is a code sent; otherwise Code_ is left
                    // out of the request.
                    if (allowDiyPartCode) {
                        partCode = getParams("partCode");
                        head.setValue("Code_", partCode);
                    }
                    head.setValue("Brand_", brand);
                    head.setValue("Class1_", class1);
                    head.setValue("Class2_", class2);
                    head.setValue("Class3_", class3);
                    head.setValue("Desc_", desc);
                    head.setValue("Spec_", spec);
                    head.setValue("EnDesc_", enDesc);
                    head.setValue("EnSpec_", enSpec);
                    head.setValue("EShopDesc_", eShopDesc);
                    head.setValue("Unit_", unit);
                    head.setValue("InUP_", inUp);
                    head.setValue("OutUP_", outUp);
                    head.setValue("VipUP_", vipUp);
                    head.setValue("OutUP2_", outUp2);
                    head.setValue("ListUP_", listUp);
                    head.setValue("InitStock_", initStock);
                    head.setValue("Barcode_", barCode);
                    head.setValue("OldBarCode_", oldBarCode);
                    head.setValue("PartType_", partType);
                    head.setValue("AllowDiscount_", allowDiscount);
                    head.setValue("Remark_", remark);
                    head.setValue("BoxUnit_", boxUnit);
                    head.setValue("CWCode_", CWCode);
                    head.setValue("DefaultCW_", defaultCW);
                    head.setValue("BoxNum_", boxNum);
                    head.setValue("BoxCode_", boxCode);
                    head.setValue("Weight_", weight);
                    head.setValue("Volume_", volume);
                    head.setValue("Classify_", classify);
                    head.setValue("PartSource_", partSource);
                    head.setValue("DeptCode_", deptCode);
                    head.setValue("DeptName_", deptName);
                    head.setValue("SupCode_", supCode);
                    head.setValue("SupName_", supName);
                    head.setValue("UseLotNumber_", useLotNumber);
                    head.setValue("WarrantyDay_", warrantyDay);
                    head.setValue("GoodsValue_", goodsValue);
                    pluginList.forEach(item1 -> item1.appendBySelf_attachHead(head));

                    // For a child item the submitted property selections are paired, stored as
                    // Option_ JSON, and used to rebuild Spec_.
                    if ("2".equals(classify)) {
                        head.setValue("Marque_", marque);
                        // Selects post alternating names and values, which updateProperty pairs
                        // into name`value strings.
                        String[] property = getRequest().getParameterValues("property");
                        List<String> propertys = updateProperty(property);
                        StringBuilder op = new StringBuilder();
                        DataSet option = new DataSet();
                        for (String item : propertys) {
                            // Entries without a value, such as a lone trailing name, are skipped.
                            if (item.isEmpty() || item.split("`").length < 2) continue;
                            option.append();
                            option.setValue("Name_", item.split("`")[0]);
                            option.setValue("Value_", item.split("`")[1]);
                            // 仅”184021“需要，单按如下条件重组Spec字段
                            if ("184021".equals(this.getCorpNo())) {
                                // Only for corporation 184021: only the 规格 and 色号 values go into
                                // the spec, joined by commas, so 规格`M and 色号`01 give M,01.
                                if (!"规格".equals(item.split("`")[0]) && !"色号".equals(item.split("`")[0])) {
                                    continue;
                                }
                                op.append(item.split("`")[1]).append(",");
                            }
                            // 除”184021“以外的公司，采取下述逻辑重组Spec字段
                            else {
                                // Other corporations get name：value pairs joined by full-width
                                // commas, so 颜色`红 and 尺码`L give 颜色：红，尺码：L once the final comma is
                                // cut.
                                op.append(item.replace("`", "：")).append("，");
                            }
                        }
                        head.setValue("Option_", option.json());
                        // Spec_ is replaced only when at least one value was collected; otherwise
                        // the submitted spec stays.
                        if (op.toString().length() > 0) {
                            head.setValue("Spec_", op.toString().substring(0, op.toString().length() - 1));
                        }
                    }
                    // The new part is filed under the object type that the list page remembered.
                    head.setValue("ObjType_", jspPage.getValue(buff1, "objType"));
                    // Brand and top class are checked after the head is built. Each failure
                    // reloads the added-parts list and returns the form with a message.
                    if (brand == null || "".equals(brand) || "*".equals(brand)) {
                        jspPage.setMessage("商品品牌不允许为空，请您先选择一个商品品牌！");
                        items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                        return jspPage;
                    }
                    if (class1 == null || "".equals(class1)) {
                        jspPage.setMessage("商品大类不能为空，请您选择一个商品大类！");
                        items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                        return jspPage;
                    }

                    // A failed append keeps the form and the added-parts list and shows the
                    // service message.
                    ServiceSign svr3 = StockServices.TAppPartStock.Append.callLocal(this, head);
                    if (svr3.isFail()) {
                        jspPage.setMessage(svr3.message());
                        items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                        return jspPage;
                    }

                    // 添加成功时的提示语和清空记忆数据填写
                    if (Boolean.parseBoolean(save)) {
                        // Only plain save, which posts true, clears the inputs. Save and copy
                        // posts false and keeps them for the next similar part.
                        jspPage.addScriptCode(html -> {
                            html.println("clearInput();");
                        });
                    }
                    // The code assigned by the service replaces the request value, so the
                    // added-parts list below picks up the new part.
                    partCode = svr3.dataOut().getString("Code_");
                    jspPage.setMessage("商品添加成功！");

                    // A new model goes straight to its model setup. A new child is linked to its
                    // model, and the user is sent to the model's child list with the success
                    // message.
                    if ("1".equals(classify)) {
                        return new RedirectPage(this, "FrmMarque.setMarque?marque=" + partCode);
                    } else if ("2".equals(classify)) {
                        LocalService svr1 = new LocalService(this, StockServices.SvrMarque.updateClassifyToMarque.id());
                        svr1.dataIn().head().setValue("Marque_", marque);
                        svr1.dataIn().head().setValue("PartCode_", partCode);
                        svr1.exec();
                        // This buffer is keyed by user code alone and carries the message to the
                        // child-list page.
                        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode())) {
                            buff2.setValue("msg", jspPage.getMessage());
                            return new RedirectPage(this, "FrmMarque.subitemList");
                        }
                    }
                }
                // Reached on first view, after a paste and after an ordinary save. The saved part
                // is added to the buffered list only when a save happened.
                items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                // The added-parts grid appears once at least one part is in the list.
                if (items.size() > 0) {
                    var grid = new DataGrid(scrollArea);
                    grid.setDataSet(items);
                    var col1 = new StringField(grid, "商品编号", "Code_", 4);
                    var col2 = new StringField(grid, "商品品牌", "Brand_", 4);
                    var col3 = new StringField(grid, "商品类别", "PartClass_", 4);
                    col3.createText((record, html) -> {
                        // The series is always joined after the middle class, so A, an empty
                        // middle class and C give A--C.
                        String class1T = (String) record.getValue("Class1_");
                        String class2T = (String) record.getValue("Class2_");
                        String class3T = (String) record.getValue("Class3_");
                        String partClass = class1T;
                        if (!"".equals(class2T))
                            partClass = class1T + "-" + class2T;
                        if (!"".equals(class3T))
                            partClass = class1T + "-" + class2T + "-" + class3T;
                        html.println(partClass);
                    });
                    var col4 = new StringField(grid, "品名规格", "DescSpec_", 4);
                    col4.createText((record, html) -> {
                        String descT = (String) record.getValue("Desc_");
                        String spec2T = (String) record.getValue("Spec_");
                        // Name and spec are joined with a full-width comma unless the spec is
                        // blank.
                        String descSpec = spec2T.trim().isEmpty() ? descT : descT + "，" + spec2T;
                        html.println(descSpec);
                    });
                    var col5 = new StringField(grid, "商品单位", "Unit_", 4);
                    col5.setAlign("center");
                    var col6 = new StringField(grid, "商品条码", "Barcode_", 4);
                    new StringField(grid, "商品类型", "PartType_", 4);
                    jspPage.addScriptCode(html -> html.println("$('.dbgrid').parent().removeClass('scrollArea');"));
                    // Opens the image page for the part in a new tab, under the caption 上传附件.
                    new OperaField(grid).createUrl((record, url) -> {
                        url.setSite("TFrmPartImage.listPartImages");
                        url.putParam("partCode", record.getString("Code_"));
                        url.setTarget("_blank");
                    }).setValue("上传附件");
                    if (this.getClient().isPhone()) {
                        AbstractField it = new ItField(grid);
                        col4.setShortName("");
                        grid.addLine().addItem(it, col4);
                        grid.addLine().addItem(col2, col1).setTable(true);
                        grid.addLine().addItem(col3).setTable(true);
                        grid.addLine().addItem(col5, col6).setTable(true);
                    } else
                        grid.setCssProperty("style", "margin: 1rem;");
                }
            }
        }
        return jspPage;
    }

    /**
     * Pairs a flat list of alternating names and values into name`value strings, so [颜色, 红, 尺码, L]
     * gives 颜色`红 and 尺码`L. A null array gives an empty list, and an odd trailing name gives an
     * entry without a value.
     */
    private List<String> updateProperty(String[] args) {
        List<String> items = new ArrayList<>();
        if (args == null) {
            return items;
        }
        StringBuilder item = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            // An even index after zero starts a new pair, so the previous pair is stored with its
            // trailing backtick removed.
            if (i > 0 && i % 2 == 0) {
                items.add(item.substring(0, item.length() - 1));
                item = new StringBuilder(args[i] + "`");
            } else {
                item.append(args[i]).append("`");
            }
        }
        // Stores the last pair. Nothing is added for an empty array.
        if (!"".equals(item.toString())) {
            items.add(item.substring(0, item.length() - 1));
        }
        return items;
    }

    /**
     * Keeps the user's list of parts added from this page in the append buffer as JSON. It reloads
     * the list, appends the saved part when a save happened and the part was found, writes the
     * list back and returns it.
     */
    private DataSet getAppendPartNew(UICustomPage jspPage, MemoryBuffer buff, DataSet partInfo, String save, String partCode) throws WorkingException {
        partInfo.setJson(jspPage.getValue(buff, "partInfo"));
        DataSet ds = new DataSet();
        // A code triggers a lookup, and a failed lookup throws instead of returning the list.
        if (!Utils.isEmpty(partCode)) {
            var svr = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            ds = svr.dataOut();
        }
        // The part is appended only on a save, so viewing or pasting never grows the list.
        if (!ds.eof() && (save != null && !"".equals(save))) {
            if (partCode != null && !"".equals(partCode)) {
                partInfo.append();
                partInfo.copyRecord(ds.current());
            }
        }
        buff.setValue("partInfo", partInfo.json());
        return partInfo;
    }

    /**
     * Hooks into modify. modify_row runs before the built-in row values and modify_attachRow after
     * them. modify_attachColumn adds form columns, and modify_attachHeadIn adds values to the save
     * request.
     */
    public interface TFrmPartInfo_modifyImpl extends PluginsImpl {
        void modify_row(DataRow row, PartInfoRecord part);

        void modify_attachColumn(IForm form, VuiForm ssrForm);

        void modify_attachRow(DataRow row, PartInfoRecord part);

        void modify_attachHeadIn(DataSet headIn, IForm form);
    }

    /**
     * Edits one part. When opera is posted and the user may update, it first saves the request
     * values. It then reloads the part and fills a template form with values, option lists,
     * toolbar links and page scripts.
     */
    public IPage modify() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo" + this.getPage(), "商品资料维护");
        List<TFrmPartInfo_modifyImpl> pluginList = PluginsFactory.getPluginsList(this,
                TFrmPartInfo_modifyImpl.class);

        // 判断操作内容
        String submit = this.getRequest().getParameter("opera");
        ReportOptions reportOptions = new ReportOptions(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmPartInfo")) {
            // 读取Buffer内容
            String partCode = jspPage.getValue(buff, "partCode");

            // 权限：进、销、批、零价格仅在可读写时允许修改
            boolean showInUP = reportOptions.getShowInUP() == TUserUPControl.upReadWrite;
            boolean showOutUP = reportOptions.getShowOutUP() == TUserUPControl.upReadWrite;
            boolean showWholesaleUP = reportOptions.getShowWholesaleUP() == TUserUPControl.upReadWrite;
            boolean showBottomUP = reportOptions.getShowBottomUP() == TUserUPControl.upReadWrite;

            // Lists each price the user may not edit, separated by spaces.
            String str = "";
            if (!showInUP) {
                str += "进货价 ";
            }
            if (!showOutUP) {
                str += "零售价(会员价) ";
            }
            if (!showWholesaleUP) {
                str += "批发价 ";
            }
            if (!showBottomUP) {
                str += "出厂价";
            }
            if (!showInUP || !showOutUP || !showWholesaleUP || !showBottomUP) {
                jspPage.setMessage(String.format("您没有修改 %s 的权限，无法对其进行修改！", str));
            }

            // 明细安全库存
            boolean enableDetailSafeStock = SafetyStockSynPartStock.isOn(this);

            // When the forecast menu is ordered, the two forecast fields are saved and offered.
            boolean isForecast = CusMenus.isOrderMenu(this, "FrmSaleForecast");

            // 保存信息
            if (submit != null && SecurityPolice.check(this, "base.product.manage", "update")) {
                // A save needs both the opera parameter and the update right. An empty name blocks
                // it with a message.
                String desc = this.getRequest().getParameter("desc");
                if (desc == null || "".equals(desc)) {
                    jspPage.setMessage("商品品名不允许为空！");

                } else {
                    // Every field is read straight from the request, and getParameter gives null
                    // for fields missing from the post.
                    DataSet ds3 = new DataSet();
                    ds3.append();
                    ds3.setValue("CorpNo_", this.getCorpNo());
                    ds3.setValue("Brand_", this.getRequest().getParameter("brand")); // 品牌
                    ds3.setValue("Code_", partCode); // 商品编码
                    ds3.setValue("Class1_", this.getRequest().getParameter("class1")); // 大类
                    ds3.setValue("Class2_", this.getRequest().getParameter("class2")); // 中类
                    ds3.setValue("Class3_", this.getRequest().getParameter("class3")); // 系列
                    ds3.setValue("Desc_", desc); // 品名
                    ds3.setValue("Spec_", this.getRequest().getParameter("spec")); // 规格
                    ds3.setValue("EnDesc_", this.getRequest().getParameter("enDesc")); // 英文品名
                    ds3.setValue("EnSpec_", this.getRequest().getParameter("enSpec")); // 英文规格
                    ds3.setValue("EShopDesc_", this.getRequest().getParameter("eShopDesc")); // 商品电商名称
                    ds3.setValue("Unit_", this.getRequest().getParameter("unit")); // 单位
                    ds3.setValue("InUP_", this.getRequest().getParameter("inUP")); // 进价
                    ds3.setValue("OutUP_", this.getRequest().getParameter("outUP")); // 零售价
                    ds3.setValue("OutUP2_", this.getRequest().getParameter("outUP2"));
                    ds3.setValue("ListUP_", this.getRequest().getParameter("listUP")); // 牌价
                    ds3.setValue("VipUP_", this.getRequest().getParameter("vipUP")); // 会员价
                    ds3.setValue("Used_", this.getRequest().getParameter("used")); // 编码状态
                    ds3.setValue("InitStock_", this.getRequest().getParameter("initStock")); // 期初库存
                    ds3.setValue("DeliveryCycle_", this.getRequest().getParameter("deliveryCycle")); // 发货周期
                    ds3.setValue("VirtualStock_", this.getRequest().getParameter("virtualStock")); // 虚拟库存
                    ds3.setValue("OverScale_", this.getRequest().getParameter("overScale")); // 超收比例
                    // With detail safety stock on, the two safety limits are not sent from this
                    // form.
                    if (!enableDetailSafeStock) {
                        ds3.setValue("WarnNum_", this.getRequest().getParameter("warnNum")); // 安全库存下限
                        ds3.setValue("MaxStock_", this.getRequest().getParameter("maxStock")); // 安全库存上限
                    }
                    ds3.setValue("DullStock_", this.getRequest().getParameter("dullStock")); // 呆滞库存
                    ds3.setValue("ShareRate_", this.getRequest().getParameter("shareRate")); // 库存分享值
                    ds3.setValue("Barcode_", this.getRequest().getParameter("barCode")); // 商品条码
                    ds3.setValue("OldBarcode_", this.getRequest().getParameter("oldBarCode")); // 旧条码
                    ds3.setValue("PartType_", this.getRequest().getParameter("partType")); // 商品类型
                    ds3.setValue("AllowDiscount_", this.getRequest().getParameter("allowDiscount")); // 是否允许打折
                    ds3.setValue("ReadmeUrl_", this.getRequest().getParameter("readMeUrl")); // 网店地址
                    ds3.setValue("Remark_", this.getRequest().getParameter("remark")); // 备注信息
                    ds3.setValue("BoxUnit_", this.getRequest().getParameter("boxUnit")); // 包装单位
                    ds3.setValue("CWCode_", this.getRequest().getParameter("CWCode")); // 默认仓别
                    ds3.setValue("DefaultCW_", this.getRequest().getParameter("defaultCW")); // 默认储位
                    ds3.setValue("BoxNum_", this.getRequest().getParameter("boxNum")); // 单位包装量
                    ds3.setValue("BomLevel_", this.getRequest().getParameter("bomLevel")); // 料品类别
                    ds3.setValue("PartViewTop_", this.getRequest().getParameter("partViewTop")); // 置顶显示
                    ds3.setValue("Weight_", this.getRequest().getParameter("weight"));// 单位重量
                    ds3.setValue("Volume_", this.getRequest().getParameter("volume"));// 单位体积
                    ds3.setValue("PushMonth_", this.getRequest().getParameter("pushMonth"));// 上市年月
                    ds3.setValue("SalesStatus_", this.getRequest().getParameter("salesStatus"));// 销售类别
                    ds3.setValue("sales_", this.getRequest().getParameter("sales"));// 促销设置
                    // Checkboxes post only when ticked, so a present parameter means true.
                    ds3.setValue("BoxSales_", this.getRequest().getParameter("boxSales") != null);
                    ds3.setValue("BoxPurchase_", this.getRequest().getParameter("boxPurchase") != null);
                    ds3.setValue("LowerShelf_", this.getRequest().getParameter("lowerShelf") != null);
                    ds3.setValue("ForbidPur_", this.getRequest().getParameter("forbidPur") != null);
                    ds3.setValue("PurFrontDay_", this.getRequest().getParameter("purFrontDay"));
                    ds3.setValue("SupCode_", this.getRequest().getParameter("supCode"));
                    ds3.setValue("OldCode_", this.getRequest().getParameter("oldCode"));
                    ds3.setValue("Classify_", this.getRequest().getParameter("classify"));
                    ds3.setValue("PartSource_", this.getRequest().getParameter("partSource"));
                    ds3.setValue("OnlineSale_", this.getRequest().getParameter("onlineSale"));
                    ds3.setValue("DeptCode_", this.getRequest().getParameter("deptCode"));
                    ds3.setValue("WarrantyDay_", this.getRequest().getParameter("WarrantyDay_"));
                    ds3.setValue("LogisticsNo_", this.getRequest().getParameter("logisticsNo"));
                    ds3.setValue("Exchange_", this.getRequest().getParameter("exchange") != null);
                    ds3.setValue("UseLotNumber_", this.getRequest().getParameter("useLotNumber") != null);
                    ds3.setValue("GoodsValue_", this.getRequest().getParameter("goodsValue"));

                    pluginList.forEach(items -> items.modify_attachHeadIn(ds3, this));

                    // 总预售量计算月份、参与MRP计算属性
                    if (isForecast) {
                        // The checkbox is posted only when ticked, so its presence sets
                        // ForecastCountMRP_ to true.
                        ds3.setValue("ForecastCountMonth_", this.getRequest().getParameter("forecastCountMonth"));
                        ds3.setValue("ForecastCountMRP_", this.getRequest().getParameter("forecastCountMRP") != null);
                    }

                    // 如果是子项商品，则保存子项属性
                    if ("2".equals(ds3.getString("Classify_"))) {
                        // For child items the selections become Option_ and Spec_ as in
                        // appendBySelf. Here the 184021 branch joins values with full-width
                        // commas, and empty entries are skipped.
                        String[] property = this.getRequest().getParameterValues("property");

                        StringBuilder op = new StringBuilder();
                        DataSet option = new DataSet();
                        for (String item : property) {
                            if (!item.isEmpty()) {
                                option.append();
                                option.setValue("Name_", item.split("`")[0]);
                                option.setValue("Value_", item.split("`")[1]);

                                if ("184021".equals(this.getCorpNo())) {
                                    if ("规格".equals(item.split("`")[0]) || "色号".equals(item.split("`")[0])) {
                                        op.append(item.split("`")[1]).append("，");
                                    }
                                } else {
                                    op.append(item.replace("`", "：")).append("，");
                                }
                            }
                        }

                        // 设置规格
                        String spec = op.toString();
                        if (spec.length() > 0) {
                            ds3.setValue("Spec_", spec.substring(0, spec.length() - 1));
                        }

                        // 设置子项属性
                        ds3.setValue("Option_", option.json());
                    }

                    // The result of the save only sets the message; the page continues and reloads
                    // the part either way.
                    ServiceSign svr2 = StockServices.TAppPartStock.modify.callLocal(this, ds3);
                    if (svr2.isFail()) {
                        jspPage.setMessage("保存信息失败，原因为：" + svr2.message());
                    } else {
                        jspPage.setMessage("保存信息成功！");
                    }
                }
            }

            // 判断权限
            boolean modifyCompetence = true;
            // Without the update right, the save button is withheld and the page script makes the
            // inputs read-only.
            if (!SecurityPolice.check(this, "base.product.manage", "update")) {
                jspPage.setMessage("您没有修改权限，若要修改，请您与管理员联系！");
                modifyCompetence = false;
            }

            // 读取商品资料
            ServiceSign svr1 = StockServices.TAppPartStock.download.callLocal(this,
                    DataRow.of("Code_", partCode, "operate", "modify"));
            // A failed load returns a page with only the message.
            if (svr1.isFail()) {
                jspPage.setMessage(svr1.message());
                return jspPage;
            }
            DataSet ds1 = svr1.dataOut();

            // An unknown code shows a message and stops.
            if (ds1.eof()) {
                header.setPageTitle("修改商品资料");
                jspPage.setMessage(String.format("未找到料号 %s 的相关信息", partCode));
                return jspPage;
            }

            // A supplier cache used to turn the main and last supplier codes into short names.
            BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);

            PartInfoRecord item = new PartInfoRecord();
            item.init(ds1.current());

            // The object type code is replaced by its name when one exists; otherwise the code
            // stays.
            String objectName = EntityQuery.findOne(this, ObjectTypeEntity.class, item.getObjType())
                    .map(ObjectTypeEntity::getName_)
                    .orElse(item.getObjType());
            item.setObjType(objectName);

            // The sales setting is read from the MongoDB part collection for this corporation and
            // code. When no document is found, setSales is not called.
            MongoQuery mongo = new MongoQuery(this);
            mongo.add("select * from %s", MongoTable.getPartInfo());
            mongo.add("where corpNo_='%s' and partCode_='%s'", getCorpNo(), Utils.safeString(partCode));
            mongo.open();
            if (!mongo.eof()) {
                item.setSales(mongo.getInt("sales_"));
            }

            // 将 modifyCompetence 变量复制一份，因为在 lambda 表达式中使用了这个变量，所以需要声明为 final 型
            Boolean modifyC = modifyCompetence;
            // 脚本文件
            jspPage.addScriptFile("js/TFrmPartInfo_extend.js");
            // 脚本代码
            jspPage.addScriptCode(html -> {
                // Inputs lock when the user cannot update or the part is stopped, with Used 2.
                html.println("if (!%s || '%s' == '2') {", modifyC, item.getUsed());
                html.println("    $('content input').attr('readonly', true);");
                html.println("    $('content select').attr('disabled', true);");
                html.println("    $(\"content input[type='checkbox']\").prop('disabled', true);");
                html.println("    $('content button').hide();");
                html.println("}");

                // 是子项商品不允许修改品牌和商品大类
                html.println("if ('%s' == '2') {", item.getClassify());
                // Child items cannot change brand or top class. The selects are hidden and
                // replaced with read-only text, and the middle class and series become read-only.
                html.println("    $('#brand').hide().next().hide();");
                html.println(
                        "    $('#brand').after($('<input/>').attr({'value': $('#brand').val(), 'readonly': true, 'type': 'text'}));");
                html.println("    $('#class1').hide().next().hide();");
                html.println(
                        "    $('#class1').after($('<input/>').attr({'value': $('#class1').val(), 'readonly': true, 'type': 'text'}));");
                html.println("    $('#class2, #class3').attr('readonly', true);");
                html.println("}");
            });

            // 脚本函数
            jspPage.addScriptFunction(html -> {
                // 启用批号流水账时，同时勾选启用批号管理
                html.println("function autoOpen(){");
                html.println("if ($('#enable_linked_lotno_').prop('checked')) {");
                html.println("   $('#useLotNumber').prop('checked', true);");
                html.println("}");
                html.println("}");

                // 取消批号管理时，同时取消批号流水账
                html.println("function autoClose(){");
                html.println("if (!$('#useLotNumber').prop('checked')) {");
                html.println("   $('#enable_linked_lotno_').prop('checked', false);");
                html.println("}");
                html.println("}");
            });

            // 工具栏
            UIToolbar toolbar = jspPage.getToolBar(this);

            UISheetHelp section1 = new UISheetHelp(toolbar);

            section1.setCaption("基本资料");

            // The help block lists fixed facts about the part, with links to the users who created
            // and updated it.
            section1.addLine("商品编号：" + partCode);
            section1.addLine("商品分类：" + item.getObjType());
            section1.addLine("内部条码：" + item.getIdCode());
            section1.addLine("外箱条码：" + item.getBoxCode());
            section1.addLine("建档人员：" + String.format("<a href='UserInfo?code=%s'>%s</a>", ds1.getString("AppUser_"),
                    ds1.getString("AppName_")));
            section1.addLine("建档日期：" + ds1.getString("AppDate_"));
            section1.addLine("更新人员：" + String.format("<a href='UserInfo?code=%s'>%s</a>", ds1.getString("UpdateUser_"),
                    ds1.getString("UpdateName_")));
            section1.addLine("更新日期：" + ds1.getString("UpdateDate_"));

            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setSite("TFrmPartInfo.showMonopolySet").setName("查看专卖设置")
                    .putParam("partCode", partCode);

            section2.addUrl().setSite("TFrmPartImage.listPartImages").setName("查看商品图片").putParam("partCode", partCode);
            section2.addUrl().setSite("TWebStandardCost.expandBOM").setName("标准成本").putParam("partCode", partCode);
            section2.addUrl().setSite("TFrmPriceChange").setName("单价变更历史").putParam("searchText", partCode);
            // Links to enableOrStop with used 2, which stops the part and returns here.
            section2.addUrl().setSite("TFrmPartInfo.enableOrStop").setName("停用此商品").putParam("partCode", partCode)
                    .putParam("used", "2");

            // 网店链接
            if (!item.getReadMeUrl().isEmpty()) {
                section2.addUrl().setSite(item.getReadMeUrl()).setName("网店链接").setTarget("_blank");
            }

            section2.addUrl().setSite("FrmBatchNumber").setName("商品标识码登记").putParam("partCode", partCode);

            // 普通商品才能设置为子项商品
            if (item.getClassify() == 0) {
                // Classify decides which model links appear. Ordinary parts can become a child or
                // be copied, models can open their setup, and children can return to ordinary.
                section2.addUrl().setSite("FrmMarque.selectMarque").setName("设置为子项商品").putParam("partCode", partCode);
                section2.addUrl().setSite("TFrmPartInfo.copyPart").setName("复制").putParam("partCode", partCode);
            }
            // 商品型号才能设置子项商品
            if (item.getClassify() == 1) {
                section2.addUrl().setSite("FrmMarque.setMarque").setName("商品型号设置").putParam("marque", partCode);
            }
            // 子项商品才能取消
            if (item.getClassify() == 2) {
                section2.addUrl().setSite("FrmMarque.updateMarque").setName("设置为普通商品")
                        .putParam("partCode", partCode).putParam("classify", "0");
            }

            section2.addUrl().setSite("FrmPartAttr").setName("商品属性设置").putParam("partCode", partCode)
                    .putParam("class1", item.getClass1()).setTarget("_blank");
            section2.addUrl().setSite("TFrmPartInfo.channel").setName("电商平台链接维护")
                    .putParam("partCode", partCode).setTarget("_blank");
            section2.addUrl().setSite("FrmSetPartBind").setName("设置捆绑商品").putParam("partCode", partCode)
                    .setTarget("_blank");
            section2.addUrl().setSite("FrmSetPartPoint").setName("设置商品兑换积分").putParam("partCode", partCode)
                    .putParam("class1", item.getClass1()).setTarget("_blank");
            section2.addUrl().setName("生成组件").setSite("FrmPartAssembly.appendHead").putParam("partCode", partCode);

            UIDiv scrollArea = new UIDiv(jspPage.getContent());
            scrollArea.setCssClass("scrollArea");

            VuiForm ssrForm = new VuiForm(scrollArea, TFrmPartInfo.class, "modify");
            DataRow row = new DataRow();

            // For corporation 224023 the top-class select is not filled further down.
            final boolean is224023 = "224023".equals(getCorpNo());
            row.setValue("is224023", is224023);
            pluginList.forEach(plugin -> plugin.modify_row(row, item));
            // Plugin values set before these calls can be overwritten by them. modify_attachRow
            // runs after all built-in values and can change any of them.
            row //
                    .setValue("used", String.valueOf(item.getUsed())) //
                    .setValue("partCode", item.getPartCode()) //
                    .setValue("deptCode", item.getDeptCode()) //
                    .setValue("supCode", item.getSupCode()) //
                    .setValue("classify", String.valueOf(item.getClassify())) //
                    .setValue("search_icon", ImageConfig.SEARCH_ICON()) //
                    .setValue("expand_icon", ImageConfig.EXPAND_ICON()) //
                    .setValue("is214009", "214009".equals(this.getCorpNo())) //
                    .setValue("showInUP", showInUP) //
                    .setValue("showBottomUP", showBottomUP) //
                    .setValue("showWholesaleUP", showWholesaleUP) //
                    .setValue("showOutUP", showOutUP) //
                    .setValue("enableDetailSafeStock", enableDetailSafeStock)
                    .setValue("EnableSyncERP", EnableSyncERP.isOn(this))
                    .setValue("isOrderMenu", CusMenus.isOrderMenu(this, "FrmSaleForecast"));

            row //
                    .setValue("classifyName", TypeSet.getClassify().get(String.valueOf(item.getClassify()))) //
                    .setValue("oldCode", item.getOldCode()) //
                    .setValue("class2", item.getClass2()) //
                    .setValue("class3", item.getClass3()) //
                    .setValue("partCode", item.getPartCode()) //
                    .setValue("desc", item.getDesc()) //
                    .setValue("spec", item.getSpec()) //
                    .setValue("unit", item.getUnit()) //
                    .setValue("enDesc", item.getEnDesc()) //
                    .setValue("enSpec", item.getEnSpec()) //
                    .setValue("CWCode", item.getCwCode()) //
                    .setValue("weight", item.getWeight()) //
                    .setValue("volume", String.valueOf(item.getVolume())) //
                    .setValue("eShopDesc", item.geteShopDesc()) //
                    .setValue("used_name", item.getUsed_name()) //
                    .setValue("deliveryCycle", String.valueOf(item.getDeliveryCycle())) //
                    .setValue("pushMonth", String.valueOf(item.getPushMonth())) //
                    .setValue("virtualStock", String.valueOf(item.getVirtualStock())) //
                    .setValue("overScale", String.valueOf(item.getOverScale())) //
                    .setValue("goodsValue", String.valueOf(item.getGoodsValue())); //

            row //
                    .setValue("inUP", String.valueOf(item.getInUP())) //
                    .setValue("outUP", String.valueOf(item.getOutUP())) //
                    .setValue("outUP2", String.valueOf(item.getOutUP2())) //
                    .setValue("listUP", String.valueOf(item.getListUP())) //
                    .setValue("vipUP", String.valueOf(item.getVipUP())) //
                    .setValue("initStock", String.valueOf(item.getInitStock())) //
                    .setValue("barCode", item.getBarCode()) //
                    .setValue("oldBarCode", item.getOldBarCode()) //
                    .setValue("boxCode", item.getBoxCode()) //
                    .setValue("partType", item.getPartType()) //
                    .setValue("allowDiscount", item.getAllowDiscount());
            // The supplier name falls back through the cache's getOrDefault on the supplier code.
            row //
                    .setValue("boxUnit", item.getBoxUnit()) //
                    .setValue("boxNum", String.valueOf(item.getBoxNum())) //
                    .setValue("defaultCW", item.getDefaultCW()) //
                    .setValue("remark", item.getRemark()) //
                    .setValue("deptName", ds1.getString("DeptName_")) //
                    .setValue("supName", sl.getOrDefault(SupInfoEntity::getShortName_, item.getSupCode())) //
                    .setValue("partSource", item.getPartSource())
                    .setValue("WarrantyDay_", item.warrantyDay()) //
                    .setValue("useLotNumber", item.isUseLotNumber());

            row //
                    .setValue("warnNum", String.valueOf(item.getWarnNum())) //
                    .setValue("maxStock", String.valueOf(item.getMaxStock())) //
                    .setValue("dullStock", String.valueOf(item.getDullStock())) //
                    .setValue("shareRate", String.valueOf(item.getShareRate()))//
                    .setValue("readMeUrl", item.getReadMeUrl()) //
                    .setValue("pyCode", item.getPyCode()) //
                    .setValue("sales", item.getSales()) //
                    .setValue("partViewTop", item.getPartViewTop()) //
                    .setValue("purFrontDay", item.getPurFrontDay()) //
                    .setValue("lastSupCode",
                            sl.getOrDefault(SupInfoEntity::getShortName_, ds1.getString("LastSupCode_"))) //
                    .setValue("logisticsNo", item.getLogisticsNo()) //
                    .setValue("boxSales", item.getBoxSales()) //
                    .setValue("boxPurchase", item.getBoxPurchase()) //
                    .setValue("lowerShelf", item.isLowerShelf()) //
                    .setValue("forbidPur", item.isForbidPur()) //
                    .setValue("forecastCountMonth", String.valueOf(item.getForecastCountMonth())) //
                    .setValue("forecastCountMRP", item.isForecastCountMRP()) //
                    .setValue("exchange", item.isExchange())//
                    .setValue("bomLevel", item.getBomLevel()) //
                    .setValue("salesStatus", item.getSalesStatus()) //
                    .setValue("onlineSale", item.getOnlineSale()) //
            ;

            pluginList.forEach(items -> items.modify_attachRow(row, item));
            ssrForm.dataRow(row);

            // 获取品牌信息
            List<Brand_Recoder> brand_list = this.getBrand_List(item.getBrand());
            // Brand options keep service order. The last brand with a non-null selected name
            // becomes brandSelect.
            Map<String, String> barndMap = new LinkedHashMap<>();
            String brandSelect = "";
            for (Brand_Recoder brandItem : brand_list) {
                barndMap.put(brandItem.getCode(), brandItem.getName());
                if (brandItem.getSelected_name() != null) {
                    brandSelect = brandItem.getName();
                }
            }
            row.setValue("brandSelect", brandSelect);
            ssrForm.onGetHtml("商品品牌", (ssr) -> {
                ssr.toMap(barndMap);
            });

            // 取商品大类 ((224023不得修改大类))
            if (!is224023) {
                // Class options follow the same selection rule as brands.
                List<Class1Record> class1_list = this.getClass1_List(item.getClass1());
                Map<String, String> class1Map = new LinkedHashMap<>();
                String class1Select = "";
                for (Class1Record class1Item : class1_list) {
                    class1Map.put(class1Item.getCode(), class1Item.getName());
                    if (class1Item.getSelected_name() != null) {
                        class1Select = class1Item.getName();
                    }
                }
                row.setValue("class1Checked", class1Select);
                ssrForm.onGetHtml("商品大类", (ssr) -> {
                    ssr.toMap(class1Map);
                });
            }

            // 取是否允许打折字典
            ssrForm.onGetHtml("是否允许打折", (ssr) -> {
                ssr.toMap(Map.of("0", "不允许打折", "1", "允许打折"));
            });

            // 取料品类别字典
            ssrForm.onGetHtml("料品类别", (ssr) -> {
                // Levels 1 to 9 are finished-goods levels, 0 is non-finished, and 10 marks an
                // abnormal level.
                Map<String, String> bomLevelMap = new LinkedHashMap<>();
                bomLevelMap.put("0", "非制成品");
                bomLevelMap.put("1", "1阶制成品");
                bomLevelMap.put("2", "2阶制成品");
                bomLevelMap.put("3", "3阶制成品");
                bomLevelMap.put("4", "4阶制成品");
                bomLevelMap.put("5", "5阶制成品");
                bomLevelMap.put("6", "6阶制成品");
                bomLevelMap.put("7", "7阶制成品");
                bomLevelMap.put("8", "8阶制成品");
                bomLevelMap.put("9", "9阶制成品");
                bomLevelMap.put("10", "阶次异常");
                ssr.toMap(bomLevelMap);
            });

            // 取销售类型字典
            ssrForm.onGetHtml("销售类型", (ssr) -> {
                ssr.toMap(Map.of("0", "普通", "1", "新品", "2", "热销", "3", "特价", "4", "经典"));
            });

            // 商品来源
            ssrForm.onGetHtml("商品来源", (ssr) -> {
                ssr.toMap(Map.of("0", "外购件", "1", "自制件", "2", "委外件", "3", "客供件"));
            });

            // 上架对象
            ssrForm.onGetHtml("上架对象", (ssr) -> {
                ssr.toMap(Map.of("0", "批发客户", "1", "批发与零售", "2", "内部使用"));
            });

            // The first group opens here, and the remaining columns follow after any option
            // columns of a child item.
            ssrForm.addColumn("商品信息_开始", "商品类别", "旧料号", "商品品牌", "商品大类", "商品中类", "商品系列", "商品品名");

            // 如果是子项商品(商品型号的子项)，读取子项属性
            if (item.getClassify() == 2) {
                // For a child item its model's option lists are loaded. Each option becomes a
                // select whose default is this part's stored value for the same name.
                LocalService svr2 = new LocalService(this, StockServices.TAppPartStock.download.id());
                // A failure loading the model stops the page with its message.
                if (!svr2.exec(new Object[] { "Code_", ds1.getString("Marque_") })) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                // 拿默认值
                DataSet ds3 = new DataSet();
                // ds3 holds this part's chosen values and ds2 the model's choices.
                ds3.setJson(svr1.dataOut().getString("Option_"));

                DataSet ds2 = new DataSet();
                ds2.setJson(svr2.dataOut().getString("Option_"));

                for (DataRow r : ds2) {
                    r.setValue("Option_", r.getString("Option_").split(","));
                    // When the part has a value for the option name, that value becomes Default_;
                    // otherwise Default_ is empty.
                    if (ds3.locate("Name_", r.getString("Name_"))) {
                        r.setValue("Default_", ds3.getString("Value_"));
                    } else {
                        r.setValue("Default_", "");
                    }
                }
                jspPage.add("option", ds2);

                // The 商品子项 block of the template is the pattern for every option select and must
                // exist for get to succeed.
                SsrBlock block = (SsrBlock) ssrForm.template().get("商品子项").get();

                // Walks the model options again to build one column per option. Rows with an empty
                // name are skipped.
                ds2.first();
                while (ds2.fetch()) {
                    String name = ds2.getString("Name_");
                    if (Utils.isEmpty(name)) {
                        continue;
                    }

                    Map<String, String> selectDS2Map = new LinkedHashMap<>();
                    selectDS2Map.put("", "请选择");
                    String selectDS2Select = "";
                    for (String option : (String[]) ds2.getValue("Option_")) {
                        // Option keys use the form name`value, the same form the save path splits
                        // on the backtick, and the default is preselected the same way.
                        selectDS2Map.put(name + "`" + option, option);
                        if (ds2.getString("Default_").equals(option)) {
                            selectDS2Select = name + "`" + option;
                        }
                    }

                    ssrForm.addColumn(name);
                    block.option("name", name);
                    // Copies the shared block's HTML after setting its name, giving each option
                    // its own template entry.
                    SsrBlock template2 = new SsrBlock(block.html());
                    ssrForm.template().items().put(name, template2);
                    template2.option("selectDS2Select", selectDS2Select);

                    ssrForm.onGetHtml(name, (ssr) -> {
                        ssr.toMap(selectDS2Map);
                    });
                }
            }

            header.setPageTitle("修改商品资料");
            ssrForm.addColumn("商品规格", "英文品名", "英文规格", "电商名称", "商品类型", "编码状态", "商品条码", "旧条码", "默认仓别", "商品单位");

            ssrForm.addColumn("上市年月", "单位体积", "单位重量", "发货周期（天）", "虚拟存量", "超收比例", "货物价值");
            ssrForm.addColumn("商品信息_结束");

            ssrForm.addColumn("价格明细_开始", "是否允许打折", "进货价", "出厂价", "批发价", "零售价", "会员价");
            ssrForm.addColumn("价格明细_结束");

            ssrForm.addColumn("其他内容_开始", "期初库存", "安全库存下限", "安全库存上限", "呆滞库存", "库存分享值", "网店地址", //
                    "包装单位", "单位包装量", "默认储位", "备注信息", "拼音速查", "料品类别", "销售类型", "促销", "置顶显示", "采购前置天数", "主供应商", //
                    "最近采购供应商", "生产单位", "运费模板", "总预售量计算月份", "商品来源", "上架对象", "保质期(天)");

            ssrForm.addColumn("按单位包装量倍数销售", "按单位包装量倍数采购", "标识为<下架>", "禁止采购", "总预售量参与MRP计算", "积分兑换", "启用批号管理");

            pluginList.forEach(items -> items.modify_attachColumn(this, ssrForm));
            ssrForm.addColumn("其他内容_结束");

            String used = ds1.getString("Used_");

            // 底部按钮
            UIFooter footer = jspPage.getFooter();
            // A stopped part shows only an enable button. Otherwise the save button appears when
            // the user may update.
            if (!"".equals(used) && "2".equals(used)) {
                UrlRecord url = new UrlRecord();
                url.setSite("TFrmPartInfo.enableOrStop").putParam("partCode", partCode).putParam("used", "1");
                footer.addButton("启用", url.getUrl());
            } else if (modifyCompetence) {
                footer.addButton("保存", "javascript:submitForm('form1','submit')");
            }

            // 如果不是普通商品，添加子项列表按钮
            if (ds1.getInt("Classify_") != 0 && ("".equals(used) || !"2".equals(used))) {
                // Models and children that are not stopped get a button for the model's child
                // list.
                footer.addButton("子项列表", String.format("FrmMarque.subitemList?marque=%s", ds1.getString("Marque_")));
            }

            // 显示信息
            String msg = jspPage.getValue(buff, "msg");
            // Shows once the message that enableOrStop and other actions leave in the list buffer.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Stores the code in the copy buffer and opens appendBySelf with paste=true. That page loads
     * the part's values and clears the buffer.
     */
    public IPage copyPart() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartInfo");
             MemoryBuffer buffCopy = new MemoryBuffer(BufferType.getUserForm,
                     getUserCode(), "TFrmPartInfo.copyPart");) {
            // The code comes from the 复制 link on the edit page.
            String partCode = getRequest().getParameter("partCode");
            buffCopy.setValue("code", partCode);
            //跳转新增页面
            UrlRecord url = new UrlRecord();
            url.setSite("TFrmPartInfo.appendBySelf?classify=0&paste=true");
            return new RedirectPage(this, url.getUrl());
        }
    }

    /**
     * 删除商品资料
     */
    public IPage deleteProduct() {
        // Deletes one part and returns to appendBySelf. The message and the pruned added-parts
        // list go to the append buffer that appendBySelf reads.
        JspPageDialog jspPage = new JspPageDialog(this);
        String partCode = getRequest().getParameter("partCode");
        DataSet partInfo = new DataSet();
        // 注入缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartInfo.append");) {
            // 删除商品信息
            ServiceSign svr = StockServices.TAppPartStock.delete.callLocal(this,
                    DataRow.of("Code_", partCode));
            // On failure the service message is stored, and the user goes back to the add page.
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo.appendBySelf?partCode=" + partCode);
            }
            buff.setValue("msg", String.format("商品料号%s已删除！", partCode));
            // 更新商品缓存
            partInfo.setJson(jspPage.getValue(buff, "partInfo"));

            // Removes the deleted code from the buffered list so it no longer shows under the add
            // form.
            if (partInfo.locate("Code_", partCode))
                partInfo.delete();
            buff.setValue("partInfo", partInfo.json());
        }
        return new RedirectPage(this, "TFrmPartInfo.appendBySelf?partCode=" + partCode);
    }

    /**
     * 商品启用或停用
     */
    public IPage enableOrStop() throws DataValidateException {
        // 获取前端参数
        String used = getRequest().getParameter("used");
        // Any used value other than 1 is reported as a stop. The edit page links here with 2 to
        // stop and 1 to enable.
        String partCode = getRequest().getParameter("partCode");
        // 数据校验
        DataValidateException.stopRun("商品编号不允许为空！", null, partCode);
        // Together with the check before it, this compares partCode with null and with the empty
        // string, using the same message.
        DataValidateException.stopRun("商品编号不允许为空！", "", partCode);

        // 注入缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartInfo")) {
            // A one-row dataset for Update_Used, the same service the batch action fills with many
            // rows.
            DataSet ds = new DataSet();
            ds.append();
            ds.setValue("Used_", used);
            ds.setValue("Code_", partCode);

            // 更新商品信息
            ServiceSign svr = StockServices.TAppPartStock.Update_Used.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                // Both outcomes return to the edit page, which shows the message stored in the
                // list buffer.
                return new RedirectPage(this, "TFrmPartInfo.modify");
            }

            buff.setValue("msg", String.format("1".equals(used) ? "商品料号%s已成功启用！" : "商品料号%s已成功停用！", partCode));
        }
        return new RedirectPage(this, "TFrmPartInfo.modify");
    }

    /**
     * 批量启用或停用商品
     */
    public IPage batchUpdatePartUsed() {
        // Stops or enables every checked part in one call and returns to the list with a message.
        String used = getRequest().getParameter("used");
        String[] partCodes = getRequest().getParameterValues("checkBoxName");

        // 注入缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartInfo")) {

            // 数据校验
            if (partCodes == null || partCodes.length == 0) {
                // When no part is checked, the user is sent back with a message.
                buff.setValue("msg", "请选择停用的商品！");
                return new RedirectPage(this, "TFrmPartInfo");
            }
            // A used value of 0 is treated as 1, enabling the parts.
            if ("0".equals(used))
                used = "1";

            DataSet ds = new DataSet();
            // One row per checked code, all with the same used value, sent in a single call.
            for (String partCode : partCodes) {
                ds.append();
                ds.setValue("Used_", used);
                ds.setValue("Code_", partCode);
            }

            // 更新商品信息
            ServiceSign svr = StockServices.TAppPartStock.Update_Used.callLocal(this, ds);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }

            buff.setValue("msg", "2".equals(used) ? "批次停用成功！" : "批次启用成功！");
        }
        return new RedirectPage(this, "TFrmPartInfo");
    }

    /**
     * 显示商品的专卖设置
     */
    public IPage showMonopolySet() {
        // Read-only page showing a part's details and its exclusive-sale areas and customers.
        UICustomPage jspPage = new UICustomPage(this);
        // 导航菜单
        UIHeader header = jspPage.getHeader();
        UIToolbar toolbar = jspPage.getToolBar(this);
        header.addLeftMenu("TFrmPartInfo" + getPage(), "商品资料维护");
        header.addLeftMenu("TFrmPartInfo.modify", "修改商品资料");
        header.setPageTitle("查看专卖设置");

        // 说明
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("查看专卖设置");

        // 获取商品信息
        String partCode = getRequest().getParameter("partCode");
        // Loads the part's basic data and stops with the message on failure.
        ServiceSign svr1 = StockServices.TAppPartStock.SearchPart.callLocal(this, DataRow.of("Code_", partCode));
        if (svr1.isFail()) {
            jspPage.setMessage(svr1.message());
            return jspPage;
        }
        DataSet ds1 = svr1.dataOut();

        // Loads the area rows for the part and stops with the message on failure.
        ServiceSign svr2 = StockServices.TAppPartStock.SearchPartArea.callLocal(this, DataRow.of("PartCode_", partCode));
        if (svr2.isFail()) {
            jspPage.setMessage(svr2.message());
            return jspPage;
        }
        DataSet ds2 = svr2.dataOut();

        // 商品信息
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("商品料号：%s", partCode);
        section.addLine("商品品牌：%s", ds1.getString("Brand_"));
        // With a middle class the category shows class1-class2; without one it shows
        // class1-class3.
        if (!"".equals(ds1.getString("Class2_"))) {
            section.addLine("商品类别：%s-%s", ds1.getString("Class1_"), ds1.getString("Class2_"));
        } else {
            section.addLine("商品类别：%s-%s", ds1.getString("Class1_"), ds1.getString("Class3_"));
        }
        section.addLine("品名规格：%s，%s", ds1.getString("Desc_"), ds1.getString("Spec_"));

        // 专卖区域配置信息
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), ds2);

        ItField it = new ItField(grid);

        StringField col1 = new StringField(grid, "授权区域",
                "AreaCode_", 4);

        StringField col2 = new StringField(grid, "客户代码",
                "CusCode_", 4);

        StringField col3 = new StringField(grid, "客户简称",
                "CusName_", 4);
        col3.setValue(ds2.getString("CusName_"));
        col3.setShortName("");
        col3.createUrl((record, url) -> {
            url.setSite("CusInfo.modify");
            url.putParam("code", record.getString("CusCode_"));
        });

        StringField col4 = new StringField(grid, "区域控制",
                "AreaCode_", 4);
        // Control_ true shows that sales are allowed in the area; false shows that they are not.
        col4.createText((reocrd, html) -> {
            if (reocrd.getBoolean("Control_")) {
                html.print("允许销售");
            } else {
                html.print("不允许销售");
            }
        });

        new UserField(grid, "更新人员", "AppUser_", "AppUser_");
        new StringField(grid, "更新日期", "AppDate_", 4);
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col3, col2);
            grid.addLine().addItem(col1, col4).setTable(true);
        }

        return jspPage;
    }

    /**
     * Single-plugin hook for the reclassify page. A plugin receives the class checkboxes and
     * fields, and when one is present the built-in class update is skipped.
     */
    public interface TFrmPartInfo_modifyPartClassifyImpl extends PluginsImpl {

        void modifyPartClassify_hidden(AbstractField... fields);

    }

    /**
     * <p>
     * 修改商品分类
     * </p>
     */
    public IPage modifyPartClassify() throws WorkingException {
        // A two-step page. The first request carries the checked parts, which are stored in the
        // buffer. The save request, marked by opera, reads them back, updates the brand per part
        // and, when no plugin is registered, updates the classes.
        UICustomPage jspPage = new UICustomPage(this);
        // 导航菜单
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo" + getPage(), "商品资料维护");
        header.setPageTitle("修改商品分类");

        UIToolbar toolbar = jspPage.getToolBar(this);

        // 提示说明
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：请您在修改商品类别的时候，先勾选上需要修改的商品类别，谢谢！");

        // 注入缓存信息
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartInfo")) {
            // 获取前端参数
            String[] partCodes = getRequest().getParameterValues("checkBoxName");
            // 缓存所选商品料号
            if (partCodes != null) {
                // Storing the count and code0, code1 and so on lets the later save from myForm
                // find the parts again.
                buff.setValue("partCodesLength", partCodes.length);
                for (int i = 0; i < partCodes.length; i++) {
                    // Only the text before = is kept, so A001=3 stores A001.
                    String[] arr = partCodes[i].split("=");
                    buff.setValue("code" + i, arr[0]);
                }
            }
            // 数据校验
            if (partCodes == null && getRequest().getParameter("opera") == null) {
                // With no parts and no save there is nothing to edit, so the user returns to the
                // list.
                buff.setValue("msg", "请您先选择您需要修改类别的商品！");
                return new RedirectPage(this, "TFrmPartInfo");
            }

            // 样式表
            jspPage.addCssFile("css/TFrmPartInfo_modifyPartClassify.css");
            // The script renames the checkbox elements to the class ids and hides their labels.
            jspPage.addScriptCode(html -> {
                html.print("$('#class1Chk').attr('id', 'class1');");
                html.print("$('#class2Chk').attr('id', 'class2');");
                html.print("$('#class3Chk').attr('id', 'class3');");

                html.print("$(\"label[for='class1Chk']\").hide();");
                html.print("$(\"label[for='class2Chk']\").hide();");
                html.print("$(\"label[for='class3Chk']\").hide();");
            });
            // 主干
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmPartInfo.modifyPartClassify");
            form.setId("myForm");
            form.setRole("modify");

            // 定义四个边框
            UIGroupBox box1 = new UIGroupBox(form);
            UIGroupBox box2 = new UIGroupBox(form);
            UIGroupBox box3 = new UIGroupBox(form);
            UIGroupBox box4 = new UIGroupBox(form);

            // 品牌
            StringField fdBrand = new StringField(box1, "新的品牌", "brand");
            fdBrand.setPlaceholder("请点击获取品牌");
            fdBrand.setDialog(DialogConfig.showBrandDialog());

            // 大类
            BooleanField fdClass1Chk = new BooleanField(box2, "属性", "class1Chk");
            // The top-class options come from the corporation's class list.
            OptionField fdClass1 = new OptionField(box2, "新的大类", "class1");
            for (Class1Record item : PartClassList.getClass1(this, this.getCorpNo())) {
                fdClass1.put(item.getCode(), item.getName());
            }

            // 中类
            BooleanField fdClass2Chk = new BooleanField(box3, "属性", "class2Chk");
            StringField fdClass2 = new StringField(box3, "新的中类", "class2");

            // 系列
            BooleanField fdClass3Chk = new BooleanField(box4, "属性", "class3Chk");
            StringField fdClass3 = new StringField(box4, "新的系列", "class3");

            // 结合插件
            Optional<TFrmPartInfo_modifyPartClassifyImpl> plugins = PluginsFactory.getPluginsOne(this, TFrmPartInfo_modifyPartClassifyImpl.class);
            // A plugin, when present, receives all six fields before the save logic runs.
            plugins.ifPresent(t -> t.modifyPartClassify_hidden(fdClass1Chk, fdClass2Chk, fdClass3Chk, fdClass1, fdClass2, fdClass3));

            // 页脚按钮
            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));

            // 商品分类处理
            if (getRequest().getParameter("opera") == null)
                return jspPage;

            String brand = getRequest().getParameter("brand");
            String class1 = getRequest().getParameter("class1");
            String class2 = getRequest().getParameter("class2");
            String class3 = getRequest().getParameter("class3");
            String class1Chk = getRequest().getParameter("class1Chk");
            String class2Chk = getRequest().getParameter("class2Chk");
            String class3Chk = getRequest().getParameter("class3Chk");

            // Loops over the buffered count, and each part gets its own service calls. The first
            // failure stops the loop with a message, and parts already handled stay changed.
            for (int i = 0; i < Integer.parseInt(jspPage.getValue(buff, "partCodesLength")); i++) {
                // 修改商品品牌
                if (!"".equals(brand) && !"*".equals(brand)) {
                    // The brand is updated only when it is neither empty nor an asterisk.
                    ServiceSign svr1 = PdmServices.TAppPartBrand.UpdateBrand.callLocal(this, DataRow.of(
                            "PartCode_", jspPage.getValue(buff, "code" + i),
                            "Brand_", brand));
                    if (svr1.isFail()) {
                        jspPage.setMessage(svr1.message());
                        return jspPage;
                    }
                }

                if (plugins.isEmpty()) {
                    // 更新所选商品资料分类
                    DataRow head = new DataRow();
                    head.setValue("PartCode_", jspPage.getValue(buff, "code" + i));
                    // A new top class applies only when its box is ticked and the value is neither
                    // empty nor an asterisk. The middle class and series need only their box, so a
                    // tick with an empty value sends an empty value.
                    if (!"".equals(class1) && !"*".equals(class1)
                            && class1Chk != null && !"".equals(class1Chk))
                        head.setValue("Class1_", class1);
                    if (class2Chk != null && !"".equals(class2Chk))
                        head.setValue("Class2_", class2);
                    if (class3Chk != null && !"".equals(class3Chk))
                        head.setValue("Class3_", class3);

                    ServiceSign svr2 = PdmServices.TAppPartClass.UpdatePartClass.callLocal(this, head);
                    if (svr2.isFail()) {
                        jspPage.setMessage(svr2.message());
                        return jspPage;
                    }
                }
            }

            // The message reports the buffered count of parts.
            buff.setValue("msg", String.format("已变更了共计%s个商品料号的品牌或类别归属！",
                    jspPage.getValue(buff, "partCodesLength")));
        }

        return new RedirectPage(this, "TFrmPartInfo");
    }

    /**
     * Merges two selected parts. The user picks which one to keep, and the merge runs as an
     * asynchronous job after a status check. A history grid of earlier merges is shown.
     */
    public IPage mergeRepeatPartCode() throws WorkingException, PartNotFindException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo?submit=true", "商品资料维护");
        header.setPageTitle("合并重复料号");

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("合并时被合并的料号会被停用，库存会增加到保留料号中去");
        // sync=true makes the kept part take over the merged part's data. The choice travels in
        // the form action.
        String sync = Optional.ofNullable(this.getRequest().getParameter("sync")).orElse("false");
        if ("true".equals(sync)) {
            section.addLine("注：【保留的料号资料】将会被【被合并的料号资料】覆盖！");
        }

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String[] partCodes = this.getRequest().getParameterValues("checkBoxName");
            if (partCodes != null) {
                // Stores the count under CodeLength and each code's text before =, as the
                // reclassify page does.
                buff.setValue("CodeLength", partCodes.length);
                for (var i = 0; i < partCodes.length; i++) {
                    var arr = partCodes[i].split("=");
                    buff.setValue("code" + i, arr[0]);
                }
            }

            String submit = this.getRequest().getParameter("opera");
            if (partCodes == null && submit == null) {
                buff.setValue("msg", "请您先选择您需要进行合并的商品！");
                return new RedirectPage(this, "TFrmPartInfo?submit=true");
            }

            // Exactly two parts must be selected; any other count returns to the list.
            if (!"2".equals(jspPage.getValue(buff, "CodeLength"))) {
                buff.setValue("msg", "请您一次选择两个商品进行合并！");
                return new RedirectPage(this, "TFrmPartInfo?submit=true");
            }

            PartInfoRecord leftItem = null;
            PartInfoRecord rightItem = null;

            // The first stored code is the left part and the second the right.
            for (var i = 0; i < Integer.parseInt(jspPage.getValue(buff, "CodeLength")); i++) {
                if (i == 0) {
                    leftItem = getPartInfo(jspPage.getValue(buff, "code" + i));
                } else {
                    rightItem = getPartInfo(jspPage.getValue(buff, "code" + i));
                }
            }
            var lCode = leftItem.getPartCode();
            var rCode = rightItem.getPartCode();

            // 页面样式
            jspPage.addCssFile("css/TFrmPartInfo_mergePart.css");
            // 页面初始化时的脚本
            jspPage.addScriptCode(html -> {
                // Codes are encoded for a JavaScript string literal before the page writes them
                // into the hidden fields.
                html.print("$('#leftCode').val('%s');", escapeJs(lCode));
                html.print("$('#rightCode').val('%s');", escapeJs(rCode));
            });

            // 隐藏域标签
            UIForm form = new UIForm(jspPage.getContent());
            form.setAction("TFrmPartInfo.mergeRepeatPartCode?sync=" + sync);
            form.setId("myForm");
            new StringField(form, "", "leftCode").setHidden(true);
            new StringField(form, "", "rightCode").setHidden(true);
            // 展示信息
            String leftWord = "左边", rightWord = "右边";
            // Phones stack the boxes, so the wording changes from left and right to above and
            // below.
            if (this.getClient().isPhone()) {
                leftWord = "上面";
                rightWord = "下面";
            }

            var leftBox = new UIGroupBox(form);
            var leftLabel = new UILabel(leftBox);

            // Each box starts with a radio button whose value, left or right, says which part to
            // keep.
            String leftHtml = "<input id=\"lCode\" type=\"radio\" name=\"radio\" value=\"left\"/>"
                    + String.format("<label for=\"lCode\">保留%s的料号，合并掉%s的料号</label><br>", leftWord, rightWord)
                    + String.format("<p>商品料号：%s<br>", escapeHtml(leftItem.getPartCode()))
                    + String.format("商品品名：%s<br>", escapeHtml(leftItem.getDesc()))
                    + String.format("商品规格：%s<br>", escapeHtml(leftItem.getSpec()))
                    + String.format("期初库存：%s&nbsp;当前库存：%s<br>", Utils.formatFloat("0.####", leftItem.getInitStock()),
                    Utils.formatFloat("0.####", leftItem.getStock()))
                    + String.format("商品品牌：%s<br>", escapeHtml(leftItem.getBrand()))
                    + String.format("商品类别：%s<br>", escapeHtml(leftItem.getPartClass()))
                    + String.format("批号管理：%s</p>", leftItem.isUseLotNumber() ? "启用" : "未启用");
            leftLabel.setText(leftHtml);

            var rightBox = new UIGroupBox(form);
            var rightLabel = new UILabel(rightBox);

            String rightHtml = "<input id=\"rCode\" type=\"radio\" name=\"radio\" value=\"right\"/>"
                    + String.format("<label for=\"rCode\">保留%s的料号，合并掉%s的料号</label><br>", rightWord, leftWord)
                    + String.format("<p>商品料号：%s<br>", escapeHtml(rightItem.getPartCode()))
                    + String.format("商品品名：%s<br>", escapeHtml(rightItem.getDesc()))
                    + String.format("商品规格：%s<br>", escapeHtml(rightItem.getSpec()))
                    + String.format("期初库存：%s&nbsp;当前库存：%s<br>", Utils.formatFloat("0.####", rightItem.getInitStock()),
                    Utils.formatFloat("0.####", rightItem.getStock()))
                    + String.format("商品品牌：%s<br>", escapeHtml(rightItem.getBrand()))
                    + String.format("商品类别：%s<br>", escapeHtml(rightItem.getPartClass()))
                    + String.format("批号管理：%s</p>", rightItem.isUseLotNumber() ? "启用" : "未启用");
            rightLabel.setText(rightHtml);
            // 下面的按钮
            var footer = jspPage.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));

            // History of earlier merges, shown only when rows exist.
            var svrDup = PdmServices.TAppPartInfo.download_DuplicateProduct.callLocal(this);
            if (svrDup.isFail()) {
                jspPage.setMessage(svrDup.message());
                return jspPage;
            }
            DataSet ds = svrDup.dataOut();
            if (!ds.eof()) {
                var grid = jspPage.createGrid(jspPage.getContent(), ds);
                var it = new ItField(grid);
                var col1 = new StringField(grid, "合并料号", "DisablePartCode_", 6);
                var col2 = new StringField(grid, "保留料号", "PartCode_", 6);
                var col3 = new UserField(grid, "合并人员", "AppUser_", "AppName");
                col3.setShortName("");
                var col4 = new DateTimeField(grid, "合并时间", "AppDate_");
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(it, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col4);
                }
            }
            // A save without a chosen direction shows a message and keeps the page.
            if (submit != null) {
                String leftCode = this.getRequest().getParameter("leftCode");
                String rightCode = this.getRequest().getParameter("rightCode");
                String radio = this.getRequest().getParameter("radio");
                if (radio == null || "".equals(radio)) {
                    jspPage.setMessage("请选择商品合并的方向！");
                    return jspPage;
                } else {
                    var app = new AsyncService(this, PdmServices.TAppPartInfo.DuplicateProduct);
                    DataRow headIn = app.dataIn().head();
                    // left keeps the left code and disables the right, and right does the
                    // opposite. The subject names the direction.
                    if ("left".equals(radio)) {
                        headIn.setValue("EnableCode", leftCode);
                        headIn.setValue("DisableCode", rightCode);
                        app.setSubject(String.format("商品料号从 %s 合并到 %s", rightCode, leftCode));
                    } else {
                        headIn.setValue("EnableCode", rightCode);
                        headIn.setValue("DisableCode", leftCode);
                        app.setSubject(String.format("商品料号从 %s 合并到 %s", leftCode, rightCode));
                    }
                    headIn.setValue("syncPartInfo", "true".equals(sync));
                    // 提交合并任务前先检查是否允许合并
                    var svr = PdmServices.TAppPartInfo.checkDuplicateStatus.callLocal(this, headIn);
                    if (svr.isFail()) {
                        jspPage.setMessage(svr.dataOut().message());
                        return jspPage;
                    }

                    // The merge runs as a queued job. A missing message id counts as a failure
                    // even when exec succeeded.
                    if (!app.exec()) {
                        jspPage.setMessage(app.message());
                        return jspPage;
                    } else {
                        var msgId = app.dataOut().head().getString("_msgId_");
                        if (Utils.isEmpty(msgId)) {
                            jspPage.setMessage("商品合并任务请求失败，请联系客服进行咨询");
                            return jspPage;
                        } else {
                            buff.setValue("msg",
                                    "商品合并 申请已发送成功，服务器正在处理中，处理完成后，系统会自动发消息给您，谢谢！");
                            // On success the user returns to the list with a message about
                            // background processing.
                            return new RedirectPage(this, "TFrmPartInfo");
                        }
                    }
                }
            } else {
                // Without a save, a stored message is shown once.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    /**
     * Builds the warehouse choices: first an entry with an empty code labelled for all warehouses,
     * then one entry per warehouse code with the code as its name. Only an entry equal to cwCode
     * is marked selected.
     */
    public List<CWCode_Recoder> getAllCW(String cwCode) throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        // 第一个所有仓别
        var item = new CWCode_Recoder("", "所有仓别");
        items.add(item);
        // 下面是各仓别
        var svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
        // A failed lookup throws instead of returning the partial list.
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        } else {
            DataSet ds = svr.dataOut();
            while (ds.fetch()) {
                item = new CWCode_Recoder(ds.getString("CWCode_"), ds.getString("CWCode_"));
                if (ds.getString("CWCode_").equals(cwCode)) {
                    item.setSelected(item.getCode().equals(cwCode));
                }
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Fills a PartInfoRecord from a data row for the BuildRecord interface.
     */
    @Override
    public void build(Object obj, DataRow row) {
        var item = (PartInfoRecord) obj;
        item.init(row);
    }


    /**
     * Loads one part for the merge page. It throws WorkingException on a service failure and
     * PartNotFindException when no row comes back.
     */
    private PartInfoRecord getPartInfo(String partCode) throws PartNotFindException, WorkingException {
        var item = new PartInfoRecord();
        var svr = PdmServices.TAppPartInfo.download_PartInfo.callLocal(this, DataRow.of("Code_", partCode));
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        } else {
            DataSet ds = svr.dataOut();
            if (ds.eof()) {
                throw new PartNotFindException("未找到此料号的商品信息！");
            } else {
                item.init(ds.current());
            }
        }
        return item;
    }

    /**
     * Returns the request parameter, or def when it is missing or empty.
     */
    private String setValueOfNew(UICustomPage jspPage, String key, String def) {
        String value = this.getRequest().getParameter(key);
        if (value == null || "".equals(value)) {
            value = def;
        }
        return value;
    }

    /**
     * Returns the raw request parameter, which is null when absent.
     */
    private String getParams(String param) {
        return this.getRequest().getParameter(param);
    }

    /**
     * Object overload of the HTML escaper. null gives null rather than the empty string, and any
     * other value is escaped after String.valueOf.
     */
    private static String escapeHtml(Object value) {
        if (value == null)
            return null;
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    private static String escapeJs(Object value) {
        if (value == null)
            return null;
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if (ch == '\\' || ch == '\'' || ch == '"' || ch == '<' || ch == '>' || ch == '&' || ch == '/'
                    || ch < 0x20 || ch == '\u2028' || ch == '\u2029')
                sb.append(String.format("\\u%04X", (int) ch));
            else
                sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Queues an Excel export under this class's name with the export function code. The list
     * page's link supplies the service id and export key.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmPartInfo.class.getSimpleName(), "TFrmPartInfo.export");
    }

    /**
     * Same export with the _ExportQimen_ flag set in the head.
     */
    public IPage exportQimen() throws WorkingException {
        return new ExportExcelQueue(this).headIn("_ExportQimen_", true)
                .export(TFrmPartInfo.class.getSimpleName(), "TFrmPartInfo.exportQimen");
    }

    /**
     * Queues the attribute export under its own function code.
     */
    public IPage exportAttribute() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmPartInfo.class.getSimpleName(),
                "TFrmPartInfo.exportAttribute");
    }


    /**
     * 导入商品库存同步编码
     */
    public IPage importPartSyncExcel() throws IllegalArgumentException, SecurityException {
        // Upload page that maps online-shop part codes. The same request either downloads the
        // template, imports the file or just shows the form.
        final var jspPage = new UICustomPage(this);

        final var header = jspPage.getHeader();
        header.addLeftMenu(TFrmPartInfo.class.getSimpleName(), "商品资料维护");
        header.setPageTitle("导入库存同步编码");

        final var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("注：若excel文件数据较多，建议您分多次进行导入！");

        // 主体
        UIForm form = new UIForm(jspPage.getDocument().getContent());
        form.setCssClass("importExeclForm");
        form.setEnctype("multipart/form-data");
        // Hidden fields posted with the upload, including the object type passed from the list
        // page.
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("objType", getRequest().getParameter("objType"));
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
        // Makes the upload area take a full line.
        jspPage.addScriptCode(html -> {
            // 上传的文件位置占满一行
            html.println("$('.scrallAreaForm').css({'display':'block','height':'auto','flex':'none'});");
        });
        UITextBox input = new UITextBox(form);
        // 设置标签属性
        input.setType("file");
        input.setId("file1");
        input.setName("file1");
        // 下载按钮
        var btn1 = new ButtonField(null, null, null);
        // Buttons are created without a parent and attached to the form. Their ids, exportTemplate
        // and importFile, are the head fields checked below.
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        // 导入按钮
        var btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // 当导入数据时，提供用户体验消息
        jspPage.addScriptCode(html -> {
            // Shows a progress message in the red span when the import button is clicked.
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        var box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

        // ImportExcel reads the multipart request. A template request writes the file to the
        // response and returns null, so no page is rendered.
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId(TFrmPartInfo.class.getSimpleName() + ".importPartSyncExcel");
            imp.init();

            if ("true".equals(imp.dataSet().head().getString("exportTemplate"))) {
                imp.exportTemplate();
                return null;
            }
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                final DataSet dset = imp.dataSet();
                // 获取导入的对象类型
                String objType = imp.dataSet().head().getString("objType");
                // An import request with no file rows shows a message.
                if (dset.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dset.fetch()) {
                        // 读取上传文件中的数据
                        DataSet data = imp.readFileData(dset.current());
                        // 逐条添加导入的数据
                        this.partSyncExcelAppend(data, form, objType);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is shown as a paragraph inside the form instead of failing the page.
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

    /**
     * Matches each sheet row to a shop by name and a part by code, and saves the pair. Results go
     * to three text boxes on the form and to a buffer as JSON.
     */
    private void partSyncExcelAppend(DataSet data, UIForm form, String objType)
            throws IllegalArgumentException, SecurityException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartInfo.class.getSimpleName() + ".importPartSyncExcel")) {
            // Clears the results of an earlier import before recording this one.
            buff.clear();

            Map<String, List<String>> msgMap = new HashMap<>();
            msgMap.put("success", new ArrayList<>());
            msgMap.put("fail", new ArrayList<>());
            msgMap.put("ignore", new ArrayList<>());

            DataSet success = new DataSet();
            DataSet fail = new DataSet();
            DataSet ignore = new DataSet();

            data.first();
            while (data.fetch()) {
                // A shop name with no match sends the row to fail.
                LinkShopInfoEntity shopInfo = EntityOne.open(this, LinkShopInfoEntity.class, where -> {
                    where.eq("shop_name_", data.getString("shop_name_"));
                }).get();
                if (shopInfo == null) {
                    fail.append().copyRecord(data.current());
                    msgMap.get("fail").add("找不到对应店铺" + data.getString("shop_name_"));
                    continue;
                }

                String code_ = data.getString("code_");
                // Only a part with this code and Status_ 1 is accepted.
                EntityOne<PartinfoEntity> part = EntityOne.open(this, PartinfoEntity.class, where -> {
                    where.eq("Code_", code_).eq("Status_", 1);
                });
                if (part.isEmpty()) {
                    fail.append().copyRecord(data.current());
                    msgMap.get("fail").add("找不到商品编码" + code_);
                    continue;
                }

                // Updates the existing mapping for the shop and code or inserts one, so importing
                // the same pair twice leaves one record.
                EntityOne.open(this, PartSyncInfoEntity.class, shopInfo.getShop_code_(), code_)
                        .update(item -> item.setCode_(code_)).orElseInsert(item -> {
                            item.setShop_code_(shopInfo.getShop_code_());
                            item.setCode_(code_);
                        });

                String msg = String.format("[%s,%s,%s]导入成功！", data.getString("shop_name_"), shopInfo.getShop_code_(), code_);
                msgMap.get("success").add(msg);
                success.append().copyRecord(data.current());
            }

            // The loop only sorts rows into success and fail, so the ignore box stays empty.
            new UIText(form).setText("<p>导入成功:</p>");
            new UIText(form).setText("<textarea rows='5' style='width: 60%' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("success")) + "</textarea>");
            new UIText(form).setText("<p>导入失败:</p>");
            new UIText(form).setText("<textarea rows='5' style='width: 60%;color: red' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("fail")) + "</textarea>");
            new UIText(form).setText("<p>重复导入忽略:</p>");
            new UIText(form).setText("<textarea rows='5' style='width: 60%;color: red' readonly='readonly' class='improtArea'>" + getListString(msgMap.get("ignore")) + "</textarea>");

            buff.setValue("success", success.json());
            buff.setValue("fail", fail.json());
            buff.setValue("ignore", ignore.json());
        }
    }

    /**
     * Imports volume and weight per part and returns to the list with a message in its buffer.
     */
    public IPage importAttributeExcel() {
        UICustomPage jspChildPage = new UICustomPage(this);
        UIHeader header = jspChildPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("导入商品属性");
        String msg = "";
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmPartInfo.importAttributeExcel");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("importFile"))) {
                DataSet dset = imp.dataSet();
                if (dset.eof()) {
                    jspChildPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dset.fetch()) {
                        DataSet data = imp.readFileData(dset.current());
                        // All rows of one file go to updateAttribute in a single call.
                        DataSet dataIn = new DataSet();
                        data.first();
                        while (data.fetch()) {
                            dataIn.append();
                            dataIn.setValue("PartCode_", data.getString("Code_"));
                            dataIn.setValue("Volume_", data.getString("Volume_"));
                            dataIn.setValue("Weight_", data.getString("Weight_"));
                        }
                        ServiceSign svr = StockServices.TAppPartStock.updateAttribute.callLocal(this, dataIn);
                        if (svr.isFail()) {
                            // A later file's success does not overwrite a failure.
                            msg = svr.message();
                        } else if ("".equals(msg)) {
                            msg = "商品属性更新成功！";

                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            // Row and column are shown counting from one, so an error at row 0, column 2 reads
            // 第1行第3列.
            msg = String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartInfo.class.getSimpleName())) {
            // Single quotes are backslash-escaped before storing, so it's becomes it\'s.
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }
        return new RedirectPage(this, "TFrmPartInfo");
    }

    /**
     * Joins the messages with newlines for the text areas, with no trailing newline.
     */
    private String getListString(List<String> list) {
        StringBuilder item = new StringBuilder();
        for (String str : list) {
            if (item.length() > 0) {
                item.append("\n").append(str);
            } else {
                item.append(str);
            }
        }
        return item.toString();
    }

    /**
     * Loads the brand list. Each brand's code and name are the same text, and the brand equal to
     * the argument is marked selected.
     */
    private List<Brand_Recoder> getBrand_List(String brand) throws DataValidateException, WorkingException {
        List<Brand_Recoder> items = new ArrayList<>();
        ServiceSign svr = ScmServices.TAppSCMBrand.GetBrandList.callLocal(this);
        if (svr.isFail()) {
            throw new WorkingException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        // With no brands at all, the action stops with a message to create or import brands first.
        DataValidateException.stopRun("您还未建立任何商品品牌，请先建立品牌基本资料或者从外部XLS文档导入！", dataOut.eof());
        dataOut.first();
        while (dataOut.fetch()) {
            String value = dataOut.getString("Brand_");
            Brand_Recoder item = new Brand_Recoder(value, value);

            if (value.equals(brand)) {
                item.setSelected(item.getCode().equals(brand));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Loads top-class names through a remote call on a central token and marks the one equal to
     * class1 as selected.
     */
    private List<Class1Record> getClass1_List(String class1) throws WorkingException {
        List<Class1Record> items = new ArrayList<>();
        ServiceSign svr = AdminServices.SvrPartClass.GetNameList.callRemote(new CenterToken(this));
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }

        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            String value = dataOut.getString("Name_");
            Class1Record item = new Class1Record(value, value);
            if (value.equals(class1)) {
                item.setSelected(item.getCode().equals(class1));
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Fixed list of packing units offered by the add form.
     */
    private List<String> getBoxUnit_List() {
        List<String> items = new ArrayList<>();
        items.add("箱");
        items.add("盒");
        items.add("袋");
        items.add("包");
        items.add("瓶");
        return items;
    }

    /**
     * Builds ?pageno=N from the page number execute stored, for back links to the list.
     */
    private String getPage() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartInfo.class.getSimpleName())) {
            return "?pageno=" + buff.getInt("partInfoPage");
        }
    }

    /**
     * Opens the column-layout editor for the list grid under the owner page TFrmPartInfo.
     */
    public IPage setCustomGrid() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmPartInfo", "商品资料维护");
        page.setOwnerPage("TFrmPartInfo");
        page.setAction(TFrmPartInfo.class.getSimpleName() + ".setCustomGrid");
        page.call();
        return page;
    }

    /**
     * Queues the batch-maintenance export.
     */
    public IPage exportBatchPart() throws WorkingException {
        return new ExportExcelQueue(this)
                .export("TFrmPartInfo", TFrmPartInfo.class.getSimpleName() + ".exportBatchPart");
    }

    /**
     * Updates prices and flags row by row from a sheet and returns to the list with a message in
     * its buffer.
     */
    public IPage importBatchPartExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        String msg = "";
        try {
            ImportExcel imp = new ImportExcel(this.getRequest(), this.getResponse());
            imp.setTemplateId("TFrmPartInfo.importBatchPartExcel");
            imp.init();
            if ("true".equals(imp.dataSet().head().getString("importBatchPartFile"))) {
                DataSet dataSet = imp.dataSet();
                if (dataSet.eof()) {
                    jspPage.setMessage("请先选择需要导入的文件！");
                } else {
                    while (dataSet.fetch()) {
                        DataSet data = imp.readFileData(dataSet.current());
                        data.first();
                        while (data.fetch()) {
                            // An old barcode longer than 18 characters aborts the whole import.
                            // Rows already sent stay updated, and the message becomes the
                            // validation error.
                            if (data.getString("OldBarcode_").length() > 18) {
                                throw new DataValidateException(String.format("旧条码 %s 长度不能大于18", data.getString("OldBarcode_")));
                            }
                            DataSet dataIn = new DataSet();
                            dataIn.append();
                            dataIn.setValue("CorpNo_", this.getCorpNo());
                            dataIn.copyRecord(data.current());
                            // Y marks a flag true, and any other text, lower-case y included,
                            // makes it false.
                            dataIn.setValue("ForbidPur_", "Y".equals(dataIn.getString("ForbidPur_")));
                            dataIn.setValue("ForecastCountMRP_", "Y".equals(dataIn.getString("ForecastCountMRP_")));
                            dataIn.setValue("Exchange_", "Y".equals(dataIn.getString("Exchange_")));
                            dataIn.setValue("BoxPurchase_", "Y".equals(dataIn.getString("BoxPurchase_")));
                            dataIn.setValue("UseLotNumber_", "Y".equals(dataIn.getString("UseLotNumber_")));
                            dataIn.setValue("AllowDiscount_", "Y".equals(dataIn.getString("AllowDiscount_")));
                            // Each sheet row is a separate service call; a later row's success
                            // does not overwrite a failure.
                            ServiceSign svr = StockServices.TAppPartStock.Update_Price.callLocal(this, dataIn);
                            if (svr.isFail()) {
                                msg = svr.message();
                            } else if ("".equals(msg)) {
                                msg = "商品资料批次维护完成！";

                            }
                        }
                    }
                }
            }
        } catch (ColumnValidateException err) {
            msg = String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            msg = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartInfo.class.getSimpleName())) {
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
        }
        return new RedirectPage(this, "TFrmPartInfo");
    }

    /**
     * Prepares the print buffer for FrmSendPrint and redirects there.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            buff.setValue("command", "printFile");
            buff.setValue("tb", "");
            String printType, choiceType;
            String type = getRequest().getParameter("type");
            // idCode1 and idCode2 use the in-box report, idCode3 the out-box report, and anything
            // else the size report. Print type and choice vary as well.
            if ("idCode1".equals(type)) {
                buff.setValue("printClassName", "TRptInBoxBarcode");
                printType = "print1";
                choiceType = "0";
            } else if ("idCode2".equals(type)) {
                printType = "print1";
                choiceType = "1";
                buff.setValue("printClassName", "TRptInBoxBarcode");
            } else if ("idCode3".equals(type)) {
                printType = "print2";
                choiceType = "0";
                buff.setValue("printClassName", "TRptOutBoxBarcode");
            } else {
                printType = "print2";
                choiceType = "1";
                buff.setValue("printClassName", "TRptPrintBarcodeSize");
            }

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("exportKey"));
            // The report class name becomes a key whose value is the type code, so idCode3 adds
            // TRptOutBoxBarcode: idCode3.
            params.put(buff.getString("printClassName"), type);
            params.put("type", printType);
            params.put("choice", choiceType);
            params.put("code", getRequest().getParameter("code"));
            params.put("className", getRequest().getParameter("class"));
            buff.setValue("params", params.toString());

            // lastUrl lets the print page send the user back to the list.
            buff.setValue("lastUrl", "TFrmPartInfo");
            buff.setValue("codes", getRequest().getParameter("code"));
            buff.setValue("codeAndNum", "");
            buff.setValue("type", type);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * code holds a JSON array whose items are joined with a trailing comma, so ["A","B"] reaches
     * the service as A,B,.
     */
    public IPage printBarCodePDF() throws IOException, DocumentException {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartInfo.class.getSimpleName())) {
            StringBuilder code = new StringBuilder();
            String[] array = new ObjectMapper().readValue(getRequest().getParameter("code"), String[].class);
            for (String s : array) {
                code.append(s).append(",");
            }
            String type = this.getRequest().getParameter("type");
            LocalService svr = new LocalService(this, StockServices.TAppPartStock.printBarCodePDF.id());
            if (svr.exec("Code_", code.toString(), "Type_", type)) {
                DataSet dataOut = svr.dataOut();
                ExportPdf export = new ExportPdf(this, getResponse());
                // The template follows the same four type codes as sendPrint.
                if ("idCode1".equals(type)) {
                    export.setTemplateId("PrintIDCodeTemplate");
                } else if ("idCode2".equals(type)) {
                    export.setTemplateId("PrintBarcodeTemplate");
                } else if ("idCode3".equals(type)) {
                    export.setTemplateId("PrintBoxCodeTemplate");
                } else {
                    export.setTemplateId("PrintOldBarcodeTemplate");
                }
                export.getTemplate().setDataSet(dataOut);
                export.export();
                // Returns null because the PDF has already been written to the response.
                return null;
            } else {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartInfo");
            }
        }
    }

    /**
     * Queues the chosen parts to the chosen cloud warehouse. Models go first and then everything
     * else, in batches of up to 20.
     */
    public IPage syncPartToCsm() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TFrmPartInfo.class.getSimpleName())) {
            String[] items = getRequest().getParameterValues("checkBoxName");

            MysqlQuery dataSet = new MysqlQuery(this);
            dataSet.add("select * from %s", "PartInfo");
            SqlWhere where = dataSet.addWhere().eq("CorpNo_", getCorpNo());
            // With no checked parts, every part of the corporation that meets the conditions below
            // is included.
            if (items != null && items.length > 0) {
                where.in("Code_", Arrays.asList(items));
            }
            where.build();
            // For corporation 131001 only parts whose Code_ equals SpecMD5_ are included.
            if ("131001".equals(getCorpNo())) {
                dataSet.add("and Code_=SpecMD5_");
            }
            // Stopped parts are excluded.
            dataSet.add("and Used_ <> 2 and UPControl_>-1");
            dataSet.openReadonly();

            BatchCache<PartinfoEntity> cache = EntityQuery.findBatch(this, PartinfoEntity.class);

            DataSet xinghao = new DataSet();
            DataSet zixiang = new DataSet();
            // Rows are split into models, xinghao, and everything else, zixiang.
            while (dataSet.fetch()) {
                int classify = dataSet.getInt("Classify_");
                String code = dataSet.getString("Code_");
                // Classify_ 1 rows go into xinghao once per Code_; a later duplicate code is
                // not added again.
                if (classify == 1 && !xinghao.locate("Code_", code)) {
                    xinghao.append().copyRecord(dataSet.current());
                }
                // A child row is queued, and its model is added to the model list when missing,
                // loaded from the part cache. If the model is not found, the child stays queued
                // but no model is added.
                if (classify == 2) {
                    zixiang.append().copyRecord(dataSet.current());
                    String marque = zixiang.getString("Marque_");
                    if (!xinghao.locate("Code_", marque)) {
                        PartinfoEntity marquePart = cache.get(marque).orElse(null);
                        if (marquePart == null) {
                            continue;
                        }
                        xinghao.append().current().loadFromEntity(marquePart);
                    }
                } else {
                    // Every row that is not a child, models included, also goes into zixiang, so
                    // models are sent in both passes.
                    zixiang.append().copyRecord(dataSet.current());
                }
            }
            // The target corporation comes from the asyncCorpNo request parameter.
            String asyncCorpNo = getRequest().getParameter("asyncCorpNo");
            DataSet syncDS = new DataSet();
            xinghao.first();
            // Models are pushed first, so each model is queued before its children.
            while (xinghao.fetch()) {
                syncDS.append().copyRecord(xinghao.current());
                // Warehouse codes are translated into the cloud warehouse's codes, and an unknown
                // code becomes empty.
                if (syncDS.current().hasValue("CWCode_")) {
                    String cwCode = CsmCommonTools.exchangeCWCode(this, syncDS.getString("CWCode_")).orElse("");
                    syncDS.setValue("CWCode_", cwCode);
                }
                // push in batches of 20 records, plus the remainder at the end
                if (syncDS.size() >= 20 || xinghao.recNo() == xinghao.size()) {
                    // 45 models give batches of 20, 20 and 5.
                    syncDS.head().setValue("net_corp_no_", getCorpNo());
                    new QueueSyncPart().pushByType(this, asyncCorpNo, syncDS, null);
                    syncDS.clear();
                }
            }

            // Clears any leftover rows before the second pass.
            syncDS.clear();
            zixiang.first();
            while (zixiang.fetch()) {
                syncDS.append().copyRecord(zixiang.current());
                if (syncDS.current().hasValue("CWCode_")) {
                    String cwCode = CsmCommonTools.exchangeCWCode(this, syncDS.getString("CWCode_")).orElse("");
                    syncDS.setValue("CWCode_", cwCode);
                }
                if (syncDS.size() >= 20 || zixiang.recNo() == zixiang.size()) {
                    syncDS.head().setValue("net_corp_no_", getCorpNo());
                    new QueueSyncPart().pushByType(this, asyncCorpNo, syncDS, null);
                    syncDS.clear();
                }
            }

            // The user returns to the sync page with the message in the list buffer.
            buff.setValue("msg", "操作成功！");
            return new RedirectPage(this, "TFrmPartInfo.csmSyncPart?Classify_=1");
        }
    }

    // 保存商品资料的字段字典，结果以JSON写回
    public String saveFieldDictionary() throws IOException {
        // Saves a PartInfo field's option list through the field-dictionary service. It writes a
        // ResultMessage straight to the response and returns null, so no page is rendered.
        ResultMessage rm = new ResultMessage();
        String val = getRequest().getParameter("textVal");
        String field = getRequest().getParameter("field");
        if (Utils.isEmpty(field)) {
            rm.setMessage("字段名称不允许为空！");
            getResponse().getWriter().print(rm);
            return null;
        }

        String text = val;
        // 去除空项与重复项
        if ("vc_name_".equals(field) || "labels_".equals(field)) {
            // For vc_name_ and labels_, empty and repeated items are dropped in first-seen order,
            // so a,,b,a becomes a,b.
            text = Arrays.stream(val.split(",")).filter(i -> !Utils.isEmpty(i)).distinct()
                    .collect(Collectors.joining(","));
        }
        String defaultStr = "";
        // labels_ sends a fixed default list along with the user's text.
        if ("labels_".equals(field)) {
            defaultStr = "红色标,黄色标,绿色标,蓝色标,紫色标,不打印,不需要拣货,不需要验货,每日加权,爆款,滞销,平销,新品,禁止采购退货,急需补货商品,急需备货商品,待清理,非液体化妆品,膏体,含电池,粉末,带磁,液体,特货";
        }

        ServiceSign svr = PdmServices.SvrFieldDictionary.modify.callLocal(this,
                DataRow.of("table", "PartInfo", "field", field, "text", text, "default", defaultStr));
        if (svr.isOk()) {
            rm.setResult(true);
            rm.setMessage("保存成功！");
            String defaultText = svr.dataOut().getString("default_");
            String textStr = svr.dataOut().getString("text_");
            // Both returned strings are escaped before being placed in a hand-built JSON object.
            rm.setData(String.format("{\"default_\": \"%s\", \"text_\": \"%s\"}", escapeJson(defaultText),
                    escapeJson(textStr)));
        } else {
            rm.setMessage(svr.message());
        }
        getResponse().getWriter().print(rm);
        return null;
    }

    private static String escapeJson(String value) {
        String source = String.valueOf(value);
        StringBuilder sb = new StringBuilder(source.length() + 16);
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            default:
                if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c == '\u2028' || c == '\u2029')
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Lists a part's online-store links with links to add and edit them.
     */
    public IPage channel() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("电商平台链接维护");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护商品各电商平台链接地址");

        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "TFrmPartInfo.channel")) {
            // An empty part code stops the page with a message.
            String partCode = jspPage.getValue(buff, "partCode");
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage("商品编号为空，请重新进入此页面");
                return jspPage;
            }

            // 设置td属性
            jspPage.addScriptCode(html -> html.println("$('.dbgrid td').css('word-break','break-all');"));

            section.addLine("商品料号：%s", partCode);

            UrlRecord urlRecord = new UrlRecord();
            urlRecord.setSite("TFrmPartInfo.appendChannel").putParam("partCode", partCode);
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", urlRecord.getUrl());

            // A failed search shows the message without the grid.
            LocalService svr = new LocalService(this, PdmServices.SvrPartShopChannel.search.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataSet = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "电商平台", "EshopName_", 4);
            col1.setShortName("");
            StringField col2 = new StringField(grid, "链接地址", "EshopPartUrl_", 10);
            RadioField col3 = new RadioField(grid, "状态", "Status_", 4);
            col3.add("已停用", "使用中");
            OperaField opera = new OperaField(grid);
            // Each row edits its link, keyed by part code and platform type.
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("TFrmPartInfo.modifyChannel");
                url.putParam("partCode", partCode);
                url.putParam("shopType", ds.getString("EshopType_"));
            });
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col2);
            }

        }
        return jspPage;
    }

    // 添加商品电商平台链接
    public IPage appendChannel() {
        // Adds one store link for a part. The form stays open after saving so more links can be
        // added.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("TFrmPartInfo.channel", "电商平台链接维护");
        header.setPageTitle("增加");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增商品在各电商平台中的链接地址");

        String partCode = getRequest().getParameter("partCode");

        UIFormVertical form = jspPage.createForm();
        form.setAction("TFrmPartInfo.appendChannel");
        // 添加页脚按钮，执行保存操作
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        // 隐藏料号，传给点击保存后的页面
        new StringField(form, "商品编号", "partCode").setHidden(true);
        form.current().setValue("partCode", partCode);

        OptionField col1 = new OptionField(form, "电商平台", "shopCode");
        // Platform options come from the MallShopChannel item map, keyed by number.
        Map<Integer, String> items = MallShopChannel.getItems();
        for (int key : items.keySet()) {
            col1.put("" + key, items.get(key));
        }
        AbstractField col2 = new TextAreaField(form, "链接地址", "shopUrl");
        col2.setPlaceholder("请填写电商平台链接地址");

        // Reads the posted values into the form before the save check.
        form.readAll();

        String submit = getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            // The platform value is parsed as an integer, and its name is looked up from the same
            // list.
            int shopCode = Integer.parseInt(getRequest().getParameter("shopCode"));
            String shopName = MallShopChannel.getName(shopCode);// 电商平台名字
            String shopUrl = getRequest().getParameter("shopUrl");

            LocalService svr = new LocalService(this, PdmServices.SvrPartShopChannel.append.id());
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("EshopType_", shopCode);
            headIn.setValue("EshopName_", shopName);
            headIn.setValue("EshopPartUrl_", shopUrl);

            if (!svr.exec()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            // On success the link box is emptied so another link can be entered.
            jspPage.setMessage("添加成功，您可以继续添加或返回！");
            // 清空链接地址输入框
            form.current().setValue(col2.getField(), "");
        }

        return jspPage;
    }

    // 修改商品电商平台链接(不可改电商平台)
    public IPage modifyChannel() {
        // Edits the link and status of one part and platform. The platform itself cannot be
        // changed.
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("TFrmPartInfo.channel", "电商平台链接维护");
        header.setPageTitle("修改");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改商品在各电商平台中的链接地址，已经使用状态");

        String partCode = getRequest().getParameter("partCode");
        // The platform type arrives as a number in the query string.
        int shopType = Integer.parseInt(getRequest().getParameter("shopType"));

        LocalService downloadSvr = new LocalService(this, PdmServices.SvrPartShopChannel.download.id());
        DataRow downloadHeadIn = downloadSvr.dataIn().head();
        downloadHeadIn.setValue("PartCode_", partCode);
        downloadHeadIn.setValue("EshopType_", shopType);
        // Loads the current link and status as starting values.
        if (!downloadSvr.exec()) {
            jspPage.setMessage(downloadSvr.message());
            return jspPage;
        }
        DataRow record = downloadSvr.dataOut().head();

        UIFormVertical form = jspPage.createForm();
        form.setAction("TFrmPartInfo.modifyChannel");

        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        new StringField(form, "商品编号", "partCode").setHidden(true);
        form.current().setValue("partCode", partCode);
        // The platform travels as a hidden field because the visible select is read-only, and both
        // use the shopType field name.
        new StringField(form, "平台编号", "shopType").setHidden(true);
        form.current().setValue("shopType", shopType);

        // 只读不可修改
        OptionField col1 = new OptionField(form, "电商平台", "shopType");
        Map<Integer, String> items = MallShopChannel.getItems();
        for (int key : items.keySet()) {
            col1.put("" + key, items.get(key));
        }
        col1.setReadonly(true);
        form.current().setValue(col1.getField(), shopType);

        AbstractField col2 = new TextAreaField(form, "链接地址", "shopUrl");
        col2.setPlaceholder("请填写电商平台链接地址");
        form.current().setValue(col2.getField(), record.getString("EshopPartUrl_"));

        OptionField col3 = new OptionField(form, "使用状态", "status");
        col3.put("0", "已停用").put("1", "使用中");
        form.current().setValue(col3.getField(), record.getInt("Status_"));

        // readAll runs after the loaded values are set, so posted values replace them.
        form.readAll();

        String submit = getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            // The platform name is looked up again from the type for the save.
            LocalService modifySvr = new LocalService(this, PdmServices.SvrPartShopChannel.modify.id());
            DataRow modifyHeadIn = modifySvr.dataIn().head();
            modifyHeadIn.setValue("PartCode_", partCode);
            modifyHeadIn.setValue("EshopType_", shopType);
            modifyHeadIn.setValue("EshopName_", MallShopChannel.getName(shopType));
            modifyHeadIn.setValue("EshopPartUrl_", getRequest().getParameter("shopUrl"));
            modifyHeadIn.setValue("Status_", getRequest().getParameter("status"));
            if (!modifySvr.exec()) {
                jspPage.setMessage(modifySvr.message());
                return jspPage;
            }
            jspPage.setMessage("保存成功！");
        }
        return jspPage;
    }

    /**
     * 按函数编号执行默认调用
     */
    public String _call(String funcCode) throws Exception {
        // Delegates a function code to the base form's default call.
        return super.callDefault(funcCode);
    }

    /**
     * 数据导入页面
     */
    public IPage importExcel() throws Exception {
        // Import page built by ImportExcelPage. Each row is handed to importExecute through the
        // IimportExcel methods.
        ImportExcelPage page = new ImportExcelPage(this);
        // 设置执行页面编号
        page.setMenuCode(getId());
        page.setFuncCode("importExcel");
        // 添加上传表内容注解
        page.addLine("注：若excel文件数据较多，建议您分多次进行导入！");
        page.addLine("注：若商品是自制件，请在商品来源栏位中填数字1，委外件请填数字2，默认为外购件，不需要填写！");
        page.addLine("注：生产部门中需要填写对应部门代码，请注意！");
        page.addLine("注：上架对象栏位请填写数字0，1，2；0.批发客户1.批发与零售2.内部使用");

        // 添加上传表格列信息
        page.addColumn("Code_", "商品编号");
        // The column list defines the template and maps sheet headings to part fields.
        page.addColumn("Desc_", "品名");
        page.addColumn("Spec_", "规格");
        page.addColumn("EnDesc_", "英文品名");
        page.addColumn("EnSpec_", "英文规格");
        page.addColumn("Unit_", "单位");
        page.addColumn("BoxUnit_", "包装单位");
        page.addColumn("BoxNum_", "单位包装量");
        page.addColumn("Brand_", "品牌");
        page.addColumn("Class1_", "商品大类");
        page.addColumn("Class2_", "商品中类");
        page.addColumn("Class3_", "商品系列");

        page.addColumn("PartSource_", "商品来源");
        page.addColumn("DeptCode_", "生产部门");
        page.addColumn("CWCode_", "默认仓别");
        page.addColumn("DefaultCW_", "默认储位");
        page.addColumn("InitStock_", "当前库存");
        page.addColumn("InUP_", "进货价");
        page.addColumn("OutUP_", "出厂价");
        page.addColumn("OutUP2_", "批发价");
        page.addColumn("ListUP_", "零售价");
        page.addColumn("VipUP_", "会员价");
        page.addColumn("Barcode_", "商品条码");
        page.addColumn("OldBarcode_", "旧(料号)条码");
        page.addColumn("Remark_", "备注");
        page.addColumn("PartType_", "商品类型");
        page.addColumn("BoxCode_", "外箱条码");
        page.addColumn("Volume_", "单位体积");
        page.addColumn("Weight_", "单位重量");
        page.addColumn("SupCode_", "主供应商");
        page.addColumn("OnlineSale_", "上架对象");
        return page.show();
    }

    /**
     * 导入新增系列之前事件
     */
    @Override
    public void importBefore(IHandle handle) {

    }

    /**
     * 导入新增系列 核心导入项执行
     */
    @Override
    public ImportResult importExecute(IHandle handle, DataRow current) {
        // Appends one imported row as a new part and returns success with its UID_ and a link, or
        // failure with the error text.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { handle.getUserCode(), "TFrmPartInfo.importExcel" })) {
            PassportRecord ps = new PassportRecord(handle, "base.product.manage");
            // Every row checks the append right. A missing right raises an exception that becomes
            // a failed result.
            DataValidateException.stopRun("您没有商品资料新增的权限，不允许导入", !ps.isAppend());
            // The object type comes from the buffer keyed by the user and
            // TFrmPartInfo.importExcel.
            current.setValue("ObjType_", buff.getString("objType"));
            // getHeadOutElseThrow turns a failed append into an exception, which the catch
            // converts to a failed result.
            DataRow headOut = StockServices.TAppPartStock.Append.callLocal(handle, current).getHeadOutElseThrow();
            // The success text links to the edit page of the new code.
            return ImportResult.succeed(headOut.getInt("UID_"), String
                    .format("导入成功，<a href='TFrmPartInfo.modify?partCode=%s'>查看</a>", headOut.getString("Code_")));
        } catch (Exception e) {
            return ImportResult.fail(e.getMessage());
        }
    }

    /**
     * 导入新增系列 之后检查其他项
     */
    @Override
    public void importAfter(IHandle handle, DataSet dataSet, ImportFileEntity importFileEntity,
            ResultMessage resultMessage) {

    }
}
