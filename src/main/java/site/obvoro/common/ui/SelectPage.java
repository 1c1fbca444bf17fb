package site.obvoro.common.ui;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.pdm.ui.DescSpecField;
import site.obvoro.common.stock.StockServices;
import site.obvoro.common.trade.purchase.ShopRecord;
import site.obvoro.common.trade.purchase.ShoppingForm;
import site.obvoro.common.trade.purchase.ShoppingHandle;
import site.obvoro.common.ui.page.JspPageDialog;
import site.obvoro.common.ui.parts.UIFormHorizontal;

/**
 * The page that picks parts for the document being edited ("Form.modify"): it searches the parts,
 * and the ticked ones (with their quantity and whether they are given free) go to the form's
 * appendBody; the result shows on the document's page.
 */
public class SelectPage {
    private static final String[] PRICE_FIELDS = { "OutUP_", "OutUP2_", "ListUP_" };
    private final IForm form;
    private final String pageId;
    private final java.util.LinkedHashMap<String, String> menuPath = new java.util.LinkedHashMap<>();
    private String ownerPage;
    private String action;
    private boolean showBackButton;
    private boolean changeIt;
    private boolean showTabs;
    private String tb;

    public SelectPage(IForm form, String pageId) {
        this.form = form;
        this.pageId = pageId;
    }

    /** The page of the document the parts go into. */
    public String getOwnerPage() {
        return ownerPage != null ? ownerPage : pageId.substring(0, pageId.indexOf('.')) + ".modify";
    }

    public void setOwnerPage(String ownerPage) {
        this.ownerPage = ownerPage;
    }

    /** The pages shown before the document's in the header (page and caption). */
    public java.util.LinkedHashMap<String, String> getMenuPath() {
        return menuPath;
    }

    /** The page the search and the picks post to; the selection page itself when unset. */
    public void setAction(String action) {
        this.action = action;
    }

    /** A button back to the document beside the pick button. */
    public void setShowBackButton(boolean showBackButton) {
        this.showBackButton = showBackButton;
    }

    /** The picked lines are numbered after the document's lines (the form renumbers them). */
    public void setChangeIt(boolean changeIt) {
        this.changeIt = changeIt;
    }

    public boolean isChangeIt() {
        return changeIt;
    }

    /** The search offers its tabs (all parts, the parts in stock). */
    public void setShowTabs(boolean showTabs) {
        this.showTabs = showTabs;
    }

    /** The type of the document the parts go into; it goes with the search as TB_. */
    public void setTb(String tb) {
        this.tb = tb;
    }

    public IPage execute() {
        return exec();
    }

    /** The page; the head values (name and value pairs) go with the search, PriceType_ picks the price shown. */
    public IPage exec(Object... params) {
        UICustomPage page = new UICustomPage(form);
        menuPath.forEach((site, caption) -> page.getHeader().addLeftMenu(site, caption));
        page.getHeader().addLeftMenu(getOwnerPage(), "返回单据");
        page.getHeader().setPageTitle("选择商品");
        var request = form.getRequest();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), pageId)) {
            if ("append".equals(request.getParameter("opera")))
                append(page, request.getParameterValues("chkPartCode"));
            DataRow headIn = new DataRow();
            for (int i = 0; i + 1 < params.length; i += 2)
                headIn.setValue(params[i].toString(), params[i + 1]);
            int priceType = headIn.getInt("PriceType_");
            String priceField = PRICE_FIELDS[priceType >= 0 && priceType < PRICE_FIELDS.length ? priceType : 0];

            UIFormHorizontal search = page.createSearch(buff);
            search.setAction(action != null ? action : pageId);
            new StringField(search, "商品搜索", "SearchText_").setAutofocus(true);
            search.readAll();
            headIn.copyValues(search.current());
            headIn.setValue("MaxRecord_", 100);
            if (tb != null)
                headIn.setValue("TB_", tb);
            ServiceSign svr = StockServices.TAppPartStock.download.callLocal(form, headIn);
            if (svr.isFail()) {
                page.setMessage(svr.message());
                return page;
            }
            DataSet dataOut = svr.dataOut();
            UIForm select = new UIForm(page.getContent());
            select.setId("select");
            select.setAction(action != null ? action : pageId);
            DataGrid grid = page.createGrid(select, dataOut);
            new CustomField(grid, "选择", 2).createText((record, html) -> html.print(
                    "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s\"/>", HtmlWriter.escape(record.getString("Code_"))));
            new StringField(grid, "商品编号", "Code_", 6);
            new DescSpecField(grid, "品名规格", "Code_");
            new StringField(grid, "单位", "Unit_", 3);
            new DoubleField(grid, "单价", priceField, 4);
            new DoubleField(grid, "库存", "Stock_", 4);
            new CustomField(grid, "数量", 4).createText((record, html) -> html.print(
                    "<input type=\"text\" name=\"num_%s\" value=\"1\" style=\"width:4em\">", HtmlWriter.escape(record.getString("Code_"))));
            new CustomField(grid, "赠品", 2).createText((record, html) -> html.print(
                    "<input type=\"checkbox\" name=\"spare_%s\" value=\"1\">", HtmlWriter.escape(record.getString("Code_"))));
            page.getFooter().addButton("加入单据", "javascript:submitForm('select','append')");
            if (showBackButton)
                page.getFooter().addButton("返回", getOwnerPage());
        }
        return page;
    }

    private void append(UICustomPage page, String[] codes) {
        if (codes == null || codes.length == 0) {
            page.setMessage("请先选择商品");
            return;
        }
        var request = form.getRequest();
        List<ShopRecord> items = new ArrayList<>();
        for (String code : codes) {
            String num = request.getParameter("num_" + code);
            double qty;
            try {
                qty = num == null || num.isBlank() ? 1 : Double.parseDouble(num);
            } catch (NumberFormatException e) {
                page.setMessage("数量格式不正确");
                return;
            }
            items.add(new ShopRecord(code, qty,
                    request.getParameter("spare_" + code) != null));
        }
        ShoppingHandle sh = new ShoppingHandle();
        ((ShoppingForm) form).appendBody(new JspPageDialog(form), sh, items);
        page.setMessage(sh.getMessage());
    }
}
