// Stand-in for the workflow engine's audit records (a service of its own that is not rebuilt here):
// the engine of this program keeps no audit records, so a document's record is empty.
package site.obvoro.common.trade.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.IService;

@Component
@Scope("prototype")
public class SvrMyWorkFlow implements IService {

    /** The audit records of the document (TBNo_) in the head: none are kept here, so the head is empty. */
    public DataSet download(IHandle handle, DataRow headIn) {
        return new DataSet().setState(1);
    }

    /** Gives the user's audit (IsAgree_, CheckRemark_) of a step (TBNo_, It_ of the body); no step waits here for one. */
    public DataSet check(IHandle handle, cn.cerc.db.core.DataSet dataIn) {
        return new DataSet().setMessage(String.format("单据 %s 没有等待您签核的记录", dataIn.getString("TBNo_")));
    }

    /** The audit record of the document (TBNo_) as text, lines split by "<br>". */
    public DataSet getAuditRecord(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("result", "");
        return dataOut.setState(1);
    }
}
