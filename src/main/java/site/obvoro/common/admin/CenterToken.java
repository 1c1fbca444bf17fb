package site.obvoro.common.admin;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.mis.client.IRemoteToken;

/** A call to the center, the company that keeps the data all companies share (setting center.corpNo). */
public class CenterToken implements IRemoteToken {
    private final IHandle handle;

    public CenterToken(IHandle handle) {
        this.handle = handle;
    }

    @Override
    public IHandle getHandle() {
        return handle;
    }

    @Override
    public String getCorpNo() {
        return ServerConfig.getProperty("center.corpNo", ServerConfig.getProperty("manage.book", "000000"));
    }
}
