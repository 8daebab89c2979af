/*
 * Handles push-service callbacks and reports binding to an HTTP server. After a successful bind, a
 * background thread sends the account id from the "account" file with the channel and user ids to
 * bind.do, and on HTTP 200 saves "userId,channelId" to the "device" file. Unbind reads that pair
 * back and sends it to unbind.do, and a failed bind or unbind goes to errlog.do with its error
 * code. A notification click parses the person and message ids from its title and opens
 * MainActivity with the SHOWMSG action. A pass-through message is appended with a time to
 * Utils.logStringCache and brings MainActivity forward, while the tag callbacks only log.
 */
package com.britedex.mobile.client;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {

    /** TAG to Log */
    public static final String TAG = MyPushMessageReceiver.class
            .getSimpleName();

    /**
     * call back method
     */
    @Override
    public void onBind(final Context context, int errorCode, String appid,
                       String userId, String channelId, String requestId) {
        String responseString = "onBind errorCode=" + errorCode + " appid="
                + appid + " userId=" + userId + " channelId=" + channelId
                + " requestId=" + requestId;
        Log.d(TAG, responseString);
        
        // The try covers reading the account file and starting the thread; an exception thrown
        // later inside the thread is not caught here.
        try {
        	
        	final String accId = Utils.getStringFromFile(context, "account");
       
        	if (errorCode == 0) {

        		// The HTTP call runs on its own thread, so the callback returns without waiting
        		// for the server.
        		new Thread() {
        			public void run() {
        				requestServer(context, 1, accId, channelId, userId);
        			}
        		}.start();			
        	} else {
        		// 绑定失败
        		//发送绑定失败到服务器端日志表格
        		new Thread() {
        			public void run() {
        				// Empty channel and user ids are passed because the bizType 1 error URL
        				// does not include them.
        				requestServer(1, accId, requestId, "", "", errorCode);
        			}
        		}.start();
        	} 
        } catch (Exception e) {
        	e.printStackTrace();
        }   
        

    }

    /**
     * 接收透传消息的函数。
     * 
     * @param context
     *            上下文
     * @param message
     *            推送的消息
     * @param customContentString
     *            自定义内容,为空或者json字符串
     */
    @Override
    public void onMessage(Context context, String message,
                          String customContentString) {
        String messageString = "透传消息 message=\"" + message
                + "\" customContentString=" + customContentString;
        Log.d(TAG, messageString);

        // 自定义内容获取方式，mykey和myvalue对应透传消息推送时自定义内容中设置的键和值
        if (customContentString != null && !TextUtils.isEmpty(customContentString)) {
            JSONObject customJson = null;
            try {
                customJson = new JSONObject(customContentString);
                String myvalue = null;
                // isNull is true both when the key is missing and when it holds JSON null, so
                // getString is reached only for a real value, and that value is only logged.
                if (!customJson.isNull("mykey")) {
                    myvalue = customJson.getString("mykey");
              Log.d(TAG, myvalue);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // This still runs when the custom content fails to parse, because the JSONException is
        // caught above.
        updateContent(context, messageString);
    }

    /**
     * 接收通知点击的函数。
     * 
     * @param context
     *            上下文
     * @param title
     *            推送的通知的标题
     * @param description
     *            推送的通知的描述
     * @param customContentString
     *            自定义内容，为空或者json字符串
     */
    @Override
    public void onNotificationClicked(Context context, String title,
                                      String description, String customContentString) {
        String notifyString = "通知点击 title=\"" + title + "\" description=\""
                + description + "\" customContent=" + customContentString;
        Log.d(TAG, notifyString);

        // 标题中以"_"分隔出personId和msgId，分隔符不足两个时不打开消息
        String tempStr = title.substring(title.indexOf("_") + 1);
        if (tempStr.indexOf("_") == -1) {
            return;
        }
        String personId = tempStr.substring(0, tempStr.indexOf("_"));
        String msgId = tempStr.substring(tempStr.indexOf("_") + 1);
        navigateToMainView(context, personId, msgId);

    }

    /**
     * setTags() 的回调函数。
     * 
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示某些tag已经设置成功；非0表示所有tag的设置均失败。
     * @param sucessTags
     *            设置成功的tag
     * @param failTags
     *            设置失败的tag
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onSetTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onSetTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);

    }

    /**
     * delTags() 的回调函数。
     * 
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示某些tag已经删除成功；非0表示所有tag均删除失败。
     * @param sucessTags
     *            成功删除的tag
     * @param failTags
     *            删除失败的tag
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onDelTags(Context context, int errorCode,
                          List<String> sucessTags, List<String> failTags, String requestId) {
        String responseString = "onDelTags errorCode=" + errorCode
                + " sucessTags=" + sucessTags + " failTags=" + failTags
                + " requestId=" + requestId;
        Log.d(TAG, responseString);
    }

    /**
     * listTags() 的回调函数。
     * 
     * @param context
     *            上下文
     * @param errorCode
     *            错误码。0表示列举tag成功；非0表示失败。
     * @param tags
     *            当前应用设置的所有tag。
     * @param requestId
     *            分配给对云推送的请求的id
     */
    @Override
    public void onListTags(Context context, int errorCode, List<String> tags,
                           String requestId) {
        String responseString = "onListTags errorCode=" + errorCode + " tags="
                + tags;
        Log.d(TAG, responseString);

    }

    @Override
    public void onUnbind(final Context context, int errorCode, String requestId) {
        String responseString = "onUnbind errorCode=" + errorCode
                + " requestId = " + requestId;
        Log.d(TAG, responseString);
        
        try {

        	final String accId = Utils.getStringFromFile(context, "account");
        	// The file holds "userId,channelId" as written after a successful bind, so index 0 is
        	// the user id and index 1 is the channel id.
        	final String[] deviceArr = Utils.getStringFromFile(context, "device").split(",");

        	if (errorCode == 0) {
        		
        		new Thread() {
        			public void run() {
        				requestServer(context, 2, accId, deviceArr[1], deviceArr[0]);
        			}
        		}.start();
        	
        	} else {
        		// 解绑失败
        		//发送解绑失败到服务器端
        		new Thread() {
        			public void run() {
        				requestServer(2, accId, requestId, deviceArr[1], deviceArr[0], errorCode);
        			}
        		}.start();
        		
        	}  
        	
        } catch (Exception e) {
        	e.printStackTrace();
        } 
        

    }
    
    
    /**
     * bizType 1 binds and 2 unbinds; any other value leaves the URL empty. Each call uses its own
     * client and shuts down its connection manager in finally, whether or not the request
     * succeeds.
     */
    private void requestServer(Context context, int bizType, String accId, String channelId, String userId){
    	HttpClient mClient = new DefaultHttpClient();
    	String targetUrl = "";
    	
    	if (bizType == 1) {
    		targetUrl = "http://www.push-server.example/message/core/mobile_client/bind.do?accid=" + accId + "&channelid=" + channelId + "&userid=" + userId;
    	} else if (bizType == 2) {
    		targetUrl = "http://www.push-server.example/message/core/mobile_client/unbind.do?accid=" + accId + "&channelid=" + channelId + "&userid=" + userId;
    	}
    	
    	HttpGet mHttpGet = new HttpGet(targetUrl);

        try {
            HttpResponse mResponse = mClient.execute(mHttpGet);
            
            int statusCode = mResponse.getStatusLine().getStatusCode();
            if (statusCode == 200) {
            	
            	if (bizType == 1) {
            		// Only a bind that gets HTTP 200 records the device pair; the order written
            		// here is the order onUnbind splits it back in.
            		Utils.writeFile(context,"device", userId + "," + channelId);
            	}
            }

        } catch (Exception e) {
            String errorMsg = "";
            if (bizType == 1) {
        		errorMsg = "Android手机向服务器发绑定请求，处理出错。异常信息：";
        	} else {
        		errorMsg = "Android向服务器发解除绑定请求，处理出错。异常信息：";
        	}
        	Log.d(TAG, errorMsg + e.getMessage());

        } finally {
            mClient.getConnectionManager().shutdown();
        }

    }
    
    /**
     * This reports a failed bind or unbind: bizType 1 sends the account, request id and error
     * code, and bizType 2 also adds the channel and user ids read from the device file.
     */
    private void requestServer(int bizType, String accId, String requestId, String channelId, String userId, int errorCode){
    	HttpClient mClient = new DefaultHttpClient();
    	String targetUrl = "";
    	
    	if (bizType == 1) {
    		targetUrl = "http://www.push-server.example/message/core/mobile_client/errlog.do?accid=" + accId + "&biztype=" + bizType + "&requestid=" + requestId + "&errcode=" + errorCode;
    	} else if (bizType == 2) {
    		targetUrl = "http://www.push-server.example/message/core/mobile_client/errlog.do?accid=" + accId + "&biztype=" + bizType + "&requestid=" + requestId + "&channelid=" + channelId + "&userid=" + userId + "&errcode=" + errorCode;
    	}
    	
    	HttpGet mHttpGet = new HttpGet(targetUrl);

        try {
            HttpResponse mResponse = mClient.execute(mHttpGet);
            mResponse.getStatusLine().getStatusCode();
            
        } catch (Exception e) {
            Log.d(TAG, "Android手机向服务器发错误日志请求，处理出错。异常信息：" + e.getMessage());
        } finally {
            mClient.getConnectionManager().shutdown();
        }
    }
    
    private void navigateToMainView(Context context, String personId, String msgId) {
		Log.d(TAG, "navigateToMainView");
		Intent sendIntent = new Intent();
		sendIntent.setClass(context.getApplicationContext(),
				MainActivity.class);
		sendIntent.setAction("com.britedex.mobile.client.SHOWMSG");
		sendIntent.putExtra("com.britedex.mobile.client.PERSONID", personId);
		sendIntent.putExtra("com.britedex.mobile.client.MSGID", msgId);
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK; the
		// action and extra keys are the ones MainActivity.navigateView checks.
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.getApplicationContext().startActivity(sendIntent);
	}

    // 将内容追加到日志缓存，并打开主界面
    private void updateContent(Context context, String content) {
        Log.d(TAG, "updateContent");
        String logText = "" + Utils.logStringCache;

        // A newline is added only when the cache already has text. For example, an empty cache
        // becomes "12-30-05: msg", and the next message turns it into "12-30-05: msg\n12-31-10:
        // msg2".
        if (!logText.equals("")) {
            logText += "\n";
        }

        SimpleDateFormat sDateFormat = new SimpleDateFormat("HH-mm-ss");
        logText += sDateFormat.format(new Date()) + ": ";
        logText += content;

        Utils.logStringCache = logText;

        // This intent has no action, so MainActivity.navigateView loads the page without personid
        // or msgid parameters.
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(),
                MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }
}
