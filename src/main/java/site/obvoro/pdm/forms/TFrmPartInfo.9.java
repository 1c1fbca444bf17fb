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
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.entity.ImportFileEntity;
import site.obvoro.common.core.excel.ImportExcelPage;
import site.obvoro.common.core.excel.ImportResult;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.pdm.entity.PartInfoRecord;

/**
 * 物料资料
 */
@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈华", date = "2024-03-28")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    // 保存商品资料的字段字典，结果以JSON写回
    public String saveFieldDictionary() throws IOException {
        // The result is written straight to the response and null is returned, so the framework
        // renders no page for this call.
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
            // Only these two fields are cleaned. For example, "a,,b,a" is saved as "a,b", and any
            // other field keeps the submitted text exactly.
            text = Arrays.stream(val.split(",")).filter(i -> !Utils.isEmpty(i)).distinct()
                    .collect(Collectors.joining(","));
        }
        // Only labels_ sends a default list. Every other field sends an empty default.
        String defaultStr = "";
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
            // The reply JSON is assembled with String.format, so both values must pass through
            // escapeJson or a quote in the dictionary text would break it.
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
        // Sixteen spare characters leave room for a few escapes before the builder has to grow.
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

    public IPage channel() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("电商平台链接维护");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护商品各电商平台链接地址");

        // The buffer is keyed by user code and this page, and is closed when the block ends,
        // including on the early returns.
        try (MemoryBuffer buff = new MemoryBuffer(
                BufferType.getUserForm,
                getUserCode(),
                "TFrmPartInfo.channel")) {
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
            // Each row's edit link carries partCode and EshopType_, which modifyChannel needs to
            // load that single link.
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("TFrmPartInfo.modifyChannel");
                url.putParam("partCode", partCode);
                url.putParam("shopType", ds.getString("EshopType_"));
            });
            // Grid lines are laid out only for phone clients.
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
        Map<Integer, String> items = MallShopChannel.getItems();
        for (int key : items.keySet()) {
            col1.put("" + key, items.get(key));
        }
        AbstractField col2 = new TextAreaField(form, "链接地址", "shopUrl");
        col2.setPlaceholder("请填写电商平台链接地址");

        // readAll runs after every field is defined, so posted values overwrite the defaults set
        // above.
        form.readAll();

        String submit = getRequest().getParameter("opera");
        // Any non-empty opera means save. The footer button posts "append".
        if (!Utils.isEmpty(submit)) {
            int shopCode = Integer.parseInt(getRequest().getParameter("shopCode"));
            // The name is taken from MallShopChannel rather than from the form, so the code and
            // name stored together always agree.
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
            jspPage.setMessage("添加成功，您可以继续添加或返回！");
            // 清空链接地址输入框
            form.current().setValue(col2.getField(), "");
        }

        return jspPage;
    }

    // 修改商品电商平台链接(不可改电商平台)
    public IPage modifyChannel() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("TFrmPartInfo.channel", "电商平台链接维护");
        header.setPageTitle("修改");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改商品在各电商平台中的链接地址，已经使用状态");

        String partCode = getRequest().getParameter("partCode");
        // shopType comes from the link built in channel(). A missing or non-numeric value throws
        // NumberFormatException before any output.
        int shopType = Integer.parseInt(getRequest().getParameter("shopType"));

        // Loads the stored link and status first so the form opens with current values. On a
        // submit, readAll then replaces them with the posted ones.
        LocalService downloadSvr = new LocalService(this, PdmServices.SvrPartShopChannel.download.id());
        DataRow downloadHeadIn = downloadSvr.dataIn().head();
        downloadHeadIn.setValue("PartCode_", partCode);
        downloadHeadIn.setValue("EshopType_", shopType);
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

        form.readAll();

        String submit = getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            LocalService modifySvr = new LocalService(this, PdmServices.SvrPartShopChannel.modify.id());
            DataRow modifyHeadIn = modifySvr.dataIn().head();
            modifyHeadIn.setValue("PartCode_", partCode);
            modifyHeadIn.setValue("EshopType_", shopType);
            // The platform name is looked up again from the code, so the stored name always
            // matches MallShopChannel.
            modifyHeadIn.setValue("EshopName_", MallShopChannel.getName(shopType));
            modifyHeadIn.setValue("EshopPartUrl_", getRequest().getParameter("shopUrl"));
            // Status_ is passed on as the raw posted string: 0 is stopped and 1 is in use, as
            // listed in col3.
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
        // Hands the given function code to the default dispatcher in the base form.
        return super.callDefault(funcCode);
    }

    /**
     * 数据导入页面
     */
    public IPage importExcel() throws Exception {
        ImportExcelPage page = new ImportExcelPage(this);
        // 设置执行页面编号
        page.setMenuCode(getId());
        // Must name the method that handles the uploaded rows on this form.
        page.setFuncCode("importExcel");
        // 添加上传表内容注解
        page.addLine("注：若excel文件数据较多，建议您分多次进行导入！");
        page.addLine("注：若商品是自制件，请在商品来源栏位中填数字1，委外件请填数字2，默认为外购件，不需要填写！");
        page.addLine("注：生产部门中需要填写对应部门代码，请注意！");
        // OnlineSale_ takes 0, 1 or 2. PartSource_ takes 1 for self-made, 2 for outsourced, and is
        // left blank for purchased parts.
        page.addLine("注：上架对象栏位请填写数字0，1，2；0.批发客户1.批发与零售2.内部使用");

        // 添加上传表格列信息
        page.addColumn("Code_", "商品编号");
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
        // ObjType_ for each row is read from this user's buffer under the key
        // "TFrmPartInfo.importExcel", so every row in one import gets the same value.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[] { handle.getUserCode(), "TFrmPartInfo.importExcel" })) {
            // The permission check sits inside the try, so a missing append right fails each row
            // with this message instead of aborting the whole import.
            PassportRecord ps = new PassportRecord(handle, "base.product.manage");
            DataValidateException.stopRun("您没有商品资料新增的权限，不允许导入", !ps.isAppend());
            current.setValue("ObjType_", buff.getString("objType"));
            // getHeadOutElseThrow turns a failed append into an exception, and the catch reports
            // it as a failed row with the service message.
            DataRow headOut = StockServices.TAppPartStock.Append.callLocal(handle, current).getHeadOutElseThrow();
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

    /**
     * Plugin hooks for the part maintenance pages. Each method is called at the point of the page
     * its name gives.
     */
    public interface TFrmPartInfo_executeImpl extends PluginsImpl {
        void execute_addParam(VuiForm uiform, SsrFormStyleDefault ssrStyle);

        void execute_UISheetUrl(UISheetUrl sheetInfo);

        boolean execute_section3();

        void execute_attachMenu(UISheetUrl sheet);
    }

    public interface TFrmPartInfo_appendBySelfImpl extends PluginsImpl {
        void appendBySelf_save_paste(IHandle handle, DataRow headIn, String barcode, String filePath,
                String version);

        void appendBySelf_attachColumn(IForm form, VuiForm vuiForm);

        void appendBySelf_attachDataFromDataOut(DataSet dataOut);

        void appendBySelf_attachDataFromRequest(IForm form);

        void appendBySelf_attachHead(DataRow head);
    }

    public interface TFrmPartInfo_modifyImpl extends PluginsImpl {
        void modify_row(DataRow head, PartInfoRecord partInfo);

        void modify_attachColumn(IForm form, VuiForm vuiForm);

        void modify_attachRow(DataRow row, PartInfoRecord partInfoRecord);

        void modify_attachHeadIn(DataSet headIn, IForm form);
    }

    public interface TFrmPartInfo_modifyPartClassifyImpl extends PluginsImpl {
        void modifyPartClassify_hidden(AbstractField... fields);
    }
}
