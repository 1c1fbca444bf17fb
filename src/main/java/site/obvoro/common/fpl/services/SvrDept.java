package site.obvoro.common.fpl.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The fleets of a logistics company: its departments in use. */
@Component
public class SvrDept implements IService {

    /** The departments in use, or the one of Code_; SearchText_ narrows by code or name. */
    public DataSet download(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select Code_,Name_,Assignee_,Remark_ from dept");
        SqlWhere where = query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Disable_", false);
        if (headIn.hasValue("Code_"))
            where.eq("Code_", headIn.getString("Code_"));
        if (headIn.hasValue("SearchText_")) {
            SqlWhere text = where.AND();
            text.like("Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("Name_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        query.add("order by Code_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
