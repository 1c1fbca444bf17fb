// Stand-in for the framework: the records of an entity's table that meet some conditions.
package cn.cerc.mis.ado;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

public class EntityMany<T extends CustomEntity> implements Iterable<T> {
    private final IHandle handle;
    private final EntityHelper<T> helper;
    private final MysqlQuery query;
    private final Object[] values;

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> conditions) {
        return new EntityMany<>(handle, clazz, EntityHelper.of(clazz).open(handle, conditions), new Object[0]);
    }

    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityMany<>(handle, clazz, EntityHelper.of(clazz).open(handle, values), values);
    }

    /** The records that the query text finds. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sqlText) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add(sqlText.text());
        sqlText.params().forEach(query.sqlText()::addParam);
        query.open();
        return new EntityMany<>(handle, clazz, query, new Object[0]);
    }

    private EntityMany(IHandle handle, Class<T> clazz, MysqlQuery query, Object[] values) {
        this.handle = handle;
        this.helper = EntityHelper.of(clazz);
        this.query = query;
        this.values = values;
    }

    public <X extends Throwable> EntityMany<T> isEmptyThrow(java.util.function.Supplier<? extends X> supplier)
            throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    /** The entity of the record at the index (from 0). */
    public T get(int index) {
        return helper.toEntity(query.records().get(index));
    }

    /** Inserts a new entity that the action fills. */
    public T insert(Consumer<T> action) {
        T entity = newEntity();
        action.accept(entity);
        return post(entity);
    }

    /** Inserts the new entities. */
    public EntityMany<T> insert(List<T> entities) {
        entities.forEach(this::post);
        return this;
    }

    /** Deletes all the records opened. */
    public EntityMany<T> deleteAll() {
        return deleteAll(toList());
    }

    /** Deletes the records of the entities. */
    public EntityMany<T> deleteAll(List<T> entities) {
        for (T entity : entities) {
            int index = query.records().indexOf(entity.row());
            if (index >= 0) {
                query.setRecNo(index + 1);
                query.delete();
            }
        }
        return this;
    }

    @Override
    public java.util.Iterator<T> iterator() {
        return toList().iterator();
    }

    public java.util.stream.Stream<T> stream() {
        return toList().stream();
    }

    public EntityMany<T> setSort(String... fields) {
        query.setSort(fields);
        return this;
    }

    public SqlQuery dataSet() {
        return query;
    }

    /** A new entity with the key values it was opened by; post writes it. */
    public T newEntity() {
        T entity = helper.newEntity();
        helper.fillKeys(handle, entity, values);
        return entity;
    }

    /** Writes the entity: an update of its record, or an insert when it has none here. */
    public T post(T entity) {
        int index = entity.row() == null ? -1 : query.records().indexOf(entity.row());
        if (index < 0) {
            helper.fillCorpNo(handle, entity);
            entity.onInsertPost(handle);
            query.append();
        } else {
            entity.onUpdatePost(handle);
            query.setRecNo(index + 1);
            query.edit();
        }
        helper.toDataRow(entity, query.current());
        query.post();
        if (query.current().has("UID_")) // the key the table gave a new record
            helper.set(entity, "UID_", query.current().getValue("UID_"));
        entity.setRow(query.current());
        return entity;
    }

    /** Deletes the records whose entity meets the condition. */
    public EntityMany<T> deleteIf(Predicate<T> predicate) {
        for (int i = query.size(); i >= 1; i--) {
            query.setRecNo(i);
            if (predicate.test(helper.toEntity(query.current())))
                query.delete();
        }
        return this;
    }

    /** The entities by the key the function gives, in the order of the records. */
    public <K> LinkedHashMap<K, T> map(Function<T, K> key) {
        LinkedHashMap<K, T> result = new LinkedHashMap<>();
        for (T entity : toList())
            result.put(key.apply(entity), entity);
        return result;
    }

    /** The number (from 1) of the entity's record here. */
    public int findRecNo(T entity) {
        return entity.findRecNo();
    }

    public boolean isPresent() {
        return query.size() > 0;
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
        for (T entity : toList()) {
            action.accept(entity);
            post(entity);
        }
        return this;
    }
}
