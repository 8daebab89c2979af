// Stand-in for the Baidu push SDK's PushManager (a push cloud, not rebuilt here): answers startWork and
// stopWork at once with the onBind and onUnbind callbacks, broadcast to the app's own receiver.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    public static final String ACTION = "com.baidu.android.pushservice.action.RECEIVE";

    /** The error code of a bind without an api key, and of an unbind with nothing bound. */
    public static final int ERROR_CODE = 1;

    public static void startWork(Context context, int loginValue, String apiKey) {
        Intent intent = callback(context, "onBind");
        if (apiKey == null || apiKey.isEmpty()) {
            intent.putExtra("error_code", ERROR_CODE);
        } else {
            // The same app and key always get the same ids.
            UUID ids = UUID.nameUUIDFromBytes((context.getPackageName() + "/" + apiKey).getBytes());
            intent.putExtra("app_id", context.getPackageName());
            intent.putExtra("user_id", Long.toUnsignedString(ids.getMostSignificantBits()));
            intent.putExtra("channel_id", Long.toUnsignedString(ids.getLeastSignificantBits()));
            state(context).edit().putBoolean("bound", true).commit();
        }
        context.sendBroadcast(intent);
    }

    public static void stopWork(Context context) {
        Intent intent = callback(context, "onUnbind");
        if (!state(context).getBoolean("bound", false)) {
            intent.putExtra("error_code", ERROR_CODE);
        }
        state(context).edit().putBoolean("bound", false).commit();
        context.sendBroadcast(intent);
    }

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences("pushservice", Context.MODE_PRIVATE);
    }

    private static Intent callback(Context context, String method) {
        return new Intent(ACTION).setPackage(context.getPackageName()).putExtra("method", method)
                .putExtra("request_id", Long.toString(System.nanoTime()));
    }
}
