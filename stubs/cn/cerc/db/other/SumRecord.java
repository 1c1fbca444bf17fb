// Stand-in for the framework: the totals of some fields over the records of a DataSet.
package cn.cerc.db.other;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Utils;

public class SumRecord {
    private final DataSet dataSet;
    private final Map<String, Double> totals = new LinkedHashMap<>();

    public SumRecord(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public SumRecord addField(String... fields) {
        for (String field : fields)
            totals.put(field, 0d);
        return this;
    }

    public SumRecord run() {
        totals.replaceAll((field, total) -> 0d);
        for (DataRow row : dataSet)
            totals.replaceAll((field, total) -> total + row.getDouble(field));
        return this;
    }

    /** The total of the field. */
    public double getDouble(String field) {
        return totals.getOrDefault(field, 0d);
    }

    /** The total of the field, rounded as Utils.roundTo does with the scale (-2: two decimals). */
    public double getDouble(String field, int scale) {
        return Utils.roundTo(totals.getOrDefault(field, 0d), scale);
    }
}
