package site.obvoro.common.admin.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.IService;

/** The users' access to the program's permissions (user_access), as the central server keeps them. */
@Component
public class TAppUserAccesss implements IService {

    /** The users of the company (CorpNo_) that hold the permission (ProcCode_). */
    @DataValidate(value = "CorpNo_", message = "帐套代码不允许为空")
    @DataValidate(value = "ProcCode_", message = "权限代码不允许为空")
    public DataSet getUserByAccess(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select u.Code_,u.Name_ from user_access a");
        query.add("inner join s_userinfo u on u.CorpNo_=a.CorpNo_ and u.Code_=a.UserCode_");
        query.addWhere().eq("a.CorpNo_", headIn.getString("CorpNo_")).eq("a.ProcCode_", headIn.getString("ProcCode_"))
                .build();
        query.add("order by u.Code_");
        query.openReadonly();
        return query.setOk();
    }
}
