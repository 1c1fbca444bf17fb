/*
 * Collects one field change of a document line through its setters and writes it as one new
 * TBChangeLog row. Saving stamps the row with the caller's company and user and the current time,
 * and stores the values as text.
 */
package site.obvoro.common.trade;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/** A change made to a field of a document line, kept in the table TBChangeLog. */
public class TBChangeLog {
    private String tb;
    private String tbNo;
    private int it;
    private String log;
    private String field;
    private String fieldName;
    private Object oldValue;
    private Object newValue;

    public void setTb(String tb) {
        this.tb = tb;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public void setIt(int it) {
        this.it = it;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setOldValue(Object oldValue) {
        this.oldValue = oldValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public void save(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", "TBChangeLog");
        // A maximum of zero rows opens the table only to set up its columns for the append, with
        // no existing log rows loaded.
        query.setMaximum(0);
        query.open();
        query.append();
        query.setValue("CorpNo_", handle.getCorpNo());
        query.setValue("TB_", tb);
        query.setValue("TBNo_", tbNo);
        query.setValue("It_", it);
        query.setValue("Log_", log);
        query.setValue("Field_", field);
        query.setValue("FieldName_", fieldName);
        // A null old or new value is stored as an empty string; any other value is stored through
        // toString, so a Double 2.5 is stored as "2.5".
        query.setValue("OldValue_", oldValue == null ? "" : oldValue.toString());
        query.setValue("NewValue_", newValue == null ? "" : newValue.toString());
        query.setValue("AppUser_", handle.getUserCode());
        query.setValue("AppDate_", new Datetime());
        query.post();
    }
}
