package site.obvoro.common.pdm.bo;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

/**
 * The columns each user shows in the grid of a page (表格自定义), kept in grid_columns: one row a
 * column of the user's page, in the grid's order, shown or not.
 */
public class GridColumnsManager {
    private final IHandle handle;
    private final DataGrid grid;

    public GridColumnsManager(IHandle handle, DataGrid grid) {
        this.handle = handle;
        this.grid = grid;
    }

    /** The key of a column: its title, or its field when it has none. */
    static String key(AbstractField field) {
        return field.getName() == null || field.getName().isEmpty() ? field.getField() : field.getName();
    }

    /** The user's columns of the page, in their order. */
    static MysqlQuery open(IHandle handle, String page) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from grid_columns");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).eq("Page_", page)
                .build();
        query.add("order by It_");
        return query.open();
    }

    /**
     * Shows the grid's columns as the user chose for the page. A column the user has no choice for
     * yet is recorded, shown, unless it is one of the optional ones and they start hidden.
     */
    public void loadFromMongo(String page, List<AbstractField> optional, boolean hideOptional) {
        MysqlQuery query = open(handle, page);
        int it = query.size();
        for (UIComponent child : grid) {
            if (!(child instanceof AbstractField field))
                continue;
            if (!query.locate("Field_", key(field))) {
                query.append();
                query.setValue("CorpNo_", handle.getCorpNo());
                query.setValue("UserCode_", handle.getUserCode());
                query.setValue("Page_", page);
                query.setValue("Field_", key(field));
                query.setValue("Name_", field.getName());
                query.setValue("Visible_", !(hideOptional && optional.contains(field)));
                query.setValue("It_", ++it);
                query.post();
            }
            field.setHidden(field.isHidden() || !query.getBoolean("Visible_"));
        }
    }
}
