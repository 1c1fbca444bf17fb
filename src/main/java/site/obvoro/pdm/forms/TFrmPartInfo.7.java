package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.other.BuildRecord;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UIGroupBox;
import cn.cerc.ui.vcl.ext.UITextBox;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.bo.PartNotFindException;
import site.obvoro.common.stock.CWCode_Recoder;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UserField;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.pdm.entity.PartInfoRecord;

@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission(value = {"base.product.manage"})
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈华", date = "2024-03-28")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {

    public IPage mergeRepeatPartCode() throws WorkingException, PartNotFindException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo?submit=true", "商品资料维护");
        header.setPageTitle("合并重复料号");

        var toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("合并时被合并的料号会被停用，库存会增加到保留料号中去");
        String sync = Optional.ofNullable(this.getRequest().getParameter("sync")).orElse("false");
        if ("true".equals(sync)) {
            section.addLine("注：【保留的料号资料】将会被【被合并的料号资料】覆盖！");
        }

        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo")) {
            String[] partCodes = this.getRequest().getParameterValues("checkBoxName");
            if (partCodes != null) {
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

            if (!"2".equals(jspPage.getValue(buff, "CodeLength"))) {
                buff.setValue("msg", "请您一次选择两个商品进行合并！");
                return new RedirectPage(this, "TFrmPartInfo?submit=true");
            }

            PartInfoRecord leftItem = null;
            PartInfoRecord rightItem = null;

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
            if (this.getClient().isPhone()) {
                leftWord = "上面";
                rightWord = "下面";
            }

            var leftBox = new UIGroupBox(form);
            var leftLabel = new UILabel(leftBox);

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
                            return new RedirectPage(this, "TFrmPartInfo");
                        }
                    }
                }
            } else {
                String msg = jspPage.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            }
        }
    }

    public List<CWCode_Recoder> getAllCW(String cwCode) throws WorkingException {
        List<CWCode_Recoder> items = new ArrayList<>();
        // 第一个所有仓别
        var item = new CWCode_Recoder("", "所有仓别");
        items.add(item);
        // 下面是各仓别
        var svr = StockServices.TAppStockCW.GetPartCWList.callLocal(this);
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

    @Override
    public void build(Object obj, DataRow row) {
        var item = (PartInfoRecord) obj;
        item.init(row);
    }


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

    private String setValueOfNew(UICustomPage jspPage, String key, String def) {
        String value = this.getRequest().getParameter(key);
        if (value == null || "".equals(value)) {
            value = def;
        }
        return value;
    }

    private String getParams(String param) {
        return this.getRequest().getParameter(param);
    }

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

    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmPartInfo.class.getSimpleName(), "TFrmPartInfo.export");
    }

    public IPage exportQimen() throws WorkingException {
        return new ExportExcelQueue(this).headIn("_ExportQimen_", true)
                .export(TFrmPartInfo.class.getSimpleName(), "TFrmPartInfo.exportQimen");
    }

    public IPage exportAttribute() throws WorkingException {
        return new ExportExcelQueue(this).export(TFrmPartInfo.class.getSimpleName(),
                "TFrmPartInfo.exportAttribute");
    }


    /**
     * 导入商品库存同步编码
     */
    public IPage importPartSyncExcel() throws IllegalArgumentException, SecurityException {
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
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        form.addHidden("objType", getRequest().getParameter("objType"));
        new UIText(form).setText("<p>请选择要上传的excel文件：</p>");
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
        btn1.setOwner(form);
        btn1.setData("true").setName("下载模版").setId("exportTemplate");
        // 导入按钮
        var btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile");
        // 当导入数据时，提供用户体验消息
        jspPage.addScriptCode(html -> {
            html.print("$('button[name=%s]').click(function(){", btn2.getId());
            html.print(" $('#spanMsg').html('系统正在导入您的数据....');");
            html.print("});");
        });

        var box2 = new UIGroupBox(form);
        new UIText(box2).setText("<span id='spanMsg' style='color:red;'></span>");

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
            new UIText(form).setText(String.format("<p>%s</p>", e.getMessage()));
        }
        return jspPage;
    }

}
