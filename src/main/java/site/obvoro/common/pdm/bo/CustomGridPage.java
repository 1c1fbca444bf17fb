/*
 * Shows one user's grid columns for a page as tick boxes and saves the choices when the form is
 * posted back. Callers set ownerPage and action before call(). call() reads the columns
 * GridColumnsManager keeps for this user and page. When the request carries opera, it writes each
 * column's visible_ from the ticked field values, then draws the boxes. A save and the rendering
 * of its result therefore happen in one request.
 */
package site.obvoro.common.pdm.bo;

import java.util.List;

import org.bson.Document;

import cn.cerc.mis.core.IForm;
import cn.cerc.ui.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.vcl.UIForm;
import site.obvoro.common.ui.UICustomPage;

/**
 * 表格自定义: the columns of the grid of a page, each with a box the user ticks to show it. The
 * columns are those the page recorded the last time the user opened it (GridColumnsManager).
 */
public class CustomGridPage extends UICustomPage {
    private String ownerPage;
    private String action;

    public CustomGridPage(IForm form) {
        super(form);
        getHeader().setPageTitle("表格自定义");
    }

    public CustomGridPage addMenuPath(String url, String caption) {
        getHeader().addLeftMenu(url, caption);
        return this;
    }

    public CustomGridPage setOwnerPage(String ownerPage) {
        this.ownerPage = ownerPage;
        return this;
    }

    public CustomGridPage setAction(String action) {
        this.action = action;
        return this;
    }

    /** Saves the ticked columns when the form is posted, then lists the columns. */
    public void call() {
        var request = getForm().getRequest();
        List<Document> columns = GridColumnsManager.columns(getForm(), ownerPage);
        // opera is the hidden input this same form adds, so its presence marks a post-back. An
        // unticked box sends no field value, so its column is saved as hidden.
        if (request.getParameter("opera") != null) {
            String[] values = request.getParameterValues("field");
            List<String> shown = values == null ? List.of() : List.of(values);
            for (Document column : columns) {
                // The document in the list is updated as well, so the boxes drawn below show the
                // saved state without reading Mongo again.
                column.put("visible_", shown.contains(column.getString("field_")));
                GridColumnsManager.setVisible(getForm(), ownerPage, column.getString("field_"), column.getBoolean("visible_"));
            }
            setMessage("表格设置已保存！");
        }
        // The list is empty until the owner page has recorded its columns for this user through
        // GridColumnsManager.loadFromMongo.
        if (columns.isEmpty())
            setMessage("请先打开该页面，再设置其表格");
        UIForm form = new UIForm(getContent());
        form.setId("grid");
        form.setAction(action);
        form.addHidden("opera", "save");
        for (Document column : columns) {
            String field = column.getString("field_");
            String name = column.getString("name_");
            boolean visible = column.getBoolean("visible_");
            // Each column becomes one anonymous component that prints a labelled checkbox. The
            // label falls back to the field when the name is null or empty.
            new UIComponent(form) {
                @Override
                public void output(HtmlWriter html) {
                    html.println("<div class=\"field\"><label><input type=\"checkbox\" name=\"field\" value=\"%s\"%s> %s</label></div>",
                            HtmlWriter.escape(field), visible ? " checked" : "", HtmlWriter.escape(name == null || name.isEmpty() ? field : name));
                }
            };
        }
        getFooter().addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));
    }
}
