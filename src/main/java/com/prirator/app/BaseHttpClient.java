/*
 * Runs one HTTP GET on a background thread and hands a parsed result and any error to a callback
 * on the UI thread. doInBackground fetches url[0]. A 200 response body is read into a string and
 * passed to the subclass's processHttpResponse, while any other status closes the body and records
 * an IOException with the reason phrase. Errors are stored in exception instead of thrown, and
 * onPostExecute passes (result, exception), so a failed request arrives as a null result with the
 * exception.
 */
package com.prirator.app;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class BaseHttpClient<T> extends AsyncTask<String, Void, T> {

    private OnHttpTaskComplete<T> callback;
    /**
     * Set only on the worker thread when a step fails and read in onPostExecute; it stays null on
     * success.
     */
    private Exception exception;

    interface OnHttpTaskComplete<T> {
        void run(T item, Exception e);
    }

    public BaseHttpClient(OnHttpTaskComplete<T> callback) {
        this.callback = callback;
        this.exception = null;
    }

    @Override
    protected T doInBackground(String... url) {
        T result = null;

        // Only the first URL is fetched; any further arguments are ignored.
        Log.i("http", "getting url: " + url[0]);
        HttpClient httpclient = new DefaultHttpClient();
        HttpResponse response;
        try {
            response = httpclient.execute(new HttpGet(url[0]));
        } catch (IOException e) {
            e.printStackTrace();
            exception = e;
            return result;
        }

        StatusLine statusLine = response.getStatusLine();

        if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                response.getEntity().writeTo(out);
                String responseString = out.toString();
                Log.i("http", responseString);
                out.close();
                // Exceptions from the subclass parser fall into the catch below, so a parse
                // failure also reaches the callback with a null result.
                result = processHttpResponse(responseString);

            } catch (Exception e) {
                e.printStackTrace();
                exception = e;
            }
        } else{
            //Closes the connection.
            try {
                response.getEntity().getContent().close();
                // Thrown inside the try so the non-200 case reaches the same catch and is recorded
                // like a network failure.
                throw new IOException(statusLine.getReasonPhrase());
            } catch (IOException e) {
                e.printStackTrace();
                exception = e;
            }
        }

        return result;
    }

    protected abstract T processHttpResponse(String httpOutput) throws Exception;

    @Override
    protected void onPostExecute(T result) {
        callback.run(result, exception);
    }
}
