/*
 * Reads its title, back page and target from the buffer and shows a search box. It then lists up
 * to 500 of the company's customers whose Disable_ is false, ordered by code, each with a 选择 link
 * that carries its Code_ to the target page. The calling page must fill the buffer first.
 */
package site.obvoro.common.crm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;

/**
 * The customer picker that other pages send the user to: the calling page leaves in this page's
 * buffer the title (selectTitle), the page to go back to (proirPage) and the page the chosen
 * customer is sent to as "code" (selectTarget).
 */
@Component
@Scope("prototype")
public class SelectCusInfo extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        // The buffer key SelectCusInfo is per user, so two callers for the same user share one
        // title, back page and target, and the last one written wins.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectCusInfo")) {
            page.getHeader().setPageTitle(buff.getString("selectTitle"));
            page.getHeader().addLeftMenu(buff.getString("proirPage"), "返回");

            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("SelectCusInfo");
            new StringField(search, "客户查询", "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            // readAll has to run before current() below, because the search text is read from the
            // form's current row.
            search.readAll();

            MysqlQuery query = new MysqlQuery(this);
            query.add("select Code_,ShortName_,Name_ from %s", "cusinfo");
            SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo()).eq("Disable_", false);
            String text = search.current().getString("SearchText_");
            // An empty search adds no condition, so every customer in use is listed; otherwise a
            // row is kept when its code, short name or full name matches the text.
            if (!text.isEmpty())
                where.AND().like("Code_", text, SqlWhere.LinkOptionEnum.All).or()
                        .like("ShortName_", text, SqlWhere.LinkOptionEnum.All).or()
                        .like("Name_", text, SqlWhere.LinkOptionEnum.All);
            where.build();
            query.add("order by Code_");
            // The cap of 500 rows stops a broad or empty search from loading the whole customer
            // table.
            query.setMaximum(500);
            query.openReadonly();

            String target = buff.getString("selectTarget");
            DataGrid grid = page.createGrid(page.getContent(), query);
            new ItField(grid);
            new StringField(grid, "客户代码", "Code_", 4);
            new StringField(grid, "客户简称", "ShortName_", 6);
            new StringField(grid, "客户全称", "Name_", 10);
            OperaField opera = new OperaField(grid);
            opera.setShortName("");
            opera.setValue("选择");
            // target was read into a local before the grid, so each row's link points there, with
            // code set to that row's Code_.
            opera.createUrl((record, url) -> url.setSite(target).putParam("code", record.getString("Code_")));
        }
        return page;
    }
}
