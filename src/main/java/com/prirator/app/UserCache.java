/*
 * Caches users by id, up to 100 entries for one minute each, and fills misses from the API.
 * loadValue answers a miss by fetching the user, caching it under the id the server returned and
 * passing it to the callback. refreshUser instead updates an existing User object in place from a
 * fresh fetch.
 */
package com.prirator.app;

import android.util.Log;

import com.prirator.app.model.User;

public class UserCache extends ApiLRUCache<Long, User> {
    public static final UserCache instance = new UserCache(100, 60 * 1000);

    public static final WhatUThinkApiClient apiClient = WhatUThinkApiClient.getInstance();

    @Override
    protected void loadValue(final Long userId, final ApiLRUCache.ObjectLoadedCallback<User> callback) {
        apiClient.getUserInfo(new WhatUThinkApiClient.OnApiTaskComplete<User>() {
            @Override
            public void run(User user, Exception e) {
                if (e != null) {
                    callback.failed(e);
                } else {
                    // A mismatch is only logged; the user is still cached under its own id and
                    // handed back.
                    if (user.getId() != userId) {
                        Log.e(TAG, "userid mismatch: " + user.getId() + " vs " + String.valueOf(userId));
                    }

                    UserCache.this.put(user.getId(), user);

                    callback.succeeded(user);
                }
            }
        }, userId);
    }

    public static UserCache getInstance() {
        return instance;
    }

    private UserCache(int capacity, long maxAge) {
        super(capacity, maxAge);
    }

    public void refreshUser(final User user) {
        synchronized(this) {
            // A key already in the inherited inFlight map makes the refresh a no-op; the lock is
            // released before the request starts.
            if (inFlight.containsKey(user.getId())) {
                return; // this user is already being loaded
            }
        }
        apiClient.getUserInfo(new WhatUThinkApiClient.OnApiTaskComplete<User>() {
            @Override
            public void run(User u, Exception e) {
                if (e != null) {
                    return; // ignore the error
                }
                if (user.getId() != u.getId()) {
                    Log.e(TAG, "userid mismatch: " + user.getId() + " vs " +  u.getId());
                }

                // Copying fields into the caller's object lets anything already holding it see the
                // new name, score and avatar, while the cache receives the freshly fetched object.
                user.setAvatar(u.getAvatar());
                user.setScore(u.getScore());
                user.setName(u.getName());

                UserCache.this.put(user.getId(), u);
            }
        }, user.getId());
    }
}
