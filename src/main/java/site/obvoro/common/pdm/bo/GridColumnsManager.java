package site.obvoro.common.pdm.bo;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.model.Updates;

/**
 * The columns each user shows in the grid of a page (表格自定义), kept in the Mongo collection
 * gridColumns: one document a column of the user's page (field_, name_, visible_), in the grid's
 * order (it_).
 */
public class GridColumnsManager {
    private final IHandle handle;
    private final DataGrid grid;

    public GridColumnsManager(IHandle handle, DataGrid grid) {
        this.handle = handle;
        this.grid = grid;
    }

    private static MongoCollection<Document> collection() {
        return MongoConfig.database().getCollection("gridColumns");
    }

    private static Bson page(IHandle handle, String page) {
        return Filters.and(Filters.eq("corpNo_", handle.getCorpNo()), Filters.eq("userCode_", handle.getUserCode()),
                Filters.eq("page_", page));
    }

    /** The key of a column: its title, or its field when it has none. */
    private static String key(AbstractField field) {
        return field.getName() == null || field.getName().isEmpty() ? field.getField() : field.getName();
    }

    /** The user's columns of the page, in their order. */
    static List<Document> columns(IHandle handle, String page) {
        return collection().find(page(handle, page)).sort(Sorts.ascending("it_")).into(new ArrayList<>());
    }

    /** Shows the column (field_) of the user's page or not. */
    static void setVisible(IHandle handle, String page, String field, boolean visible) {
        collection().updateOne(Filters.and(page(handle, page), Filters.eq("field_", field)), Updates.set("visible_", visible));
    }

    /**
     * Shows the grid's columns as the user chose for the page. A column the user has no choice for
     * yet is recorded, shown, unless it is one of the optional ones (null: none) and they start hidden.
     */
    public void loadFromMongo(String page, List<AbstractField> optional, boolean hideOptional) {
        List<Document> columns = columns(handle, page);
        for (UIComponent child : grid) {
            if (!(child instanceof AbstractField field))
                continue;
            Document column = columns.stream().filter(item -> key(field).equals(item.getString("field_"))).findFirst()
                    .orElse(null);
            if (column == null) {
                column = new Document("corpNo_", handle.getCorpNo()).append("userCode_", handle.getUserCode())
                        .append("page_", page).append("field_", key(field)).append("name_", field.getName())
                        .append("visible_", !(hideOptional && optional != null && optional.contains(field))).append("it_", columns.size() + 1);
                collection().insertOne(column);
                columns.add(column);
            }
            field.setHidden(field.isHidden() || !column.getBoolean("visible_"));
        }
    }
}
