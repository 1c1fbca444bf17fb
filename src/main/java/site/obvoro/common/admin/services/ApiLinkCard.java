package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/**
 * The links between companies that the center keeps (link_card): one card a supplier (SupCode_)
 * and a customer (CusCode_), with the code each gives the other in its books (DownCusCode_ in the
 * supplier's, UpSupCode_ in the customer's), whether it is a red card, and whether it is checked
 * (agreed by the company that did not apply for it, ApplyCorp_).
 */
@Description("互联卡")
@Component
public class ApiLinkCard implements IService {

    /** The suppliers a customer company (CusCorpNo_) is linked to; Check_ asks for checked cards only. */
    @Description("取得上游供应商互联资料")
    public DataSet getLinkInfo(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "link_card");
        SqlWhere where = query.addWhere().eq("CusCode_", headIn.getString("CusCorpNo_"));
        if (headIn.getBoolean("Check_"))
            where.eq("Check_", true);
        where.build();
        query.add("order by SupCode_");
        query.openReadonly();
        return query.setOk();
    }

    /** The checked red cards of a supplier company (SupCode_), of one customer company when CusCode_ is given. */
    @Description("取得下游红卡互联资料")
    public DataSet getRedLinkCard(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "link_card");
        SqlWhere where = query.addWhere().eq("SupCode_", headIn.getString("SupCode_")).eq("Red_", true)
                .eq("Check_", true);
        if (headIn.hasValue("CusCode_"))
            where.eq("CusCode_", headIn.getString("CusCode_"));
        where.build();
        query.add("order by CusCode_");
        query.openReadonly();
        return query.setOk();
    }

    /** The checked cards, red and green, of a supplier company (SupCode_). */
    @Description("取得下游互联资料")
    public DataSet getGreenAndRedLink(IHandle handle, DataRow headIn) {
        return checkedCards(handle, "SupCode_", headIn.getString("SupCode_"), "CusCode_");
    }

    /** The checked cards of a customer company (CusCode_): its suppliers. */
    @Description("取得上游互联资料")
    public DataSet getLinkByCusCode(IHandle handle, DataRow headIn) {
        return checkedCards(handle, "CusCode_", headIn.getString("CusCode_"), "SupCode_");
    }

    private static DataSet checkedCards(IHandle handle, String field, String corpNo, String order) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "link_card");
        query.addWhere().eq(field, corpNo).eq("Check_", true).build();
        query.add("order by %s", order);
        query.openReadonly();
        return query.setOk();
    }
}
