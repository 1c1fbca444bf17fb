// Stand-in for the framework: marks a service whose public methods are called by name.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServiceException;

public interface IService {

    /** The call of the service without a method name; a service that answers it overrides this. */
    default DataSet execute(IHandle handle, DataSet dataIn) throws Exception {
        throw new ServiceException(String.format("服务 %s 不支持直接调用", getClass().getSimpleName()));
    }
}
