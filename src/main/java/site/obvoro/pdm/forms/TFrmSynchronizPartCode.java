/*
 * Lets a user compare local product prices with an upstream supplier's prices, copy the upstream
 * prices onto selected products, or queue a background summary of price differences. execute
 * builds the search form from the suppliers and the chosen supplier's shared brands. When the form
 * is submitted or a page number is given, it queries linked part data and stores the rows as JSON
 * in a per-user memory buffer named after this form. synByCode reads those stored rows back to
 * find the selected codes, so it relies on the most recent execute call for the same user.
 * synByCode and generalizePart write a message into the buffer key "msg" and redirect here, and
 * execute shows that message once and then clears it.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.mall.MallServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrChunkStyleCommon;

@Webform(module = "TLink", name = "上游价格对照", group = MenuGroupEnum.日常操作)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class TFrmSynchronizPartCode extends CustomForm {

    /**
     * Builds the whole page on every call: help text, search form, result list (mobile blocks or
     * desktop grid) and footer actions. It only calls the part service when the submit button was
     * pressed or a page number arrived.
     */
    @Override
    public IPage execute() throws DataValidateException, SupNotFindException {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.setPageTitle("上游价格对照");
        UIFooter footer = page.getFooter();
        // The footer's check-all targets the checkboxes named "products", which both the mobile
        // chunk and the desktop grid create below.
        footer.setCheckAllTargetId("products");
        UIToolbar toolbar = page.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("为了更快的找出有价格差异的商品，请您先执行<b>差价汇总</b>");
        section1.addLine("差价汇总是按照当前的上游供应商和品牌进行汇总");
        section1.addLine("如果上游商品价格为零，则不会同步到您的商品资料");

        // The buffer key (user code plus form name) is the same one synByCode and generalizePart
        // open, and this is how the three methods share supCode, the result rows and "msg".
        // Try-with-resources closes the buffer when the page is built.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmSynchronizPartCode")) {
            page.addScriptCode(html -> {
                html.print("blockCheck();");
            });
            DataRow current = new DataRow();
            // Seeds the row-count limit with 500. The same value is the fallback when the request
            // leaves MaxRecord_ empty.
            current.setValue("MaxRecord_", 500);
            VuiForm search = new VuiForm(page.getContent());
            search.action("TFrmSynchronizPartCode");
            search.buffer(buff);
            search.dataRow(current);
            search.strict(false);
            // The difference filter starts hidden on phones. On other clients it switches to an
            // optional display and uses a separate template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));

            Map<String, String> supItemMap = new LinkedHashMap<>();
            ServiceSign supSvr = CrmServices.TAppCusShareBrand.GetSupList.callLocal(this);
            DataSet supItems = supSvr.dataOut();
            // Called before the fetch loop, this reads whatever record supItems is positioned on.
            // It becomes the default supplier when neither the request nor the buffer supplies
            // one.
            current.setValue("supCode", supItems.getString("Code_"));
            while (supItems.fetch()) {
                supItemMap.put(supItems.getString("Code_"), supItems.getString("Name_"));
            }
            search.addBlock(style.getString("上游供应商", "supCode").toMap(supItemMap)).display(ViewDisplay.强制显示.ordinal());
            // Brands are fetched before readAll applies the request, so the brand list follows the
            // supplier readAll will take: the one submitted in this request, else the one kept in
            // the buffer, else the one held in the row at this point.
            String reqSupCode = getRequest().getParameter("submit") != null ? getRequest().getParameter("supCode") : buff.getString("supCode");
            // An empty reqSupCode falls back to the row default set above, so the brand list is
            // still filled on a first visit.
            List<String> brands = getSupBrand(page, Utils.isEmpty(reqSupCode) ? search.dataRow().getString("supCode") : reqSupCode);
            Map<String, String> brandsMap = new LinkedHashMap<>();
            for (String brand : brands)
                brandsMap.put(brand, brand);
            search.addBlock(style.getString("商品品牌", "brand").toMap(brandsMap)).display(ViewDisplay.强制显示.ordinal());
            search.addBlock(style.getBoolean("仅显示价格有差异的商品", "existsStock")).display(display);

            search.loadConfig(this);
            // button is readAll's result for the "submit" parameter. Paging requests without it
            // can still trigger a query through pageno below.
            boolean button = search.readAll(this.getRequest(), "submit");

            String supCode = search.dataRow().getString("supCode");
            String brand = search.dataRow().getString("brand");
            String searchText = search.dataRow().getString("SearchText_");
            String pageno = getRequest().getParameter("pageno");
            // An empty MaxRecord_ gives 500. Otherwise the submitted number is used as given, so
            // "200" caps the service at 200 rows.
            int maxRecord = Utils.isEmpty(search.dataRow().getString("MaxRecord_")) ? 500 : search.dataRow().getInt("MaxRecord_");
            boolean discrepant = search.dataRow().getBoolean("existsStock");

            DataSet dataOut = new DataSet();
            // On a plain visit (no submit, no pageno) no query runs, dataOut stays empty, and that
            // empty set is what gets stored below.
            if (button || pageno != null && !"".equals(pageno)) {
                DataRow headIn = new DataRow();
                headIn.setValue("SupCode_", supCode); //上游供应商代码
                headIn.setValue("MaxRecord_", maxRecord); //返回最大记录数
                headIn.setValue("Brand_", brand); //按品牌筛选
                headIn.setValue("Discrepant_", discrepant); //是否出现差异
                // SearchText_ is only sent when the text is not the empty string, so a cleared
                // search box sends no text filter.
                if (!"".equals(searchText)) {
                    headIn.setValue("SearchText_", searchText);
                }
                ServiceSign partSvr = MallServices.TAppVineLink.get_LinkPartInfo.callLocal(this, headIn);
                if (partSvr.isFail()) {
                    page.setMessage(partSvr.message());
                } else {
                    dataOut = partSvr.dataOut();
                    // A successful call with zero rows is reported to the user the same way as a
                    // failed search.
                    if (dataOut.size() == 0) {
                        page.setMessage("找不到符合条件的数据，请重新查询！");
                    }
                }
            }
            // Always overwrites the stored rows. After a non-querying visit, synByCode therefore
            // finds no rows to match against.
            buff.setValue("dataOut", dataOut.json());
            UIForm form = new UIForm(page.getContent());
            form.setId("form2");
            form.addHidden("supCode", supCode);
            // The hidden pageno defaults to "1". synByCode redirects back with it, and the
            // non-empty pageno makes execute run the query again, so the list is refreshed after a
            // sync.
            form.addHidden("pageno", pageno != null && !"".equals(pageno) ? pageno : "1");
            form.setAction("TFrmSynchronizPartCode.synByCode");
            footer.addButton("执行同步", String.format("javascript:submitForm('%s','modify')", form.getId()));
            footer.addButton("差价汇总", "TFrmSynchronizPartCode.generalizePart");

            // Phones get stacked blocks bound to the same dataOut instead of the grid. Each
            // block's checkbox still posts Code_ under "products".
            if (this.getClient().isPhone()) {
                DataSet data = dataOut;
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(data);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                SsrChunkStyleCommon blockStyle2 = new SsrChunkStyleCommon();
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    // The checkbox value is the local code Code_, which is the key synByCode looks
                    // up in the stored rows.
                    block.slot0(blockStyle.getCheckboxIt("products", () -> data.getString("Code_")));
                    block.slot1(blockStyle.getRowString2("上游品名规格", "DescSpec").hideTitle(true));
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowNumber("上游出厂价", "InUP_"));
                    block.slot1(blockStyle.getRowNumber("上游批发价", "OutUP_"));

                    VuiBlock1101 block3 = new VuiBlock1101(chunk);
                    block3.slot0(blockStyle.getRowNumber("统一售价", "ListUP_"));

                    VuiBlock1101 block4 = new VuiBlock1101(chunk);
                    block4.slot0(blockStyle2.getDescSpecField(data, "本地品名规格", "descSpec", "Code_").descField("CusDescSpec").hideTitle());
                }
                {
                    VuiBlock2101 block = new VuiBlock2101(chunk);
                    block.slot0(blockStyle.getRowNumber("进货价", "CusInUP_"));
                    block.slot1(blockStyle.getRowNumber("出厂价", "CusOutUP_"));

                    VuiBlock2101 block2 = new VuiBlock2101(chunk);
                    block2.slot0(blockStyle.getRowNumber("批发价", "CusOutUP2_"));
                    block2.slot1(blockStyle.getRowNumber("零售价", "CusListUP_"));

                    VuiBlock2101 block5 = new VuiBlock2101(chunk);
                    block5.slot0(blockStyle.getRowString2("上游单位", "Unit_"));
                    block5.slot1(blockStyle.getRowString2("本地单位", "CusUnit_"));
                }
                {
                    VuiBlock1101 block1 = new VuiBlock1101(chunk);
                    block1.slot0(blockStyle.getRowString2("上游类别", "PartClass"));
                    VuiBlock1101 block2 = new VuiBlock1101(chunk);
                    block2.slot0(blockStyle.getRowString2("本地类别", "CusPartClass_"));
                }
                {
                    VuiBlock1101 block1 = new VuiBlock1101(chunk);
                    block1.slot0(blockStyle.getRowString2("上游料号", "PartCode_"));
                    VuiBlock1101 block2 = new VuiBlock1101(chunk);
                    block2.slot0(blockStyle.getRowString2("本地料号", "Code_"));
                }
            } else {
                DataGrid grid = page.createGrid(form, dataOut);
                // A page size of 1000 is above the default 500-row cap, so a default query fits on
                // one page.
                grid.getPages().setPageSize(1000);
                AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
                // Every row's checkbox posts its Code_ under the name "products". synByCode reads
                // all checked values from that parameter.
                select.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"products\" value=\"%s\"/>", record.getString("Code_")));
                new ItField(grid);
                new StringField(grid, "上游品名规格", "DescSpec", 6).setShortName("");
                new DoubleField(grid, "上游出厂价", "InUP_", 5);
                new DoubleField(grid, "上游批发价", "OutUP_", 5);
                new DoubleField(grid, "统一售价", "ListUP_", 4);
                DescSpecField col5 = new DescSpecField(grid, "本地品名规格", "Code_");
                col5.setDescField("CusDescSpec");
                new DoubleField(grid, "进货价", "CusInUP_", 3);
                new DoubleField(grid, "出厂价", "CusOutUP_", 3);
                new DoubleField(grid, "批发价", "CusOutUP2_", 3);
                new DoubleField(grid, "零售价", "CusListUP_", 3);
                // The second grid line holds class, code and unit comparisons. It starts hidden
                // and is toggled per row by the link built in opera2.
                AbstractGridLine line1 = grid.getLine(1);
                line1.setVisible(false);
                new StringField(line1, "", "blank");
                new StringField(line1, "", "blank", 2).createText((record, html) -> {
                    html.print("上游类别：%s<br/>", record.getString("PartClass"));
                    html.print("本地类别：%s", record.getString("CusPartClass_"));
                });
                new StringField(line1, "", "blank", 2).createText((record, html) -> {
                    html.print("上游料号：%s<br/>", record.getString("PartCode_"));
                    html.print("本地料号：%s", record.getString("Code_"));
                });
                new StringField(line1, "", "blank", 2).createText((record, html) -> {
                    html.print("上游单位：%s<br/>", record.getString("Unit_"));
                    html.print("本地单位：%s", record.getString("CusUnit_"));
                });
                OperaField opera2 = new OperaField(grid);
                opera2.setWidth(3);
                opera2.setField("opera2");
                opera2.setShortName("");
                opera2.createText((record, html) -> {
                    // The id is built from the record number, so the row at recNo 3 toggles the
                    // element "tr3_1".
                    String url = String.format("<a href=\"javascript:displaySwitchID('tr%d_1')\">展开</a>", record.dataSet().recNo());
                    html.print(url);
                });

                // The spans 3, 2 and 6, plus the one-column leading blank cell, add up to 12, the
                // number of columns on the main grid line.
                line1.getCell(1).setColSpan(3);
                line1.getCell(2).setColSpan(2);
                line1.getCell(3).setColSpan(6);
            }

            // The message left by synByCode or generalizePart is shown once. Blanking it stops it
            // from reappearing on the next visit.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    //价格同步方法
    public IPage synByCode() {
        // The dialog object is used only to read values through getValue with the shared buffer.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmSynchronizPartCode")) {
            DataSet dataOut = new DataSet();
            // Restores the rows that execute stored, so prices are taken from the last list the
            // user saw, not from a new query.
            dataOut.setJson(buff.getString("dataOut"));
            String[] products = getRequest().getParameterValues("products");
            String pageno = getRequest().getParameter("pageno");

            // With no checked rows, nothing is sent to the service and the user returns to the
            // same page with a prompt.
            if (products == null || products.length == 0) {
                buff.setValue("msg", "您未选中需同步的商品明细，请先选中商品！谢谢！");
                return new RedirectPage(this, "TFrmSynchronizPartCode?pageno=" + pageno);
            }
            // The supplier code is read through getValue with the buffer. The form also posts it
            // as a hidden field from execute.
            String supCode = jspPage.getValue(buff, "supCode");
            if (supCode == null || "".equals(supCode)) {
                buff.setValue("msg", "上游代码为空，无法执行价格同步！");
                return new RedirectPage(this, "TFrmSynchronizPartCode?pageno=" + pageno);
            }
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("SupCode_", supCode);
            List<SynPriceMessage> items = new ArrayList<>();
            // Each checked code is matched against the stored rows, and codes that are not found
            // are skipped. For example, if products is ["A","B"] and only "A" is stored, dataIn
            // gets one row.
            for (String partCode : products) {
                //在dataOut里面找相应的记录
                if (dataOut.locate("Code_", partCode)) {
                    dataIn.append();
                    dataIn.setValue("Code_", dataOut.getString("Code_")); //上游商品编号
                    dataIn.setValue("Brand_", dataOut.getString("Brand_"));
                    dataIn.setValue("InUP_", dataOut.getDouble("InUP_")); //进货价
                    dataIn.setValue("OutUP_", dataOut.getDouble("OutUP_")); //出厂价
                    dataIn.setValue("OutUP2_", dataOut.getDouble("OutUP2_")); //批发价
                    dataIn.setValue("ListUP_", dataOut.getDouble("ListUP_")); //零售价
                    dataIn.setValue("VipUP_", dataOut.getDouble("VipUP_")); //卡售价
                    dataIn.setValue("OutUpLevel_", dataOut.getInt("OutUpLevel_"));
                    dataIn.post();
                    items.add(new SynPriceMessage(new Datetime().getTime(), "正在同步商品料号 ", dataOut.getString("Code_")));
                }
            }
            // One call sends every matched row, with the supplier code in the head.
            ServiceSign svr = MallServices.TAppVineLink.Syn_SupPriceByCode.callLocal(this, dataIn);

            // Success and failure both end by redirecting with the same pageno. Only the stored
            // message differs.
            if (svr.isFail()) {
                items.add(new SynPriceMessage(new Datetime().getTime(), svr.message()));
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmSynchronizPartCode?pageno=" + pageno);
            } else {
                items.add(new SynPriceMessage(new Datetime().getTime(), "完成上游价格同步"));
                buff.setValue("msg", "完成上游价格同步");
            }
            return new RedirectPage(this, "TFrmSynchronizPartCode?pageno=" + pageno);
        }
    }

    /**
     * Queues the price-difference summary as an asynchronous task for the supplier and brand, then
     * redirects back to the form.
     */
    public IPage generalizePart() {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmSynchronizPartCode")) {
            // Supplier and brand are read through getValue with the shared buffer, so the summary
            // follows the last search the user made.
            String supCode = jspPage.getValue(buff, "supCode");
            String brand = jspPage.getValue(buff, "brand");

            AsyncService svr = new AsyncService(this);
            svr.setSign(AdminServices.TAppTaskVineLink.generalizePart);
            DataRow headIn = svr.dataIn().head();
            headIn.setValue("SupCode_", supCode);
            headIn.setValue("Brand_", brand);
            svr.setSubject("汇总差价商品");
            // exec reports whether the task was accepted. Either way, the user learns the outcome
            // through "msg" on the next execute.
            if (!svr.exec()) {
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", "汇总申请已发送，服务器正在处理，处理完成后，系统会发消息给您");
            }
            // The redirect carries no pageno, so the next execute runs no query and shows an empty
            // list with the message.
            return new RedirectPage(this, "TFrmSynchronizPartCode");
        }
    }

    //根据上游供应商，取得上游共享的品牌
    private List<String> getSupBrand(UICustomPage jspPage, String supCode) throws DataValidateException, SupNotFindException {
        // Resolves the supplier's corporation number from this corporation and supCode, then asks
        // that supplier, through a remote token, for the brands it shares with this corporation.
        List<String> brandList = new ArrayList<>();
        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, this.getCorpNo(), supCode);
        ServiceSign svr = CrmServices.TAppCusShareBrand.GetSupBrands.callRemote(new RemoteToken(this, supCorpNo), DataRow.of("CusCorpNo_", this.getCorpNo()));
        // A failed call only sets a page message, and the method still reads whatever dataOut
        // returns.
        if (svr.isFail())
            jspPage.setMessage(svr.message());
        DataSet ds = svr.dataOut();
        while (ds.fetch()) {
            brandList.add(ds.getString("Brand_"));
        }
        return brandList;
    }

    /**
     * Passes every function id unchanged to callDefault.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
