package site.obvoro.common.admin.services;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

@Description("商品大类")
@Component
@Scope("prototype")
public class SvrPartClass implements IService {

    /** The names of the part classes of every industry (PartClass), each once, in code order. */
    public DataSet GetNameList(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Name_ from %s group by Name_ order by min(Code_)", "PartClass");
        query.openReadonly();
        return query.setOk();
    }
}
