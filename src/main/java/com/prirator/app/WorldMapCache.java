/*
 * Caches world-map bitmaps per Question, at most five for ten minutes each, and renders missing
 * ones through WorldMap.getWorldMapAsync. initWorldMapCache must run before getInstance returns
 * anything but null.
 */
package com.prirator.app;

import android.graphics.Bitmap;

import com.prirator.app.model.Question;
import com.prirator.app.worldmap.WorldMap;

public class WorldMapCache extends ApiLRUCache<Question, Bitmap> {
    public static WorldMapCache instance = null;
    private static final String TAG = "cache_worldmap";

    public static WorldMapCache getInstance() {
        return instance;
    }

    public static void initWorldMapCache() {
        if (instance == null) {
            instance = new WorldMapCache(5, 10 * 60 * 1000);
        }
    }

    private WorldMapCache(int capacity, long maxAge) {
        super(capacity, maxAge);
    }

    @Override
    protected void loadValue(final Question q, final ApiLRUCache.ObjectLoadedCallback<Bitmap> callback) {
            WorldMap.getWorldMapAsync(q, new WorldMap.OnWorldMapLoadComplete() {
                @Override
                public void run(Question question, Bitmap bitmap) {
                    // The bitmap is cached under the question WorldMap passes back before the
                    // callback runs; this path never calls callback.failed.
                    WorldMapCache.this.put(question, bitmap);
                    callback.succeeded(bitmap);
                }
            });
    }
}
