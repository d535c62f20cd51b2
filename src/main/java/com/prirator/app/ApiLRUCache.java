/*
 * Loads values asynchronously into an age- and size-limited cache and merges concurrent misses for
 * the same key into one load. A hit answers the caller's callback at once. On a miss, the first
 * caller puts a callback list under the key in inFlight and starts loadValue, while later callers
 * for that key only join the list. When the loader answers, the list is removed under the cache's
 * monitor and each waiting callback gets the same value or exception; a success is also stored
 * with put.
 */
package com.prirator.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class ApiLRUCache<K, T> extends LRUCache<K,T> {

    public interface ObjectLoadedCallback<T> {
        void succeeded(T value);
        void failed(Exception e);
    }

    protected abstract void loadValue(K key, ObjectLoadedCallback<T> callback);

    protected ApiLRUCache(int capacity, long maxAge) {
        super(capacity, maxAge);
    }

    /**
     * Keys with a load in progress, mapped to the callbacks waiting on them; read and written only
     * inside synchronized blocks on this cache.
     */
    protected HashMap<K, List<ObjectLoadedCallback>> inFlight = new HashMap<>();

    public void getObject(final K key, final ObjectLoadedCallback<T> callback) {
        T value = get(key);
        if (value != null) {
            callback.succeeded(value);
        } else {
            boolean isInFlight = false;
            synchronized (ApiLRUCache.this) {
                if (inFlight.containsKey(key)) {
                    inFlight.get(key).add(callback);
                    isInFlight = true;
                } else {
                    List<ObjectLoadedCallback> callbackList = new ArrayList<>();
                    callbackList.add(callback);
                    inFlight.put(key, callbackList);
                }
            }
            if (isInFlight) {
                return;
            }

            // Called outside the lock, so other keys can be looked up and queued while this load
            // runs.
            loadValue(key, new ObjectLoadedCallback<T>() {
                private List<ObjectLoadedCallback> getCallbacks() {
                    synchronized (ApiLRUCache.this) {
                        return inFlight.remove(key);
                    }
                }

                public void succeeded(T value) {
                    // Stored before any callback runs, so a callback that calls getObject again
                    // for this key gets a cache hit instead of starting a new load.
                    put(key, value);
                    for (ObjectLoadedCallback callback : getCallbacks()) {
                        callback.succeeded(value);
                    }
                }

                public void failed(Exception e) {
                    for (ObjectLoadedCallback callback : getCallbacks()) {
                        callback.failed(e);
                    }
                }
            });
        }
    }

}
