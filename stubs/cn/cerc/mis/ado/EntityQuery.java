// Stand-in for the framework: reads of an entity's table over more than one record.
package cn.cerc.mis.ado;

import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityQuery {

    /** All the records of the handle's company, found by the key fields after the company. */
    public static <T extends CustomEntity> BatchCache<T> findBatch(IHandle handle, Class<T> clazz) {
        EntityHelper<T> helper = EntityHelper.of(clazz);
        MysqlQuery query = helper.open(handle);
        BatchCache<T> cache = new BatchCache<>();
        String[] keys = helper.keys();
        int from = helper.corpNo() && keys.length > 0 ? 1 : 0;
        for (DataRow row : query) {
            Object[] values = new Object[keys.length - from];
            for (int i = from; i < keys.length; i++)
                values[i - from] = row.getString(keys[i]);
            cache.put(BatchCache.key(values), helper.toEntity(row));
        }
        return cache;
    }

    /** The record of the handle's company with the key values, when it stands. */
    public static <T extends CustomEntity> java.util.Optional<T> findOne(IHandle handle, Class<T> clazz,
            Object... values) {
        return EntityOne.open(handle, clazz, values).getOptional();
    }

    /** The company's records that meet the conditions, to read only. */
    public static <T extends CustomEntity> DataSet findDataSet(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> conditions) {
        return EntityHelper.of(clazz).open(handle, conditions).setReadonly(true);
    }

    /** The company's records that meet the conditions. */
    public static <T extends CustomEntity> java.util.Set<T> findMany(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> conditions) {
        return new java.util.LinkedHashSet<>(EntityMany.open(handle, clazz, conditions).toList());
    }

    /** The company's records whose first key values are given (all of them when none are). */
    public static <T extends CustomEntity> java.util.Set<T> findMany(IHandle handle, Class<T> clazz, Object... values) {
        return new java.util.LinkedHashSet<>(EntityMany.open(handle, clazz, values).toList());
    }
}
