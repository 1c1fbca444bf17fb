// Stand-in for the framework: the Redis client of the program. The client is the real Jedis
// library's, but its values stay in-process (no Redis server is run): a map whose entries expire.
package cn.cerc.db.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

public class JedisFactory {
    /** key -> {value, the time it expires (ms), 0 for never} */
    private static final Map<String, Object[]> items = new ConcurrentHashMap<>();

    public static Jedis getJedis() {
        return new LocalJedis();
    }

    private static class LocalJedis extends Jedis {

        @Override
        public String get(String key) {
            Object[] item = items.get(key);
            if (item == null)
                return null;
            long expire = (Long) item[1];
            if (expire != 0 && expire <= System.currentTimeMillis()) {
                items.remove(key, item);
                return null;
            }
            return (String) item[0];
        }

        @Override
        public String setex(String key, long seconds, String value) {
            items.put(key, new Object[] { value, System.currentTimeMillis() + seconds * 1000 });
            return "OK";
        }

        @Override
        public void close() {
        }
    }
}
