// Stand-in for the host platform: the shared cache, kept in memory; entries lapse after their time-out.
package kd.bos.cache.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class RedisSessionlessCache {
    private record Entry(String value, long expiresAt) {}

    private static final Map<String, Entry> STORE = new ConcurrentHashMap<>();
    private final String region;

    public RedisSessionlessCache(String region) {
        this.region = region == null ? "" : region + ":";
    }

    public void put(String key, String value, int timeout, TimeUnit unit) {
        STORE.put(region + key, new Entry(value, System.currentTimeMillis() + unit.toMillis(timeout)));
    }

    public String get(String key) {
        Entry entry = STORE.get(region + key);
        if (entry != null && entry.expiresAt() <= System.currentTimeMillis()) {
            STORE.remove(region + key, entry);
            entry = null;
        }
        return entry == null ? null : entry.value();
    }

    public void remove(String key) {
        STORE.remove(region + key);
    }

    /** For the host's part: empties the cache. */
    public static void clear() {
        STORE.clear();
    }
}
