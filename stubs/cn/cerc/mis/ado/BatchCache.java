// Stand-in for the framework: the records of an entity's table, read once and found by key.
package cn.cerc.mis.ado;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class BatchCache<T> {
    private final Map<String, T> items = new HashMap<>();

    void put(String key, T entity) {
        items.put(key, entity);
    }

    static String key(Object... keys) {
        StringBuilder sb = new StringBuilder();
        for (Object key : keys)
            sb.append(sb.length() == 0 ? "" : "`").append(key);
        return sb.toString();
    }

    public Optional<T> get(Object... keys) {
        return Optional.ofNullable(items.get(key(keys)));
    }

    /** The value that the function reads from the record of the keys; the keys themselves when none stands. */
    public String getOrDefault(Function<T, String> function, Object... keys) {
        T entity = items.get(key(keys));
        return entity == null ? key(keys) : function.apply(entity);
    }
}
