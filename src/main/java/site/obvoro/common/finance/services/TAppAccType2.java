package site.obvoro.common.finance.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.obvoro.common.finance.core.AccCodeNotFindException;

/** The accounts of the chart of accounts (AccType2). */
@Component
@Scope("prototype")
public class TAppAccType2 extends CustomService {

    /** Deletes the account of Code_; false, and nothing deleted, when accounts stand below it. */
    public boolean Delete() throws AccCodeNotFindException {
        String code = dataIn().head().getString("Code_");
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from AccType2");
        query.addWhere().eq("CorpNo_", getCorpNo()).like("Code_", code, SqlWhere.LinkOptionEnum.Right).build();
        query.open();
        if (!query.locate("Code_", code))
            throw new AccCodeNotFindException(code);
        if (query.size() > 1)
            return false;
        query.delete();
        return true;
    }
}
