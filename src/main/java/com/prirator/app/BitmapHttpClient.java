/*
 * Downloads an image from url[0] on a background thread, decodes it with BitmapFactory and reports
 * (bitmap, exception) to the callback on the UI thread. Only an IOException is recorded. A stream
 * that BitmapFactory cannot decode gives a null bitmap with a null exception, so callers must
 * check the bitmap as well as the error.
 */
package com.prirator.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapHttpClient extends AsyncTask<String, Void, Bitmap> {

    interface OnHttpTaskComplete {
        void run(Bitmap bitmap, Exception e);
    }

    public BitmapHttpClient(OnHttpTaskComplete callback) {
        this.callback = callback;
        this.exception = null;
    }

    private OnHttpTaskComplete callback;
    /**
     * Stays null unless opening or reading the stream threw an IOException.
     */
    private Exception exception;

    @Override
    protected Bitmap doInBackground(String... url) {
        Bitmap result = null;

        Log.i("http", "getting url: " + url[0]);

        try {
            InputStream in = new URL(url[0]).openStream();
            result = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            exception = e;
            return result;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        callback.run(result, exception);
    }
}
