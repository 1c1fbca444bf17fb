/*
 * Runs a two-level web form: a list of downstream customers and their contacts, and a drill-down
 * into one customer's members. Both actions keep their search criteria per user in a MemoryBuffer
 * under the action name, read the submitted form, call a local service, and render the returned
 * DataSet in a grid. On failure the page shows only the service message and no grid. execute links
 * each row to vipDetail by passing the row's CusCode_ as cusCorpNo. vipDetail picks that value up
 * through its own buffer and also turns the free-text age range into bounds. On phones, both grids
 * regroup their columns into stacked lines.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 联盟会员管理
 *
 */
@Webform(module = "TLink", name = "联盟会员管理", group = MenuGroupEnum.选购菜单)
@Permission("conn.base.manage")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmAllianceVipManage extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("联盟会员管理");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查询所有互联卡为红卡的下游客户的会员信息");

        // 按用户缓存查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAllianceVipManage")) {
            // The search form is bound to the buffer, which is closed when the try block ends,
            // after the grid and message are built.
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAllianceVipManage");
            new StringField(search, "下游帐套", "CusCode_");
            new StringField(search, "客户查询", "SearchText_").setAutofocus(true);

            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // 读取表单数据
            search.readAll();

            // 取出资料
            ServiceSign svr = PdmServices.SvrAllianceVipManage.search.callLocal(this, search.current());
            // The return happens inside the try, so the buffer is still closed, but no grid is
            // created for a failed search.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "下游帐套", "CusCode_", 4);

            StringField col2 = new StringField(grid, "帐套简称", "CusName_", 6);

            StringField col3 = new StringField(grid, "下游客户", "DownCusCode_", 6);

            CusField col4 = new CusField(grid, "客户简称", "DownCusCode_", "DownCusName_");

            StringField col5 = new StringField(grid, "联系人", "Contact_", 4);

            StringField col6 = new StringField(grid, "手机", "Mobile_", 6);

            // 创建操作列
            OperaField opera = new OperaField(grid);
            // The column has no short name and shows fixed text, so each row gets the same link
            // label.
            opera.setShortName("").setValue("会员明细");
            // The lambda runs per grid row, so every link carries that row's CusCode_ as
            // cusCorpNo, which vipDetail reads back.
            opera.createUrl((record, url) -> {
                url.setSite("FrmAllianceVipManage.vipDetail");
                url.putParam("cusCorpNo", record.getString("CusCode_"));
            });

            // On phones the six columns are packed into three two-column table lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, col2).setTable(true);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }

            // 显示缓存中的提示信息，显示后清除
            String msg = jspPage.getValue(buff, "msg");
            // The message is shown once and then overwritten with an empty string, so it does not
            // reappear on the next visit.
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage vipDetail() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmAllianceVipManage", "联盟会员管理");
        header.setPageTitle("会员明细");

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("可按会员名称、电话、及年龄段进行查询");

        // 按用户缓存查询条件
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmAllianceVipManage.vipDetail")) {
            UIFormHorizontal search = jspPage.createSearch(buff);
            search.setAction("FrmAllianceVipManage.vipDetail");
            StringField fdCusCode = new StringField(search, "下游客户", "CusCorpNo_");
            fdCusCode.setReadonly(true);
            // The customer code is written to both the current row and the buffer before readAll,
            // so the read-only field displays it and it is also sent to the service in headIn.
            search.current().setValue(fdCusCode.getField(), jspPage.getValue(buff, "cusCorpNo"));
            search.getBuffer().setValue(fdCusCode.getField(), jspPage.getValue(buff, "cusCorpNo"));

            new StringField(search, "会员查询", "SearchText_").setAutofocus(true);
            StringField fdBirthDay = new StringField(search, "年龄范围", "BirthDay_");
            fdBirthDay.setPlaceholder("起始年龄 - 截止年龄");
            new ButtonField(search.getButtons(), "查询", "submit", "search");

            // 读取表单数据
            search.readAll();

            // 取出资料
            DataRow headIn = new DataRow();
            // headIn gets a copy of the form values, so the age bounds added below go only to the
            // service and not into the form row.
            headIn.copyValues(search.current());

            // 整理年龄段
            String[] birthDay = fdBirthDay.getString().trim().split("-");
            if (birthDay != null && birthDay.length > 1) {
                headIn.setValue("BirthDay_From", birthDay[0].trim());
                headIn.setValue("BirthDay_To", birthDay[1].trim());
            }

            ServiceSign svr = PdmServices.SvrAllianceVipManage.searchVipDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();

            // 提示信息
            String message = dataOut.head().getString("message");
            // Any message in the result head is shown even when the call succeeds.
            jspPage.setMessage(message);

            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            ItField it = new ItField(grid);

            StringField col1 = new StringField(grid, "会员姓名", "Name_", 6);
            StringField col2 = new StringField(grid, "手机号码", "Phone_", 6);
            StringField col3 = new StringField(grid, "电话号码", "Tel1_", 6);
            DateField col4 = new DateField(grid, "出生日期", "BirthDay_");
            StringField col5 = new StringField(grid, "备注", "Remark_", 6);

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, "地址", "Address_");
            line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size() - 1);

            // On phones the name line carries the row number, and the remaining fields are stacked
            // in table lines.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Every function code is dispatched through callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
