package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.FormQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.BuildRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.WorkingException;
import site.obvoro.common.core.entity.PartSyncInfoEntity;
import site.obvoro.common.core.other.IimportExcel;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

@Webform(module = "Pdm", name = "商品资料维护", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
@LastModified(main = "王明", name = "陈力", date = "2024-03-28")
public class TFrmPartInfo extends CustomForm implements BuildRecord, IimportExcel {
    private static final Logger log = LoggerFactory.getLogger(TFrmPartInfo.class);

    //------------------同步商品编码---------------
    public IPage shopSyncManage() throws WorkingException {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("店铺商品库存同步商品编码维护");

        // 工具条
        UIToolbar toolbar = jspPage.getToolBar(this);
        var section = new UISheetHelp(toolbar);
        section.addLine("选择店铺,点击清空");

        var svr = AdminServices.SvrLinkShop.search.callLocal(this, new DataRow());
        // A failed shop lookup stops the page with the service message instead of showing an empty
        // grid.
        if (svr.isFail()) {
            throw new WorkingException(svr.dataOut().message());
        }
        var dataSet = svr.dataOut();
        MysqlQuery query = new MysqlQuery(this);
        // Runs one count query per shop and writes the result into the shop row as num_, which the
        // 商品数 column shows.
        while (dataSet.fetch()) {
            // Clear the query each time round, or where conditions from earlier shops would pile
            // up and the count would be wrong.
            query.clear();
            query.add("select count(*) as num_ from %s", "part_sync_info");
            query.addWhere().eq("shop_code_", dataSet.getString("shop_code_")).build();
            query.openReadonly();
            dataSet.setValue("num_", query.getString("num_"));
        }
        var grid = jspPage.createGrid(jspPage.getContent(), dataSet);
        var col1 = new StringField(grid, "店铺编号", "shop_code_", 15);
        var col2 = new StringField(grid, "店铺名称", "shop_name_", 15);
        var col3 = new StringField(grid, "商品数", "num_", 15);
        col3.createUrl((record, url) ->
                url.setSite("TFrmPartInfo.syncPartList").putParam("shopCode", record.getString("shop_code_")));

        var opera = new OperaField(grid, "操作", 2);
        opera.setShortName("");
        opera.setValue("清空");
        opera.createUrl((record, url) -> {
            url.setSite("TFrmPartInfo.shopSyncClear");
            url.putParam("shopCode", record.getString("shop_code_"));
        });
        // Phone clients get one field per line; other clients use the grid's default layout.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(col1);
            grid.addLine().addItem(col2);
            grid.addLine().addItem(col3);
            grid.addLine().addItem(opera);
        }
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.shopSyncManage")) {
            // The message is shown once, then cleared, so reloading the page does not repeat it.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    //清空店铺商品编码
    public IPage shopSyncClear() {
        var shopCode = this.getRequest().getParameter("shopCode");
        // Uses the same buffer key as shopSyncManage so the result message written here shows on
        // the list page after the redirect.
        try (var buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.shopSyncManage")) {
            var svr = AdminServices.SvrLinkShop.download.callLocal(this, new DataRow().setValue("shop_code_", shopCode));
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage().setUrl("TFrmPartInfo.shopSyncManage");
            }
            // Deletion runs only after the shop download call succeeds. On failure the error goes
            // to the buffer and no rows are removed.
            EntityMany.open(this, PartSyncInfoEntity.class, shopCode).deleteAll();
            buff.setValue("msg", "清空成功");
            return new RedirectPage().setUrl("TFrmPartInfo.shopSyncManage");
        }
    }

    //店铺同步商品编码列表
    public IPage syncPartList() {
        var jspPage = new UICustomPage(this);
        var header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("TFrmPartInfo.shopSyncManage", "店铺商品库存同步商品编码维护");
        header.setPageTitle("店铺商品库存同步商品编码查询");
        String shopCode = this.getRequest().getParameter("shopCode");
        try (var buffer = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmPartInfo.syncPartList")) {
            // 商品查询
            UIFormHorizontal search = jspPage.createSearch(buffer);
            new StringField(search, "商品编码", "code_");
            new StringField(search, "载入笔数", "maxRecord");
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();
            // Set after readAll so the shop from the URL always filters the search, whatever the
            // buffered form values are.
            search.current().setValue("shop_code_", shopCode);
            var svr = PdmServices.SvrPartSyncInfo.search.callLocal(this, search.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.dataOut().message());
            }
            var dataSet = svr.dataOut();
            var grid = jspPage.createGrid(jspPage.getContent(), dataSet);
            grid.setDataSet(dataSet);
            grid.setCssStyle("text-align:center;");
            // 列设定
            var it = new ItField(grid);
            var col1 = new StringField(grid, "店铺编码", "shop_code_", 10);
            var col2 = new StringField(grid, "商品编码", "code_", 10);
            col2.createUrl((record, url) -> url.setSite("PartInfo").putParam("code", record.getString("code_")));

            if (this.getClient().isPhone()) {
                grid.addLine().addItem(it).setTable(true);
                grid.addLine().addItem(col1).setTable(true);
                grid.addLine().addItem(col2).setTable(true);
            }
        }
        return jspPage;
    }

    //商品、分类转移
    public IPage moveCategory() throws Exception {
        String form = FormQuery.call(this, "TFrmMoveCategory");
        // An empty result from the called form gives a null page instead of a redirect.
        if (Utils.isEmpty(form)) {
            return null;
        }
        // "redirect:" is 9 characters, so substring(9) leaves only the target URL. Any other form
        // is passed on unchanged after the warning.
        if (form.startsWith("redirect:")) {
            form = form.substring(9);
        } else {
            log.warn("错误的重定向方式：{}", form);
        }
        return new RedirectPage(this, form);
    }

    //新增用户自定义
    public IPage appendCusObject() throws Exception {
        String form = FormQuery.call(this, "TFrmMoveCategory.appendCusObject");
        if (Utils.isEmpty(form)) {
            return null;
        }
        // Same prefix handling as moveCategory: 9 characters for "redirect:".
        if (form.startsWith("redirect:")) {
            form = form.substring(9);
        } else {
            log.warn("错误的重定向方式：{}", form);
        }
        return new RedirectPage(this, form);
    }

    //删除用户自定义
    public IPage deleteCusObject() throws Exception {
        String form = FormQuery.call(this, "TFrmMoveCategory.deleteCusObject");
        if (Utils.isEmpty(form)) {
            return null;
        }
        // Same prefix handling as moveCategory: 9 characters for "redirect:".
        if (form.startsWith("redirect:")) {
            form = form.substring(9);
        } else {
            log.warn("错误的重定向方式：{}", form);
        }
        return new RedirectPage(this, form);
    }

    //------------------同步商品编码---------------
}
