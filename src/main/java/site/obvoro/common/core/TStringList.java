package site.obvoro.common.core;

import java.util.ArrayList;
import java.util.List;

/** A list of strings in the order they were added. */
public class TStringList {
    private final List<String> items = new ArrayList<>();

    public void add(String value) {
        items.add(value);
    }

    public int count() {
        return items.size();
    }

    /** The string at the place (from 0). */
    public String Strings(int index) {
        return items.get(index);
    }

    /** The place (from 0) of the value, or -1. */
    public int indexOf(String value) {
        return items.indexOf(value);
    }
}
