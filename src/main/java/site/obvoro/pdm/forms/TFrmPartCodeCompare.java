/*
 * Web form for linking this company's own parts to the parts of an upstream supplier connected
 * through the system. execute lists the linked suppliers. Picking one opens editComparison, which
 * stores the supplier code in a per-user buffer under the key TFrmPartCodeCompare.SupCode and
 * lists the company's own parts. The edit link on a part opens setUpComparison, which shows the
 * supplier's parts alongside the own and upstream part details. setUp, delete and copySupImage
 * change links or images, write a result into "msg" in the setUpComparison buffer and redirect
 * back there. editComparison must therefore run before the other steps can read a supplier code.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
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
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.MongoTable;
import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.mall.MallServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.pdm.ui.PartClassField;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetExportUrl;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.mis.other.HistoryLevel;

/**
 * Prototype scope gives each lookup a fresh instance, so nothing is kept in fields; state between
 * requests lives only in the per-user MemoryBuffers opened by each method.
 */
@Webform(module = "TLink", name = "上游商品对照", group = MenuGroupEnum.管理报表)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class TFrmPartCodeCompare extends CustomForm {

    /**
     * Entry page: asks the CRM service for the suppliers linked to this company and shows them in
     * a grid whose select link opens editComparison for that supplier.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.setPageTitle("选择上游供应商");
        }
        jspPage.addScriptCode(html -> {
            html.print("clearNearHidden();");
            html.println("trPosition();");
        });

        ServiceSign svr = CrmServices.TAppCusShareBrand.GetSupList.callLocal(this);
        // A failed service call stops here with the service message and no grid; an empty result
        // gets its own message instead of an empty grid.
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataSet dataOut = svr.dataOut();
        if (dataOut.eof()) {
            jspPage.setMessage("很遗憾，您还没有与任何其它上游供应商通过系统联接！");
            return jspPage;
        }
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        {
            ItField it = new ItField(grid);
            SupField col1 = new SupField(grid, "供应商名称", "Code_", "Name_");
            StringField col2 = new StringField(grid, "企业编号", "VineCorp_", 4);
            StringField col3 = new StringField(grid, "主责人员", "Contact_", 6);
            StringField col4 = new StringField(grid, "手机", "Mobile_", 6);
            StringField col5 = new StringField(grid, "电话", "Tel1_", 6);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("选择");
            // Each row's link carries that row's Code_ as supCode, which editComparison reads and
            // then saves with setSupCode.
            opera.createUrl((record, url) -> {
                url.setSite("TFrmPartCodeCompare.editComparison");
                url.putParam("supCode", record.getString("Code_"));
            });
            // Rows are grouped into three display lines only for phone clients; other clients get
            // the grid's own column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
            }
        }
        UIToolbar toolbar = jspPage.getToolBar(this);
        {
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("请先选择上游供应商再进行商品料号对照、编辑");
        }
        return jspPage;
    }

    // 商品对照编辑
    public IPage editComparison() throws SupNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        {
            UIHeader header = jspPage.getHeader();
            header.addLeftMenu("TFrmPartCodeCompare", "选择上游供应商");
            header.setPageTitle("本公司料号");
        }
        // The buffer is named after this method and owned by the current user, so the search
        // values and "msg" survive between requests to this page; try-with-resources closes it on
        // every return path.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartCodeCompare.editComparison")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.println("trPosition();");
            });
            String supCode = jspPage.getValue(buff, "supCode");
            // An empty supplier code ends the page with a message before setSupCode, which would
            // throw DataValidateException on the same empty value.
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码不允许为空！");
                return jspPage;
            }
            // Saves the code under TFrmPartCodeCompare.SupCode so that setUpComparison, setUp,
            // delete and copySupImage can get it through getSupCode.
            setSupCode(supCode);

            // 搜索栏
            VuiForm search = new VuiForm(jspPage.getContent());
            // Default search values: Used_ "-1" matches the "not stopped" choice in the status
            // list below, and MaxRecord_ caps the query at 500 rows.
            DataRow dataIn = new DataRow();
            dataIn.setValue("Used_", "-1");
            dataIn.setValue("MaxRecord_", 500);
            search.buffer(buff);
            search.dataRow(dataIn);
            search.strict(false);
            search.action("TFrmPartCodeCompare.editComparison");
            // On phones the extra filters start hidden and use the phone template; on any other
            // client they use the selectable display mode and the "_pc" template id.
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_editComparison_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_editComparison_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            // 商品品牌下拉菜单
            List<String> items = getSupBrand(supCode);
            // LinkedHashMap keeps the brands in the order the supplier service returned them, and
            // each brand is both key and label. When the list is not empty the first brand becomes
            // the default Brand_, so the first query is limited to one brand.
            Map<String, String> brandMap = new LinkedHashMap<>();
            if (items.size() > 0) {
                for (String item : items) {
                    brandMap.put(item, item);
                }
                search.dataRow().setValue("Brand_", items.get(0));
            }
            search.addBlock(style.getString("商品品牌", "Brand_").toMap(brandMap)).display(display);
            // 商品类别
            search.addBlock(style.getString("商品类别", "PartClass_").dialog(DialogConfig.showProductClassDialog()).readonly(true).placeholder("点击选择大类")).display(display);
            // 商品图片
            search.addBlock(style.getString("商品图片", "FileNum_").toMap("", "所有商品").toMap("0", "无图片").toMap("1", "有图片")).display(display);
            // 对照关系
            search.addBlock(style.getString("对照关系", "Matching_").toMap("", "所有对照").toMap("0", "无对照").toMap("1", "有对照")).display(display);
            // 上游图片
            search.addBlock(style.getString("上游图片", "SupFileNum_").toMap("", "所有商品").toMap("0", "无图片").toMap("1", "有图片")).display(display);
            // 使用状态
            search.addBlock(style.getString("使用状态", "Used_").toMap("-1", "未停用").toMap("2", "已停用")).display(display);
            // loadConfig runs before readAll so that submitted request values can override the
            // defaults and stored settings when the form is read.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 表格栏
            DataRow headIn = DataRow.of("SupCorpNo_", getSupCorpNo(supCode));
            // The part query gets the supplier's corporate number plus every search field,
            // including SearchText_, MaxRecord_, Brand_ and the filter choices.
            headIn.copyValues(search.dataRow());
            // The class picker returns a path such as "A->B->C", which gives Class1_ "A", Class2_
            // "B" and Class3_ "C"; "A->B" sets only the first two. An empty PartClass_ splits into
            // one empty string, so Class1_ is set to "".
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

            // The result rows hold the company's own parts, with SupPart_ and SupFileNum_
            // describing the matching upstream part.
            ServiceSign svr = PdmServices.TAppPartInfo.GetPartInfoDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "商品品牌", "Brand_", 6);
                PartClassField col2 = new PartClassField(grid, "商品类别", "Class1_");
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "PartCode_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, "单位", "Unit_", 3);
                col4.setAlign("center");
                DoubleField col5 = new DoubleField(grid, "商品图片", "FileNum_", 4);
                // The image count links to the image list in a new tab only when it is above zero;
                // rows without images get no link target.
                col5.createUrl((record, rowUrl) -> {
                    int fileNum = record.getInt("FileNum_");
                    if (fileNum > 0) {
                        rowUrl.setSite("TFrmPartImage.listPartImages");
                        rowUrl.putParam("partCode", record.getString("PartCode_"));
                        rowUrl.setTarget("_blank");
                    }
                });
                DoubleField col7 = new DoubleField(grid, "上游商品图片", "SupFileNum_", 6);
                RadioField colUsed = new RadioField(grid, "状态", "Used_", 3);
                {
                    // Labels are given in the value order of Used_, and the third (stopped) is
                    // shown in red.
                    colUsed.add("未使用", "使用中", "<font color='red'>已停用</font>");
                }
                StringField col6 = new StringField(grid, "对照关系", "SupPart_", 4);
                col6.setAlign("center");
                // The column shows a marker text only when SupPart_ is non-empty, meaning an
                // upstream part is already linked; otherwise it prints an empty line.
                col6.createText((record, html) -> {
                    String supPart = record.getString("SupPart_");
                    if (!"".equals(supPart)) {
                        html.println("有对照");
                    } else {
                        html.println("");
                    }
                });
                OperaField opera = new OperaField(grid);
                opera.setShortName("");
                opera.setValue("编辑");
                // The link carries the own part code, its brand and the supplier code, which
                // setUpComparison reads as partCode, brand and supCode.
                opera.createUrl((record, rowUrl) -> {
                    rowUrl.setSite("TFrmPartCodeCompare.setUpComparison");
                    rowUrl.putParam("partCode", record.getString("PartCode_"));
                    rowUrl.putParam("brand", record.getString("Brand_"));
                    rowUrl.putParam("supCode", supCode);
                });
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3, opera);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col4, col7).setTable(true);
                }
            }

            // 操作栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.addLine("点击编辑进入料号对照修改页面");
                UISheetExportUrl section2 = new UISheetExportUrl(toolbar);
                UrlRecord url = section2.addUrl();
                url.setName("导出到Excel")
                        .setSite("TFrmPartCodeCompare.exportComparison");
                // The export link passes the id and export key of the service call that filled
                // this grid, so exportComparison can run the same query again for the spreadsheet.
                url.putParam("service", svr.id());
                url.putParam("exportKey", svr.getExportKey());
            }

            // Shows a message left in this page's buffer once, then blanks it so a reload does not
            // show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    // 对照关系表导出
    public IPage exportComparison() throws WorkingException {
        // Queues a spreadsheet export under this form's name; the service and exportKey request
        // parameters were put on the link by editComparison.
        return new ExportExcelQueue(this).export("TFrmPartCodeCompare", "TFrmPartCodeCompare.exportComparison");
    }

    // 设置商品对照
    public IPage setUpComparison() throws DataValidateException, SupNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // This buffer is shared with setUp, delete and copySupImage, which open the same name:
        // they read partCode, brand and supPartCode from it and leave their result in "msg".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartCodeCompare.setUpComparison")) {
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.println("trPosition();");
            });
            // 搜索栏
            VuiForm search = new VuiForm(jspPage.getContent());
            DataRow dataIn = new DataRow();
            dataIn.setValue("Used_", "-1");
            dataIn.setValue("MaxRecord_", 500);
            // The brand comes from the edit link or from the buffer and becomes the default Brand_
            // filter for the supplier part list.
            String brand = jspPage.getValue(buff, "brand");
            dataIn.setValue("Brand_", brand);
            search.buffer(buff);
            search.dataRow(dataIn);
            search.strict(false);
            search.action("TFrmPartCodeCompare.setUpComparison");
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_setUpComparison_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_setUpComparison_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            search.addBlock(style.getSearchTextButton().field("SearchText_").maxRecord("MaxRecord_").autofocus(true));
            // 商品品牌下拉菜单
            String supCode = getSupCode(jspPage);
            // The entry labelled 所有品牌 gets the empty key, so choosing it sends an empty Brand_;
            // every other brand uses its own name as the key.
            Map<String, String> brandMap = new LinkedHashMap<>();
            List<String> brandList = getSupBrand(supCode);
            for (String item : brandList) {
                brandMap.put("所有品牌".equals(item) ? "" : item, item);
            }
            search.addBlock(style.getString("商品品牌", "Brand_").toMap(brandMap)).display(display);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The own part code normally arrives from editComparison's edit link; the supPart
            // branch below can replace it.
            String partCode = jspPage.getValue(buff, "partCode");
            String supPart = getRequest().getParameter("supPart");
            // A supPart parameter means the page was opened from the upstream part browser. The
            // first matching supplier part gives this company's part code and brand. Both are
            // saved in the buffer so later actions use them.
            if (supPart != null && !"".equals(supPart)) {
                // 检测我的商品库存
                header.addLeftMenu("TFrmProSearch", "浏览上游商品");
                ServiceSign svr = CrmServices.TAppSupPartInfo.getSupPartList
                        .callLocal(this, DataRow.of("SupCode_", supCode, "SearchText_", supPart));
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                partCode = dataOut.getString("Code_");
                brand = dataOut.getString("Brand_");
                buff.setValue("partCode", partCode);
                buff.setValue("brand", brand);
                // An empty Code_ means the upstream part has no own part in stock, so the page
                // stops and names the part by its description and spec.
                if ("".equals(partCode)) {
                    jspPage.setMessage(String.format("商品【%s,%s】没有加入到我的库存！",
                            dataOut.getString("Desc_"), dataOut.getString("Spec_")));
                    return jspPage;
                }
            } else {
                header.addLeftMenu("TFrmPartCodeCompare", "上游供应商");
                header.addLeftMenu("TFrmPartCodeCompare.editComparison", "本公司料号");
            }
            header.setPageTitle("设置对照关系");

            // Lists the supplier's parts filtered by the search form; the SetUpComparison flag is
            // passed to the service with the supplier code.
            DataRow headIn = new DataRow();
            headIn.setValue("SupCode_", supCode);
            headIn.copyValues(search.dataRow());
            headIn.setValue("SetUpComparison", true);

            ServiceSign svr = CrmServices.TAppSupPartInfo.getSupPartList.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            {
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "商品品牌", "Brand_", 6);
                PartClassField col2 = new PartClassField(grid, "商品类别", "Class1_");
                StringField col3 = new StringField(grid, "品名规格", "descSpec", 12);
                col3.setShortName("");
                col3.createText((record, html) -> {
                    String desc = record.getString("Desc_");
                    String spec = record.getString("Spec_");
                    if (!"".equals(spec)) {
                        desc = desc + "," + spec;
                    }
                    html.println(desc);
                });
                StringField col4 = new StringField(grid, "单位", "Unit_", 3);
                col4.setAlign("center");
                DoubleField col5 = new DoubleField(grid, "商品图片", "FileNum_", 4);
                StringField col6 = new StringField(grid, "对照关系", "PartCode_", 4);
                col6.setAlign("center");
                col6.createText((record, html) -> {
                    String localPart = record.getString("CusPart_");
                    if (!"".equals(localPart)) {
                        html.println("有对照");
                    } else {
                        html.println("");
                    }
                });
                StringField col7 = new StringField(grid, "对照料号", "CusPart_", 5);
                OperaField opera = new OperaField(grid);
                opera.setWidth(5);
                opera.setShortName("");
                opera.setValue("设置对照");
                // Only rows whose CusPart_ is empty get a link to setUp, so a supplier part
                // already linked to an own part cannot be linked again from here.
                opera.createUrl((record, rowUrl) -> {
                    if (Utils.isEmpty(record.getString("CusPart_"))) {
                        rowUrl.setSite("TFrmPartCodeCompare.setUp");
                        rowUrl.putParam("supPartCode", record.getString("PartCode_"));
                    }
                });
                if (getClient().isPhone()) {
                    grid.addLine().addItem(it, col3, opera);
                    grid.addLine().addItem(col1, col4).setTable(true);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col5, col6).setTable(true);
                    grid.addLine().addItem(col7).setTable(true);
                }
            }

            // 操作栏
            UIToolbar toolbar = jspPage.getToolBar(this);
            {
                UISheetHelp section1 = new UISheetHelp(toolbar);
                section1.setCaption("上游资料");
                // Looks up the supplier's short name by supCode from a batch cache of supplier
                // records.
                BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = supList.getOrDefault(SupInfoEntity::getShortName_, supCode);
                section1.addLine("供应商简称：%s", supName);

                // Loads the company's own part for the current partCode; a failure stops the page
                // with its message.
                ServiceSign svr2 = PdmServices.TAppPartInfo.download_PartInfo
                        .callLocal(this, DataRow.of("Code_", partCode));
                if (svr2.isFail()) {
                    jspPage.setMessage(svr2.message());
                    return jspPage;
                }
                DataSet dataOut2 = svr2.dataOut();

                // 商品类别
                String partClass2 = dataOut2.getString("Class1_");
                // The class text joins the levels with "-": Class1_ "A", Class2_ "B", empty
                // Class3_ gives "A-B"; any non-empty Class3_ gives all three, so "A", "", "C"
                // becomes "A--C".
                if (!"".equals(dataOut2.getString("Class2_"))) {
                    partClass2 = String.format("%s-%s", dataOut2.getString("Class1_"), dataOut2.getString("Class2_"));
                }
                if (!"".equals(dataOut2.getString("Class3_"))) {
                    partClass2 = String.format("%s-%s-%s", dataOut2.getString("Class1_"), dataOut2.getString("Class2_"),
                            dataOut2.getString("Class3_"));
                }
                // 品名规格
                String descSpec2 = dataOut2.getString("Desc_");
                if (!"".equals(dataOut2.getString("Spec_"))) {
                    descSpec2 = String.format("%s，%s", dataOut2.getString("Desc_"), dataOut2.getString("Spec_"));
                }

                UISheetHelp section2 = new UISheetHelp(toolbar);
                section2.setCaption("商品信息（我的）");
                section2.addLine("商品品牌：" + dataOut2.getString("Brand_"));
                section2.addLine("商品料号：" + dataOut2.getString("Code_"));
                section2.addLine("商品类别：" + partClass2);
                section2.addLine("品名规格：" + descSpec2);
                section2.addLine("图片数量：%s", dataOut2.getInt("FileNum_"));

                // getSupPartInfo throws DataValidateException when the lookup fails, so the page
                // stops here; an empty result only adds a note that no linked upstream part
                // exists.
                DataSet dataOut3 = this.getSupPartInfo(supCode, brand, partCode);
                UISheetHelp section3 = new UISheetHelp(toolbar);
                section3.setCaption("商品信息（上游）");
                if (dataOut3.eof()) {
                    section3.addLine(String.format("没有找到与料号 %s 对照的上游商品资料！", partCode));
                } else {
                    // 商品类别
                    String partClass3 = dataOut3.getString("Class1_");
                    if (!"".equals(dataOut3.getString("Class2_"))) {
                        partClass3 = String.format("%s-%s", dataOut3.getString("Class1_"), dataOut3.getString("Class2_"));
                    }
                    if (!"".equals(dataOut3.getString("Class3_"))) {
                        partClass3 = String.format("%s-%s-%s", dataOut3.getString("Class1_"), dataOut3.getString("Class2_"),
                                dataOut3.getString("Class3_"));
                    }
                    // 品名规格
                    String descSpec3 = dataOut3.getString("Desc_");
                    if (!"".equals(dataOut3.getString("Spec_"))) {
                        descSpec3 = String.format("%s，%s", dataOut3.getString("Desc_"), dataOut3.getString("Spec_"));
                    }

                    section3.addLine("商品品牌：" + dataOut3.getString("Brand_"));
                    section3.addLine("商品料号：" + dataOut3.getString("PartCode_"));
                    // Stores the linked upstream part code for copySupImage, which reads
                    // supPartCode from this buffer rather than from the request.
                    buff.setValue("supPartCode", dataOut3.getString("PartCode_"));
                    section3.addLine("商品类别：" + partClass3);
                    section3.addLine("品名规格：" + descSpec3);
                    section3.addLine("图片数量：%s", dataOut3.getInt("FileNum_"));

                    UISheetUrl section4 = new UISheetUrl(toolbar);
                    UrlRecord url = section4.addUrl();
                    // The delete and copy links appear only when a linked upstream part was found;
                    // delete gets the upstream code as a request parameter.
                    url.setSite("TFrmPartCodeCompare.delete");
                    url.putParam("supPartCode", dataOut3.getString("PartCode_"));
                    url.setName("删除对照");

                    UISheetUrl section5 = new UISheetUrl(toolbar);
                    section5.setCaption("图片操作");
                    UrlRecord url2 = section5.addUrl();
                    url2.setName("拷贝上游图片");
                    url2.setSite("TFrmPartCodeCompare.copySupImage");
                    UrlRecord url3 = section5.addUrl();
                    url3.setName("商品图片维护");
                    url3.setSite("TFrmPartImage");
                    url3.putParam("SearchText_", partCode);
                    url3.setTarget("_blank");
                }
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 设置上游料号和我司商品关联
    public IPage setUp() {
        // Opens the setUpComparison buffer so the own part code saved there and the result message
        // are shared with that page.
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartCodeCompare.setUpComparison")) {
            String supCode = getSupCode(jspPage);
            String supPartCode = getRequest().getParameter("supPartCode");
            String partCode = jspPage.getValue(buff, "partCode");

            // Links the supplier part from the request to the own part from the buffer. Success or
            // failure, the text is left in "msg" and the user goes back to setUpComparison.
            ServiceSign svr = StockServices.TAppStockCWT.ModifyPartCodeCompare
                    .callLocal(this, DataRow.of("CorpNo", supCode, "PartCode", supPartCode, "CusPart", partCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
            }

            buff.setValue("msg", String.format("商品料号[%s]已与上游料号[%s]成功建立对照关系！",
                    jspPage.getValue(buff, "partCode"), supPartCode));
        }
        return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
    }

    // 删除对照关系
    public IPage delete() {
        JspPageDialog jspPage = new JspPageDialog(this);
        // Works like setUp: the supplier part comes from the request, the own part from the shared
        // buffer, and the outcome is reported through "msg" on redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartCodeCompare.setUpComparison")) {
            String supCode = getSupCode(jspPage);
            String supPartCode = getRequest().getParameter("supPartCode");
            String partCode = jspPage.getValue(buff, "partCode");

            ServiceSign svr = StockServices.TAppStockCWT.DeletePartCodeCompare.callLocal(this,
                    DataRow.of("SupCode_", supCode, "PartCode_", supPartCode, "CusPart_", partCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
            }

            buff.setValue("msg", "对照关系已删除！");
        }
        return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
    }

    // 拷贝上游商品图片
    public IPage copySupImage() throws DataValidateException, SupNotFindException {
        UICustomPage jspPage = new UICustomPage(this);
        // Each check below stops with a message in "msg" and a redirect, so the image copy starts
        // only after all checks pass.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartCodeCompare.setUpComparison")) {
            // 判断供应商代码是否有效
            String supCode = getSupCode(jspPage);
            if ("".equals(supCode)) {
                buff.setValue("msg", "上游供应商代码不允许为空");
                return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
            }
            String supCorpNo = getSupCorpNo(supCode);
            // 判断上游商品编号是否为空
            String supPartCode = jspPage.getValue(buff, "supPartCode");
            if ("".equals(supPartCode)) {
                buff.setValue("msg", "上游商品编号不允许为空");
                return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
            }
            // Codes containing a single quote are refused because they are placed directly inside
            // quoted query text later in this method and in getSupMongo.
            if (supPartCode.contains("'")) {
                buff.setValue("msg", "上游商品编号不合法");
                return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
            }
            // 判断我的商品编号是否为空
            String partCode = jspPage.getValue(buff, "partCode");
            if ("".equals(partCode)) {
                buff.setValue("msg", "我的商品编号不允许为空");
                return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
            }
            if (partCode.contains("'")) {
                buff.setValue("msg", "我的商品编号不合法");
                return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
            }
            // 判断商品品牌是否为空
            String brand = jspPage.getValue(buff, "brand");
            if ("".equals(brand)) {
                buff.setValue("msg", "商品品牌不允许为空");
                return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
            }
            // 判断上下游商品是否关联
            boolean isLink = this.doesLink(supCode, brand, partCode);
            // A link exists when the upstream detail lookup for this brand and own part returns at
            // least one row.
            if (!isLink) {
                buff.setValue("msg", "上下游商品未建立对照关系，不能拷贝上游图片");
                return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
            }

            // 获取上游图片
            DataSet dataMongo;
            // Exceptions from getSupMongo, such as an invalid code or an upstream part with no
            // image document, become the redirect message.
            try {
                dataMongo = this.getSupMongo(supCorpNo, supPartCode);
            } catch (Exception e) {
                buff.setValue("msg", e.getMessage());
                return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
            }
            if (dataMongo == null || dataMongo.eof()) {
                buff.setValue("msg", String.format("上游料号 %s 没有可拷贝的图片", supPartCode));
                return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
            }

            // 拷贝上游商品图片
            MongoQuery mongo = new MongoQuery(this);
            // Opens this company's own image document for the part; when none exists a new one is
            // appended with the company and part keys.
            mongo.add("select * from %s", MongoTable.getPartInfo());
            mongo.add("where corpNo_='%s' and partCode_='%s'", this.getCorpNo(), partCode);
            mongo.open();
            if (mongo.eof()) {
                mongo.append();
                mongo.setValue("corpNo_", this.getCorpNo());
                mongo.setValue("partCode_", partCode);
            } else {
                mongo.edit();
            }
            // Both image lists are emptied first, so after the copy the own part holds only the
            // upstream images, not a mix with earlier ones.
            List<Object> main = mongo.assignList("mainImages_");
            if (!main.isEmpty()) {
                main.clear();
            }
            List<Object> other = mongo.assignList("otherImages_");
            if (!other.isEmpty()) {
                other.clear();
            }

            // Replays the rows from getSupMongo, adding each image key to the list named by its
            // ImageType_, which is also the target field name in the document.
            dataMongo.first();
            while (dataMongo.fetch()) {
                String imageType = dataMongo.getString("ImageType_");
                if ("iconImage_".equals(imageType)) {
                    mongo.setValue("iconImage_", dataMongo.getString("ImageKey_"));
                } else {
                    List<Object> items = mongo.assignList(imageType);
                    items.add(dataMongo.getString("ImageKey_"));
                }
                // Called once per copied image with Value_ 1; if it fails, the method returns
                // before post, so the document changes are not saved.
                ServiceSign svr = PdmServices.TAppPartInfo.UpdateFileNum.callLocal(this, DataRow.of("Code_", partCode, "Value_", 1));
                if (svr.isFail()) {
                    buff.setValue("msg", svr.message());
                    return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
                }
            }
            String tempStr = String.format("%s 执行了拷贝上游图片操作，商品料号 %s ,上游料号 %s ", this.getSession().getUserName(), partCode, supPartCode);
            // The history entry is written before the document is posted, recording the user, the
            // own part and the upstream part.
            HistoryLevel.Year1.append(this, tempStr);
            mongo.post();

            buff.setValue("msg", "上游图片拷贝成功，您可以前往 商品图片维护  进行管理");
        }
        return new RedirectPage(this, "TFrmPartCodeCompare.setUpComparison");
    }

    //获取上游商品资料
    private DataSet getSupPartInfo(String supCode, String brand, String partCode) throws DataValidateException, SupNotFindException {
        // Resolves the supplier code to its corporate number and asks for the upstream part detail
        // linked to the own part and brand; a failed call throws with the service message.
        ServiceSign svr = MallServices.TAppVineLink.Get_SupPartCodeDetail
                .callLocal(this, DataRow.of("SupCorpNo_", getSupCorpNo(supCode), "PartCode_", partCode, "Brand_", brand));
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        return svr.dataOut();
    }

    //获取上游商品图片
    private DataSet getSupMongo(String supCorpNo, String supPartCode) throws DataValidateException {
        // Stops with DataValidateException on null codes or codes with a single quote, since both
        // are formatted into the quoted query text below.
        DataValidateException.stopRun("上游商品编号不合法", supPartCode == null || supPartCode.contains("'")
                || supCorpNo == null || supCorpNo.contains("'"));
        MongoQuery mongo = new MongoQuery(this);
        mongo.add("select * from %s", MongoTable.getPartInfo());
        mongo.add("where corpNo_='%s' and partCode_='%s'", supCorpNo, supPartCode);
        mongo.open();
        // An upstream part with no image document stops here with a message rather than returning
        // an empty set.
        DataValidateException.stopRun(String.format("上游料号 %s 没有按图片类型进行分类，无法拷贝", supPartCode), mongo.eof());

        DataSet dataSet = new DataSet();
        // Flattens the two image lists into rows of type and key, main images first and then other
        // images, each in stored order; a document with empty lists yields an empty DataSet.
        List<Object> mainList = mongo.assignList("mainImages_");
        for (Object object : mainList) {
            dataSet.append();
            dataSet.setValue("ImageType_", "mainImages_");
            String site1 = (String) object;
            dataSet.setValue("ImageKey_", site1);
        }
        List<Object> otherList = mongo.assignList("otherImages_");
        for (Object object : otherList) {
            dataSet.append();
            dataSet.setValue("ImageType_", "otherImages_");
            String site1 = (String) object;
            dataSet.setValue("ImageKey_", site1);
        }

        return dataSet;
    }

    //判断我的商品和上游商品是否建立对照关系
    private boolean doesLink(String supCode, String brand, String partCode) throws DataValidateException, SupNotFindException {
        // Uses the detail lookup as the link test: any row means linked, an empty result means not
        // linked.
        DataSet dataSet = this.getSupPartInfo(supCode, brand, partCode);
        return !dataSet.eof();
    }

    //获取上游供商的企业编号
    private String getSupCorpNo(String supCode) throws DataValidateException, SupNotFindException {
        // Maps the supplier code to the supplier's corporate number for this company; the declared
        // exceptions pass on to the caller.
        return MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
    }

    /**
     * Reads the supplier code kept by setSupCode through a buffer separate from each page's own
     * buffer, so every action of this form shares one value per user.
     */
    private String getSupCode(AbstractPage jspPage) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartCodeCompare.SupCode")) {
            return jspPage.getValue(buff, "supCode");
        }
    }

    /**
     * Refuses null or empty codes so the shared buffer never holds an empty supplier code from
     * this path.
     */
    private void setSupCode(String supCode) throws DataValidateException {
        if (supCode == null || "".equals(supCode)) {
            throw new DataValidateException("上游供应商代码不允许为空！");
        }
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                getUserCode(), "TFrmPartCodeCompare.SupCode")) {
            buff.setValue("supCode", supCode);
        }
    }

    //上游供应商可查看品牌
    private List<String> getSupBrand(String supCode) throws DataValidateException, SupNotFindException {
        // Calls the supplier's own system through a remote token for its corporate number, passing
        // this company as CusCorpNo_ so only brands shared with it are returned; a failure throws
        // DataValidateException.
        List<String> items = new ArrayList<>();

        String supCorpNo = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
        ServiceSign svr = CrmServices.TAppCusShareBrand.GetSupBrands.callRemote(
                new RemoteToken(this, supCorpNo), DataRow.of("CusCorpNo_", getCorpNo()));
        if (svr.isFail()) {
            throw new DataValidateException(svr.message());
        }
        DataSet dataOut = svr.dataOut();
        while (dataOut.fetch()) {
            items.add(dataOut.getString("Brand_"));
        }
        return items;
    }

    /**
     * Routes the requested function id through the parent's default dispatch, which is how the
     * public page methods above are reached.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
