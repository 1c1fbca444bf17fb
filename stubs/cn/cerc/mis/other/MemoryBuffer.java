// Stand-in for the framework: values kept in-process between requests, under a key made of a
// buffer type and the given names.
package cn.cerc.mis.other;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryBuffer implements AutoCloseable {
    private static final Map<String, Map<String, Object>> items = new ConcurrentHashMap<>();
    private final String key;
    private final Map<String, Object> values;

    public MemoryBuffer(Enum<?> bufferType, String... keys) {
        this.key = buildKey(bufferType, keys);
        this.values = items.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    }

    /** The buffer kept under a key made before (buildKey). */
    public MemoryBuffer(String key) {
        this.key = key;
        this.values = items.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
    }

    /** The key of a value an object keeps: its class, the key and the version of the value's form. */
    public static String buildObjectKey(Class<?> clazz, String key, int version) {
        return String.join(".", "object", clazz.getName(), key, String.valueOf(version));
    }

    public static String buildKey(Enum<?> bufferType, String... keys) {
        StringBuilder sb = new StringBuilder(bufferType.name());
        for (String item : keys)
            sb.append(".").append(item);
        return sb.toString();
    }

    public static void delete(String key) {
        items.remove(key);
    }

    public static void delete(Enum<?> bufferType, String... keys) {
        delete(buildKey(bufferType, keys));
    }

    public String getKey() {
        return key;
    }

    public boolean exists(String field) {
        return values.containsKey(field);
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? "" : value.toString();
    }

    public int getInt(String field) {
        String value = getString(field);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    public boolean getBoolean(String field) {
        return "true".equals(getString(field));
    }

    /** The values as a record; what is set on it is kept in the buffer. */
    public cn.cerc.db.core.DataRow getRecord() {
        MemoryBuffer buffer = this;
        cn.cerc.db.core.DataRow row = new cn.cerc.db.core.DataRow() {
            @Override
            public cn.cerc.db.core.DataRow setValue(String field, Object value) {
                buffer.setValue(field, value);
                return super.setValue(field, value);
            }
        };
        values.forEach(row::setValue);
        return row;
    }

    public MemoryBuffer setValue(String field, Object value) {
        if (value == null)
            values.remove(field);
        else
            values.put(field, value);
        return this;
    }

    public void clear() {
        values.clear();
    }

    /** Values are kept in-process until the program stops; there is no expiry here. */
    public MemoryBuffer setExpires(long seconds) {
        return this;
    }

    @Override
    public void close() {
    }
}
