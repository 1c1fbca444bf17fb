package site.obvoro.common.csm.services;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

/** The purchase quotes (CD) a cloud warehouse pushed to the companies it serves (csm_tran_cd). */
@Component
public class SvrTranCD implements IService {

    /** The pushes of the quote cdNo that this warehouse company made; none when it made none. */
    @Description("检查云仓推送的采购报价单")
    public DataSet checkCsmCDNo(IHandle handle, DataRow headIn) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "csm_tran_cd");
        query.addWhere().eq("csm_corp_no_", handle.getCorpNo()).eq("cd_no_", headIn.getString("cdNo")).build();
        query.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(query);
        return dataOut.setOk();
    }
}
