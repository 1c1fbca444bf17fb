/*
 * Renders a page that imports product models (classify 1) or their sub-items (classify 2) from
 * uploaded Excel files, and offers blank template downloads. execute builds the upload form, then
 * reads the submitted button flags from the importer's head row to either export a template or
 * pass each uploaded file's rows to excelAppend. excelAppend turns every row into a service
 * request, lets registered plugins validate it, calls the stock append service, sorts rows into
 * success, fail and ignore, and stores those sets as JSON in a per-user memory buffer.
 * resultExport later reads that buffer, so a download depends on an earlier import by the same
 * user. After a sub-item import, updateMarque refreshes every model code that was touched.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.excel.input.ImportExcel;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.plugins.PluginsFactory;
import cn.cerc.ui.plugins.PluginsImpl;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;
import cn.cerc.ui.vcl.ext.UITextBox;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jxl.write.WriteException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/*
 * 批量导入型号||子项，导入成功、失败和忽略的数据保存到buffer中供下载
 */

@LastModified(name = "张三", date = "2023-10-09")
@Webform(module = "Pdm", name = "批次导入型号子项", group = MenuGroupEnum.其它工具)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmImpMarqueClassify extends CustomForm {

    /**
     * The page is built before any branch runs, so import results and error text land in the same
     * form; the template branches return null because the response already carries the file.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("导入型号子项");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("注：若excel文件数据较多，建议您分多次进行导入！");
        section.addLine("注：导入子项商品时，需将型号料号填入并一一对应！");
        section.addLine("注：导入时请确定导入模板是否一致，切勿将型号模板上传于子项中！");
        section.addLine("注：若商品是自制件，请在商品来源栏位中填数字1，委外件请填数字2，默认为外购件，不需要填写！");
        section.addLine("注：主供应商和生产部门中需要填写对应供应商代码和部门代码，请注意！");
        section.addLine("注：上架对象栏位请填写数字0，1，2；0.批发客户1.批发与零售2.内部使用");

        UIForm form = new UIForm(jspPage.getDocument().getContent());
        // The multipart encoding is what lets the two file inputs upload their files with the
        // form.
        form.setEnctype("multipart/form-data");
        form.addHidden("target1", "import template");
        form.addHidden("target2", "import template");
        // Carries the incoming objType parameter into the next submit, where it is read from the
        // importer's head row and handed to excelAppend.
        form.addHidden("objType", getRequest().getParameter("objType"));

        new UIText(form).setText("<p style=\"margin:1em 0 0 1em\">请选择要上传的型号excel文件：</p>");
        jspPage.addScriptCode(html -> html.println("$('.scrallAreaForm').css({'display':'block','height':'auto','flex':'none'});"));
        UITextBox input1 = new UITextBox(form);
        input1.setType("file");
        input1.setId("file1");
        input1.setName("file1");
        ButtonField btn1 = new ButtonField(null, null, null);
        btn1.setOwner(form);
        // The head field checked below for the value "true" is the button's id; the script further
        // down also selects the import buttons by that id.
        btn1.setData("true").setName("下载型号模版").setId("exportTemplate1");
        ButtonField btn2 = new ButtonField(null, null, null);
        btn2.setOwner(form);
        btn2.setData("true").setName("导入").setId("importFile1");

        new UIText(form).setText("<p style=\"margin:1em 0 0 1em\">请选择要上传的子项excel文件：</p>");
        UITextBox input2 = new UITextBox(form);
        input2.setType("file");
        input2.setId("file2");
        input2.setName("file2");
        ButtonField btn3 = new ButtonField(null, null, null);
        btn3.setOwner(form);
        btn3.setData("true").setName("下载子项模版").setId("exportTemplate2");
        ButtonField btn4 = new ButtonField(null, null, null);
        btn4.setOwner(form);
        btn4.setData("true").setName("导入").setId("importFile2");

        jspPage.addScriptCode(html -> {
            html.println("$('#file1').css('margin','1em');");
            html.println("$('#file2').css('margin','1em');");
            html.println("$('button').css('margin-right','1em');");
            // Both import buttons show a waiting message on click, since the import runs inside
            // this same request.
            html.print("$('button[name=%s],button[name=%s]').click(function(){", btn2.getId(), btn4.getId());
            html.print(" showMsg('系统正在导入您的商品资料...');");
            html.print("});");
        });

	try {
	    ImportExcel imp = new ImportExcel(getRequest(), getResponse());
	    // The model template is the default; only the sub-item download and sub-item import swap
	    // it and call init again.
	    imp.setTemplateId("FrmImpMarqueClassify.importMarque");
	    imp.init();

            //用于扩展插件时，在栏位中添加对应表格字段
	    List<FrmImpMarqueClassify_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, FrmImpMarqueClassify_executeImpl.class);
	    // Plugins add their columns after the first init and before any export or file read, so
	    // the model template and the model import both include them.
	    pluginsList.forEach(item -> item.execute_attachColumn(this, imp));

	    if ("true".equals(imp.dataSet().head().getString("exportTemplate1"))) {
		imp.exportTemplate();
		return null;
	    }
	    if ("true".equals(imp.dataSet().head().getString("exportTemplate2"))) {
		// Corp number 184021 uses its own sub-item template, matching the Spec1_ to Spec42_ branch
		// in excelAppend.
		if ("184021".equals(this.getCorpNo())) {
		    imp.setTemplateId("FrmImpMarqueClassify.importClassify_184021");
		} else {
		    imp.setTemplateId("FrmImpMarqueClassify.importClassify");
		}
		// init must run again after the template id changes, otherwise the export would still use
		// the model layout.
		imp.init();
		imp.exportTemplate();
		return null;
	    }

	    if ("true".equals(imp.dataSet().head().getString("importFile1"))) {
		DataSet dset = imp.dataSet();
		String objType = imp.dataSet().head().getString("objType");

		// eof means no file was uploaded; otherwise each head record is given to readFileData,
		// which returns the rows of one file.
		if (dset.eof()) {
		    jspPage.setMessage("请先选择需要导入的文件！");
		} else {
		    while (dset.fetch()) {
			DataSet data = imp.readFileData(dset.current());
			// Model imports pass null for codes because only the sub-item path adds model codes.
			this.excelAppend(data, form, objType, 1, null);
		    }
		}
	    }

	    if ("true".equals(imp.dataSet().head().getString("importFile2"))) {
                //按帐套选择子项模板
		if ("184021".equals(this.getCorpNo())) {
		    imp.setTemplateId("FrmImpMarqueClassify.importClassify_184021");
		} else {
		    imp.setTemplateId("FrmImpMarqueClassify.importClassify");
		}
		// Re-initialised with the sub-item template before the data set is taken, so the files are
		// read with the sub-item columns.
		imp.init();
		DataSet dset = imp.dataSet();
		String objType = imp.dataSet().head().getString("objType");

                //存储型号料号，根据型号料号更新型号中的商品档规格信息
		Set<String> codes = new HashSet<>();

		if (dset.eof()) {
		    jspPage.setMessage("请先选择需要导入的文件！");
		} else {
		    while (dset.fetch()) {
			DataSet data = imp.readFileData(dset.current());
			this.excelAppend(data, form, objType, 2, codes);
		    }

                    //更新商品档中的规格信息
		    updateMarque(codes);
		}
	    }
	} catch (Exception e) {
	    // Any exception ends the import here, including a DataValidateException for one bad row or
	    // the error from updateMarque; rows appended before it stay appended, later rows are
	    // neither appended nor reported, and the message is escaped before display.
	    new UIText(form).setText(String.format("<p>%s</p>", escapeHtml(e.getMessage())));
	}

	return jspPage;
    }

    //在商品档中记录型号的规格信息
    private void updateMarque(Set<String> codes) {
	// Failures are collected across all codes and thrown once at the end, so one failing code does
	// not stop the rest from being updated.
	StringBuilder msg = new StringBuilder();
	for (String code : codes) {
	    // A new service object is created per code, so each call starts with an empty input head
	    // holding only Code_.
	    LocalService svr = new LocalService(this, StockServices.SvrMarque.updateOption.id());
	    svr.dataIn().head().setValue("Code_", code);
	    if (!svr.exec()) {
		msg.append(svr.message());
	    }
	}
	if (msg.length() > 0) {
	    throw new RuntimeException(msg.toString());
	}
    }

    /*
     * 批量增加型号||子项
     * data = excel文件数据
     * objType = 导入的对象类型
     * classify = 新增型号或是子项  1：型号 2：子项
     */
    private void excelAppend(DataSet data, UIForm form, String objType, int classify, Set<String> codes)
	    throws IllegalArgumentException, SecurityException, DataValidateException {
	// The buffer key is the user code plus the form name, and clear runs at the start of each
	// file, so after a multi-file upload only the last file's result sets remain for download.
	try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmImpMarqueClassify")) {
            //调用插件，对导入数据差异化校验及数据处理
	    List<FrmImpMarqueClassify_executeImpl> pluginsList = PluginsFactory.getPluginsList(this, FrmImpMarqueClassify_executeImpl.class);

	    buff.clear();
	    // Message lists feed the text areas, while the three DataSets copy the original Excel rows
	    // so the downloads keep the uploaded columns.
	    Map<String, List<String>> msgMap = new HashMap<>();
	    msgMap.put("success", new ArrayList<>());
	    msgMap.put("fail", new ArrayList<>());
	    msgMap.put("ignore", new ArrayList<>());
	    DataSet success = new DataSet();
	    DataSet fail = new DataSet();
	    DataSet ignore = new DataSet();
	    // Rewinds the set so fetch starts at the first row.
	    data.first();
	    nextRow: while (data.fetch()) {
		DataRow headIn = new DataRow();
		// headIn is a copy, so adding ObjType_, Classify_, Option_ and Spec_ leaves the Excel row
		// unchanged for the result sets.
		headIn.copyValues(data.current());
		headIn.setValue("ObjType_", objType);
		headIn.setValue("Classify_", classify);

		if (classify == 2) {
                        //子项：导入的规格信息转换为json字符串存储
			if ("".equals(data.getString("Marque_"))) {
			    // An empty model code throws instead of failing the row, which aborts the rest of
			    // the file; the message ends with the row number.
			    throw new DataValidateException("导入子项商品时，型号料号不允许为空！" + data.recNo());
			}
			DataSet dataSet = new DataSet();
			if ("184021".equals(this.getCorpNo())) {
			    StringBuilder op = new StringBuilder();
			    // Each non-empty SpecN_ column becomes a Name_/Value_ pair named by getSpecName
			    // with line breaks removed; only Spec1_ and Spec2_ also build the summary Spec_.
			    for (int i = 1; i <= 42; i++) {
				if (!"".equals(headIn.getString(String.format("Spec%s_", i)))) {
				    dataSet.append();
				    dataSet.setValue("Name_", getSpecName(i));
				    dataSet.setValue("Value_", headIn.getString(String.format("Spec%s_", i)).replace("\n", "").replace("\r", "").replaceAll("\r\n", ""));
				    if (i == 1 || i == 2) {
					op.append(dataSet.getString("Value_")).append("，");
				    }
				}
			    }
			    // Drops the trailing full-width comma. For example, Spec1_ "10cm" and Spec2_ "红"
			    // build "10cm，红，", which gives Spec_ "10cm，红". If neither Spec1_ nor Spec2_ is
			    // filled, Spec_ is empty.
			    headIn.setValue("Spec_", op.length() == 0 ? "" : op.substring(0, op.length() - 1));
			} else {
			    // Other corps write Spec_ as full-width pairs: "颜色：红，尺寸：L" gives rows 颜色/红 and
			    // 尺寸/L. A part without a full-width colon, including an empty Spec_, which splits
			    // to one empty item, throws and aborts the file; in "a：b：c" only a and b are kept.
			    String[] items = headIn.getString("Spec_").split("，");
			    for (String item : items) {
				if (item.split("：").length < 2) {
				    throw new DataValidateException(String.format("子项商品 [%s %s] 规格填写不规范，请检查！", headIn.getString("Desc_"), headIn.getString("Spec_")));
				}
				dataSet.append();
				dataSet.setValue("Name_", item.split("：")[0]);
				dataSet.setValue("Value_", item.split("：")[1]);
			    }
			}
			// Option_ holds the pairs as JSON, and the model code is recorded so updateMarque
			// refreshes it once all files are done.
			headIn.setValue("Option_", dataSet.json());
			codes.add(data.getString("Marque_"));
		}

                //调用插件进行校验，校验失败则跳过此行
		for (FrmImpMarqueClassify_executeImpl item : pluginsList) {
		    // Every plugin must return state 1; the first one that does not marks the row failed
		    // with its message and skips the append. Plugins receive headIn itself, so values they
		    // set reach the append service.
		    DataSet ds = item.execute_valifyAndAttachData(this, headIn);
		    if (ds.state() != 1) {
			fail.append().copyRecord(data.current());
			msgMap.get("fail").add(ds.message());
			continue nextRow;
		    }
		}

                //新增型号||子项
		ServiceSign svr = StockServices.TAppPartStock.Append.callLocal(this, headIn);
		// A failure whose message contains "不允许重复增加" counts as already existing and goes to
		// ignore; every other failure goes to fail.
		if (svr.isFail()) {
		    if (svr.message().contains("不允许重复增加")) {
                        //型号||子项已存在：忽略
			msgMap.get("ignore").add(svr.message());
			ignore.append().copyRecord(data.current());
		    } else {
			fail.append().copyRecord(data.current());
			msgMap.get("fail").add(svr.message());
		    }
		} else {
		    // The success line shows the Code_ returned by the service, not a value from the
		    // sheet.
		    String msg = String.format("[%s,%s,%s]导入成功！", svr.dataOut().getString("Code_"), headIn.getString("Desc_"), headIn.getString("Spec_"));
		    msgMap.get("success").add(msg);
		    success.append().copyRecord(data.current());
		}
	    }

	    //导入成功的excel
	    new UIText(form).setText(String.format("<p>导入成功:<a href='%s?type=success&classify=%s'>点击下载导入成功的商品</a></p>", "FrmImpMarqueClassify.resultExport", classify));
	    // Each link sends type and classify to resultExport so it picks the matching buffer entry
	    // and template; the message lists are joined and escaped by getListString.
	    new UIText(form).setText("<textarea rows='5' style='width: 60%; height: auto' readonly='readonly' class='improtArea'>" + this.getListString(msgMap.get("success")) + "</textarea>");
	    //导入失败的excel
	    new UIText(form).setText(String.format("<p>导入失败:<a href='%s?type=fail&classify=%s'>点击下载导入失败的商品</a></p>", "FrmImpMarqueClassify.resultExport", classify));
	    new UIText(form).setText("<textarea rows='5' style='width: 60%; height: auto' readonly='readonly' class='improtArea'>" + this.getListString(msgMap.get("fail")) + "</textarea>");
	    //忽略导入的excel
	    new UIText(form).setText(String.format("<p>重复导入忽略:<a href='%s?type=ignore&classify=%s'>点击下载忽略的商品</a></p>", "FrmImpMarqueClassify.resultExport", classify));
	    new UIText(form).setText("<textarea rows='5' style='width: 60%; height: auto' readonly='readonly' class='improtArea'>" + this.getListString(msgMap.get("ignore")) + "</textarea>");

	    //将导入成功,导入失败和导入忽略的数据放在缓存中(网页生成excel文件)
	    buff.setValue("success", success.json());
	    buff.setValue("fail", fail.json());
	    buff.setValue("ignore", ignore.json());
	}
    }

    //子项中的规格栏位（42个）对应规格名称
    private String getSpecName(int i) {
	// Any index outside 1 to 42 falls through to the default, which equals the name for 42.
	String result = "备注1";
	switch (i) {
	case 1:
	    result = "规格";
	    break;
	case 2:
	    result = "色号";
	    break;
	case 3:
	    result = "铅头色号";
	    break;
	case 4:
	    result = "烫金纸";
	    break;
	case 5:
	    result = "鱼眼";
	    break;
	case 6:
	    result = "领带1";
	    break;
	case 7:
	    result = "领带2";
	    break;
	case 8:
	    result = "丝带1";
	    break;
	case 9:
	    result = "丝带2";
	    break;
	case 10:
	    result = "丝带3";
	    break;
	case 11:
	    result = "鱼钩1";
	    break;
	case 12:
	    result = "鱼钩2";
	    break;
	case 13:
	    result = "别针";
	    break;
	case 14:
	    result = "双扁环";
	    break;
	case 15:
	    result = "硅胶管(mm)";
	    break;
	case 16:
	    result = "PTFE管(mm)";
	    break;
	case 17:
	    result = "PE管(外径)";
	    break;
	case 18:
	    result = "PE线";
	    break;
	case 19:
	    result = "尾巴";
	    break;
	case 20:
	    result = "单圈";
	    break;
	case 21:
	    result = "转环";
	    break;
	case 22:
	    result = "亮片";
	    break;
	case 23:
	    result = "纸卡";
	    break;
	case 24:
	    result = "内衬";
	    break;
	case 25:
	    result = "PET盒";
	    break;
	case 26:
	    result = "PVC袋(cm)";
	    break;
	case 27:
	    result = "PE袋";
	    break;
	case 28:
	    result = "不干胶";
	    break;
	case 29:
	    result = "贴标1";
	    break;
	case 30:
	    result = "贴标2";
	    break;
	case 31:
	    result = "OPP袋";
	    break;
	case 32:
	    result = "小白盒";
	    break;
	case 33:
	    result = "内箱";
	    break;
	case 34:
	    result = "外箱";
	    break;
	case 35:
	    result = "印刷颜色";
	    break;
	case 36:
	    result = "配件1";
	    break;
	case 37:
	    result = "配件2";
	    break;
	case 38:
	    result = "配件3";
	    break;
	case 39:
	    result = "配件4";
	    break;
	case 40:
	    result = "配件5";
	    break;
	case 41:
	    result = "配件6";
	    break;
	case 42:
	    result = "备注1";
	    break;
	}
	return result;
    }

    //导出导入成功、失败或忽略的商品excel文件
    public Object resultExport() throws WriteException, IOException {
	// Opens the same buffer key that excelAppend writes; type chooses the success, fail or ignore
	// entry.
	try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmImpMarqueClassify")) {
	    String type = getRequest().getParameter("type");
	    ImportExcel imp = new ImportExcel(getRequest(), getResponse());

            //模板中的栏位是否要对应型号||子项
	    String classify = getRequest().getParameter("classify");
	    // classify "1" picks the model template; any other value, including a missing one, picks a
	    // sub-item template by corp number.
	    if ("1".equals(classify)) {
		imp.setTemplateId("FrmImpMarqueClassify.importMarque");
	    } else if ("184021".equals(this.getCorpNo())) {
		imp.setTemplateId("FrmImpMarqueClassify.importClassify_184021");
	    } else {
		imp.setTemplateId("FrmImpMarqueClassify.importClassify");
	    }

	    imp.init();
	    DataSet dataOut = new DataSet();
	    // The stored JSON replaces the importer's data set, so exportTemplate writes the saved
	    // rows with the chosen template.
	    dataOut.setJson(buff.getString(type));
	    imp.setDataSet(dataOut);
	    imp.exportTemplate();
	}
	// Returns null because the file has already been written to the response.
	return null;
    }

    /**
     * Puts "\n" only between entries, so ["a","b"] gives "a\nb" and an empty list gives "";
     * escaping happens after joining.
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
	return escapeHtml(item.toString());
    }

    /**
     * Replaces &, <, >, " and ' with HTML entities and keeps every other character, so "a<b"
     * becomes "a&lt;b"; null input returns null.
     */
    private static String escapeHtml(String text) {
	if (text == null) {
	    return null;
	}
	StringBuilder sb = new StringBuilder(text.length());
	for (int i = 0; i < text.length(); i++) {
	    char c = text.charAt(i);
	    switch (c) {
	    case '&':
		sb.append("&amp;");
		break;
	    case '<':
		sb.append("&lt;");
		break;
	    case '>':
		sb.append("&gt;");
		break;
	    case '"':
		sb.append("&quot;");
		break;
	    case '\'':
		sb.append("&#39;");
		break;
	    default:
		sb.append(c);
	    }
	}
	return sb.toString();
    }

    /**
     * Hands every function code, including resultExport, to callDefault of the base form.
     */
    @Override
    public String _call(String funcCode) throws Exception {
	return super.callDefault(funcCode);
    }

    /**
     * Plugin contract: execute_attachColumn runs once per request in execute before any export or
     * import, and execute_valifyAndAttachData runs for each row after Option_ is set for
     * sub-items; a returned DataSet whose state is not 1 fails that row with its message.
     */
    public static interface FrmImpMarqueClassify_executeImpl extends PluginsImpl {
	public void execute_attachColumn(IHandle handle, ImportExcel imp);

	public DataSet execute_valifyAndAttachData(IHandle handle, DataRow headIn);
    }
}
