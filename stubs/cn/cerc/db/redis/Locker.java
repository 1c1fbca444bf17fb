// Stand-in for the framework: a named lock, held in-process, that one caller at a time gets.
package cn.cerc.db.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class Locker implements AutoCloseable {
    private static final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();
    private final String key;
    private boolean held;
    private String message = "";

    public Locker(String group, String key) {
        this.key = group + "." + key;
    }

    /** Waits up to the time (ms) for the lock; the flag tells others what it is held for. */
    public boolean requestLock(String flag, int timeout) {
        ReentrantLock lock = locks.computeIfAbsent(key, k -> new ReentrantLock());
        try {
            held = lock.tryLock(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!held)
            message = String.format("%s 正在处理中，请稍后再试", flag);
        return held;
    }

    public String message() {
        return message;
    }

    @Override
    public void close() {
        if (held)
            locks.get(key).unlock();
        held = false;
    }
}
