// Stand-in for the framework: the records of an entity's table that meet some conditions.
package cn.cerc.mis.ado;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityMany<T extends CustomEntity> {
    private final IHandle handle;
    private final EntityHelper<T> helper;
    private final MysqlQuery query;

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> conditions) {
        return new EntityMany<>(handle, clazz, EntityHelper.of(clazz).open(handle, conditions));
    }

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityMany<>(handle, clazz, EntityHelper.of(clazz).open(handle, values));
    }

    private EntityMany(IHandle handle, Class<T> clazz, MysqlQuery query) {
        this.handle = handle;
        this.helper = EntityHelper.of(clazz);
        this.query = query;
    }

    public boolean isEmpty() {
        return query.size() == 0;
    }

    public int size() {
        return query.size();
    }

    public List<T> toList() {
        List<T> items = new ArrayList<>();
        for (DataRow row : query)
            items.add(helper.toEntity(row));
        return items;
    }

    /** Changes every record and writes it. */
    public EntityMany<T> updateAll(Consumer<T> action) {
        query.first();
        while (query.fetch()) {
            T entity = helper.toEntity(query.current());
            action.accept(entity);
            entity.onUpdatePost(handle);
            query.edit();
            helper.toDataRow(entity, query.current());
            query.post();
        }
        return this;
    }
}
