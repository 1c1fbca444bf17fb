package site.obvoro.common.core.other;

import cn.cerc.db.core.IHandle;

/** A book that the update manager writes its data into, for the book month. */
public interface UpdateBook {

    void update(IHandle handle, String yearMonth, Object data);
}
