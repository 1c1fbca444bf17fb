// Stand-in for the framework: the ordered field names of a DataSet or DataRow.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public class FieldDefs implements Iterable<String> {
    private final LinkedHashSet<String> names = new LinkedHashSet<>();

    public FieldDefs add(String field) {
        names.add(field);
        return this;
    }

    public FieldDefs remove(String field) {
        names.remove(field);
        return this;
    }

    public boolean exists(String field) {
        return names.contains(field);
    }

    public int size() {
        return names.size();
    }

    public List<String> names() {
        return new ArrayList<>(names);
    }

    @Override
    public Iterator<String> iterator() {
        return names().iterator();
    }
}
