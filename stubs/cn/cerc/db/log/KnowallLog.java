// Stand-in for the framework: extra data written with a log line.
package cn.cerc.db.log;

import java.util.Arrays;

public class KnowallLog {
    private final Object[] data;

    private KnowallLog(Object[] data) {
        this.data = data;
    }

    public static KnowallLog of(Object... data) {
        return new KnowallLog(data);
    }

    @Override
    public String toString() {
        return Arrays.toString(data);
    }
}
