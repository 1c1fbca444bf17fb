package site.obvoro.common.pdm.bo;

import cn.cerc.db.mysql.MysqlQuery;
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
        MysqlQuery query = GridColumnsManager.open(getForm(), ownerPage);
        if (request.getParameter("opera") != null) {
            java.util.Set<String> shown = new java.util.HashSet<>();
            String[] values = request.getParameterValues("field");
            if (values != null)
                shown.addAll(java.util.List.of(values));
            query.first();
            while (query.fetch()) {
                query.edit();
                query.setValue("Visible_", shown.contains(query.getString("Field_")));
                query.post();
            }
            setMessage("表格设置已保存！");
        }
        if (query.size() == 0)
            setMessage("请先打开该页面，再设置其表格");
        UIForm form = new UIForm(getContent());
        form.setId("grid");
        form.setAction(action);
        form.addHidden("opera", "save");
        query.first();
        while (query.fetch()) {
            String field = query.getString("Field_");
            String name = query.getString("Name_");
            boolean visible = query.getBoolean("Visible_");
            new UIComponent(form) {
                @Override
                public void output(HtmlWriter html) {
                    html.println("<div class=\"field\"><label><input type=\"checkbox\" name=\"field\" value=\"%s\"%s> %s</label></div>",
                            HtmlWriter.escape(field), visible ? " checked" : "", HtmlWriter.escape(name.isEmpty() ? field : name));
                }
            };
        }
        getFooter().addButton("保存", String.format("javascript:submitForm('%s','save')", form.getId()));
    }
}
