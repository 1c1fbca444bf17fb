/*
 * Lets a user pick an upstream supplier, choose brands that supplier has authorised, and queue
 * background jobs that copy the supplier's goods data into their own company. The flow starts at
 * execute, which lists linked suppliers, and each row links to syncSupPart with a supCode.
 * syncSupPart shows the authorised brands as checkboxes, and its footer buttons post the checked
 * brands to the action methods. Each action queues an AsyncService job and redirects back. All of
 * them share one per-user MemoryBuffer keyed "FrmSynchronizPartInfo.syncSupPart", which carries
 * supCode and a one-shot msg between requests. syncHistoryShop is a separate list of past sales
 * lines with its own buffer, from which selected supplier parts can be imported directly.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AsyncService;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.ViewDisplay;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.admin.AdminServices;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.crm.CrmServices;
import site.obvoro.common.crm.entity.MySupCorpInfo;
import site.obvoro.common.mall.MallServices;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.plugins.CorpConfig;
import site.obvoro.common.scm.ScmServices;
import site.obvoro.common.scm.bo.SupNotFindException;
import site.obvoro.common.scm.entity.SupInfoEntity;
import site.obvoro.common.trade.TradeServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.SupField;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.UINoData;
import site.obvoro.common.ui.page.JspPage;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;
import site.obvoro.common.ui.style.SsrFormStyleExtends;

/**
 * 同步货品信息界面
 */
@LastModified(name = "张三", date = "2024-01-04")
@Webform(module = "TLink", name = "上游商品同步", group = MenuGroupEnum.选购菜单)
@Permission("conn.base.manage")
@Component
@Scope("prototype")
public class FrmSynchronizPartInfo extends CustomForm {

    /**
     * Entry page. It asks GetSupList for the linked suppliers and stops with a message when the
     * call fails or returns no rows, so the grid is only built when there is at least one
     * supplier.
     */
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        // 页头处理
        UIHeader header = jspPage.getHeader();
        header.setPageTitle("选择上游供应商");

        // 选择上游供应商
        var svr = CrmServices.TAppCusShareBrand.GetSupList.callLocal(this);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        var dataOut = svr.dataOut();
        if (dataOut.eof()) {
            jspPage.setMessage("很遗憾，您还没有与任何其它上游供应商通过系统联接！");
            return jspPage;
        }
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        ItField it = new ItField(grid);
        SupField col1 = new SupField(grid, "供应商名称", "Code_", "Name_");
        StringField col2 = new StringField(grid, "企业编号", "VineCorp_", 4);
        StringField col3 = new StringField(grid, "主责人员", "Contact_", 6);
        StringField col4 = new StringField(grid, "手机", "Mobile_", 6);
        StringField col5 = new StringField(grid, "电话", "Tel1_", 6);
        OperaField opera = new OperaField(grid);
        opera.setShortName("");
        opera.setValue("选择");
        // Each row's "选择" link points at syncSupPart and passes that row's Code_ as supCode, which
        // is how a supplier choice reaches the next page.
        opera.createUrl((record, url) -> {
            url.setSite("FrmSynchronizPartInfo.syncSupPart");
            url.putParam("supCode", record.getString("Code_"));
        });
        // Only phone clients get the three-line layout (row number, name and link first, then two
        // paired rows). Other clients keep the grid's default column layout.
        if (this.getClient().isPhone()) {
            grid.addLine().addItem(it, col1, opera);
            grid.addLine().addItem(col2, col3).setTable(true);
            grid.addLine().addItem(col4, col5).setTable(true);
        }

        //操作说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("请先选择上游供应商再进行上游商品同步");

