// Stand-in for the framework: the base of entities and of typed service input; its fields map
// to DataRow fields of the same name.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

public abstract class CustomEntity {
    private transient DataRow row;

    /** The record this entity was read from or written to. */
    void setRow(DataRow row) {
        this.row = row;
    }

    DataRow row() {
        return row;
    }

    /** The record this entity writes back to (its home). */
    public DataRow getEntityHome() {
        return row;
    }

    /** Gives this entity the home of another: post() then writes to that record. */
    public void setEntityHome(DataRow row) {
        this.row = row;
    }

    /** Gives this entity the record an EntityOne holds: post() then writes to that record. */
    public void setEntityHome(EntityOne<?> home) {
        this.row = home.current();
    }

    /** The number (from 1) of this entity's record in the set it was read from; 0 when none. */
    public int findRecNo() {
        if (row == null || row.dataSet() == null)
            return 0;
        return row.dataSet().records().indexOf(row) + 1;
    }

    /**
     * Ties the entity to the place it is written through (an EntityOne or EntityMany): to the record
     * there of its UID_, when one stands; else it is a new record of that place.
     */
    public void setEntityHome(Object home) {
        cn.cerc.db.core.DataSet dataSet = home instanceof EntityOne<?> one ? one.dataSet()
                : home instanceof EntityMany<?> many ? many.dataSet() : null;
        Object uid = EntityHelper.of(getClass()).get(this, "UID_");
        row = null;
        if (dataSet == null || uid == null)
            return;
        for (DataRow item : dataSet.records())
            if (String.valueOf(uid).equals(item.getString("UID_")))
                row = item;
    }

    /** Writes this entity back to the record it was read from. */
    public void post() {
        if (row == null || !(row.dataSet() instanceof cn.cerc.db.mysql.MysqlQuery query))
            throw new IllegalStateException(getClass().getSimpleName() + ": no record to write to");
        onUpdatePost(query.getHandle());
        query.setRecNo(query.records().indexOf(row) + 1);
        query.edit();
        EntityHelper.of(getClass()).toDataRow(this, row);
        query.post();
    }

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
