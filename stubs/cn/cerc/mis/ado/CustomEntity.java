// Stand-in for the framework: the base of entities and of typed service input; its fields map
// to DataRow fields of the same name.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

public abstract class CustomEntity {

    /** Called before a new record is written. */
    public void onInsertPost(IHandle handle) {
    }

    /** Called before a changed record is written. */
    public void onUpdatePost(IHandle handle) {
    }

    public DataRow asDataRow() {
        return EntityHelper.of(getClass()).toDataRow(this, new DataRow());
    }
}
