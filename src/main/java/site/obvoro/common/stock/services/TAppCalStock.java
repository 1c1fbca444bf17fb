package site.obvoro.common.stock.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/** Stock recount. */
@Component
public class TAppCalStock implements IService {

    /**
     * Counts the stock of the part PartCode_ again from the month YM (yyyyMM) on: the opening stock
     * InitStock_ with the approved documents dated from that month, those that bring the part in
     * (purchases AB, sales returns AG, production AD) added and those that take it out (purchase
     * returns BG, sales BC, material taken BA) subtracted, as the MRP detail signs them. With Excute
     * the count is saved to Stock_, and AvaiStock_ moves by the same change.
     */
    @Description("库存回算")
    public DataSet calStock(IHandle handle, DataRow headIn) throws DataValidateException {
        String partCode = headIn.getString("PartCode_");
        String ym = headIn.getString("YM");
        DataValidateException.stopRun("商品编号不允许为空！", partCode.isEmpty());
        DataValidateException.stopRun("回算年月不正确！", !ym.matches("\\d{6}"));
        String from = ym.substring(0, 4) + "-" + ym.substring(4) + "-01";
        MysqlQuery stock = new MysqlQuery(handle);
        stock.add("select * from %s", "PartStock");
        stock.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        stock.open();
        DataValidateException.stopRun(String.format("商品编号 %s 没有库存资料！", partCode), stock.eof());
        double num = stock.getDouble("InitStock_")
                + moved(handle, "TranA2B", "TranA2H", "AB", from, partCode)
                - moved(handle, "TranA2B", "TranA2H", "BG", from, partCode)
                - moved(handle, "TranB1B", "TranB1H", "BC", from, partCode)
                + moved(handle, "TranB2B", "TranB2H", "AG", from, partCode)
                + moved(handle, "TranC2B", "TranC2H", "AD", from, partCode)
                - moved(handle, "TranC2B", "TranC2H", "BA", from, partCode);
        if (headIn.getBoolean("Excute")) {
            double diff = num - stock.getDouble("Stock_");
            stock.edit();
            stock.setValue("Stock_", num);
            stock.setValue("AvaiStock_", stock.getDouble("AvaiStock_") + diff);
            stock.post();
        }
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("PartCode_", partCode).setValue("Stock_", num);
        return dataOut.setOk();
    }

    private static double moved(IHandle handle, String body, String head, String tb, String from, String partCode) {
        return TAppTaskPartStock.sum(handle, "b.Num_", body, head, partCode,
                where -> where.eq("h.TB_", tb).eq("h.Final_", 1).gte("h.TBDate_", from));
    }
}
