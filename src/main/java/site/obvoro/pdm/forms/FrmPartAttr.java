/*
 * Shows and saves the attribute values of one part code within one major class, and moves
 * attribute data in and out through Excel. execute reads partCode and class1 through the per-user
 * "FrmPartAttr" buffer and asks the search service for the attribute rows. It builds one text
 * field per row, filled with the current value. When the request carries "opera", it sends every
 * listed attribute to the save service and redirects to itself. importExcel adds one template
 * column per attribute listed by getPartAttrData, then imports each uploaded file. It leaves its
 * result under the buffer key "msg", which execute shows once and then clears.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.excel.input.ColumnValidateException;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.excel.input.ImportStringColumn;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.StringField;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.excel.ExportExcelQueue;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Pdm", name = "商品属性设置", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmPartAttr extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("商品属性设置");

        // The buffer is keyed by user code and "FrmPartAttr", so it is shared with importExcel and
        // with the previous save; try-with-resources closes it on every return path inside the
        // block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartAttr")) {
            //引入js
            jspPage.addScriptFile("js/base/product/FrmPartAttr.js");

            // The save and import redirects pass exactly these two keys back, so the form reopens
            // on the same part and class.
            String partCode = jspPage.getValue(buff, "partCode");
            String class1 = jspPage.getValue(buff, "class1");

            // 上面按钮部份
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp helpSection = new UISheetHelp(toolbar);
            helpSection.addLine("设置商品属性");
            helpSection.addLine("当前料号：%s", partCode);
            helpSection.addLine("商品大类：%s", class1);

            UISheetUrl urlSection = new UISheetUrl(toolbar);
            urlSection.addUrl()
                    .setSite(String.format("javascript:batchUpdateAttr('%s','%s')", jsString(class1),
                            jsString(partCode)))
                    .setName("大类属性批次维护");

            // 查询属性
            LocalService searchSvr = new LocalService(this, PdmServices.SvrPartAttr.search.id());
            DataRow headIn = searchSvr.dataIn().head();
            headIn.setValue("PartCode_", partCode);
            headIn.setValue("Class1_", class1);
            // A failed search returns a page with only the service message, so no fields are built
            // and no save is attempted.
            if (!searchSvr.exec()) {
                jspPage.setMessage(searchSvr.message());
                return jspPage;
            }

            DataSet dataSet = searchSvr.dataOut();

            // 表格部分
            UIFormVertical form = jspPage.createForm();
            form.setAction("FrmPartAttr");

            UIFooter footer = jspPage.getFooter();
            footer.addButton("保存",
                    String.format("javascript:submitForm('%s','append')", form.getId()));

            // The hidden fields post partCode and class1 back with the form, so the save request
            // carries the same keys.
            new StringField(form, "partCode", "partCode").setHidden(true);
            form.current().setValue("partCode", partCode);

            new StringField(form, "class1", "class1").setHidden(true);
            form.current().setValue("class1", class1);

            // An empty result only sets a message: the loops below do nothing, and a submit would
            // call save with no rows.
            if (dataSet.eof()) {
                jspPage.setMessage("该类别暂无可设置属性");
            }

            // Each search row gives the field label (Name_), the field code (Code_) and the stored
            // value (Value_); first() rewinds so that fetch() starts at the first row.
            dataSet.first();
            while (dataSet.fetch()) {
                new StringField(form, dataSet.getString("Name_"), dataSet.getString("Code_"));
                // 属性带入
                form.current().setValue(dataSet.getString("Code_"), dataSet.getString("Value_"));
            }

            // 表单提交
            String submit = getRequest().getParameter("opera");
            // Any non-empty "opera" value triggers a save.
            if (!Utils.isEmpty(submit)) {
                DataSet saveParam = new DataSet();
                // The same search rows are walked again, so only the attributes offered on the
                // form are saved; a code absent from the request is saved with a null value.
                dataSet.first();
                while (dataSet.fetch()) {
                    String value = getRequest().getParameter(dataSet.getString("Code_"));
                    DataRow record = saveParam.append().current();
                    record.setValue("PartCode_", partCode);
                    record.setValue("AttrCode_", dataSet.getString("Code_"));
                    record.setValue("Value_", value);
                }

                LocalService saveSvr = new LocalService(this, PdmServices.SvrPartAttr.save.id());
                DataSet saveSvrDataIn = saveSvr.dataIn();
                saveSvrDataIn.appendDataSet(saveParam);
                if (!saveSvr.exec()) {
                    jspPage.setMessage(saveSvr.message());
                    return jspPage;
                }
                // The message goes into the buffer because the redirect builds a new page; the
                // block below shows it on that next load.
                buff.setValue("msg", "保存成功！");
                return new RedirectPage(this, "FrmPartAttr").put("partCode", partCode).put("class1", class1);
            }

            // 提示语句
            String msg = jspPage.getValue(buff, "msg");
            // Showing the message and then blanking it means it appears on one page load only.
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 导出excel
     */
    public IPage export() throws WorkingException {
        String class1 = getRequest().getParameter("class1");
        // A missing or empty class1 is answered with a JSON failure before any export is queued.
        if (Utils.isEmpty(class1)) {
            return new JsonPage(this).setResultMessage(false, "class1 不允许为空");
        }

        DataSet dataIn = new DataSet();
        dataIn.head().setValue("Class1_", class1);
        // The export uses the same getPartAttrData service as the import columns, filtered by
        // Class1_ only, and renders with the template "FrmPartAttr.export".
        return new ExportExcelQueue(this, PdmServices.SvrPartAttr.getPartAttrData).setDataIn(dataIn)
                .export("FrmPartAttr", "FrmPartAttr.export");
    }

    /**
     * 批次导入商品属性
     */
    public IPage importExcel() {
        UICustomPage jspPage = new UICustomPage(this);
        String msg = "";
        String partCode = "";
        String class1 = "";
        // Every outcome, including exceptions, ends in msg, and the method always redirects back
        // to execute; if init fails, partCode and class1 stay "" in that redirect.
        try {
            // 获取前端导入的内容
            ImportExcel imp = new ImportExcel(getRequest(), getResponse());
            // The template id must be set before init() so that the template is loaded for the
            // upload.
            imp.setTemplateId("FrmPartAttr.importAttr");

            imp.init();

            partCode = imp.dataSet().head().getString("partCode");
            class1 = imp.dataSet().head().getString("class1");

            ServiceSign svr = PdmServices.SvrPartAttr.getPartAttrData.callLocal(this,
                    DataRow.of("Class1_", class1));

            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // 基于服务端查出来的属性 在表格新增列
            DataSet dataOut = svr.dataOut();
            // The head field "set" is read as a bracketed, comma-separated list of code`name
            // pairs. For example, "[A01`Color, A02`]" becomes the items "A01`Color" and " A02`".
            // The second trims to ["A02",""] because split keeps the trailing empty part with -1,
            // so it is skipped for having no name. An item with no backtick throws, and the
            // generic catch below turns that into the message.
            String str = dataOut.head().getString("set").replace("[", "").replace("]", "");

            for (String item : str.split(",")) {
                if (!Utils.isEmpty(item)) {
                    String[] arr = item.trim().split("`", -1);
                    String attrCode = arr[0];
                    String attrName = arr[1];
                    if (!Utils.isEmpty(attrName)) {
                        ImportStringColumn col = new ImportStringColumn();
                        col.setCode(attrCode);
                        col.setName(attrName);
                        imp.getTemplate().getColumns().add(col);
                    }
                }
            }


            // 导入
            if ("true".equals(imp.dataSet().head().getString("importBatchAttrFile"))) {
                // 读取上传的数据
                DataSet dataSet = imp.dataSet();
                // Each row of the import data set stands for one uploaded file, read separately by
                // readFileData.
                if (!dataSet.eof()) {
                    // 具体数据
                    while (dataSet.fetch()) {
                        // 读取文件数据
                        DataSet data = imp.readFileData(dataSet.current());
                        // 不允许超过500笔
                        data.first();
                        // A file over 500 rows sets the limit message and break stops the
                        // remaining files, while files already imported in this request stay
                        // imported.
                        if (data.size() > 500) {
                            msg = "一次只允许导入500笔商品属性！";
                            break;
                        }
                        // 转化为请求参数
                        DataSet dataIn = new DataSet();
                        dataIn.head().setValue("Class1_", class1);
                        while (data.fetch()) {
                            // 源数据
                            dataIn.append();
                            // append() adds an empty row, and copyRecord fills it from the file
                            // row; Class1_ in the head applies to all rows.
                            dataIn.copyRecord(data.current());
                        }
                        // A later file's success does not overwrite a failure.
                        ServiceSign importSvr = PdmServices.SvrPartAttr.importExcel.callLocal(this, dataIn);
                        // A later failure still replaces an earlier message, so only the last
                        // failing file's message is shown.
                        if (importSvr.isFail()) {
                            msg = importSvr.message();
                        } else if ("".equals(msg)) {
                            msg = "商品属性批次维护完成！";
                        }
                    }
                } else {
                    msg = "请先选择需要导入的文件！";
                }
            }

        } catch (ColumnValidateException err) {
            // The reported row and column are made one-based by adding one: row 0, column 2 is
            // shown as "第1行第3列".
            msg = String.format("第%d行第%d列：%s", err.getRow() + 1, err.getCol() + 1, err.getMessage());
        } catch (Exception e) {
            // Exceptions with a null message fall back to toString so msg is never null.
            msg = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        // 提示语句
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartAttr")) {
            // replaceAll puts a backslash before every single quote, so "it's" is stored as
            // "it\'s".
            buff.setValue("msg", msg.replaceAll("'", "\\\\'"));
}

        // 回到商品属性设置界面 一些信息传递出
        return new RedirectPage(this, "FrmPartAttr").put("partCode", partCode).put("class1", class1);
    }

    static String jsString(String value) {
        if (value == null)
            return "";
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))
                sb.append(ch);
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * The function code is handed to the base class's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
