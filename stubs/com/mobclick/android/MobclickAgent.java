/*
 * Stand-in for the analytics service's client. The screens report their resume, pause and
 * events to it; this one writes them to the log and sends nothing anywhere.
 */
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    public static void onResume(Context context) {
        Log.d(TAG, "resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "pause " + context.getClass().getName());
    }

    public static void onEvent(Context context, String event) {
        Log.d(TAG, "event " + event);
    }

    public static void onEvent(Context context, String event, String label) {
        Log.d(TAG, "event " + event + " " + label);
    }
}
