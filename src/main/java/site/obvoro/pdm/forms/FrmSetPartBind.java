/*
 * Pages for viewing and editing which products are bound to a main part code. execute lists the
 * current bindings for the part code found through the user's form buffer, in a form that posts
 * the checked BindCode_ values to cancel. append shows a product search and lists candidates, in a
 * form that posts the checked Code_ values to bind. bind and cancel send the SvrSetPartBind
 * service a DataSet with MainCode_ in the head and one BindCode_ row per checked box. They then
 * store a result message under "msg" and redirect. The page they return to shows that message once
 * and clears it, so each handler must write to the buffer of the page it redirects to.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.HtmlWriter;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.core.DialogConfig;
import site.obvoro.common.pdm.PdmServices;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormHorizontal;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetHelp;
import site.obvoro.common.ui.parts.UIToolbar;

/**
 * 用于设置料号绑定商品
 * 
 */
@Webform(module = "Pdm", name = "设置捆绑商品", group = MenuGroupEnum.日常操作)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmSetPartBind extends CustomForm {
    /**
     * Builds the list of products currently bound to the main part code, with a cancel form around
     * the grid.
     */
    @Override
    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("TFrmPartInfo.modify", "修改");
        header.setPageTitle("设置捆绑商品");
        // 帮助部分
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("查看及设置当前料号捆绑的商品信息");

        UIFooter footer = jspPage.getFooter();
        // The check-all control targets the same name, "checkBoxName", that each grid row's
        // checkbox uses below.
        footer.setCheckAllTargetId("checkBoxName");

        // Keyed by user code and the plain class name, the same key cancel uses, so a message
        // cancel writes before redirecting here is found by the read at the end of this block.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmSetPartBind.class.getSimpleName())) {

            // 检查是否有上上页面传进来的商品编码
            String partCode = jspPage.getValue(buff, "partCode");
            // Without a part code there is nothing to query, so the page returns with only this
            // message and no grid or buttons.
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage("商品编号为空，请重新进入此页面");
                return jspPage;
            }

            // 页面脚本部分
            jspPage.addScriptCode(html -> {
                // page_main is the function emitted by addScriptFunction just below.
                html.println("page_main();");
                html.println("trCheck();");
            });

            // 页面脚本方法
            jspPage.addScriptFunction(html -> {
                html.println("function page_main() {");
                // Gives the spans inside grid links a red border and red text.
                html.println("    $(\".dbgrid a span\").css({");
                html.println("        'border': '1px solid red',");
                html.println("        'color': 'red',");
                html.println("        'padding': '0px 0.125em',");
                html.println("        'margin-right': '0.25em'");
                html.println("    });");
                html.println("}");
            });

            // 页面内容部分的显示
            section.addLine("当前主商品料号：%s", partCode);

            // 定义需要使用的资源
            UrlRecord url = new UrlRecord();

            // 显示增加资讯的内容
            url.setSite(FrmSetPartBind.class.getSimpleName() + ".append").putParam("partCode", partCode);
            // The link carries partCode so the append page receives the main part code.
            footer.addButton("增加", url.getUrl());

            // Submits the form with id form2 built below, whose action is cancel.
            footer.addButton("取消绑定", "javascript:submitForm('form2');");

            // 取出伺服发送部份
            ServiceSign svr = PdmServices.SvrSetPartBind.search.callLocal(this,
                    DataRow.of("MainCode_", partCode));
            // On a failed search the service message is shown and the grid is never built.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            // 将查询的内容放到FORM中，以便后面可以取出值
            UIForm form = new UIForm(jspPage.getContent());
            // This id must stay "form2" to match the cancel button's submitForm call.
            form.setId("form2");
            form.setAction(FrmSetPartBind.class.getSimpleName() + ".cancel");
            // cancel reads this hidden mainCode field as the main part code.
            form.addHidden("mainCode", partCode);

            // 显示列表内容

            DataGrid grid = jspPage.createGrid(form, dataOut);
            // Each row's checkbox value is BindCode_, so cancel receives the codes of the bound
            // products, not the main code.
            StringField fdCheckBox = new StringField(grid, "选择", "checkbox", 2);
            fdCheckBox.setAlign("center").setShortName("");
            fdCheckBox.createText((DataRow dr, HtmlWriter html) -> {
                html.print(
                        "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                        dr.getString("BindCode_"));
            });
            ItField it = new ItField(grid);
            new StringField(grid, "商品编号", "BindCode_", 0);
            StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
            StringField col2 = new StringField(grid, "商品类别", "class1", 6);
            // Joins the class levels with "-" and skips an empty Class2_ or Class3_; for example
            // "A", "B", "" prints "A-B".
            col2.createText((dr, html) -> {
                String partClass = dr.getString("Class1_");
                if (!"".equals(dr.getString("Class2_")))
                    partClass += "-" + dr.getString("Class2_");
                if (!"".equals(dr.getString("Class3_")))
                    partClass += "-" + dr.getString("Class3_");
                html.print(partClass);
            });

            DescSpecField col3 = new DescSpecField(grid, "品名规格", "BindCode_");
            col3.setShortName("");

            StringField col4 = new StringField(grid, "单位", "Unit_", 3);

            // On phones each record spans three lines: checkbox, index and description, then brand
            // and unit as a table, then class. Other clients keep the default column layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(fdCheckBox, it, col3);
                grid.addLine().addItem(col1, col4).setTable(true);
                grid.addLine().addItem(col2);
            }

            // Shows a message left in this buffer, such as one from cancel, once, then blanks it
            // so a reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * 设置捆绑商品
     *
     * @return IPage
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.addLeftMenu("TFrmPartInfo.modify", "修改");
        // The extra menu entry leads back to the binding list page.
        header.addLeftMenu(FrmSetPartBind.class.getSimpleName(), "设置捆绑商品");
        header.setPageTitle("增加");

        // 帮助部分
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine("选择当前料号需要绑定的商品进行绑定");

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("checkBoxName");

        // 内存缓存规划块
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmSetPartBind.class.getSimpleName() + ".append")) {
            // 检查是否有上上页面传进来的商品编码
            String partCode = jspPage.getValue(buff, "partCode");
            if (Utils.isEmpty(partCode)) {
                jspPage.setMessage("商品编号为空，请重新进入此页面");
                return jspPage;
            }

            // 页面脚本部分
            jspPage.addScriptCode(html -> {
                html.println("page_main();");
                html.println("trCheck();");
            });

            // 页面脚本方法
            jspPage.addScriptFunction(html -> {
                html.println("function page_main() {");
                html.println("    $(\".dbgrid a span\").css({");
                html.println("        'border': '1px solid red',");
                html.println("        'color': 'red',");
                html.println("        'padding': '0px 0.125em',");
                html.println("        'margin-right': '0.25em'");
                html.println("    });");
                html.println("}");
            });

            // 页面内容部分的显示
            section.addLine("当前主商品料号：%s", partCode);

            // Submits form2, whose action is bind, carrying the checked candidate codes.
            footer.addButton("设置", "javascript:submitForm('form2')");

            // 商品搜索内容的显示
            UIFormHorizontal search = jspPage.createSearch(buff);
            // The search posts back to append itself, which then finds the submit parameter and
            // runs the query.
            search.setAction(FrmSetPartBind.class.getSimpleName() + ".append");
            StringField fdSearchText = new StringField(search, "商品搜索", "SearchText_");
            fdSearchText.setAutofocus(true);
            new StringField(search, "品名搜索", "Desc_");
            new StringField(search, "规格搜索", "Spec_");
            StringField fdBrand = new StringField(search, "商品品牌", "Brand_");
            fdBrand.setDialog(DialogConfig.showBrandDialog());
            fdBrand.setPlaceholder("请点击获取品牌");
            
            StringField fdPartClass = new StringField(search, "商品类别", "partClass");
            fdPartClass.setPlaceholder("请点击选择大类");
            fdPartClass.setReadonly(true);
            // The class dialog fills this read-only field with levels joined by "->", which are
            // split apart further down.
            fdPartClass.setDialog("showProductClassDialog");

            StringField fdMaxRecord = new StringField(search, "载入笔数", "MaxRecord_");
            // Sets 500 as the load count in the search record.
            search.current().setValue(fdMaxRecord.getField(), 500);

            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // 需要查询数据才能往下继续
            String submit = this.getRequest().getParameter("submit");
            // The candidate list is built only after a search submit or a page change; a first
            // visit shows just the search form. bind and the empty-selection paths redirect with
            // submit=true so that the list reappears.
            String pageNo = this.getRequest().getParameter("pageno");
            if (Utils.isEmpty(submit) && Utils.isEmpty(pageNo))
                return jspPage;
            // 下载商品列表 
            String[] partClass = fdPartClass.getString().split("->");
            DataRow headIn = search.current();
            // "X->Y" splits into ["X", "Y"], so Class1_ is X, Class2_ is Y and Class3_ stays
            // unset. An empty field splits into [""], which sets Class1_ to an empty string.
            if (partClass.length > 0)
                headIn.setValue("Class1_", partClass[0]);
            if (partClass.length > 1)
                headIn.setValue("Class2_", partClass[1]);
            if (partClass.length > 2)
                headIn.setValue("Class3_", partClass[2]);
            // The main part code goes to the download service together with the search conditions.
            headIn.setValue("PartCode_", partCode);
            ServiceSign svr = PdmServices.SvrSetPartBind.download.callLocal(this, headIn);
            if (!svr.isFail()) {
                DataSet dataOut = svr.dataOut();

                // 显示列表内容
                UIForm form = new UIForm(jspPage.getContent());
                // Posts to bind, with the main part code in the hidden partCode field that bind
                // reads.
                form.setAction(FrmSetPartBind.class.getSimpleName() + ".bind");
                form.addHidden("partCode", partCode);
                form.setId("form2");

                DataGrid grid = jspPage.createGrid(form, dataOut);
                StringField fdCheckBox = new StringField(grid, "选择", "checkbox", 2);
                fdCheckBox.setAlign("center").setShortName("");
                // Candidate checkboxes carry Code_, which bind sends as BindCode_ rows.
                fdCheckBox.createText((DataRow dr, HtmlWriter html) -> {
                    html.print(
                            "<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s\"/>",
                            dr.getString("Code_"));
                });
                ItField it = new ItField(grid);
                StringField col1 = new StringField(grid, "品牌", "Brand_", 4);
                StringField col2 = new StringField(grid, "商品类别", "Class1_", 6);
                col2.createText((dr, html) -> {
                    String partClass1 = dr.getString("Class1_");
                    if (!"".equals(dr.getString("Class2_")))
                        partClass1 += "-" + dr.getString("Class2_");
                    if (!"".equals(dr.getString("Class3_")))
                        partClass1 += "-" + dr.getString("Class3_");
                    html.print(partClass1);
                });
                DescSpecField col3 = new DescSpecField(grid, "品名规格", "Code_");
                col3.setShortName("");
                StringField col4 = new StringField(grid, "单位", "Unit_", 3);

                if (getClient().isPhone()) {
                    grid.addLine().addItem(fdCheckBox, it, col3);
                    grid.addLine().addItem(col1, col4).setTable(true);
                    grid.addLine().addItem(col2);
                }

                // Shows bind's result message once and then clears it.
                String msg = jspPage.getValue(buff, "msg");
                if (!Utils.isEmpty(msg)) {
                    jspPage.setMessage(msg);
                    buff.setValue("msg", "");
                }
                return jspPage;
            } else {
                // A failed download shows the service message and no grid.
                jspPage.setMessage(svr.message());
                return jspPage;
            }
        }
    }

    /**
     * 新增，绑定商品
     *
     * @return IPage
     */
    public IPage bind() {
        // Uses the ".append" buffer so the message appears on the append page this method
        // redirects to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmSetPartBind.class.getSimpleName() + ".append")) {
            // One value per checked box; the array is null when none are checked.
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // With no selection, the service is not called and the user is sent back to the
            // candidate list with a prompt.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要绑定的商品");
                // submit=true makes append run the search again instead of stopping at the bare
                // search form.
                return new RedirectPage(this, FrmSetPartBind.class.getSimpleName() + ".append?submit=true");
            }

            String partCode = this.getRequest().getParameter("partCode");
            // partCode comes from the hidden field in append's form2.
            if (Utils.isEmpty(partCode)) {
                buff.setValue("msg", "主商品编号不允许为空！");
                return new RedirectPage(this, FrmSetPartBind.class.getSimpleName() + ".append?submit=true");
            }

            // With two checked codes, the DataSet has MainCode_ in the head and two rows, each
            // holding one BindCode_.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("MainCode_", partCode);
            for (String code : items) {
                dataIn.append();
                dataIn.setValue("BindCode_", code);
            }
            ServiceSign svr = PdmServices.SvrSetPartBind.bind.callLocal(this, dataIn);
            // A success or failure message is stored for append to display after the redirect.
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "绑定成功！");

            // Redirecting after the post rebuilds the candidate list and keeps a reload from
            // posting the bind again.
            return new RedirectPage(this, FrmSetPartBind.class.getSimpleName() + ".append?submit=true");
        }
    }

    /**
     * 取消绑定
     *
     * @return RedirectPage
     */
    public IPage cancel() {
        // Uses the plain class-name buffer so the message appears on the execute page this method
        // redirects to.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmSetPartBind.class.getSimpleName())) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            // With no selection, the service is not called and the user is sent back to the list
            // with a prompt.
            if (items == null || items.length == 0) {
                buff.setValue("msg", "请先选择需要取消绑定的商品");
                return new RedirectPage(this, FrmSetPartBind.class.getSimpleName());
            }

            // Reads the hidden mainCode field that execute puts into form2.
            String partCode = this.getRequest().getParameter("mainCode");
            if (Utils.isEmpty(partCode)) {
                buff.setValue("msg", "主商品编号不允许为空！");
                return new RedirectPage(this, FrmSetPartBind.class.getSimpleName());
            }

            // The DataSet has the same shape as in bind: head MainCode_, then one BindCode_ row
            // per checked code.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("MainCode_", partCode);
            for (String code : items) {
                dataIn.append();
                dataIn.setValue("BindCode_", code);
            }
            ServiceSign svr = PdmServices.SvrSetPartBind.cancel.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", "取消绑定成功！");

            // The redirect carries no partCode; execute gets it again through its buffer lookup.
            return new RedirectPage(this, FrmSetPartBind.class.getSimpleName());
        }
    }

    /**
     * Function dispatch is left to the inherited default handling.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
