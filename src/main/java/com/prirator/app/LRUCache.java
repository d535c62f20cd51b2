/*
 * Fixed-capacity map cache whose entries expire maxAge milliseconds after their put, with put and
 * get synchronized on the instance. A put that pushes the size above capacity drops the entry
 * inserted longest ago. Expired entries are removed only when get meets them.
 */
package com.prirator.app;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K,T> {
    public static final String TAG="lrucache";

    static class Value<T> {
        T value;
        long timestamp;
        Value(T value, long timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }
    }

    public static int DEFAULT_CAPACITY = 100;
    public static long DEFAULT_MAX_AGE_MILLIS = 60 * 60 * 1000; // one hour

    LinkedHashMap<K, Value<T>> data;
    int capacity;
    long maxAge;

    public LRUCache() {
        this(DEFAULT_CAPACITY, DEFAULT_MAX_AGE_MILLIS);
    }

    public LRUCache(int capacity, long maxAge) {
        this.capacity = capacity;
        this.maxAge = maxAge;

        // The map keeps insertion order, not access order, so get does not protect an entry from
        // eviction.
        this.data = new LinkedHashMap<K, Value<T>>(capacity) {
            @Override
            public boolean removeEldestEntry(Map.Entry eldest) {
                return size() > LRUCache.this.capacity;
            }
        };
    }

    public synchronized void put(K key, T value) {
        Log.v(TAG, "put: " + key);

        // Removing first moves the key to the end of the insertion order, so an updated entry is
        // evicted last.
        data.remove(key); // update timestamp
        data.put(key, new Value<T>(value, System.currentTimeMillis()));
    }

    public synchronized T get(K key) {
        Log.v(TAG, "get: " + key);

        Value<T> val = data.get(key);
        if (val != null) {
            // The age check is strict: with maxAge 60000, an entry read exactly 60000 ms after its
            // put is treated as expired.
            if (System.currentTimeMillis() - val.timestamp < maxAge) {
                Log.v(TAG, "get succeeded!");
                return val.value;
            } else {
                data.remove(key);
                Log.v(TAG, "removed expired entry: " + key);
            }
        }
        Log.v(TAG, "get failed!");
        return null;
    }
}
