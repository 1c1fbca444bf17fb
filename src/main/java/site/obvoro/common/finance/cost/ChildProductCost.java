package site.obvoro.common.finance.cost;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The costs of a product made in house, from its BOM in force. */
public class ChildProductCost {
    private final IHandle handle;

    public ChildProductCost(IHandle handle) {
        this.handle = handle;
    }

    /** The making cost of one piece: the make unit prices (MakeUP_) of the processes of its BOM in force. */
    public double getMakeUP(String partCode) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(l2.MakeUP_) as MakeUP_ from %s b", "BOMB");
        query.add("inner join %s l2 on l2.CorpNo_=b.CorpNo_ and l2.TBNo_=b.TBNo_", "BOML2");
        query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode).eq("b.Final_", true).build();
        return query.openReadonly().getDouble("MakeUP_");
    }
}
