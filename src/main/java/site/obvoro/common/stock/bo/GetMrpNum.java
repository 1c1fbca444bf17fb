package site.obvoro.common.stock.bo;

import java.util.HashMap;
import java.util.Map;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * The MRP figures of parts: the stock and the open quantities kept on PartStock (to come in:
 * PurNum_, MakeNum_; to go out: OrdNum_, PlanNum_), the safety stocks of PartInfo, and the presale
 * still to ship (ForecastNum_) of the months the part counts (ForecastCountMonth_ after this one).
 */
public class GetMrpNum {
    private final IHandle handle;
    private final Map<String, DataRow> items = new HashMap<>();

    public GetMrpNum(IHandle handle) {
        this.handle = handle;
    }

    public void prepare(String... partCodes) {
        for (String partCode : partCodes)
            lookup(partCode);
    }

    /** The figures of the part; all 0 for a part with no stock record. */
    public DataRow lookup(String partCode) {
        DataRow row = items.get(partCode);
        if (row != null)
            return row;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.WarnNum_,pi.MaxStock_,pi.ForecastCountMRP_,pi.ForecastCountMonth_,");
        query.add("ps.Stock_,ps.PurNum_,ps.MakeNum_,ps.OrdNum_,ps.PlanNum_ from %s pi", "PartInfo");
        query.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        query.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).eq("pi.Code_", partCode).build();
        query.openReadonly();
        row = new DataRow();
        for (String field : new String[] { "Stock_", "PurNum_", "MakeNum_", "OrdNum_", "PlanNum_", "WarnNum_",
                "MaxStock_" })
            row.setValue(field, query.getDouble(field));
        row.setValue("ForecastCountMRP_", query.getBoolean("ForecastCountMRP_"));
        row.setValue("ForecastNum_", query.getBoolean("ForecastCountMRP_")
                ? forecastNum(partCode, query.getInt("ForecastCountMonth_")) : 0);
        items.put(partCode, row);
        return row;
    }

    /** Presale still to ship: presale plus lent minus shipped, from this month on for the months counted. */
    private double forecastNum(String partCode, int months) {
        Datetime now = new Datetime();
        int year = now.get(Datetime.DateType.Year);
        int month = now.get(Datetime.DateType.Month);
        double total = 0;
        for (int i = 0; i <= months; i++) {
            int y = year + (month - 1 + i) / 12;
            int m = (month - 1 + i) % 12 + 1;
            MysqlQuery query = new MysqlQuery(handle);
            query.add("select sum(CurrentMonth%d_+AdjustNum%d_-OutNum%d_) as Num_ from %s", m, m, m, "saleforecast");
            query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Year_", String.valueOf(y)).eq("PartCode_", partCode)
                    .build();
            query.openReadonly();
            total += query.getDouble("Num_");
        }
        return total;
    }

    /** (stock + to come in) - (lowest safety stock + to go out + presale when counted). */
    public double getBalanceNum(DataRow rs) {
        double supply = rs.getDouble("PurNum_") + rs.getDouble("MakeNum_");
        double demand = rs.getDouble("OrdNum_") + rs.getDouble("PlanNum_");
        if (rs.getBoolean("ForecastCountMRP_"))
            demand += rs.getDouble("ForecastNum_");
        return rs.getDouble("Stock_") + supply - (rs.getDouble("WarnNum_") + demand);
    }

    /** What to buy to bring a short balance back to 0: the shortage, else nothing. */
    public double getReqNum(DataRow rs) {
        double balance = getBalanceNum(rs);
        return balance < 0 ? -balance : 0;
    }
}
