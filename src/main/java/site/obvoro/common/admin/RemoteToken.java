package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.IRemoteToken;

/** A call to the services of another company, run as that company. */
public class RemoteToken implements IRemoteToken {
    private final IHandle handle;
    private final String corpNo;

    public RemoteToken(IHandle handle, String corpNo) {
        this.handle = handle;
        this.corpNo = corpNo;
    }

    @Override
    public IHandle getHandle() {
        return handle;
    }

    @Override
    public String getCorpNo() {
        return corpNo;
    }
}
