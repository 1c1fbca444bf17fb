// Stand-in for the framework: one record of an entity's table, found by its key values.
package cn.cerc.mis.ado;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Each instance holds one open MysqlQuery, built from key values, conditions or query text, and
 * answers from that query's current row. get turns the row into an entity once and keeps it until
 * delete clears it. All writes go through the same query: insert appends a row, while update and
 * post edit the current one. Each write fills the row from the entity after its onInsertPost or
 * onUpdatePost hook, then posts.
 */
public class EntityOne<T extends CustomEntity> {
    private final IHandle handle;
    private final EntityHelper<T> helper;
    private final Object[] values;
    private final MysqlQuery query;
    private T entity; // the entity handed out, which update changes

    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Object... values) {
        return new EntityOne<>(handle, clazz, values);
    }

    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz,
            Consumer<SqlWhere> conditions) {
        return new EntityOne<>(handle, clazz, EntityHelper.of(clazz).open(handle, conditions));
    }

    /** The record that the query text finds. */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, SqlText sqlText) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add(sqlText.toString());
        sqlText.params().forEach(query.sqlText()::addParam);
        query.open();
        return new EntityOne<>(handle, clazz, query);
    }

    private EntityOne(IHandle handle, Class<T> clazz, Object... values) {
        this.handle = handle;
        this.helper = EntityHelper.of(clazz);
        this.values = values;
        this.query = helper.open(handle, values);
    }

    private EntityOne(IHandle handle, Class<T> clazz, MysqlQuery query) {
        this.handle = handle;
        this.helper = EntityHelper.of(clazz);
        this.values = new Object[0];
        this.query = query;
    }

    public boolean isPresent() {
        return query.size() > 0;
    }

    public boolean isEmpty() {
        return query.size() == 0;
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    public T get() {
        if (entity == null && isPresent())
            entity = helper.toEntity(query.current());
        return entity;
    }

    public <X extends Throwable> T getElseThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return get();
    }

    public Optional<T> getOptional() {
        return Optional.ofNullable(get());
    }

    /** Inserts a record with the key values when none stands; gives the record that stands then. */
    public T orElseInsert(Consumer<T> action) {
        if (isPresent())
            return get();
        T entity = helper.newEntity();
        helper.fillKeys(handle, entity, values);
        action.accept(entity);
        return insert(entity);
    }

    private T insert(T entity) {
        helper.fillCorpNo(handle, entity);
        entity.onInsertPost(handle);
        query.append();
        helper.toDataRow(entity, query.current());
        query.post();
        return helper.toEntity(query.current());
    }

    /** Changes the record that stands and writes it; with none, nothing is done. */
    public EntityOne<T> update(Consumer<T> action) {
        if (isEmpty())
            return this;
        T entity = get();
        action.accept(entity);
        entity.onUpdatePost(handle);
        query.edit();
        helper.toDataRow(entity, query.current());
        query.post();
        return this;
    }

    public EntityOne<T> delete() {
        if (isPresent())
            query.delete();
        entity = null;
        return this;
    }

    /** Writes the changed entity back to its record; an entity of no record is inserted. */
    public EntityOne<T> post(T entity) {
        if (entity.row() == null) {
            insert(entity);
            return this;
        }
        if (isEmpty())
            return this;
        entity.onUpdatePost(handle);
        query.edit();
        helper.toDataRow(entity, query.current());
        query.post();
        return this;
    }

    public DataRow current() {
        return query.current();
    }

    public DataSet dataSet() {
        return query;
    }

    public IHandle getHandle() {
        return handle;
    }
}
