package site.obvoro.common.pdm.price;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The prices of the quotes in force (Final_) that a customer or supplier has, by part, newest first;
 * each line holds for the quantities from MinNum_ to MaxNum_ (0: no limit).
 */
public class QuotePrices {
    private final Map<String, List<DataRow>> items = new HashMap<>();

    /** Reads the lines of the quotes (head and body table) whose object field holds the code. */
    public QuotePrices(IHandle handle, String headTable, String bodyTable, String objField, String objCode,
            Collection<String> partCodes) {
        if (objCode == null || objCode.isEmpty() || partCodes.isEmpty())
            return;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select b.PartCode_,b.OriUP_,b.MinNum_,b.MaxNum_,h.CurrencyCode_ from %s h", headTable);
        query.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", bodyTable);
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h." + objField, objCode).eq("h.Final_", true)
                .in("b.PartCode_", partCodes).build();
        query.add("order by h.TBDate_ desc,h.TBNo_ desc,b.It_");
        query.openReadonly();
        for (DataRow row : query)
            items.computeIfAbsent(row.getString("PartCode_"), key -> new ArrayList<>()).add(row);
    }

    /** The newest price of the part for the quantity (0: any quantity); null when none. */
    public Double get(String partCode, double num) {
        return get(partCode, num, null);
    }

    /** The newest price of the part for the quantity in the currency (null: any); null when none. */
    public Double get(String partCode, double num, String currency) {
        for (DataRow row : items.getOrDefault(partCode, List.of())) {
            double max = row.getDouble("MaxNum_");
            boolean inCurrency = currency == null || currency.equals(row.getString("CurrencyCode_"));
            if (inCurrency && (num == 0 || (row.getDouble("MinNum_") <= num && (max == 0 || num <= max))))
                return row.getDouble("OriUP_");
        }
        return null;
    }
}
