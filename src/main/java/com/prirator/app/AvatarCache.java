/*
 * Process-wide avatar bitmap cache keyed by the avatar string, holding up to 100 entries with a
 * maxAge of 10 * 60 * 1000 = 600000. Misses are fetched with the API client's getAvatar, and its
 * (result, exception) reply is mapped onto failed when an exception is present and onto succeeded
 * otherwise.
 */
package com.prirator.app;

import android.graphics.Bitmap;

public class AvatarCache extends ApiLRUCache<String, Bitmap> {

    public static final AvatarCache instance = new AvatarCache(100, 10 * 60 * 1000);
    public static final WhatUThinkApiClient apiClient = WhatUThinkApiClient.getInstance();

    @Override
    protected void loadValue(String avatar, final ObjectLoadedCallback<Bitmap> callback) {
        apiClient.getAvatar(new WhatUThinkApiClient.OnApiTaskComplete<Bitmap>() {
            public void run(Bitmap result, Exception e) {
                if (e != null) {
                    callback.failed(e);
                } else {
                    callback.succeeded(result);
                }
            }
        }, avatar);
    }

    public static AvatarCache getInstance() {
        return instance;
    }

    /**
     * Private, so the static instance returned by getInstance is the only AvatarCache.
     */
    private AvatarCache(int capacity, long maxAge) {
        super(capacity, maxAge);
    }

}
