package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.SecurityPolice;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIDiv;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.bo.ReportOptions;
import site.obvoro.common.admin.entity.TUserUPControl;
import site.obvoro.common.admin.options.corp.AllowDiyPartCode;
import site.obvoro.common.admin.options.corp.DefaultCWCode;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.ImageConfig;
import site.obvoro.common.core.TypeSet;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.pdm.bo.Class1Record;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;

//增加商品资料
@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(main = "张三", name = "王五", date = "2024-03-28")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    /**
     * Hooks that plugins registered for this form can implement. appendBySelf calls them in this
     * order on one request: attachDataFromDataOut after a paste, attachDataFromRequest on save,
     * save_paste while the form row is built, attachColumn before the last group marker, and
     * attachHead just before the Append service is called.
     */
    public interface TFrmPartInfo_appendBySelfImpl extends PluginsImpl {

        void appendBySelf_save_paste(IHandle handle, DataRow dataRow, String save, String paste, String class1);

        void appendBySelf_attachColumn(IForm form, VuiForm ssrForm);

        void appendBySelf_attachDataFromDataOut(DataSet dataOut);

        void appendBySelf_attachDataFromRequest(IForm iForm);

        void appendBySelf_attachHead(DataRow head);
    }

    /**
     * Form for adding one product. Roughly in order, one request can consume a pasted part, then
     * read the posted fields, build the input form, and call the Append service when "opera" is
     * set. It then lists the parts saved in this session below the form. Validation and service
     * failures return this same page with the message and the posted values still filled in.
     */
    public IPage appendBySelf() throws DataValidateException, WorkingException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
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
        // Three user-scoped buffers. "TFrmPartInfo.append" holds marque, msg and the session list
        // partInfo. "TFrmPartInfo" carries msg across the redirect and holds objType.
        // "TFrmPartInfo.copyPart" holds the code picked for copying.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.append"); MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            try (MemoryBuffer buffCopy = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.copyPart")) {
                // 公共变量
                String save = getRequest().getParameter("opera");
                String paste = getRequest().getParameter("paste");
                // 转跳页面会带过来的参数变量
                String partCode = getRequest().getParameter("partCode");
                String class1 = getRequest().getParameter("class1");
                String brand = getRequest().getParameter("brand");
                String CWCode = getRequest().getParameter("CWCode");
                String classify = setValueOfNew(jspPage, "classify", "0");
                String marque = jspPage.getValue(buff, "marque");
                // Only classify 2 uses a marque, so in product mode any remembered marque is
                // dropped, in the buffer as well.
                if ("0".equals(classify)) {
                    marque = "";
                    buff.setValue("marque", "");
                }
                // 文本框
                String class2 = null, class3 = null, desc = null, spec = null, enDesc = null, enSpec = null, eShopDesc = null, weight = null, volume = null;
                String oldBarCode = null, partType = null, boxUnit = null, defaultCW = null, remark = null, barCode = null,
                        boxCode = null, deptCode = null, deptName = null, supCode = null, supName = null;
                boolean useLotNumber = false;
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

                // The insert right is checked before any service call. Without it, the message is
                // left in the "TFrmPartInfo" buffer and the user is redirected away.
                boolean canInsert = SecurityPolice.check(this, "base.product.manage", "insert");
                if (!canInsert) {
                    buff1.setValue("msg", "您没有增加权限，若要增加，请您与管理员联系！");
                    return new RedirectPage(this, "TFrmPartInfo");
                }

                ReportOptions reportOptions = new ReportOptions(this);

                // A price counts as editable only at read-write level; any lower level hides it
                // for input.
                var showInUP = reportOptions.getShowInUP() == TUserUPControl.upReadWrite;
                var showOutUP = reportOptions.getShowOutUP() == TUserUPControl.upReadWrite;
                var showWholesaleUP = reportOptions.getShowWholesaleUP() == TUserUPControl.upReadWrite;
                var showBottomUP = reportOptions.getShowBottomUP() == TUserUPControl.upReadWrite;

                // Each missing right adds a name ending in "，". With only the purchase and
                // wholesale rights missing, the message reads "您没有修改 进货价，批发价， 的权限…".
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
                if (!showInUP || !showOutUP || !showWholesaleUP || !showBottomUP) {
                    jspPage.setMessage(String.format("您没有修改 %s 的权限，无法录入对应价格！", strUP));
                }

                boolean allowDiyPartCode = AllowDiyPartCode.isOn(this);
                // These calls pass the server-side flags to functions expected in the included
                // TFrmPartInfo scripts.
                jspPage.addScriptCode(html -> {
                    html.println("allowDiyPartCode(%s);", allowDiyPartCode);
                    html.println("showInUP(%s);", showInUP);
                    html.println("showOutUP(%s);", showOutUP);
                    html.println("showWholesaleUP(%s);", showWholesaleUP);
                    html.println("showBottomUP(%s);", showBottomUP);
                    html.println("allowDiyPartCode(%s);", allowDiyPartCode);
                });

                // Keeps the two checkboxes consistent. Ticking the linked lot option also ticks
                // lot management, and unticking lot management clears the linked option.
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

                List<Brand_Recoder> brand_list = getBrand_List(brand);
                List<Class1Record> class1_list = getClass1_List(class1);

                // 包装单位
                List<String> boxUnit_list = getBoxUnit_List();

                DataSet items = new DataSet();
                // A null or empty warehouse parameter falls back to the company's default
                // warehouse.
                if (CWCode == null || "".equals(CWCode))
                    CWCode = DefaultCWCode.getString(this);
                DataSet ds1 = new DataSet();

                String checkedClass1 = "";
                String checkedBrand = "";

                // Style-colour mode loads the marque record. On failure only the message is set,
                // and the brand and category fields are still read from dataOut. checkedBrand and
                // checkedClass1 stay empty in every other mode.
                if ("2".equals(classify)) {
                    LocalService svr1 = new LocalService(this, StockServices.TAppPartStock.download.id());
                    if (!svr1.exec("Code_", marque, "operate", "modify")) {
                        jspPage.setMessage(svr1.message());
                    }
                    checkedBrand = svr1.dataOut().getString("Brand_");
                    checkedClass1 = svr1.dataOut().getString("Class1_");
                    class2 = svr1.dataOut().getString("Class2_");
                    class3 = svr1.dataOut().getString("Class3_");
                    ds1.setJson(svr1.dataOut().getString("Option_"));
                    // Each Option_ comma string is split into an array for the form, and the same
                    // values are re-joined into "Option". For example, "红,蓝" becomes [红, 蓝] and
                    // "红,蓝". Description and prices come from the marque only when at least one
                    // option row exists.
                    for (DataRow r : ds1) {
                        String[] arr = r.getString("Option_").split(",");
                        r.setValue("Option_", arr);
                        StringBuilder optionText = new StringBuilder();
                        for (String opt : arr) {
                            optionText.append(opt).append(",");
                        }
                        r.setValue("Option", optionText.substring(0, optionText.length() - 1));
                        desc = svr1.dataOut().getString("Desc_");
                        class2 = svr1.dataOut().getString("Class2_");
                        class3 = svr1.dataOut().getString("Class3_");
                        inUp = svr1.dataOut().getString("InUP_");
                        outUp = svr1.dataOut().getString("OutUP_");
                        outUp2 = svr1.dataOut().getString("OutUp2_");
                        listUp = svr1.dataOut().getString("ListUP_");
                        vipUp = svr1.dataOut().getString("VipUP_");
                        goodsValue = svr1.dataOut().getString("GoodsValue_");
                    }
                } else {
                    header.setPageTitle("新增商品料号");
                    // 保存&复制 is offered only in product mode (classify 0).
                    if ("0".equals(classify)) {
                        footer.addButton("保存&复制", "javascript:submitForm('form1','false')");
                    }
                }

                // 复制粘贴
                if (paste != null && !"".equals(paste)) {
                    // Paste needs a code stored by the copy action; an empty one ends the request
                    // here.
                    if ("".equals(jspPage.getValue(buffCopy, "code"))) {
                        jspPage.setMessage("复制的商品编号为空，请重新复制");
                        return jspPage;
                    }

                    var copCode = Utils.decode(jspPage.getValue(buffCopy, "code"), StandardCharsets.UTF_8);
                    // The stored code is cleared before the download, so each copy can be pasted
                    // only once, even if the download fails.
                    buffCopy.setValue("code", "");

                    var svr1 = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", copCode));
                    if (svr1.isFail()) {
                        jspPage.setMessage(svr1.message());
                        return jspPage;
                    }
                    // With custom codes allowed, the copied code is prefilled as the new code.
                    // Otherwise the incoming partCode is kept.
                    partCode = AllowDiyPartCode.isOn(this) ? copCode : partCode;

                    var ds2 = svr1.dataOut();
                    // eof means the service returned no row for that code.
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

                // Runs after the paste block, so on save the posted values replace anything taken
                // from a copied part.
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
                    // Any non-empty value of the checkbox parameter means lot management is on.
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
                // hasds1 holds ds1.eof(), so it is true when there are no option rows.
                row.setValue("search_icon", ImageConfig.SEARCH_ICON()).setValue("hasds1", ds1.eof()).setValue("ds1", ds1);
                row.setValue("expand_icon", ImageConfig.EXPAND_ICON()).setValue("hasds1", ds1.eof()).setValue("ds1", ds1);
                row.setValue("classify", classify);
                // 仅限224023使用--start
                boolean is224023 = this.getCorpNo().equals("224023");
                row.setValue("is224023", is224023);
                // An effectively final copy so the lambda can capture class1, which is reassigned
                // above.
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

                Map<String, String> brandMap = new LinkedHashMap<>();
                String brandChecked = "";
                // brandChecked ends as the name of the last record that is either marked selected
                // or matches the marque's brand. It stays empty if none qualify.
                for (Brand_Recoder brandRecord1 : brand_list) {
                    brandMap.put(brandRecord1.getCode(), brandRecord1.getName());
                    if (Utils.isEmpty(brandRecord1.getSelected_name()) && !brandRecord1.getCode().equals(checkedBrand))
                        continue;
                    brandChecked = brandRecord1.getName();
                }
                row.setValue("brandChecked", brandChecked);
                // Only here is the category dropdown filled and its checked name set.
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
                // The column order fixes the layout. The _开始 and _结束 names mark group boundaries,
                // so plugin columns added next land inside the "其他内容" group, before its end
                // marker.
                ssrForm.addColumn("商品信息_开始", "商品类别", "商品品牌", "商品大类", "商品中类", "商品系列", "商品编号", "商品品名",
                        "商品规格", "商品单位", "英文品名", "英文规格", "电商名称", "默认仓别", "单位重量", "单位体积", "期初库存",
                        "商品条码","旧条码", "外箱条码", "商品类型", "货物价值", "商品信息_结束", "价格明细_开始", "进货价", "出厂价", "批发价",
                        "零售价", "会员价", "是否允许打折", "价格明细_结束", "其他内容_开始", "包装单位", "单位包装量",
                        "默认储位", "备注信息", "生产单位", "主供应商", "商品来源", "保质期(天)", "启用批号管理"
                );

                pluginList.forEach(item1 -> item1.appendBySelf_attachColumn(this, ssrForm));

                ssrForm.addColumn("其他内容_结束");

                // The save is handled after the form is built, so every early return below still
                // shows the filled form.
                if (save != null && !"".equals(save)) {
                    DataRow head = new DataRow();
                    // Code_ is sent only when custom codes are allowed. In every case the code
                    // used afterwards is the one Append returns.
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

                    // For a style-colour item, the posted property name/value pairs become Option_
                    // JSON, and Spec_ is rebuilt from them.
                    if ("2".equals(classify)) {
                        head.setValue("Marque_", marque);
                        String[] property = getRequest().getParameterValues("property");
                        List<String> propertys = updateProperty(property);
                        StringBuilder op = new StringBuilder();
                        DataSet option = new DataSet();
                        for (String item : propertys) {
                            // Entries without a value are skipped. An unpaired name "尺码" or "尺码`"
                            // splits into a single part.
                            if (item.isEmpty() || item.split("`").length < 2) continue;
                            option.append();
                            option.setValue("Name_", item.split("`")[0]);
                            option.setValue("Value_", item.split("`")[1]);
                            // 仅”184021“需要，单按如下条件重组Spec字段
                            if ("184021".equals(this.getCorpNo())) {
                                if (!"规格".equals(item.split("`")[0]) && !"色号".equals(item.split("`")[0])) {
                                    continue;
                                }
                                op.append(item.split("`")[1]).append(",");
                            }
                            // 除”184021“以外的公司，采取下述逻辑重组Spec字段
                            else {
                                // Here every pair is kept as "名：值". For example, 规格`L and 色号`01
                                // give "规格：L，色号：01".
                                op.append(item.replace("`", "：")).append("，");
                            }
                        }
                        head.setValue("Option_", option.json());
                        // The trailing separator is cut off. When no pair qualifies, the posted
                        // spec is kept.
                        if (op.toString().length() > 0) {
                            head.setValue("Spec_", op.toString().substring(0, op.toString().length() - 1));
                        }
                    }
                    head.setValue("ObjType_", jspPage.getValue(buff1, "objType"));
                    // "*" is the brand list's "no choice" value and is rejected the same as empty.
                    if (brand == null || "".equals(brand) || "*".equals(brand)) {
                        jspPage.setMessage("商品品牌不允许为空，请您先选择一个商品品牌！");
                        items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                        return jspPage;
                    }
                    if (class1 == null || "".equals(class1)) {
                        jspPage.setMessage("商品大类不能为空，请您选择一个商品大类！");
                        // On each failed save the session list is still refreshed, so the grid
                        // stays visible.
                        items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                        return jspPage;
                    }

                    ServiceSign svr3 = StockServices.TAppPartStock.Append.callLocal(this, head);
                    if (svr3.isFail()) {
                        jspPage.setMessage(svr3.message());
                        items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                        return jspPage;
                    }

                    // 添加成功时的提示语和清空记忆数据填写
                    if (Boolean.parseBoolean(save)) {
                        jspPage.addScriptCode(html -> {
                            html.println("clearInput();");
                        });
                    }
                    // The saved code replaces partCode so the session list below picks up the new
                    // part.
                    partCode = svr3.dataOut().getString("Code_");
                    jspPage.setMessage("商品添加成功！");

                    // Style mode goes on to the marque setup for the new code. Style-colour mode
                    // links the part to its marque and then opens the subitem list.
                    if ("1".equals(classify)) {
                        return new RedirectPage(this, "FrmMarque.setMarque?marque=" + partCode);
                    } else if ("2".equals(classify)) {
                        LocalService svr1 = new LocalService(this, StockServices.SvrMarque.updateClassifyToMarque.id());
                        svr1.dataIn().head().setValue("Marque_", marque);
                        svr1.dataIn().head().setValue("PartCode_", partCode);
                        svr1.exec();
                        // The success message is stored in the user's form buffer so it survives
                        // the redirect.
                        try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, getUserCode())) {
                            buff2.setValue("msg", jspPage.getMessage());
                            return new RedirectPage(this, "FrmMarque.subitemList");
                        }
                    }
                }
                items = getAppendPartNew(jspPage, buff, partInfo, save, partCode);
                // A message left in the buffer by an earlier request is shown once and then
                // cleared.
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                if (items.size() > 0) {
                    var grid = new DataGrid(scrollArea);
                    grid.setDataSet(items);
                    var col1 = new StringField(grid, "商品编号", "Code_", 4);
                    var col2 = new StringField(grid, "商品品牌", "Brand_", 4);
                    var col3 = new StringField(grid, "商品类别", "PartClass_", 4);
                    col3.createText((record, html) -> {
                        String class1T = (String) record.getValue("Class1_");
                        String class2T = (String) record.getValue("Class2_");
                        String class3T = (String) record.getValue("Class3_");
                        // Categories are joined with "-", for example A, B, C gives "A-B-C". A
                        // non-empty class3 always yields the three-part form.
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
                        // A blank spec shows the description alone; otherwise the result is
                        // "desc，spec".
                        String descSpec = spec2T.trim().isEmpty() ? descT : descT + "，" + spec2T;
                        html.println(descSpec);
                    });
                    var col5 = new StringField(grid, "商品单位", "Unit_", 4);
                    col5.setAlign("center");
                    var col6 = new StringField(grid, "商品条码", "Barcode_", 4);
                    new StringField(grid, "商品类型", "PartType_", 4);
                    // The grid's container loses the scrollArea class that the form area uses.
                    jspPage.addScriptCode(html -> html.println("$('.dbgrid').parent().removeClass('scrollArea');"));
                    new OperaField(grid).createUrl((record, url) -> {
                        url.setSite("TFrmPartImage.listPartImages");
                        url.putParam("partCode", record.getString("Code_"));
                        url.setTarget("_blank");
                    }).setValue("上传附件");
                    // On phones the columns are regrouped into stacked lines; on desktop the grid
                    // keeps its column layout with a margin.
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
     * Joins request values two by two as "name`value". For example, [颜色, 红, 尺码, L] gives ["颜色`红",
     * "尺码`L"]. An odd count leaves a last lone name, [a, b, c] gives ["a`b", "c"]. A null array
     * gives an empty list.
     */
    private List<String> updateProperty(String[] args) {
        List<String> items = new ArrayList<>();
        if (args == null) {
            return items;
        }
        StringBuilder item = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            // Every even index after the first starts a new pair, and the finished one is stored
            // without its trailing backtick.
            if (i > 0 && i % 2 == 0) {
                items.add(item.substring(0, item.length() - 1));
                item = new StringBuilder(args[i] + "`");
            } else {
                item.append(args[i]).append("`");
            }
        }
        // Stores the last pair. With an empty array nothing was appended and nothing is added.
        if (!"".equals(item.toString())) {
            items.add(item.substring(0, item.length() - 1));
        }
        return items;
    }

    /**
     * Session list of parts added by this user. It is read from the buffer, extended with the part
     * just saved, and written back. A row is appended only when save is set and partCode finds a
     * part; an empty partCode skips the lookup. A failed download throws WorkingException.
     */
    private DataSet getAppendPartNew(UICustomPage jspPage, MemoryBuffer buff, DataSet partInfo, String save, String partCode) throws WorkingException {
        partInfo.setJson(jspPage.getValue(buff, "partInfo"));
        DataSet ds = new DataSet();
        if (!Utils.isEmpty(partCode)) {
            var svr = StockServices.TAppPartStock.download.callLocal(this, DataRow.of("Code_", partCode));
            if (svr.isFail())
                throw new WorkingException(svr.message());
            ds = svr.dataOut();
        }
        if (!ds.eof() && (save != null && !"".equals(save))) {
            if (partCode != null && !"".equals(partCode)) {
                partInfo.append();
                partInfo.copyRecord(ds.current());
            }
        }
        buff.setValue("partInfo", partInfo.json());
        return partInfo;
    }


}
