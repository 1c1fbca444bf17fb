package site.obvoro.common.scm.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The brands of the company's parts (SCMSupBrand). */
@Component
public class TAppSCMBrand implements IService {

    /** The brands in use (not disabled), by name. */
    @Description("取得品牌列表")
    public DataSet GetBrandList(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Brand_,PYCode_ from %s", "SCMSupBrand");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", false).build();
        query.add("order by Brand_");
        query.openReadonly();
        return query.setOk();
    }
}
