/*
 * Keeps one StockNum row per company, month, cwCode and part, creating it on the first change and
 * adding to PlanNum_ after that; for example, changes of 5 then -2 in one month leave 3.
 */
package site.obvoro.common.stock.bo;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.core.other.UpdateBook;

/** The monthly stock totals (StockNum) of a part in a warehouse: planned quantities add to PlanNum_. */
public class StockTotalBook implements UpdateBook {

    @Override
    public void update(IHandle handle, String yearMonth, Object data) {
        // Data of any other type is ignored without error, so callers must pass MrpNumStockData.
        if (!(data instanceof MrpNumStockData item))
            return;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "StockNum");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("YM_", yearMonth).eq("CWCode_", item.getCwCode())
                .eq("PartCode_", item.getPartCode()).build();
        // Opened for writing, not read-only, because the same query then appends or edits the row.
        query.open();
        if (query.eof()) {
            query.append();
            query.setValue("CorpNo_", handle.getCorpNo());
            query.setValue("YM_", yearMonth);
            query.setValue("CWCode_", item.getCwCode());
            query.setValue("PartCode_", item.getPartCode());
            query.setValue("PlanNum_", item.getPlanNum());
        } else {
            query.edit();
            query.setValue("PlanNum_", query.getDouble("PlanNum_") + item.getPlanNum());
        }
        query.post();
    }
}
