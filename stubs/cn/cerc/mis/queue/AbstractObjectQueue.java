// Stand-in for the framework: a queue of typed messages; appendToLocal sends the data as JSON to
// the in-process queue, whose consumer reads it back and runs execute.
package cn.cerc.mis.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.core.Application;

public abstract class AbstractObjectQueue<T extends CustomMessageData> {

    public abstract Class<T> getClazz();

    public abstract boolean execute(IHandle handle, T entity);

    public String getTopic() {
        return getClass().getSimpleName();
    }

    public String appendToLocal(IHandle handle, T data) {
        String json = DataSet.gson().toJson(data);
        Class<?> type = getClass();
        LocalQueue.send(handle, task -> {
            @SuppressWarnings("unchecked")
            AbstractObjectQueue<T> queue = (AbstractObjectQueue<T>) Application.getBean(type);
            queue.execute(task, DataSet.gson().fromJson(json, queue.getClazz()));
        });
        return json;
    }
}
