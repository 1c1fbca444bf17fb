/*
 * Lets a user keep a list of links to a product on online shop platforms, identified by its part
 * code. execute reads the part code, asks the SvrPartShopChannel search service for that code's
 * links and shows them in a grid. The grid carries an add button pointing to append and a per-row
 * link to modify. Both append and modify post back to themselves and treat a request as a save
 * only when the "opera" parameter is non-empty. The part code, and for modify the platform type,
 * travel between the pages as URL parameters and hidden form fields.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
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

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Component
@Scope("prototype")
@Webform(module = "TRetail", name = "电商平台链接维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Deprecated
public class FrmPartShopChannel extends CustomForm {

    /**
     * Shows every platform link stored for the current part code, or only a message when the code
     * is missing or the search service fails.
     */
    public IPage execute() {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("电商平台链接维护");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("维护商品各电商平台链接地址");

        // The part code comes from jspPage.getValue through a per-user buffer keyed by this form's
        // name, so it is not read straight from the request as in append and modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmPartShopChannel")) {
            String partCode = jspPage.getValue(buff, "partCode");
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage("商品编号为空，请重新进入此页面");
                return jspPage;
            }

            // Lets long link addresses wrap inside the grid cells instead of stretching the table.
            jspPage.addScriptCode(html -> {
                html.println("$('.dbgrid td').css('word-break','break-all');");
            });

            section.addLine("商品料号：%s", partCode);

            UrlRecord urlRecord = new UrlRecord();
            // The part code is passed on so that append can fill its hidden field from the request
            // parameter.
            urlRecord.setSite("FrmPartShopChannel.append").putParam("partCode", partCode);
            UIFooter footer = jspPage.getFooter();
            footer.addButton("增加", urlRecord.getUrl());

            //构建页面表格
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
            // Labels are listed in the same order as the 0 = 已停用, 1 = 使用中 options that modify
            // offers for Status_.
            RadioField col3 = new RadioField(grid, "状态", "Status_", 4);
            col3.add("已停用", "使用中");
            OperaField opera = new OperaField(grid);
            // Each row's edit link carries partCode and that row's EshopType_, which together form
            // the key modify uses to download the record.
            opera.setShortName("").createUrl((ds, url) -> {
                url.setSite("FrmPartShopChannel.modify");
                url.putParam("partCode", partCode);
                url.putParam("shopType", ds.getString("EshopType_"));
            });

            // On phones the grid is laid out as three lines: row number, platform and edit link;
            // then status in table style; then the address.
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col3).setTable(true);
                grid.addLine().addItem(col2);
            }
        }

        return jspPage;
    }

    /**
     * Builds the add form. When it is submitted, it calls the append service and reports the
     * service's message, or a success note that invites further additions.
     */
    public IPage append() {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("FrmPartShopChannel", "电商平台链接维护");
        header.setPageTitle("增加");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("新增商品在各电商平台中的链接地址");
        String partCode = this.getRequest().getParameter("partCode");

        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("FrmPartShopChannel.append");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form1.getId()));
        //用来保存料号
        new StringField(form1, "商品编号", "partCode").setHidden(true);
        form1.current().setValue("partCode", partCode);

        OptionField col1 = new OptionField(form1, "电商平台", "shopCode");
        Map<Integer, String> items = MallShopChannel.getItems();
        // Option values are the platform type codes turned into strings, so the posted shopCode
        // can be parsed back to an int below.
        for (int typeCode : items.keySet()) {
            col1.put("" + typeCode, items.get(typeCode));
        }

        AbstractField col2 = new TextAreaField(form1, "链接地址", "shopUrl");
        col2.setPlaceholder("请填写电商平台链接地址");
        form1.readAll();
        String submit = getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            // shopCode must be one of the numeric keys from the option list, because
            // Integer.parseInt throws on a missing or non-numeric value. The platform name stored
            // with the link is looked up from this code rather than posted.
            int shopCode = Integer.parseInt(this.getRequest().getParameter("shopCode"));
            String shopName = MallShopChannel.getName(shopCode);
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
            } else {
                jspPage.setMessage("添加成功，您可以继续添加或返回！");
                //输入框置空
                form1.current().setValue(col2.getField(), "");
            }
        }
        return jspPage;
    }

    /**
     * Loads one link record by part code and platform type, shows it for editing, and saves the
     * posted address and status through the modify service.
     */
    public IPage modify() {
        // 创建页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("FrmPartShopChannel", "电商平台链接维护");
        header.setPageTitle("修改");
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("修改商品在各电商平台中的链接地址，已经使用状态");
        String partCode = this.getRequest().getParameter("partCode");
        // Like shopCode in append, shopType must be numeric.
        int shopType = Integer.parseInt(this.getRequest().getParameter("shopType"));
        LocalService downloadSvr = new LocalService(this, PdmServices.SvrPartShopChannel.download.id());
        DataRow downloadHeadIn = downloadSvr.dataIn().head();
        downloadHeadIn.setValue("PartCode_", partCode);
        downloadHeadIn.setValue("EshopType_", shopType);
        if (!downloadSvr.exec()) {
            jspPage.setMessage(downloadSvr.message());
            return jspPage;
        }

        DataRow record = downloadSvr.dataOut().head();

        UIFormVertical form1 = jspPage.createForm();
        form1.setAction("FrmPartShopChannel.modify");
        UIFooter footer = jspPage.getFooter();
        // The button passes 'append' as the submit value. Only the emptiness of "opera" is checked
        // below, so the value itself does not select the action.
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form1.getId()));
        //商品编号
        new StringField(form1, "商品编号", "partCode").setHidden(true);
        form1.current().setValue("partCode", partCode);
        //平台编号
        new StringField(form1, "平台编号", "shopType").setHidden(true);
        form1.current().setValue("shopType", shopType);
        //电商平台名称
        OptionField col1 = new OptionField(form1, "电商平台", "shopType");
        Map<Integer, String> items = MallShopChannel.getItems();
        for (int typeCode : items.keySet()) {
            col1.put("" + typeCode, items.get(typeCode));
        }
        col1.setReadonly(true);
        form1.current().setValue(col1.getField(), shopType);
        //链接地址
        AbstractField col2 = new TextAreaField(form1, "链接地址", "shopUrl");
        col2.setPlaceholder("请填写电商平台链接地址");
        form1.current().setValue(col2.getField(), record.getString("EshopPartUrl_"));
        //状态
        OptionField col3 = new OptionField(form1, "使用状态", "status");
        // Status is loaded from the record as 0 or 1, and the posted "status" value is sent back
        // as Status_ unchanged.
        col3.put("0", "已停用").put("1", "使用中");
        form1.current().setValue(col3.getField(), record.getInt("Status_"));

        // Runs after the stored values are placed in the form, so posted values read here can take
        // their place.
        form1.readAll();
        String submit = getRequest().getParameter("opera");
        if (!Utils.isEmpty(submit)) {
            LocalService modifySvr = new LocalService(this, PdmServices.SvrPartShopChannel.modify.id());
            DataRow modifyHeadIn = modifySvr.dataIn().head();
            modifyHeadIn.setValue("PartCode_", partCode);
            modifyHeadIn.setValue("EshopType_", shopType);
            // The platform name is rebuilt from the unchanged type code, so only the address and
            // status actually come from the user.
            modifyHeadIn.setValue("EshopName_", MallShopChannel.getName(shopType));
            modifyHeadIn.setValue("EshopPartUrl_", this.getRequest().getParameter("shopUrl"));
            modifyHeadIn.setValue("Status_", this.getRequest().getParameter("status"));
            if (!modifySvr.exec()) {
                jspPage.setMessage(modifySvr.message());
                return jspPage;
            } else {
                jspPage.setMessage("保存成功！");
            }
        }

        return jspPage;
    }

    /**
     * Handles calls by function code, such as the append and modify sites used above, through the
     * base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
