package site.obvoro.common.csm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The sales quotes a cloud warehouse (the company called) pushed to the companies of its customers. */
@Component
@Scope("prototype")
public class SvrTranCC implements IService {

    /** The pushes of the quote ccNo that the warehouse keeps; none when it keeps no such quote. */
    public DataSet checkCsmCCNo(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select cus_corp_no_,cc_no_ from %s", "t_csm_tran_cc");
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("cc_no_", headIn.getString("ccNo")).build();
        query.openReadonly();
        return query.setOk();
    }
}
