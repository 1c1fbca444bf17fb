// Stand-in for the framework: the ordered fields of a DataSet or DataRow, with their titles.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class FieldDefs implements Iterable<String> {
    private final LinkedHashMap<String, FieldMeta> items = new LinkedHashMap<>();

    /** The field, added when it is not there yet. */
    public FieldMeta add(String field) {
        return items.computeIfAbsent(field, FieldMeta::new);
    }

    public FieldMeta get(String field) {
        return items.get(field);
    }

    public FieldDefs remove(String field) {
        items.remove(field);
        return this;
    }

    public boolean exists(String field) {
        return items.containsKey(field);
    }

    public int size() {
        return items.size();
    }

    public List<String> names() {
        return new ArrayList<>(items.keySet());
    }

    @Override
    public Iterator<String> iterator() {
        return names().iterator();
    }
}
