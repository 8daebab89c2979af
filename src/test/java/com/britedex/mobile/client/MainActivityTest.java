/*
 * Robolectric tests of MainActivity: each builds an activity, optionally from a SHOWMSG intent
 * carrying person and message ids, finds its WebView as the first child of the content frame and
 * checks, through the shadow, the last loaded URL, the registered JavaScript bridge, how link
 * loads are routed and the options menu. The static webView helper is also used by
 * MyPushMessageReceiverTest to reach the bridge.
 */
package com.britedex.mobile.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String PAGE = "file:///android_asset/www/Mobile_Client.html";

    /**
     * Uses the same action and extra keys as the intent that a clicked notification starts, as
     * MyPushMessageReceiverTest checks.
     */
    private static Intent showMsg(String personId, String msgId) {
        return new Intent("com.britedex.mobile.client.SHOWMSG")
                .putExtra("com.britedex.mobile.client.PERSONID", personId)
                .putExtra("com.britedex.mobile.client.MSGID", msgId);
    }

    static WebView webView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the WebView is child 0 of android.R.id.content, so another view placed first
        // would break the cast.
        return (WebView) content.getChildAt(0);
    }

    @Test
    public void launchLoadsBundledPageWithBridge() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView view = shadowOf(webView(activity));

        assertEquals(PAGE, view.getLastLoadedUrl());
        assertTrue(view.wasClearCacheCalled());
        assertTrue(activity.getFilesDir().exists());
        assertTrue(view.getJavascriptInterface("JSInterface") instanceof MainActivity.JSInterface);
        // 页面提供 callJsFromGwt 以及调用绑定、解绑接口的按钮
        try (InputStream in = activity.getAssets().open("www/Mobile_Client.html")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // asset as one token.
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page.contains("function callJsFromGwt(personId, msgId)"));
            assertTrue(page.contains("JSInterface.reqBindWithBps()"));
            assertTrue(page.contains("JSInterface.reqUnBindWithBps()"));
        }
    }

    @Test
    public void launchWithMessageAddsQueryExceptOnCompatibleReleases() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, showMsg("p1", "m1")).setup().get();
        // Under the default release the ids are appended as a query, so p1 and m1 give
        // ?personid=p1&msgid=m1.
        assertEquals(PAGE + "?personid=p1&msgid=m1", shadowOf(webView(activity)).getLastLoadedUrl());

        // With release 4.0.4 the same intent loads the bare page, so the ids are not passed in the
        // URL.
        ShadowBuild.setVersionRelease("4.0.4");
        activity = Robolectric.buildActivity(MainActivity.class, showMsg("p1", "m1")).setup().get();
        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void newIntentPassesEscapedIdsToPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView view = shadowOf(webView(controller.get()));

        // The ids reach the page in a javascript: URL with quote, backslash and newline escaped:
        // p'1 becomes p\'1, and m\1 followed by a newline becomes m\\1\n.
        controller.newIntent(showMsg("p'1", "m\\1\n"));
        assertEquals("javascript:callJsFromGwt('p\\'1','m\\\\1\\n')", view.getLastLoadedUrl());

        // An intent without the SHOWMSG action loads nothing, so the last URL stays as it was.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals("javascript:callJsFromGwt('p\\'1','m\\\\1\\n')", view.getLastLoadedUrl());
    }

    @Test
    public void webViewKeepsFileUrlsAndHandsOthersOn() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView view = webView(activity);

        // The bundled file URL stays in the WebView (false), while an http URL is reported as
        // handled and passed to the system as an ACTION_VIEW activity.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PAGE));
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/a"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com/a", started.getDataString());
    }

    @Test
    public void optionsMenuInflates() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
    }
}
