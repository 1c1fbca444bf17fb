// Stand-in for the framework: where a remote service call goes, and as which company.
package cn.cerc.mis.client;

import cn.cerc.db.core.IHandle;

public interface IRemoteToken {

    IHandle getHandle();

    /** The company the call runs as. */
    String getCorpNo();
}
