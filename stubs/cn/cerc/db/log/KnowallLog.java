// Stand-in for the framework: extra data written with a log line.
package cn.cerc.db.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KnowallLog {
    private final List<Object> data;

    private KnowallLog(Object[] data) {
        this.data = new ArrayList<>(Arrays.asList(data));
    }

    public static KnowallLog of(Object... data) {
        return new KnowallLog(data);
    }

    public KnowallLog add(Object item) {
        data.add(item);
        return this;
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
