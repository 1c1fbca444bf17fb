package site.obvoro.common.scm.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import site.obvoro.common.core.BufferType;
import site.obvoro.common.ui.CustomForm;
import site.obvoro.common.ui.UICustomPage;
import site.obvoro.common.ui.parts.UIFormHorizontal;

/**
 * The supplier picker that other pages send the user to: the calling page leaves in this page's
 * buffer the title (selectTitle), the page to go back to (proirPage) and the page the chosen
 * supplier's code goes to (selectTarget, as "code"). It lists the suppliers in use whose code or
 * name holds the search text.
 */
@Component
@Scope("prototype")
public class SelectSupInfo extends CustomForm {

    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "SelectSupInfo")) {
            page.getHeader().setPageTitle(buff.getString("selectTitle"));
            page.getHeader().addLeftMenu(buff.getString("proirPage"), "返回");
            String target = buff.getString("selectTarget");

            UIFormHorizontal search = page.createSearch(buff);
            search.setAction("SelectSupInfo");
            new StringField(search, "供应商查询", "SearchText_").setAutofocus(true);
            new ButtonField(search.getButtons(), "查询", "submit", "search");
            search.readAll();

            MysqlQuery query = new MysqlQuery(this);
            query.add("select Code_,ShortName_,Name_ from %s", "supinfo");
            SqlWhere where = query.addWhere().eq("CorpNo_", getCorpNo()).eq("Disable_", false);
            String text = search.current().getString("SearchText_").trim();
            if (!text.isEmpty())
                where.AND().like("Code_", text).or().like("ShortName_", text).or().like("Name_", text);
            where.build();
            query.add("order by Code_");
            query.setMaximum(500);
            query.openReadonly();

            DataGrid grid = page.createGrid(page.getContent(), query);
            new ItField(grid);
            new StringField(grid, "供应商代码", "Code_", 5).createUrl((record, url) -> url.setSite(target)
                    .putParam("code", record.getString("Code_")));
            new StringField(grid, "供应商简称", "ShortName_", 6);
            new StringField(grid, "供应商全称", "Name_", 10);
        }
        return page;
    }
}
