package site.obvoro.common.admin.options.corp;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** The default salesperson (user code) of a company. */
@Component
public class OEDefaultBusiness {

    /** The value another company set for the option; empty when unset. */
    public String getOtherValue(IHandle handle, String corpNo) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Value_ from corp_options");
        query.addWhere().eq("CorpNo_", corpNo).eq("Code_", OEDefaultBusiness.class.getSimpleName()).build();
        return query.openReadonly().getString("Value_");
    }
}
