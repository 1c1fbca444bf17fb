/*
 * Reads the sales forecast of one part for one month, picking that month's columns from the year's
 * record, and adds to each row the salesperson's name, the forecast after adjustment, the quantity
 * still open and the stock of the part.
 */
package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.obvoro.common.cache.UserList;
import site.obvoro.common.stock.bo.GetStockTotal;

/** Sales forecasts (saleforecast): one record a salesperson, part and year, with columns per month. */
@Description("销售预测")
@Component
public class TAppSaleForecast implements IService {

    /**
     * The presale of the part PartCode_ in the month YM_ (yyyyMM), a record a salesperson: the
     * signed-in user's own, or everyone's with showOther.
     */
    @Description("查询商品的预售")
    public DataSet searchSale(IHandle handle, DataRow headIn) {
        String ym = headIn.getString("YM_");
        String partCode = headIn.getString("PartCode_");
        // YM_ must be yyyyMM with at least six characters: 202403 gives year 2024 and month 3, so
        // the columns read are CurrentMonth3_, AdjustNum3_ and OutNum3_; a shorter or non-numeric
        // value throws before any query runs.
        int month = Integer.parseInt(ym.substring(4, 6));
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select f.SalesCode_,f.PartCode_,pi.Desc_,pi.Spec_,f.CurrentMonth%d_ as CurrentNum,", month);
        query.add("f.AdjustNum%d_ as AdjustNum_,f.OutNum%d_ as OutNum_ from %s f", month, month, "saleforecast");
        query.add("left join %s pi on pi.CorpNo_=f.CorpNo_ and pi.Code_=f.PartCode_", "PartInfo");
        SqlWhere where = query.addWhere().eq("f.CorpNo_", handle.getCorpNo()).eq("f.Year_", ym.substring(0, 4))
                .eq("f.PartCode_", partCode);
        // Without showOther only the signed-in user's own forecast rows are returned.
        if (!headIn.getBoolean("showOther"))
            where.eq("f.SalesCode_", handle.getUserCode());
        where.build();
        query.add("order by f.SalesCode_");
        query.openReadonly();
        // The stock is looked up once and set the same on every row.
        double stock = GetStockTotal.getStockNum(handle, handle.getCorpNo(), partCode);
        DataSet dataOut = new DataSet();
        for (DataRow row : query) {
            dataOut.append().copyRecord(row);
            dataOut.setValue("SalesName_", UserList.getName(row.getString("SalesCode_")));
            dataOut.setValue("CurForecastNum", row.getDouble("CurrentNum") + row.getDouble("AdjustNum_"));
            // Current 100, adjustment 20 and out 30 give a forecast of 120 and 90 still open.
            dataOut.setValue("AvaiNum_", row.getDouble("CurrentNum") + row.getDouble("AdjustNum_") - row.getDouble("OutNum_"));
            dataOut.setValue("Stock_", stock);
        }
        return dataOut.setOk();
    }
}
