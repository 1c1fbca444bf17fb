package site.obvoro.common.stock.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * The stock balance of parts for buying: stock, safety stock (WarnNum_), to ship (OrdNum_) and to
 * receive (PurNum_), the balance (BalanceNum_ = stock + to receive - to ship), the quantity to buy
 * (DANum_, what the balance lacks of the safety stock) and the purchase price (GoodUP_).
 */
@Component
public class TAppStockBalance implements IService {

    /** The part (PartCode_), or the subitems of a model (Marque_, Classify_), with their main supplier (SupCode_ given, or the part's). */
    @Description("查询库存平衡")
    public DataSet Search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select pi.*,pi.BoxUnit_ as Unit1_,pi.BoxNum_ as Rate1_,pi.InUP_ as GoodUP_,s.ShortName_ as SupName_,");
        query.add("ifnull(ps.Stock_,0) as Stock_,ifnull(ps.OrdNum_,0) as OrdNum_,ifnull(ps.PurNum_,0) as PurNum_");
        query.add("from %s pi left join %s ps on ps.CorpNo_=pi.CorpNo_ and ps.Code_=pi.Code_", "PartInfo", "PartStock");
        query.add("left join %s s on s.CorpNo_=pi.CorpNo_ and s.Code_=pi.SupCode_", "supinfo");
        SqlWhere where = query.addWhere().eq("pi.CorpNo_", handle.getCorpNo());
        if (headIn.hasValue("PartCode_"))
            where.eq("pi.Code_", headIn.getString("PartCode_"));
        if (headIn.hasValue("Marque_"))
            where.eq("pi.Marque_", headIn.getString("Marque_"));
        if (headIn.hasValue("Classify_"))
            where.eq("pi.Classify_", headIn.getInt("Classify_"));
        where.build();
        query.add("order by pi.Code_");
        query.openReadonly();
        for (DataRow row : query) {
            double balance = row.getDouble("Stock_") + row.getDouble("PurNum_") - row.getDouble("OrdNum_");
            row.setValue("BalanceNum_", balance);
            row.setValue("DANum_", Math.max(0, row.getDouble("WarnNum_") - balance));
            if (headIn.hasValue("SupCode_") && !row.hasValue("SupCode_"))
                row.setValue("SupCode_", headIn.getString("SupCode_"));
        }
        return query.setOk();
    }
}
