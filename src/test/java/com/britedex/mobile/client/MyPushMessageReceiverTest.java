/*
 * End-to-end tests of push binding and message handling. A bridge call reaches PushManager, whose
 * onBind or onUnbind broadcast goes to MyPushMessageReceiver, and threads started by the receiver
 * report to MessageServer, whose static bindings and errorLog the tests inspect. deliver() must
 * follow every bridge call or broadcast, because broadcasts wait on the paused main looper and the
 * reports run on other threads. Each test first resets the shared static state and writes the
 * account that the reports are filed under.
 */
package com.britedex.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.baidu.android.pushservice.PushManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import pushserver.MessageServer;

@RunWith(RobolectricTestRunner.class)
public class MyPushMessageReceiverTest {

    private MainActivity activity;
    private MainActivity.JSInterface bridge;

    @BeforeClass
    public static void startServer() throws Exception {
        MessageServer.start(80);
    }

    @Before
    public void signIn() throws Exception {
        MessageServer.bindings.clear();
        MessageServer.errorLog.clear();
        Utils.logStringCache = "";
        activity = Robolectric.setupActivity(MainActivity.class);
        bridge = (MainActivity.JSInterface) shadowOf(MainActivityTest.webView(activity))
                .getJavascriptInterface("JSInterface");
        // 已登录的页面写入的账号
        Utils.writeFile(activity, "account", "acc1");
    }

    /** Delivers the push service's broadcasts and waits for the requests they send to the server. */
    private static void deliver() throws InterruptedException {
        // Sent broadcasts wait on Robolectric's paused main looper; idling it runs the receiver
        // callbacks, and those callbacks may start request threads.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // getAllStackTraces lists only live threads. Each one whose class is nested in
            // MyPushMessageReceiver gets 10 s to finish, and one still running fails the test, so
            // the assertions never race the server.
            if (thread.getClass().getEnclosingClass() == MyPushMessageReceiver.class) {
                thread.join(10000);
                assertFalse("request still running", thread.isAlive());
            }
        }
    }

    private void push(Intent callback) throws InterruptedException {
        // Uses the same action and package as PushManager's own callbacks, so the receiver handles
        // this broadcast the same way it handles them.
        activity.sendBroadcast(callback.setAction(PushManager.ACTION).setPackage(activity.getPackageName()));
        deliver();
    }

    private String file(String name) throws Exception {
        return Utils.getStringFromFile(activity, name);
    }

    @Test
    public void bindReportsIdsAndKeepsThemOnDevice() throws Exception {
        bridge.reqBindWithBps();
        deliver();

        String device = MessageServer.bindings.get("acc1");
        // PushManager issues both ids as unsigned decimal longs, which gives the digits,digits
        // pair stored for acc1.
        assertTrue(device.matches("\\d+,\\d+"));
        assertEquals(device, file("device"));
    }

    @Test
    public void unbindReportsDeviceIds() throws Exception {
        bridge.reqBindWithBps();
        deliver();
        bridge.reqUnBindWithBps();
        deliver();

        // unbind.do removes an entry only when userid,channelid matches the stored pair, so an
        // empty map means the bound ids were sent back unchanged.
        assertTrue(MessageServer.bindings.isEmpty());
        assertTrue(MessageServer.errorLog.isEmpty());
    }

    @Test
    public void failuresGoToErrorLog() throws Exception {
        // An empty api_key in the installed meta-data makes startWork answer onBind with
        // ERROR_CODE and no ids.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("api_key", "");
        bridge.reqBindWithBps();
        deliver();
        // The failed bind reports biztype 1 with the account, the error code and the callback's
        // request_id.
        Map<String, String> bindError = MessageServer.errorLog.get(0);
        assertEquals("1", bindError.get("biztype"));
        assertEquals("acc1", bindError.get("accid"));
        assertEquals(String.valueOf(PushManager.ERROR_CODE), bindError.get("errcode"));
        assertFalse(bindError.get("requestid").isEmpty());

        // 没有绑定时解绑失败，带上本机保存的 userId 和 channelId
        Utils.writeFile(activity, "device", "u9,c9");
        bridge.reqUnBindWithBps();
        deliver();
        Map<String, String> unbindError = MessageServer.errorLog.get(1);
        assertEquals("2", unbindError.get("biztype"));
        assertEquals("u9", unbindError.get("userid"));
        assertEquals("c9", unbindError.get("channelid"));
    }

    @Test
    public void rejectedBindLeavesDeviceFile() throws Exception {
        // With an empty account no binding is stored, and the device file keeps its old pair
        // instead of taking the newly issued ids.
        Utils.writeFile(activity, "account", "");
        Utils.writeFile(activity, "device", "u9,c9");
        bridge.reqBindWithBps();
        deliver();

        assertTrue(MessageServer.bindings.isEmpty());
        assertEquals("u9,c9", file("device"));
    }

    @Test
    public void messageIsCachedAndShowsMainActivity() throws Exception {
        push(new Intent().putExtra("method", "onMessage").putExtra("message", "hi")
                .putExtra("custom_content", "{\"mykey\":\"v1\"}"));
        push(new Intent().putExtra("method", "onMessage").putExtra("message", "again")
                .putExtra("custom_content", "{\"other\":1}"));

        // Each onMessage adds one line: three two-digit groups joined by dashes, a colon, then
        // text that includes message="...".
        String[] lines = Utils.logStringCache.split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].matches("\\d\\d-\\d\\d-\\d\\d: .*message=\"hi\".*"));
        assertTrue(lines[1].matches("\\d\\d-\\d\\d-\\d\\d: .*message=\"again\".*"));
        // Only the first custom_content has mykey. A count of 1 means v1 is logged once and the
        // second message logs no null-message entry for the missing key.
        long values = ShadowLog.getLogsForTag(MyPushMessageReceiver.TAG).stream()
                .filter(item -> "v1".equals(item.msg) || item.msg == null).count();
        assertEquals(1, values);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void notificationClickOpensNamedMessage() throws Exception {
        // A title of the form New_<personId>_<msgId> opens that message, so New_p1_m1 gives
        // SHOWMSG with p1 and m1.
        push(new Intent().putExtra("method", "onNotificationClicked").putExtra("title", "New_p1_m1"));

        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("com.britedex.mobile.client.SHOWMSG", started.getAction());
        assertEquals("p1", started.getStringExtra("com.britedex.mobile.client.PERSONID"));
        assertEquals("m1", started.getStringExtra("com.britedex.mobile.client.MSGID"));

        // 标题中没有personId和msgId时不打开消息
        push(new Intent().putExtra("method", "onNotificationClicked").putExtra("title", "New_p1"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void tagResultsAreLogged() throws Exception {
        ArrayList<String> tags = new ArrayList<>(Arrays.asList("t1"));
        push(new Intent().putExtra("method", "onSetTags").putStringArrayListExtra("success_tags", tags));
        push(new Intent().putExtra("method", "onDelTags").putStringArrayListExtra("fail_tags", tags));
        push(new Intent().putExtra("method", "onListTags").putStringArrayListExtra("tags", tags));

        // Each tag callback logs one line: lists absent from the intent print as null, error_code
        // defaults to 0 and request_id is never set here.
        assertEquals(Arrays.asList(
                "onSetTags errorCode=0 sucessTags=[t1] failTags=null requestId=null",
                "onDelTags errorCode=0 sucessTags=null failTags=[t1] requestId=null",
                "onListTags errorCode=0 tags=[t1]"),
                ShadowLog.getLogsForTag(MyPushMessageReceiver.TAG).stream().map(item -> item.msg)
                        .collect(java.util.stream.Collectors.toList()));
    }
}
