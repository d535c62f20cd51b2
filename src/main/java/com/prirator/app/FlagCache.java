/*
 * Keeps country flag bitmaps in a shared in-memory cache that is backed by PNG files under the
 * given directory. Flags missing from both are fetched from the API. initFlagsCache must run
 * before getInstance returns anything but null. On a cache miss, loadValue tries the file first;
 * when no readable file exists it asks the API client, then puts the fetched flag in memory,
 * writes it to disk and passes it to the callback. loadFlagFromFile and saveFlagToFile build the
 * same path, cacheDir/flags/<country>.png, so a saved flag is found on the next read.
 */
package com.prirator.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FlagCache extends ApiLRUCache<String, Bitmap> {
    private static final String TAG = "cache_flags";
    public static FlagCache instance = null;
    public static final WhatUThinkApiClient apiClient = WhatUThinkApiClient.getInstance();
    private File cacheDir;

    public static FlagCache getInstance() {
        return instance;
    }

    public static void initFlagsCache(File cacheDir) {
        if (instance == null) {
            // Holds 150 flags, each valid for ten minutes (10 * 60 * 1000 ms); later calls keep
            // the first instance and its directory.
            instance = new FlagCache(150, 10 * 60 * 1000, cacheDir);
        }
    }

    private FlagCache(int capacity, long maxAge, File cacheDir) {
        super(capacity, maxAge);
        this.cacheDir = cacheDir;
    }

    @Override
    protected void loadValue(final String country, final ApiLRUCache.ObjectLoadedCallback<Bitmap> callback) {
        try {
            // A file hit goes straight to the callback. An undecodable file counts as missing, so
            // the flag is loaded from the API again.
            callback.succeeded(loadFlagFromFile(country));
        } catch (FileNotFoundException e) {
            apiClient.getFlag(new WhatUThinkApiClient.OnApiTaskComplete<Bitmap>() {
                @Override
                public void run(Bitmap bitmap, Exception e) {
                    if (e != null) {
                        callback.failed(e);
                    } else {
                        // The flag is cached and saved before the callback runs, so a get made
                        // from inside the callback already finds it.
                        FlagCache.this.put(country, bitmap);
                        // A failed write is only logged, so the caller still receives the bitmap.
                        trySaveFlagToFile(bitmap, country);
                        callback.succeeded(bitmap);
                    }
                }
            }, country);
        }
    }

    // can throw FileNotFoundException
    public Bitmap loadFlagFromFile(String country) throws FileNotFoundException {
        File file = new File(cacheDir, "flags/" + country +".png");
        if (!file.exists()) {
            throw new FileNotFoundException("flag file does not exist: " + file.getAbsolutePath());
        }

        // decodeFile yields null for a file it cannot read or decode.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            throw new FileNotFoundException("flag file cannot be decoded: " + file.getAbsolutePath());
        }
        Log.d(TAG, "read flag file for: " + country + " (" + file.getAbsolutePath()  + ")");
        return bitmap;
    }

    public void trySaveFlagToFile(Bitmap bitmap, String country) {
        try {
            saveFlagToFile(bitmap, country);
        } catch (IOException e) {
            Log.w(TAG, "cannot save flag file: " + e.getMessage());
        }
    }

    // can throw IOException
    public void saveFlagToFile(Bitmap bitmap, String country) throws IOException {
        try {
            File file = new File(cacheDir, "flags/" + country + ".png");
            // Creates the flags subdirectory on the first write; if that fails, opening the stream
            // throws FileNotFoundException, which is logged and rethrown.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            Log.d(TAG, "saved flag file for: " + country + " (" + file.getAbsolutePath() + ")");
        } catch (FileNotFoundException e) {
            Log.i(TAG, "flag file not found for " + country + ": " + e.getMessage());
            throw e;
        } catch(NullPointerException e) {
            Log.i(TAG, "null flag for " + country + ": " + e.getMessage());
        }
    }

}
