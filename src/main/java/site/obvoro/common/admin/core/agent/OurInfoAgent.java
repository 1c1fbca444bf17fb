package site.obvoro.common.admin.core.agent;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The company's own information for its documents. */
@Component
public class OurInfoAgent {

    /** The address of the company's logo of that kind (1 the small one, 2 the one printed on reports); empty when none. */
    public String getLogo(IHandle handle, int type) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Logo_,ReportLogo_ from %s", "ourinfo");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.openReadonly();
        return query.getString(type == 2 ? "ReportLogo_" : "Logo_");
    }
}
