/*
 * Turns each HTTP response body into a JSONObject; text that is not a JSON object makes the
 * constructor throw JSONException out of processHttpResponse.
 */
package com.prirator.app;

import org.json.JSONObject;

public class JsonHttpClient extends BaseHttpClient<JSONObject> {

    public JsonHttpClient(OnHttpTaskComplete<JSONObject> onCompleted) {
        super(onCompleted);
    }

    @Override
    protected JSONObject processHttpResponse(String result) throws Exception {
        return new JSONObject(result);
    }
}
