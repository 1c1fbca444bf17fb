package site.obvoro.common.finance;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

/**
 * A document of a form kept as one data set (its head and lines): open downloads it, append and
 * modify send it to the services the subclass names and take back what they saved. A failed call
 * leaves its message in getMessage.
 */
public abstract class TDataSetRecord implements AutoCloseable {
    protected final AbstractForm owner;
    protected String tbNo;
    protected LocalService svr1;
    public DataSet dataSet = new DataSet();
    private String message = "";

    public TDataSetRecord(AbstractForm owner) {
        this.owner = owner;
    }

    public abstract String getAppendService();

    public abstract String getDeleteService();

    public abstract String getModifyService();

    public abstract String getDownloadService();

    public abstract String getUpdateStatusService();

    /** Downloads the document into the data set. */
    public abstract DataSet open(String tbNo);

    /** Saves a new document; on success the data set holds what was saved (its new number too). */
    public boolean append() {
        return post(getAppendService());
    }

    /** Saves the document with its lines as they stand in the data set. */
    public boolean modify() {
        return post(getModifyService());
    }

    private boolean post(String service) {
        svr1 = new LocalService(owner, service);
        svr1.dataIn().head().copyValues(dataSet.head());
        svr1.dataIn().appendDataSet(dataSet);
        if (!svr1.exec()) {
            message = svr1.message();
            return false;
        }
        DataSet saved = new DataSet();
        saved.head().copyValues(svr1.dataOut().head());
        saved.appendDataSet(svr1.dataOut());
        dataSet = saved;
        tbNo = saved.head().getString("TBNo_");
        return true;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void close() {
        svr1 = null;
    }
}
