package com.xiaomi.mitv.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Response cache of {@link com.xiaomi.mitv.net.NetExecutor}, keyed by request text and bounded in
 * bytes (least recently used entries go first).
 */
public class HttpCache {

    public static class CacheEntry {
        public byte[] data;
        public long expiry;

        public boolean isExpired() {
            return System.currentTimeMillis() > expiry;
        }
    }

    private final int maxBytes;
    private int bytes;
    private Map<String, CacheEntry> entries;

    HttpCache(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    public synchronized void initialize() {
        if (entries == null) {
            entries = new LinkedHashMap<String, CacheEntry>(16, 0.75f, true);
        }
    }

    public synchronized CacheEntry get(String key) {
        return entries == null ? null : entries.get(key);
    }

    public synchronized void put(String key, CacheEntry entry) {
        if (entries == null || entry == null || entry.data == null) {
            return;
        }
        remove(key);
        entries.put(key, entry);
        bytes += entry.data.length;
        while (bytes > maxBytes && !entries.isEmpty()) {
            remove(entries.keySet().iterator().next());
        }
    }

    public synchronized void remove(String key) {
        CacheEntry old = entries == null ? null : entries.remove(key);
        if (old != null) {
            bytes -= old.data.length;
        }
    }
}
