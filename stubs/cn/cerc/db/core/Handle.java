// Stand-in for the framework: a plain IHandle over a session.
package cn.cerc.db.core;

public class Handle implements IHandle {
    private ISession session;

    public Handle(ISession session) {
        this.session = session;
    }

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }
}
