package site.obvoro.common.crm.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The customers (cusinfo) of a company, as other companies ask for them. */
@Description("客户资料")
@Component
public class ApiCusInfo implements IService {

    /** The salesperson (SalesCode_) this company gave the customer company CusCorpNo_. */
    @Description("取得客户的业务员")
    public DataSet getCusSalesCode(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,SalesCode_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("VineCorp_", headIn.getString("CusCorpNo_")).build();
        query.openReadonly();
        return query.setOk();
    }

    /** How the company prices its parts for the customer company CusCorpNo_: OutUPLevel_ and Discount_ of its customer record. */
    @Description("取得客户的取价方式")
    public DataSet getOutUpLevelByCorpNo(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,OutUPLevel_,Discount_ from %s", "cusinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("VineCorp_", headIn.getString("CusCorpNo_")).build();
        query.openReadonly();
        return query.setOk();
    }
}
