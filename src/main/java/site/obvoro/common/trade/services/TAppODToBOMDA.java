package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;
import site.obvoro.common.stock.bo.GetMrpNum;

/** Orders to purchases (MRP): the balance of a part. */
@Description("订单转采购")
@Component
public class TAppODToBOMDA implements IService {

    /**
     * The balance of the part PartCode_ with the figures it comes from, and the drafts not yet
     * counted: sales orders (BCNum) and material requests (BANum). None for a code of no part.
     */
    @Description("取得商品平衡量明细")
    public DataSet getBalanceNumDetail(IHandle handle, DataRow headIn) {
        String partCode = headIn.getString("PartCode_");
        DataSet dataOut = new DataSet();
        MysqlQuery part = new MysqlQuery(handle);
        part.add("select pi.Code_,ps.AvaiStock_ from %s pi", "PartInfo");
        part.add("left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartStock");
        part.addWhere().eq("pi.CorpNo_", handle.getCorpNo()).eq("pi.Code_", partCode).build();
        part.openReadonly();
        if (part.eof())
            return dataOut.setOk();
        GetMrpNum mrp = new GetMrpNum(handle);
        DataRow rs = mrp.lookup(partCode);
        dataOut.append();
        dataOut.setValue("PartCode_", partCode);
        for (String field : new String[] { "Stock_", "PurNum_", "MakeNum_", "OrdNum_", "PlanNum_" })
            dataOut.setValue(field, rs.getDouble(field));
        dataOut.setValue("AvaiStock_", part.getDouble("AvaiStock_"));
        dataOut.setValue("BalanceNum_", mrp.getBalanceNum(rs));
        dataOut.setValue("BCNum", draftNum(handle, "TranB1H", "TranB1B", "BC", partCode));
        dataOut.setValue("BANum", draftNum(handle, "TranC2H", "TranC2B", "BA", partCode));
        return dataOut.setOk();
    }

    /** The quantity of the part on the drafts (Status_ 0) of the document type. */
    private static double draftNum(IHandle handle, String head, String body, String tb, String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(b.Num_) as Num_ from %s h", head);
        query.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", body);
        query.addWhere().eq("h.CorpNo_", handle.getCorpNo()).eq("h.TB_", tb).eq("h.Status_", 0)
                .eq("b.PartCode_", partCode).build();
        query.openReadonly();
        return query.getDouble("Num_");
    }
}
