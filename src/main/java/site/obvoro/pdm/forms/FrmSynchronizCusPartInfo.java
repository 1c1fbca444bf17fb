/*
 * Lets a user pick a downstream customer, see that customer's authorised brands with downloaded
 * and not-yet-downloaded item counts, and queue a background job that adds the checked brands'
 * items to their own stock. execute lists customers from GetCusList, and each row's 选择 link opens
 * syncCusPart with cusCode and cusCorpNo. syncCusPart reads those values through a per-user memory
 * buffer and renders one checkbox per brand. Its footer button submits the checked boxes to
 * appendMyStock. appendMyStock opens the same buffer key, reads the customer values back and
 * leaves a one-time message there before redirecting to syncCusPart, so it depends on syncCusPart
 * having run first in the same session.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.CusInfoEntity;
import site.obvoro.common.crm.ui.CusField;
import site.obvoro.common.mall.MallServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;

@LastModified(name = "王小明", date = "2024-01-04")
@Webform(module = "TLink", name = "下游商品同步", group = MenuGroupEnum.选购菜单)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class FrmSynchronizCusPartInfo extends CustomForm {

    /**
     * Entry page. It stops with a message when the customer service fails or returns no rows, so
     * the grid and help text are only built when at least one customer exists.
     */
    @Override
    public IPage execute() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("选择下游客户");
        var svr = CrmServices.TAppCusShareBrand.GetCusList.callLocal(this);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        var dataOut = svr.dataOut();
        if (dataOut.eof()) {
            jspPage.setMessage("很遗憾，您还没有与任何其它下游客户通过系统联接！");
            return jspPage;
        }
        var grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        var it = new ItField(grid);
        var col1 = new CusField(grid, "客户名称", "Code_", "Name_");
        var col2 = new StringField(grid, "企业编号", "VineCorp_", 4);
        var col3 = new StringField(grid, "主责人员", "Contact_", 6);
        var col4 = new StringField(grid, "手机", "Mobile_", 6);
        var col5 = new StringField(grid, "电话", "Tel1_", 6);
        var opera = new OperaField(grid);
        opera.setShortName("");
        opera.setValue("选择");
        // The link is built per record, so each row carries its own Code_ as cusCode and VineCorp_
        // as cusCorpNo into syncCusPart.
        opera.createUrl((record, url) -> {
            url.setSite("FrmSynchronizCusPartInfo.syncCusPart");
            url.putParam("cusCode", record.getString("Code_"));
            url.putParam("cusCorpNo", record.getString("VineCorp_"));
        });
        // Only phone clients get these explicit line groupings; other clients keep the grid's own
        // column layout.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }
        var toolbar = jspPage.getToolBar(this);
        var section1 = new UISheetHelp(toolbar);
        section1.addLine("请先选择下游客户再进行下游商品同步");
        return jspPage;
    }

    public IPage syncCusPart() {
        var jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSynchronizCusPartInfo", "选择下游客户");
        header.setPageTitle("下游商品同步");
        UIFooter footer = jspPage.getFooter();
        footer.addButton("加入我的库存", "javascript:submitAction('FrmSynchronizCusPartInfo.appendMyStock')");
        footer.setCheckAllTargetId("checkBoxName");
        // This buffer key is the one appendMyStock opens, so the customer values and the msg
        // written there are still readable here after its redirect.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSynchronizCusPartInfo.syncCusPart")) {
            jspPage.addScriptFile("js/base/product/b2b/FrmSynchronizPartInfo.js");
            jspPage.addScriptCode(html -> {
                html.print("clearNearHidden();");
                html.print("blockCheck();");
            });
            String cusCode = jspPage.getValue(buff, "cusCode");
            String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");
            {
                var cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
                // Only the empty string is rejected; the customer list loaded above is used only
                // for the display name below.
                if ("".equals(cusCode)) {
                    jspPage.setMessage("客户代码不允许为空！");
                    return jspPage;
                }
                var toolbar = jspPage.getToolBar(this);
                var section1 = new UISheetHelp(toolbar);
                section1.addLine("可选择授权品牌，将下游未加入本公司库存的商品加入我的库存");
                // Shows the customer's short name, falling back to the code itself, for example
                // "C001(C001)" when C001 has no short name.
                section1.addLine(String.format("当前下游客户：%s(%s)",
                        cusList.getOrDefault(CusInfoEntity::getShortName_, cusCode), cusCode));
            }
            // Brand counts are queried for this customer pair; an empty result means no brand is
            // authorised, and no checkboxes are rendered.
            var svr = MallServices.TAppVineLink.searchPartCountByCusBrand.callLocal(this, DataRow.of(
                    "CusCode_", cusCode, "CusCorpNo_", cusCorpNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            if (dataOut.eof()) {
                jspPage.setMessage("该下游还未授权任何品牌，无法进行下游商品同步！");
                return jspPage;
            }
            var form = new UIForm(jspPage.getContent());
            form.setId("form");
            var grid = jspPage.createGrid(form, dataOut);
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // Every checkbox shares the name checkBoxName, which matches the footer's
                // check-all target and the request parameter appendMyStock reads; each box's value
                // is the brand.
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("Brand_"));
            });
            var it = new ItField(grid);
            var col1 = new StringField(grid, "商品品牌", "Brand_", 4);
            var col2 = new DoubleField(grid, "已下载笔数", "DownloadCount", 4);
            var col3 = new DoubleField(grid, "未下载笔数", "UnDownloadCount", 4);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
            // The message is one-time: it is shown once and then cleared, so reloading the page
            // does not repeat it.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    // 将选中品牌的下游商品异步加入我的库存
    public IPage appendMyStock() {
        // The dialog page is used only to read buffered values; every path returns a redirect
        // instead.
        var jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSynchronizCusPartInfo.syncCusPart")) {
            String[] brands = this.getRequest().getParameterValues("checkBoxName");
            // No box checked means the parameter is absent (null), so the user is sent back with a
            // prompt and nothing is queued.
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", "请先选择需要同步的品牌！");
                return new RedirectPage(this, "FrmSynchronizCusPartInfo.syncCusPart");
            }
            String cusCode = jspPage.getValue(buff, "cusCode");
            String cusCorpNo = jspPage.getValue(buff, "cusCorpNo");

            // The job runs asynchronously: the head carries the customer pair, and each checked
            // brand becomes one row. For example, checking two brands queues one job with two
            // Brand_ rows.
            var app = new AsyncService(this);
            app.setSign(CrmServices.TAppSyncCus.appendFromCus);
            app.dataIn().head().setValue("CusCode_", cusCode);
            app.dataIn().head().setValue("CusCorpNo_", cusCorpNo);
            var dataIn = app.dataIn();
            for (var brand : brands) {
                dataIn.append();
                dataIn.setValue("Brand_", brand);
                dataIn.post();
            }
            app.setSubject("同步下游商品");
            app.exec();

            // Only queueing has succeeded at this point; the outcome is reported later by system
            // message, as this text tells the user.
            buff.setValue("msg", "您的同步申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");
            return new RedirectPage(this, "FrmSynchronizCusPartInfo.syncCusPart");
        }
    }

    /**
     * Function dispatch is left to the base class default.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
