package site.obvoro.common.admin.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

/** The users of a company (CorpNo_ of the head) by department, as the central server keeps them. */
@Component
public class ApiUserInfo implements IService {

    /** The users who stand in the department itself (DeptCode_). */
    @DataValidate(value = "CorpNo_", message = "帐套代码不允许为空")
    public DataSet searchDept(IHandle handle, DataRow headIn) {
        MysqlQuery query = users(handle);
        query.addWhere().eq("CorpNo_", headIn.getString("CorpNo_")).eq("DeptCode_", headIn.getString("DeptCode_"))
                .build();
        return open(query);
    }

    /** The staff of the department and of those below it; SearchText_ narrows by code or name. */
    @DataValidate(value = "CorpNo_", message = "帐套代码不允许为空")
    public DataSet searchStaff(IHandle handle, DataRow headIn) {
        MysqlQuery query = users(handle);
        SqlWhere where = query.addWhere().eq("CorpNo_", headIn.getString("CorpNo_"))
                .like("DeptCode_", headIn.getString("DeptCode_"), SqlWhere.LinkOptionEnum.Right);
        if (headIn.hasValue("SearchText_")) {
            SqlWhere text = where.AND();
            text.like("Code_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All).or()
                    .like("Name_", headIn.getString("SearchText_"), SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        return open(query);
    }

    /** The caller's subordinates: the users of the department and of those below it, but the caller. */
    @DataValidate(value = "CorpNo_", message = "帐套代码不允许为空")
    public DataSet searchAllDept(IHandle handle, DataRow headIn) {
        MysqlQuery query = users(handle);
        query.addWhere().eq("CorpNo_", headIn.getString("CorpNo_"))
                .like("DeptCode_", headIn.getString("DeptCode_"), SqlWhere.LinkOptionEnum.Right)
                .neq("Code_", handle.getUserCode()).build();
        return open(query);
    }

    private MysqlQuery users(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,Code_,Name_,DeptCode_,Mobile_ from s_userinfo");
        return query;
    }

    private DataSet open(MysqlQuery query) {
        query.add("order by DeptCode_,Code_");
        query.openReadonly();
        return new DataSet().appendDataSet(query).setOk();
    }
}
