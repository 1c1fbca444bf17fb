// Stand-in for the framework: maps an entity class to its table (javax.persistence @Table or
// @Entity name, else the class name) and its fields to columns of the same name.
package cn.cerc.mis.ado;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Entity;
import javax.persistence.Table;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * Builds one cached reflection map per entity class, held in a concurrent map so that every later
 * call for that class reuses it. Fields are ordered from the topmost superclass below CustomEntity
 * down to the class itself, and static, transient and synthetic fields are left out. The key names
 * from EntityKey drive both the opening queries and the filling of new entities, with the company
 * number taking the first key when corpNo is set. Every value written into a field first goes
 * through convert to the field's type.
 */
public class EntityHelper<T> {
    private static final Map<Class<?>, EntityHelper<?>> items = new ConcurrentHashMap<>();
    private final Class<T> clazz;
    private final String table;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final String[] keys;
    private final boolean corpNo;

    @SuppressWarnings("unchecked")
    public static <T> EntityHelper<T> of(Class<T> clazz) {
        return (EntityHelper<T>) items.computeIfAbsent(clazz, EntityHelper::new);
    }

    private EntityHelper(Class<T> clazz) {
        this.clazz = clazz;
        Table t = clazz.getAnnotation(Table.class);
        Entity e = clazz.getAnnotation(Entity.class);
        if (t != null && !t.name().isEmpty())
            table = t.name();
        else if (e != null && !e.name().isEmpty())
            table = e.name();
        else
            table = clazz.getSimpleName();
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != CustomEntity.class && c != Object.class; c = c.getSuperclass())
            chain.add(0, c);
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())
                        || field.isSynthetic())
                    continue;
                field.setAccessible(true);
                fields.put(field.getName(), field);
            }
        }
        EntityKey key = clazz.getAnnotation(EntityKey.class);
        keys = key == null ? new String[0] : key.fields();
        corpNo = key != null && key.corpNo();
    }

    public Class<T> clazz() {
        return clazz;
    }

    public String table() {
        return table;
    }

    public Map<String, Field> fields() {
        return fields;
    }

    public String[] keys() {
        return keys;
    }

    public boolean corpNo() {
        return corpNo;
    }

    /** Opens the records of the table whose key fields equal the values (the company comes first, from the handle). */
    public MysqlQuery open(IHandle handle, Object... values) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        SqlWhere where = query.addWhere();
        int i = 0;
        if (corpNo && keys.length > 0)
            where.eq(keys[i++], handle.getCorpNo());
        for (Object value : values) {
            if (i >= keys.length)
                throw new IllegalArgumentException(clazz.getSimpleName() + ": too many key values");
            where.eq(keys[i++], value);
        }
        where.build();
        query.open();
        return query;
    }

    /** Opens the records of the table that meet the conditions (and belong to the handle's company when the key has it). */
    public MysqlQuery open(IHandle handle, java.util.function.Consumer<SqlWhere> conditions) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        SqlWhere where = query.addWhere();
        if (corpNo && keys.length > 0)
            where.eq(keys[0], handle.getCorpNo());
        conditions.accept(where.AND());
        where.build();
        query.open();
        return query;
    }

    /** Fills the key fields of a new entity: the company from the handle, then the values. */
    public void fillKeys(IHandle handle, T entity, Object... values) {
        int i = 0;
        if (corpNo && keys.length > 0)
            set(entity, keys[i++], handle.getCorpNo());
        for (Object value : values)
            set(entity, keys[i++], value);
    }

    /** A new record of the company's table takes the handle's company when it has none. */
    public void fillCorpNo(IHandle handle, Object entity) {
        if (!corpNo || keys.length == 0 || fields.get(keys[0]) == null)
            return;
        try {
            if (fields.get(keys[0]).get(entity) == null)
                set(entity, keys[0], handle.getCorpNo());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public T newEntity() {
        try {
            var constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public T toEntity(DataRow row) {
        T entity = newEntity();
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            if (row.has(entry.getKey()))
                set(entity, entry.getKey(), row.getValue(entry.getKey()));
        }
        if (entity instanceof CustomEntity item)
            item.setRow(row);
        return entity;
    }

    /** The entity of the record's values, tied to no table record. */
    public T asEntity(DataRow row) {
        T entity = toEntity(row);
        if (entity instanceof CustomEntity item)
            item.setRow(null);
        return entity;
    }

    /** The value of the entity's field. */
    public Object get(Object entity, String name) {
        Field field = fields.get(name);
        try {
            return field == null ? null : field.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public DataRow toDataRow(Object entity, DataRow row) {
        try {
            for (Map.Entry<String, Field> entry : fields.entrySet()) {
                Object value = entry.getValue().get(entity);
                if (value == null && "UID_".equalsIgnoreCase(entry.getKey()) && !row.has(entry.getKey()))
                    continue;
                if (!row.has(entry.getKey()) || !java.util.Objects.equals(value, row.getValue(entry.getKey())))
                    row.setValue(entry.getKey(), value);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return row;
    }

    public void set(Object entity, String name, Object value) {
        Field field = fields.get(name);
        if (field == null)
            return;
        try {
            field.set(entity, convert(field.getType(), value));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object convert(Class<?> type, Object value) {
        DataRow row = DataRow.of("v", value);
        if (Datetime.class.isAssignableFrom(type) && !(value instanceof Datetime))
            return value == null ? null
                    : type == FastDate.class ? new FastDate(row.getString("v")) : new Datetime(row.getString("v"));
        if (type == String.class)
            return value == null ? null : row.getString("v");
        if (type == int.class || type == Integer.class)
            return value == null && type == Integer.class ? null : row.getInt("v");
        if (type == long.class || type == Long.class)
            return value == null && type == Long.class ? null : row.getLong("v");
        if (type == double.class || type == Double.class)
            return value == null && type == Double.class ? null : row.getDouble("v");
        if (type == float.class || type == Float.class)
            return value == null && type == Float.class ? null : (float) row.getDouble("v");
        if (type == boolean.class || type == Boolean.class)
            return value == null && type == Boolean.class ? null : row.getBoolean("v");
        if (type.isEnum()) {
            if (value == null || "".equals(value))
                return null;
            if (value instanceof Number || row.getString("v").matches("\\d+"))
                return type.getEnumConstants()[row.getInt("v")];
            return Enum.valueOf((Class<Enum>) type, row.getString("v"));
        }
        return value;
    }
}
