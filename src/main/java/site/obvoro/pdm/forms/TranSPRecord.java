/*
 * Loads and saves the document rows for one bill number through local service calls made for the
 * owning form. open fetches the data set and keeps it, and save sends that same set back. open
 * must therefore run first, or save has no data set to read.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import site.obvoro.common.pdm.PdmServices;

public class TranSPRecord {

    private DataSet dataSet = null;
    private AbstractForm owner = null;
    private String message;

    public TranSPRecord(AbstractForm owner) {
        super();
        this.owner = owner;
    }

    public DataSet open(String tbNo) {
        LocalService svr = new LocalService(owner);
        svr.setSign(PdmServices.TAppTranSP.Download);
        svr.dataIn().head().setValue("TBNo_", tbNo);
        // If the download fails, the service message is thrown as a RuntimeException and the
        // stored data set is left as it was.
        if (!svr.exec())
            throw new RuntimeException(svr.message());
        this.dataSet = svr.dataOut();
        return dataSet;
    }

    /**
     * 保存数据集
     *
     * @param resetIt 是否重排行号
     */
    public boolean save(boolean resetIt) {
        LocalService svr = new LocalService(owner, "TAppTranSP.Modify");
        svr.dataIn().head().copyValues(dataSet.head());
        // Copies every row after the head. With resetIt, It_ is rewritten from each row's record
        // number so the line numbers run in row order.
        for (dataSet.first(); dataSet.fetch(); ) {
            svr.dataIn().append();
            svr.dataIn().copyRecord(dataSet.current());
            if (resetIt) {
                svr.dataIn().setValue("It_", dataSet.recNo());
            }
        }
        boolean result = svr.exec();
        if (!result) {
            // The message is only written on failure, so after a later successful save it still
            // holds the last failure.
            setMessage(svr.message());
        }
        return result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public DataSet dataSet() {
        return dataSet;
    }

}
