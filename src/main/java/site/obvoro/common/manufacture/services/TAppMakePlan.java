package site.obvoro.common.manufacture.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The purchase plans (MakeListB) of orders. */
@Component
public class TAppMakePlan implements IService {

    /** Deletes the plan rows of the order's part (on the order line when OrdIt_ is given) that need nothing any more. */
    public DataSet deleteMakeList(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "MakeListB");
        var where = query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("OrdNo_", headIn.getString("OrdNo_"))
                .eq("PartCode_", headIn.getString("PartCode_")).eq("NeedNum_", 0);
        if (headIn.hasValue("OrdIt_"))
            where.eq("OrdIt_", headIn.getInt("OrdIt_"));
        where.build();
        query.open();
        while (!query.eof())
            query.delete();
        return new DataSet().setOk();
    }
}
