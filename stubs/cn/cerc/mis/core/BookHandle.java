// Stand-in for the framework: a handle of the same user on the book (company) of another corp.
package cn.cerc.mis.core;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;

public class BookHandle extends Handle {

    public BookHandle(IHandle handle, String corpNo) {
        super(session(handle.getSession(), corpNo));
    }

    private static ISession session(ISession owner, String corpNo) {
        return new AppSession(corpNo, owner.getUserCode(), owner.getUserName());
    }
}
