// Stand-in for the framework: a service that reads dataIn and fills dataOut; one instance a call.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

public abstract class CustomService implements IService, IHandle {
    protected final SystemTable systemTable = new SystemTable();
    private ISession session;
    private DataSet dataIn = new DataSet();
    private DataSet dataOut = new DataSet();

    public DataSet dataIn() {
        return dataIn;
    }

    public void setDataIn(DataSet dataIn) {
        this.dataIn = dataIn;
    }

    public DataSet dataOut() {
        return dataOut;
    }

    public void setDataOut(DataSet dataOut) {
        this.dataOut = dataOut;
    }

    /** Works as part of the owner's call: on its session, and with its dataIn and dataOut when shared. */
    public void init(CustomService owner, boolean shareData) {
        setSession(owner.getSession());
        if (shareData) {
            dataIn = owner.dataIn();
            dataOut = owner.dataOut();
        }
    }

    /** Fails the call with the message. */
    public boolean fail(String message) {
        dataOut.setError().setMessage(message);
        return false;
    }

    /** The message the call gives back. */
    public void setMessage(String message) {
        dataOut.setMessage(message);
    }

    /** The call went well. */
    public IStatus success() {
        return new IStatus() {
            @Override
            public int getState() {
                return 1;
            }

            @Override
            public String getMessage() {
                return null;
            }
        };
    }

    /** The statement finds at least one record. */
    public boolean DBExists(String sql) {
        cn.cerc.db.mysql.MysqlQuery query = new cn.cerc.db.mysql.MysqlQuery(this);
        query.add(sql);
        query.setMaximum(1);
        return !query.openReadonly().eof();
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    /** The JSON a call of the service answers with. */
    public String getJSON(DataSet dataOut) {
        return dataOut.json();
    }
}
