// Stand-in for the framework: the handle a background task runs with, as the signed-in user of
// the settings, or as the given company and user.
package cn.cerc.mis.queue;

import cn.cerc.db.core.Handle;
import cn.cerc.mis.core.AppSession;

public class TaskHandle extends Handle implements AutoCloseable {

    public TaskHandle() {
        super(AppSession.signIn(null));
    }

    public TaskHandle(String corpNo, String userCode, String userName) {
        super(new AppSession(corpNo, userCode, userName));
    }

    @Override
    public void close() {
        getSession().close();
    }
}
