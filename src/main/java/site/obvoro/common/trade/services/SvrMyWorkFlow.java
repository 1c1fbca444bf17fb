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

    /** The audit record of the document (TBNo_) as text, lines split by "<br>". */
    public DataSet getAuditRecord(IHandle handle, DataRow headIn) {
        DataSet dataOut = new DataSet();
        dataOut.head().setValue("result", "");
        return dataOut.setState(1);
    }
}
