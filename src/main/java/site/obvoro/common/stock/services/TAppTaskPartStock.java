package site.obvoro.common.stock.services;

import java.util.function.Consumer;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IService;

/** Queued stock tasks. */
@Component
public class TAppTaskPartStock implements IService {

    /**
     * Counts again the open quantities (MRP) that PartStock keeps of the part PartCode_ from the
     * documents in force: orders still to ship (OrdNum_), purchases still to come in (PurNum_),
     * work still to make (MakeNum_) and material still to take (PlanNum_).
     */
    @Description("重算商品MRP数量")
    public DataSet calMrpNum(IHandle handle, DataRow headIn) throws DataValidateException {
        String partCode = headIn.getString("PartCode_");
        DataValidateException.stopRun("商品编号不允许为空！", partCode.isEmpty());
        MysqlQuery stock = new MysqlQuery(handle);
        stock.add("select * from %s", "PartStock");
        stock.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        stock.open();
        DataValidateException.stopRun(String.format("商品编号 %s 没有库存资料！", partCode), stock.eof());
        stock.edit();
        stock.setValue("OrdNum_", sum(handle, "b.Num_-b.OutNum_", "OrdB", "OrdH", partCode,
                where -> where.raw("h.TB_='OD' and h.Final_=1 and b.Finish_=0 and b.MRPDisable_=0")));
        stock.setValue("MakeNum_", sum(handle, "b.MakeNum_-b.InNum_", "OrdB", "OrdH", partCode,
                where -> where.raw("h.Final_=1 and b.MKFinish_=0 and b.MakeNum_>0")));
        stock.setValue("PurNum_", sum(handle, "b.Num_-b.InNum_", "PurB", "PurH", partCode,
                where -> where.raw("h.Final_=1 and b.Finish_=0")));
        MysqlQuery plan = new MysqlQuery(handle);
        plan.add("select sum(NeedNum_-TakeNum_) as Num_ from %s", "MakeListB");
        plan.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).eq("Finish_", 0).build();
        stock.setValue("PlanNum_", plan.openReadonly().getDouble("Num_"));
        stock.post();
        return new DataSet().setOk();
    }

    /** The sum of num over the lines (b) of the part in the documents (h) that the filter keeps. */
    static double sum(IHandle handle, String num, String body, String head, String partCode, Consumer<SqlWhere> filter) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select sum(%s) as Num_ from %s b", num, body);
        query.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", head);
        SqlWhere where = query.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.PartCode_", partCode);
        filter.accept(where);
        where.build();
        return query.openReadonly().getDouble("Num_");
    }
}
