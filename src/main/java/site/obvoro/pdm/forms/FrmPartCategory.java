/*
 * Lists, adds and edits stock part categories through the SvrPartCategory search, append, download
 * and modify services. execute runs a search bound to the per-user "FrmPartCategory" buffer and
 * shows the results in a grid with a per-row link to modify. It also shows, then clears, any "msg"
 * left in that buffer. modify loads one category by code and redirects to the list with a buffered
 * message when the code is missing or cannot be loaded. For short codes it also offers an
 * add-child link. append creates a top-level category with a two-digit code or, when parent_code
 * is given, a child whose code field is hidden.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LastModified;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.obvoro.common.core.BufferType;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFooter;
import site.obvoro.common.ui.parts.UIFormVertical;
import site.obvoro.common.ui.parts.UIHeader;
import site.obvoro.common.ui.parts.UISheetUrl;
import site.obvoro.common.ui.parts.UIToolbar;

@LastModified(name = "张三", date = "2023-09-04")
@Webform(module = "Pdm", name = "存货分类维护", group = MenuGroupEnum.基本设置)
@Permission("base.product.manage")
@Component
@Scope("prototype")
public class FrmPartCategory extends AbstractForm {

    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmPartInfo", "商品资料维护");
        header.setPageTitle("存货分类维护");

        // modify writes its errors into this same buffer before redirecting here, which is how
        // they reach this page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartCategory")) {
            VuiForm form = new VuiForm(page.getContent());

            form.action("FrmPartCategory");
            form.buffer(buff);
            // The default row has an empty search_text_, so the first load searches with no filter
            // text.
            form.dataRow(DataRow.of("search_text_", ""));
            form.strict(false);
            form.templateId(FrmPartCategory.class.getSimpleName() + "_execute_search");

            SsrFormStyleDefault style = form.defaultStyle();
            form.addBlock(style.getSubmitButton());
            form.addBlock(style.getString("查询条件", "search_text_").autofocus(true)).display(0);

            form.loadConfig(this);
            // The row filled from the request is sent as-is to the search service.
            form.readAll(getRequest(), "submit");
            // 取得服务端数据
            ServiceSign svr = StockServices.SvrPartCategory.search.callLocal(this, form.dataRow());
            // A failed search only sets the message; the page and grid are still built from the
            // returned data.
            if (svr.isFail()) {
                page.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();

            // 表格
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            DataGrid grid = page.createGrid(form2, dataOut);

            // 绑定属性
            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, "分类编号", "code_", 4);
            StringField col2 = new StringField(grid, "分类名称", "name_", 4);
            StringField col3 = new StringField(grid, "流水号长度", "serial_no_length_", 4);
            StringField col4 = new StringField(grid, "备注", "remark_", 8);


            OperaField opera = new OperaField(grid);
            // Each row links to modify with its code_ as the "code" parameter, the one modify
            // reads.
            opera.setShortName("").createUrl((record, url) -> {
                url.setSite("FrmPartCategory.modify");
                url.putParam("code", record.getString("code_"));
            });

            // Only phone clients get this explicit three-line layout of the columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4);
            }

            UIFooter footer = page.getFooter();
            // The add button passes no parent_code, so it always opens the top-level form.
            footer.addButton("增加", "FrmPartCategory.append");

            String msg = page.getValue(buff, "msg");
            // The buffered message is shown once and then cleared.
            if (!("".equals(msg))) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            // 返回page
            return page;
        }
    }

    public IPage append() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmPartCategory", "存货分类维护");
        header.setPageTitle("增加");

        // 获取上一级参数
        String code = getRequest().getParameter("parent_code");

        UIFormVertical form = page.createForm();
        form.setAction("FrmPartCategory.append");
        UIFooter footer = page.getFooter();
        footer.addButton("保存", String.format("javascript:submitForm('%s','append')", form.getId()));

        StringField fdCode = new StringField(form, "分类编码", "code_");
        // The pattern accepts exactly two digits: "01" passes, while "1" and "001" fail.
        fdCode.setShowStar(true).setRequired(true).setPattern("^\\d{2}$");

        new StringField(form, "分类编码", "parent_code").setHidden(true);

        // With no parent code the category is top-level and its code is entered here; with one,
        // the code field is hidden and parent_code is posted instead.
        boolean isClass1 = Utils.isEmpty(code);
        if (!isClass1) {
            fdCode.setHidden(true);
            form.current().setValue("parent_code", code);
        }

        new StringField(form, "分类名称", "name_").setShowStar(true).setRequired(true);

        // The pattern accepts 1 to 10: "10" matches the first alternative and "1" to "9" the
        // second, while "0", "05" and "11" fail.
        new StringField(form, "流水号长度", "serial_no_length_").setShowStar(true).setRequired(true).setPattern("^(10|[1-9])$");

        new StringField(form, "备注", "remark_");

        // readAll returns a non-empty value only on a submit, and then the current form row goes
        // to the append service.
        String submit = form.readAll();
        if (!Utils.isEmpty(submit)) {
            ServiceSign svr =
                    StockServices.SvrPartCategory.append.callLocal(this, form.current());
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            page.setMessage("新增成功！");
        }
        return page;
    }

    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("FrmPartCategory", "存货分类维护");
        header.setPageTitle("修改");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPartCategory")) {
            // The code comes from the grid link in execute.
            String code = getRequest().getParameter("code");
            if (Utils.isEmpty(code)) {
                // Errors are buffered and followed by a redirect, so execute displays them on the
                // list page.
                buff.setValue("msg", "分类编码不允许为空！");
                return new RedirectPage(this, "FrmPartCategory");
            }

            ServiceSign svr =
                    StockServices.SvrPartCategory.download.callLocal(this, DataRow.of("code_", code));
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "FrmPartCategory");
            }
            DataRow headOut = svr.dataOut().head();

            UIFormVertical form = page.createForm();
            // Binding the downloaded row fills the fields with the stored values before any posted
            // values are read.
            form.setRecord(headOut);
            UIFooter footer = page.getFooter();
            footer.addButton("保存", String.format("javascript:submitForm('%s','modify')", form.getId()));
            //只读
            StringField col1 = new StringField(form, "分类编号", "code_");
            // The code is shown read-only, so an edit cannot change which category is modified.
            col1.setRequired(true).setPlaceholder("不允许为空").setShowStar(true).setReadonly(true);
            StringField col2 = new StringField(form, "分类名称", "name_");
            col2.setRequired(true).setPlaceholder("不允许为空").setShowStar(true);
            StringField col3 = new StringField(form, "流水号长度", "serial_no_length_");
            col3.setRequired(true).setPlaceholder("不允许为空").setShowStar(true).setPattern("^(10|[1-9])$");
            new StringField(form, "备注", "remark_");
            // 读取用户参数
            String submit = form.readAll();
            if (!Utils.isEmpty(submit)) {
                ServiceSign modifySvr =
                        StockServices.SvrPartCategory.modify.callLocal(this, form.current());
                if (modifySvr.isFail()) {
                    page.setMessage(modifySvr.dataOut().message());
                    return page;
                }
                page.setMessage("修改成功！");
            }
            //超链接
            UIToolbar toolbar = page.getToolBar(this);
            UISheetUrl urlSection = new UISheetUrl(toolbar);
            // The add-child link appears only for codes of at most four characters: "01" and
            // "0101" get it, while a six-character code does not.
            if (code.length() <= 4) {
                urlSection.addUrl().setName("新增子类")
                        .setSite("FrmPartCategory.append")
                        .putParam("parent_code", code);
            }

            // 提示信息
            String msg = page.getValue(buff, "msg");
            // Any buffered message is shown once and then cleared.
            if (!("".equals(msg))) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * The function id is handed to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
