/*
 * Ties a bill record to the TAppPartSupply services and loads a bill by number. The service-name
 * getters give the base record class the service to call for each action. open runs the download
 * service and copies its result into the shared dataSet.
 */
package site.obvoro.pdm.forms;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.LocalService;

import site.obvoro.common.finance.TDataSetRecord;

public class TFrmPartSupplyRecord extends TDataSetRecord {

    public TFrmPartSupplyRecord(AbstractForm owner) {
        super(owner);
    }

    @Override
    public String getAppendService() {
        return "TAppPartSupply.append";
    }

    @Override
    public String getDeleteService() {
        // Deleting uses the same modify service as editing.
        return "TAppPartSupply.modify";
    }

    @Override
    public String getModifyService() {
        return "TAppPartSupply.modify";
    }

    @Override
    public String getDownloadService() {
        return "TAppPartSupply.download";
    }

    @Override
    public String getUpdateStatusService() {
        return "TAppPartSupply.update_status";
    }

    @Override
    public DataSet open(String billNo) {
        this.tbNo = billNo;
        // A new LocalService is created on every open call, with the bill number passed in the
        // head as TBNo_.
        this.svr1 = new LocalService(owner);
        this.svr1.setService(getDownloadService());
        svr1.dataIn().head().setValue("TBNo_", tbNo);
        // A failed download stops the load with the service message instead of returning a partial
        // set.
        if (!svr1.exec())
            throw new RuntimeException(svr1.message());
        dataSet.head().copyValues(svr1.dataOut().head());
        dataSet.appendDataSet(svr1.dataOut());

        while (dataSet.fetch()) {
            // Each row's OriUP_ is written back as the double that getDouble returns, so later
            // code reads it as a number.
            dataSet.setValue("OriUP_", dataSet.getDouble("OriUP_"));
        }
        return dataSet;
    }
}