        return jspPage;
    }

    /**
     * Brand page for one supplier. Its footer buttons post the brand form to the action methods,
     * and it also shows any message those methods left in the shared buffer.
     */
    public IPage syncSupPart() throws DataValidateException, SupNotFindException {
        UICustomPage jspPage = new UICustomPage(this);

        // 页头处理
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSynchronizPartInfo", "选择上游供应商");
        header.setPageTitle("上游商品同步");

        // 脚部处理
        UIFooter footer = jspPage.getFooter();
        // The check-all target matches the checkbox name written at 183, so the footer's
        // select-all toggles every brand checkbox.
        footer.setCheckAllTargetId("checkBoxName");
        footer.addButton("加入我的库存", "javascript:submitAction('FrmSynchronizPartInfo.appendMyStock')");
        footer.addButton("同步上游图片", "javascript:submitAction('FrmSynchronizPartInfo.syncSupImage');");
        // The model-goods and child-property buttons appear only when the company setting
        // enableSyncSupClassify is on, so without it those two actions are not offered on this
        // page.
        if (CorpConfig.enableSyncSupClassify(this)) { // 若未设置则不显示
            footer.addButton("同步型号商品",
                    "javascript:submitAction('FrmSynchronizPartInfo.syncMarque');");
            footer.addButton("更新子项属性",
                    "javascript:submitAction('FrmSynchronizPartInfo.updateProperty');");
        }

        // The buffer key is the user code plus this method's name, and every action method opens
        // the same key. That shared key is what lets them read supCode and hand back msg.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSynchronizPartInfo.syncSupPart")) {
            jspPage.addScriptFile("js/base/product/b2b/FrmSynchronizPartInfo.js");
            jspPage.addScriptCode(html -> {
                html.println("clearNearHidden();");
                html.println("blockCheck();");
            });

            // getValue is given the buffer, so a supCode arriving from execute's link is the value
            // later read back by the action methods. An empty result stops the page at 144, before
            // any service call.
            String supCode = jspPage.getValue(buff, "supCode");
            BatchCache<SupInfoEntity> supList = EntityQuery.findBatch(this, SupInfoEntity.class);
            if ("".equals(supCode)) {
                jspPage.setMessage("供应商代码不允许为空！");
                return jspPage;
            }

            //操作说明
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine("可选择授权品牌，将上游未加入本公司库存的商品加入我的库存");
            // getOrDefault falls back to the code itself when no short name is found, e.g.
            // supplier "S01" with no short name prints "S01(S01)".
            section1.addLine(String.format("当前上游供应商：%s(%s)",
                    supList.getOrDefault(SupInfoEntity::getShortName_, supCode), supCode));
            section1.addLine("同步储位用于同步上游商品储位信息到下游，请慎用！！！");

            // 操作按钮
            UISheetUrl section2 = new UISheetUrl(toolbar);
            section2.addUrl().setName("同步储位").setSite("FrmSynchronizPartInfo.syncCWCode");
            // The history page uses a different buffer key, so supCode is passed as a query
            // parameter rather than through this page's buffer.
            String url = String.format("FrmSynchronizPartInfo.syncHistoryShop?supCode=%s", supCode);
            section2.addUrl().setName("同步上游历史销售单").setSite(url);

            // 加载商品品牌列表
            String supCorpNo = MySupCorpInfo.getSupCorpNo(this, getCorpNo(), supCode);
            var svr = MallServices.TAppVineLink.searchPartCountByBrand.callLocal(this,
                    DataRow.of("SupCorpNo_", supCorpNo, "CusCorpNo_", getCorpNo()));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();
            // A supplier with no authorised brands gives an empty result; the page then shows only
            // the message and no brand form.
            if (dataOut.eof()) {
                jspPage.setMessage("该上游还未授权任何品牌，无法进行上游商品同步！");
                return jspPage;
            }

            // 显示品牌信息
            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            // Each checkbox's value is the row's Brand_, and all share the name checkBoxName. The
            // action methods read getParameterValues("checkBoxName"), so each checked box becomes
            // one brand in the request.
            AbstractField select = new StringField(grid, "选择", "checkbox", 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        record.getString("Brand_"));
            });
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "商品品牌", "Brand_", 4);
            DoubleField col2 = new DoubleField(grid, "已下载笔数", "DownloadCount", 4);
            DoubleField col3 = new DoubleField(grid, "未下载笔数", "UnDownloadCount", 4);
            if (this.getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
            }
            // The message is shown once and then cleared in the buffer, so a later visit to this
            // page does not repeat an old result.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /*
     * 同步上游图片
     */
    public IPage syncSupImage() {
        // The page object is used here only to read supCode from the shared buffer; the method
        // always answers with a redirect to syncSupPart.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSynchronizPartInfo.syncSupPart")) {
            String[] brands = getRequest().getParameterValues("checkBoxName");
            // With no brand checked, nothing is queued; the prompt is stored in msg and shown by
            // syncSupPart after the redirect.
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", "请先选择需要同步的品牌！");
                return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
            }

            // 请求同步上游图片
            String supCode = jspPage.getValue(buff, "supCode");
            // The job input has the supplier code in the head and one body row per checked brand.
            // For example, brands "A" and "B" give two rows, Brand_=A and Brand_=B.
            AsyncService app = new AsyncService(this);
            app.setSign(ScmServices.TAppSyncSupImage.execute);
            app.dataIn().head().setValue("SupCode_", supCode);
            {// 传入要同步的品牌清单
                DataSet dataIn = app.dataIn();
                for (String brand : brands) {
                    dataIn.append();
                    dataIn.setValue("Brand_", brand);
                    dataIn.post();
                }
            }
            app.setSubject("同步上游商品图片");
            // exec only queues the job; the success text is written afterwards, and the outcome is
            // reported to the user later by a system message, as the text says.
            app.exec();

            // 提示
            buff.setValue("msg", "您的同步申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");
            return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
        }
    }

    /*
     * 同步上游型号
     */
    public IPage syncMarque() {
        // Same request shape as syncSupImage (SupCode_ in the head, one Brand_ row per checked
        // box), but sent to the supplier-model sync service. Its button only exists when
        // enableSyncSupClassify is on.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSynchronizPartInfo.syncSupPart")) {
            String[] brands = getRequest().getParameterValues("checkBoxName");
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", "请先选择需要同步的品牌！");
                return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
            }

            // 请求同步上游型号
            String supCode = jspPage.getValue(buff, "supCode");
            AsyncService app = new AsyncService(this);
            app.setSign(ScmServices.TAppSyncSupMarque.execute);
            app.dataIn().head().setValue("SupCode_", supCode);
            {// 传入要同步的品牌清单
                DataSet dataIn = app.dataIn();
                for (String brand : brands) {
                    dataIn.append();
                    dataIn.setValue("Brand_", brand);
                    dataIn.post();
                }
            }
            app.setSubject("同步上游型号");
            app.exec();

            // 提示
            buff.setValue("msg", "您的同步申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");
            return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
        }
    }

    /*
     * 更新子项属性
     */
    public IPage updateProperty() {
        // Same brand-list job as the other actions, sent to the supplier property service. Like
        // syncMarque, its button appears only when enableSyncSupClassify is on.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSynchronizPartInfo.syncSupPart")) {
            String[] brands = getRequest().getParameterValues("checkBoxName");
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", "请先选择需要同步的品牌！");
                return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
            }

            // 请求更新子项属性
            String supCode = jspPage.getValue(buff, "supCode");
            AsyncService app = new AsyncService(this);
            app.setSign(ScmServices.TAppSyncSupProperty.execute);
            app.dataIn().head().setValue("SupCode_", supCode);
            {// 传入要同步的品牌清单
                DataSet dataIn = app.dataIn();
                for (String brand : brands) {
                    dataIn.append();
                    dataIn.setValue("Brand_", brand);
                    dataIn.post();
                }
            }
            app.setSubject("更新子项属性");
            app.exec();

            // 提示
            buff.setValue("msg", "您的同步申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");
            return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
        }
    }

    /*
     * 将商品加入我的库存
     */
    public IPage appendMyStock() {
        // Backs the "加入我的库存" button. It sends the checked brands to appendFromSup so that supplier
        // goods not yet in this company's stock are added, as the help text on syncSupPart
        // describes.
        JspPageDialog jspPage = new JspPageDialog(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSynchronizPartInfo.syncSupPart")) {
            String[] brands = getRequest().getParameterValues("checkBoxName");
            if (brands == null || brands.length == 0) {
                buff.setValue("msg", "请先选择需要同步的品牌！");
                return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
            }

            // 请求将上游商品加入我的库存
            String supCode = jspPage.getValue(buff, "supCode");
            AsyncService app = new AsyncService(this);
            app.setSign(ScmServices.TAppSyncSup.appendFromSup);
            app.dataIn().head().setValue("SupCode_", supCode);
            {// 传入要同步的品牌清单
                DataSet dataIn = app.dataIn();
                for (String brand : brands) {
                    dataIn.append();
                    dataIn.setValue("Brand_", brand);
                    dataIn.post();
                }
            }
            app.setSubject("同步上游商品");
            app.exec();

            // 提示
            buff.setValue("msg", "您的同步申请已发送成功，服务器正在处理中，处理完成后，系统会发消息给您，谢谢！");
            return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");

        }
    }

    /**
     * 将上游储位更新到下游
     */
    public IPage syncCWCode() {
        // Storage-location sync works on the whole supplier and takes no brand list, so the only
        // check is that supCode is present in the shared buffer.
        JspPage jspPage = new JspPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSynchronizPartInfo.syncSupPart")) {
            String supCode = jspPage.getValue(buff, "supCode");
            if ("".equals(supCode)) {
                buff.setValue("msg", "供应商代码不允许为空");
                return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
            }

            AsyncService svr = new AsyncService(this);
            svr.setSubject("同步上游储位");
            // Unlike the brand actions, this job sets the corporation and user codes on the
            // AsyncService explicitly before setting the service sign and input.
            svr.setCorpNo(getCorpNo());
            svr.setUserCode(getUserCode());
            svr.setSign(AdminServices.TAppTaskVineLink.syncCWCode);
            svr.dataIn().head().setValue("SupCode_", supCode);
            svr.exec();
            buff.setValue("msg", "您的同步上游储位请求已经发出，服务器正在处理中，处理完成后，系统会自动发送消息给您");
        }
        // The redirect is built after the try block closes, so the msg written at 365 goes through
        // the buffer's close before syncSupPart reads it.
        return new RedirectPage(this, "FrmSynchronizPartInfo.syncSupPart");
    }

    /**
     * 获取上游历史销售单明细
     */
    public IPage syncHistoryShop() {
        // History page. It searches the supplier's past sales-order lines, marks whether each line
        // is matched to a local part, and on opera=pushToCW imports the checked supplier parts
        // right away instead of queueing a job.
        UICustomPage jspPage = new UICustomPage(this);

        // 页头处理
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmSynchronizPartInfo", "选择上游供应商");
        header.addLeftMenu("FrmSynchronizPartInfo.syncSupPart", "上游商品同步");
        header.setPageTitle("同步上游历史销售单");

        //操作说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine("同步上游历史销售单商品");

        // This buffer key differs from syncSupPart's, so this page's supCode and msg are kept
        // apart from the brand page; supCode first arrives from the link built at 160.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSynchronizPartInfo.syncHistoryShop")) {
            jspPage.addScriptCode(html -> html.print("blockCheck();"));
            String supCode = jspPage.getValue(buff, "supCode");

            // 设置搜索栏
            VuiForm search = new VuiForm(jspPage.getContent());
            search.action("FrmSynchronizPartInfo.syncHistoryShop");
            search.strict(false);
            search.buffer(buff);

            // 默认值
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new Datetime().toMonthBof().getDate());
            dataRow.setValue("TBDate_To", new Datetime().toMonthEof().getDate());

            // 显示内容处理
            int display = ViewDisplay.默认隐藏.ordinal();
            search.templateId(this.getClass().getSimpleName() + "_syncHistoryShop_search");
            if (!isPhone()) {
                display = ViewDisplay.选择显示.ordinal();
                search.templateId(this.getClass().getSimpleName() + "_syncHistoryShop_search_pc");
            }

            SsrFormStyleDefault formStyle = search.defaultStyle();
            SsrFormStyleExtends formStyleExtends = new SsrFormStyleExtends();
            search.addBlock(formStyleExtends.getCustomSearchButton(
                    formStyle.getString("单据编号", "TBNo_").autofocus(true)
            ));
            // The date range is forced visible on every client, and input must match the pattern
            // yyyy-MM-dd, e.g. 2024-03-15.
            search.addBlock(formStyle.getDateRange("单号起止", "TBDate_From", "TBDate_To")
                    .placeholder("yyyy-MM-dd").patten("\\d{4}-\\d{2}-\\d{2}")
            ).display(ViewDisplay.强制显示.ordinal());
            // The state filter sends "" for all, "0" for matched and "1" for unmatched to the
            // search service.
            search.addBlock(formStyle.getString("对照状态", "state")
                            .toMap("", "全部")
                            .toMap("0", "已对照")
                            .toMap("1", "未对照"))
                    .display(display);

            // The saved form configuration is loaded before the request is read, and readAll takes
            // the values submitted under "submit" into the search row.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 调用服务
            DataRow headIn = new DataRow();
            // Every search field goes to the service as-is, and SupCode_ is added last so the
            // query is limited to the current supplier.
            headIn.copyValues(search.dataRow());
            headIn.setValue("SupCode_", supCode);
            var svr = TradeServices.TAppTranBC.Search_Super_BC_Detiles.callLocal(this, headIn);

            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var dataOut = svr.dataOut();

            UIForm form = new UIForm(jspPage.getContent());
            form.setId("form2");
            DataGrid grid = jspPage.createGrid(form, dataOut);
            AbstractField select = new CustomField(grid, "选择", 3).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The checkbox value packs four fields joined by backticks, e.g.
                // "SP01`P100`BC001`2" for SupPart_, PartCode_, TBNo_ and It_. Only the first field
                // is used at 507.
                html.print("<input type=\"checkbox\" id=\"supPart\" name=\"supPart\" value=\"%s`%s`%s`%s\"/>",
                        record.getString("SupPart_"), record.getString("PartCode_"), record.getString("TBNo_"),
                        record.getInt("It_"));
            });
            ItField it = new ItField(grid);
            StringField col8 = new StringField(grid, "单号", "TBNo_", 4);
            StringField col9 = new StringField(grid, "单序", "It_", 3);
            StringField col1 = new StringField(grid, "品名规格", "descSpec", 12);
            col1.setShortName("").createText((record, html) -> {
                // The name column joins description and spec with a comma only when Spec_ is
                // non-empty, e.g. "Bolt,M6" or just "Bolt".
                if (!"".equals(record.getString("Spec_"))) {
                    html.println(record.getString("Desc_") + "," + record.getString("Spec_"));
                } else {
                    html.println(record.getString("Desc_"));
                }
            });
            StringField col2 = new StringField(grid, "对照关系", "", 5);
            col2.setAlign("center");
            col2.createText((record, html) -> {
                String supPart = record.getString("SupPart_");
                String partCode = record.getString("PartCode_");
                String name;
                // A line counts as unmatched when either the supplier part or the local part code
                // is empty; only when both are set is it shown as matched.
                if ("".equals(supPart) || "".equals(partCode)) {
                    name = "<font color=\"red\">未对照</font>";
                } else {
                    name = "已对照";
                }
                html.print(name);
            });
            DoubleField col3 = new DoubleField(grid, "数量", "Num_", 3);
            DoubleField col4 = new DoubleField(grid, "赠数", "SpareNum_", 3);
            DoubleField col5 = new DoubleField(grid, "单价", "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, "金额", "OriAmount_", 3);
            DateField col7 = new DateField(grid, "单据时间", "TBDate_");
            if (this.getClient().isPhone()) {
                // The no-data notice is added only for phone clients.
                if (dataOut.eof()) {
                    new UINoData(jspPage.getContent());
                }
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col8, col9).setTable(true);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            //脚部
            UIFooter footer = jspPage.getFooter();
            // The button submits form2 with opera=pushToCW. Check-all targets the supPart
            // checkboxes written at 444.
            footer.addButton("加入库存", "javascript:submitForm('form2','pushToCW')");
            footer.setCheckAllTargetId("supPart");

            // The push is handled in the same request that builds the list, so the search service
            // has already run before any import starts.
            String submit = getRequest().getParameter("opera");

            if ("pushToCW".equals(submit)) {
                String[] partCodes = getRequest().getParameterValues("supPart");
                // With nothing checked, the prompt is stored in this page's own buffer and the
                // page redirects to itself, where 517 shows it.
                if (partCodes == null || partCodes.length == 0) {
                    buff.setValue("msg", "请选择要处理的上游商品！");
                    return new RedirectPage(this, "FrmSynchronizPartInfo.syncHistoryShop");
                }
                DataSet dataIn = new DataSet();
                dataIn.head().setValue("SupCode_",supCode);
                for (String supPart : partCodes) {
                    // 取复选框值中的上游商品编号
                    String[] arr = supPart.split("`");
                    dataIn.append();
                    dataIn.setValue("Code_", arr[0]);
                }
                // On failure the service message is kept and this response renders with it. On
                // success the page redirects to itself, and the new load shows the success text at
                // 517.
                ServiceSign svr1 = PdmServices.TAppPartInfo.AppendFromSup.callLocal(this, dataIn);
                if (svr1.isFail()) {
                    buff.setValue("msg", svr1.message());
                } else {
                    buff.setValue("msg", "上游商品资料已成功导入！");
                    return new RedirectPage(this, "FrmSynchronizPartInfo.syncHistoryShop");
                }
            }
            // The message is shown once and then cleared, as on syncSupPart, but in this page's
            // separate buffer.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }


    /**
     * The requested function code is passed unchanged to the base class's callDefault.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
