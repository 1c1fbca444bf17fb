package site.obvoro.common.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import site.obvoro.common.MongoTable;

/** The pictures of parts (Mongo partinfo: iconImage_, mainImages_), read once for the parts given. */
public class PartInfoImage {
    private final Map<String, DataRow> items = new HashMap<>();

    public PartInfoImage(IHandle handle, List<String> partCodes) {
        if (partCodes.isEmpty())
            return;
        MongoQuery query = new MongoQuery(handle);
        query.add("select * from %s", MongoTable.getPartInfo());
        query.add("where corpNo_='%s'", Utils.safeString(handle.getCorpNo()));
        query.add("and partCode_ in ('%s')", String.join("','", partCodes.stream().map(Utils::safeString).toList()));
        query.open();
        for (DataRow row : query)
            items.put(row.getString("partCode_"), row);
    }

    /** The address of the part's small picture, else of its first main picture; empty when it has none. */
    public String getPartImage(String partCode) {
        DataRow row = items.get(partCode);
        if (row == null)
            return "";
        if (row.hasValue("iconImage_"))
            return row.getString("iconImage_");
        return row.getValue("mainImages_") instanceof List<?> list && !list.isEmpty() ? list.get(0).toString() : "";
    }
}
