// Stand-in for the framework: what forms and services hand on to the code they call.
package cn.cerc.db.core;

public interface IHandle {

    ISession getSession();

    void setSession(ISession session);

    default String getCorpNo() {
        return getSession().getCorpNo();
    }

    default String getUserCode() {
        return getSession().getUserCode();
    }
}
