/*
 * Runs on each periodic alarm and decides whether to post a reminder. It reads the last_use and
 * last_notification timestamps from the app's shared preferences and returns early if the app was
 * used within 2 hours or a notification was posted within 6 hours. It then takes one stored
 * question as a sample and asks the API for the user's update counts, posting the notification
 * from the callback only when the first count is at least 20.
 */
package com.prirator.app.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import com.prirator.app.WhatUThinkApiClient;
import com.prirator.app.model.Question;

import java.util.Calendar;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "alarm_receiver";

    @Override
    public void onReceive(Context context, Intent intent) {


        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);

        if(hour > 10 && hour < 23)
        {
            Log.i(TAG, " Hour is " + hour + ". Get the updates." );
        } else{
            Log.i(TAG, " Hour is "+ hour +". Suppress the notification.");
        }


        SharedPreferences sharedPrefs =  context.getSharedPreferences("com.prirator.app.whatuthink.prefs", Context.MODE_PRIVATE);


        // 0 means the time was never recorded, and the guard below skips the check in that case.
        long lastUseTimestamp = sharedPrefs.getLong("last_use", 0);



        // 7200000 ms is 2 hours.
        if(lastUseTimestamp > 0 && ((System.currentTimeMillis() - lastUseTimestamp) < 7200000L))
        {
            Log.i(TAG, "user recently used app (< 2 hour), suppress the notification.");
            return;
        }

        long lastNotificationTimestamp = sharedPrefs.getLong("last_notification", 0);
        // 21600000 ms is 6 hours; NotificationUtils.postNotification writes last_notification just
        // before it shows a notification.
        if(lastNotificationTimestamp > 0 && ((System.currentTimeMillis() - lastNotificationTimestamp) < 21600000L))
        {
            Log.i(TAG, "user recently saw a notification (< 6 hours), suppress the notification.");
            return ;
        }


        Question sampleQuestion = null;

        Set<String> questions = sharedPrefs.getStringSet("play_questions",null);
        if(questions != null)
        {
            Log.i(TAG, "questions found in shared prefs...");
            try {
                // A string set has no order, so whichever entry the iterator yields first becomes
                // the sample; a parse failure leaves it null, and the notification falls back to
                // generic text.
                JSONObject jObject = new JSONObject(questions.iterator().next());
                sampleQuestion = Question.parseJSONAsSingleQuestion(jObject);
            } catch (JSONException e) {
                Log.w(TAG, "cannot parse string as questions json: " + e.getMessage());
            }

        }


        // The device's ANDROID_ID identifies this user in the API request.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);




        // Copied into a final local so the anonymous callback can capture it.
        final Question _sampleQuestion = sampleQuestion;
        WhatUThinkApiClient api = WhatUThinkApiClient.getInstance();
        api.getUserUpdates(new WhatUThinkApiClient.OnApiTaskComplete<Pair<Integer,Integer>>(){
            @Override
            public void run(Pair<Integer, Integer> result, Exception error) {
                Log.i(TAG, "The limits are: " + result);
                // error is tested first so result.first is only read when the call succeeded.
                if(error == null && result.first >= 20) {
                    NotificationUtils.postNotification(context, _sampleQuestion);
                }
            }
        }, deviceId);



    }
}
