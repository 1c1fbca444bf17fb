// Stand-in for the framework: values kept under a key between requests; in-process, the same
// store as MemoryBuffer.
package cn.cerc.db.redis;

import cn.cerc.mis.other.MemoryBuffer;

public class RedisRecord {
    private final MemoryBuffer buffer;

    public RedisRecord(String key) {
        this.buffer = new MemoryBuffer(key);
    }

    public String getString(String field) {
        return buffer.getString(field);
    }

    public RedisRecord setValue(String field, Object value) {
        buffer.setValue(field, value);
        return this;
    }
}
