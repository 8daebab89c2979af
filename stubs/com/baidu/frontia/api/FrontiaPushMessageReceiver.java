// Stand-in for the Baidu push SDK's FrontiaPushMessageReceiver (a push cloud, not rebuilt here): hands each
// callback that the push service broadcasts, named by the extra "method", to the method the app overrides.
package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String method = String.valueOf(intent.getStringExtra("method"));
        int errorCode = intent.getIntExtra("error_code", 0);
        String requestId = intent.getStringExtra("request_id");
        List<String> successTags = intent.getStringArrayListExtra("success_tags");
        List<String> failTags = intent.getStringArrayListExtra("fail_tags");
        switch (method) {
            case "onBind":
                onBind(context, errorCode, intent.getStringExtra("app_id"), intent.getStringExtra("user_id"),
                        intent.getStringExtra("channel_id"), requestId);
                break;
            case "onUnbind":
                onUnbind(context, errorCode, requestId);
                break;
            case "onMessage":
                onMessage(context, intent.getStringExtra("message"), intent.getStringExtra("custom_content"));
                break;
            case "onNotificationClicked":
                onNotificationClicked(context, intent.getStringExtra("title"), intent.getStringExtra("description"),
                        intent.getStringExtra("custom_content"));
                break;
            case "onSetTags":
                onSetTags(context, errorCode, successTags, failTags, requestId);
                break;
            case "onDelTags":
                onDelTags(context, errorCode, successTags, failTags, requestId);
                break;
            case "onListTags":
                onListTags(context, errorCode, intent.getStringArrayListExtra("tags"), requestId);
                break;
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId,
            String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
            String customContentString);

    public abstract void onSetTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags,
            String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags,
            String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);
}
