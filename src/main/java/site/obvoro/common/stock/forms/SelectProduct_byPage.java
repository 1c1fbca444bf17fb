/*
 * Both entry points build the same page through show, differing only in the buffer key, so each
 * keeps its own buffer values and its search form posts back to itself. The page asks
 * TAppPartStock.download for at most 500 products matching the search text, lists them with a
 * checkbox each and posts the ticked codes to the caller's target page.
 */
package site.obvoro.common.stock.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;

/**
 * The product picker that other pages send the user to: the calling page leaves in this page's
 * buffer the title (selectTitle), the page to go back to (proirPage), the page the ticked products
 * (checkBoxName) are posted to (selectTarget) and a message to show once (msg).
 */
@Component
@Scope("prototype")
public class SelectProduct_byPage extends CustomForm {

    @Override
    public IPage execute() {
        return show("SelectProduct_byPage");
    }

    public IPage selectPart() {
        return show("SelectProduct_byPage.selectPart");
    }

    private IPage show(String key) {
        UICustomPage page = new UICustomPage(this);
        // The buffer is closed by try-with-resources when show returns, after the one-time message
        // has been blanked.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), key)) {
            page.getHeader().setPageTitle(buff.getString("selectTitle"));
            page.getHeader().addLeftMenu(buff.getString("proirPage"), "返回");
            // The check-all control and the checkboxes built below share the name checkBoxName;
            // changing one means changing the other.
            page.getFooter().setCheckAllTargetId("checkBoxName");
            // submitForm('products') relies on the form id set further down.
            page.getFooter().addButton("确定", "javascript:submitForm('products')");
            page.addScriptCode(html -> html.print("trCheck();"));

            UIFormHorizontal search = page.createSearch(buff);
            search.setAction(key);
            new StringField(search, "商品查询", "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            // An empty search text is passed on as it is; the cap of 500 keeps the list short.
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(this,
                    cn.cerc.db.core.DataRow.of("SearchText_", search.current().getString("SearchText_"),
                            "isCodeOrder", true, "MaxRecord_", 500));
            // On failure the page returns with the service message and no grid, and msg stays in
            // the buffer for a later visit.
            if (svr.isFail())
                return page.setMessage(svr.message());
            DataSet dataOut = svr.dataOut();

            UIForm form = new UIForm(page.getContent());
            form.setId("products");
            form.setAction(buff.getString("selectTarget"));
            DataGrid grid = page.createGrid(form, dataOut);
            new ItField(grid);
            AbstractField select = new CustomField(grid, "选择", 2);
            // The code is HTML-escaped so quotes or angle brackets in a product code cannot break
            // the value attribute.
            select.createText((record, html) -> html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>",
                    cn.cerc.ui.core.HtmlWriter.escape(record.getString("Code_"))));
            new StringField(grid, "商品编号", "Code_", 5);
            new DescSpecField(grid, "品名规格", "Code_");
            new StringField(grid, "单位", "Unit_", 3);

            String msg = buff.getString("msg");
            if (!msg.isEmpty()) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }
}
