package site.obvoro.common.manufacture;

import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** Upkeep of the production data of parts. */
public class ManufactureTools {

    /**
     * Keeps the BOM level (BomLevel_ of PartInfo) of the products above the materials they are made
     * of: a product stands at least one level over the highest-placed of its materials.
     */
    public static void updateBomLevel(IHandle handle, List<String> materials, List<String> products) {
        if (materials.isEmpty() || products.isEmpty())
            return;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(BomLevel_) as Level_ from %s", "PartInfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", materials).build();
        int level = query.openReadonly().getInt("Level_") + 1;
        MysqlQuery parts = new MysqlQuery(handle);
        parts.add("select * from %s", "PartInfo");
        parts.addWhere().eq("CorpNo_", handle.getCorpNo()).in("Code_", products).lt("BomLevel_", level).build();
        parts.open();
        for (parts.first(); !parts.eof(); parts.next()) {
            parts.edit();
            parts.setValue("BomLevel_", level);
            parts.post();
        }
    }
}
