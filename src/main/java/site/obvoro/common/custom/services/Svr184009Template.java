/*
 * Lists the order templates of one part for the calling company. It reads UID_, PartCode_ and
 * TemplateType_ from t_184009_template where CorpNo_ is the handle's company and PartCode_ equals
 * the head's PartCode_. The query is opened read-only, and the rows are returned marked ok.
 */
package site.obvoro.common.custom.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The order templates of a part (t_184009_template; TemplateType_ 1 drip, 2 spin, else oxygen). */
@Description("订单模板")
@Component
public class Svr184009Template implements IService {

    @Description("查询商品的订单模板")
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select UID_,PartCode_,TemplateType_ from %s", "t_184009_template");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", headIn.getString("PartCode_")).build();
        query.openReadonly();
        return query.setOk();
    }
}
