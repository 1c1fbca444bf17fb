/*
 * Looks up a product by its serial number on the phone client, while the desktop entry only tells
 * the user to switch to the phone version. The phone page shows a search form. On submit it calls
 * the SvrSearchSerialNumber download service, displays the product's supplier, name, serial
 * number, sale status and sale time, and then lists scan records from SvrBatchNumber.scanDetail.
 * Both steps share the search form's entered serial number. The scan lookup also takes the part
 * code from the first service's result, so it runs only after that service succeeds. A per-user
 * buffer keyed by this form's name holds the search input and a one-time message shown in the
 * toolbar.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIText;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

@Component
@Scope("prototype")
@Webform(module = "Pdm", name = "查询商品标识码", group = MenuGroupEnum.选购菜单)
@Permission("base.product.manage")
public class FrmSearchSerialNumber extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        // 页面标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("查询商品标识码");
        // Replaces the left-side content with a notice that the desktop version is not supported.
        jspPage.addScriptCode(html -> html.print("$('.leftSide').text('暂不支持电脑版');"));
        // 工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询商品标识码请使用手机版！");
        return jspPage;
    }

    public IPage execute_phone() {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        // 页面标题
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("查询商品标识码");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmSearchSerialNumber")) {
            {
                // 创建表单及控件
                VuiForm search = new VuiForm(jspPage.getContent());
                DataRow dataIn = new DataRow();
                // strict(false) relaxes the form's field checking, and the buffer lets the entered
                // serial number be kept for this user between visits.
                search.action("FrmSearchSerialNumber").buffer(buff).dataRow(dataIn).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_execute_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                search.addBlock(new SsrFormStyleExtends()
                        .getCustomSearchButton(formStyle.getString("序列号", "SerialNumber").autofocus(true)));

                search.loadConfig(this);
                // 读取参数
                boolean button = search.readAll(getRequest(), "submit");
                if (button) {
                    // 结果显示
                    LocalService svr1 = new LocalService(this, PdmServices.SvrSearchSerialNumber.download.id());
                    if (!svr1.exec("SerialNumber_", search.dataRow().getString("SerialNumber"))) {
                        jspPage.setMessage(svr1.message());
                        return jspPage;
                    }
                    // An empty result only sets a notice. The empty grid and the scan-record
                    // lookup below are still built.
                    if (svr1.dataOut().eof()) {
                        jspPage.setMessage("没有找到该序列号的信息，请检查是否输入有误！");
                    }
                    DataGrid grid = new DataGrid(jspPage.getContent());
                    grid.setDataSet(svr1.dataOut());

                    // 供应商
                    AbstractField col5 = new StringField(null, "生产供应商", "ShortName_", 10);
                    // 商品名称
                    AbstractField col3 = new StringField(null, "品名规格", "DescSpec", 10);
                    // 序列编号
                    AbstractField col1 = new StringField(null, "序列编号", "SerialNumber_", 10);
                    // 状态：0-未销售，1-已销售，2-已作废
                    RadioField col2 = new RadioField(null, "销售状态", "Status_", 3);
                    // Labels follow the status codes 0 = unsold, 1 = sold, 2 = voided given in the
                    // comment above.
                    col2.add("未销售", "已销售", "已作废");
                    // 日期
                    StringField col4 = new StringField(null, "销售时间", "UpdateDate_", 3);
                    col4.createText((ds, html) -> {
                        // The sale time is printed only for sold items, status 1. Unsold or voided
                        // items show 暂无 even if UpdateDate_ holds a value.
                        if (ds.getInt("Status_") == 1)
                            html.print(ds.getString("UpdateDate_"));
                        else
                            html.print("暂无");
                    });
                    grid.addLine().addItem(col5).setTable(true);
                    grid.addLine().addItem(col3).setTable(true);
                    grid.addLine().addItem(col1).setTable(true);
                    grid.addLine().addItem(col2).setTable(true);
                    grid.addLine().addItem(col4).setTable(true);
                    jspPage.add("grid", grid);

                    // 商品扫描记录
                    UIText htmlText = new UIText(jspPage.getContent());
                    htmlText.setText("<span style='margin: 0 0.5em;'>商品扫描记录：</span>");
                    LocalService svr2 = new LocalService(this, PdmServices.SvrBatchNumber.scanDetail.id());
                    DataRow headIn = svr2.dataIn().head();
                    headIn.setValue("SerialNumber_", search.dataRow().getString("SerialNumber"));
                    // Type_ 1 and the part code of the first result row narrow the scan records to
                    // this serial number's product, and MaxRecord_ caps the list at 500 rows.
                    headIn.setValue("Type_", 1);
                    headIn.setValue("PartCode_", svr1.dataOut().getString("PartCode_"));
                    headIn.setValue("MaxRecord_", 500);
                    if (!svr2.exec()) {
                        jspPage.setMessage(svr2.message());
                        return jspPage;
                    }
                    DataSet dataOut = svr2.dataOut();
                    DataGrid grid2 = new DataGrid(jspPage.getContent());
                    grid2.setDataSet(dataOut);
                    ItField it = new ItField(grid2);
                    AbstractField col21 = new StringField(null, "扫描人员", "AppName_", 10).setShortName("");
                    // Each scan row prints the scan date and the scanner's name joined by a
                    // full-width comma, e.g. "<AppDate_>，<AppName_>".
                    col21.createText((ds, html) -> {
                        html.print(ds.getString("AppDate_"));
                        html.print("，");
                        html.print(ds.getString("AppName_"));
                    });
                    grid2.addLine().addItem(it, col21);
                }
            }

            {
                // 工具栏说明及提示消息
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetHelp section = new UISheetHelp(toolbar);
                section.addLine("商品标识码登记");
                // A message left in the buffer is shown once and then cleared, so it does not
                // reappear on the next visit. Early returns above skip this block, leaving the
                // message in place.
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
     * Handles calls by function code through the base class's default handling, which reaches
     * execute or execute_phone.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
