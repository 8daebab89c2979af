// Stand-in for Apache Cordova 2.x's DroidGap, which no registry serves: only what MainActivity calls.
package org.apache.cordova;

import android.app.Activity;
import android.util.Log;

public class DroidGap extends Activity {

    protected CordovaWebView appView;

    public void init() {
        init(new CordovaWebView(this), new CordovaWebViewClient(this), new CordovaChromeClient(this));
    }

    public void init(CordovaWebView webView, CordovaWebViewClient webViewClient,
            CordovaChromeClient webChromeClient) {
        appView = webView;
        appView.setWebViewClient(webViewClient);
        appView.setWebChromeClient(webChromeClient);
        appView.getSettings().setJavaScriptEnabled(true);
        // Unlike Cordova's DroidGap, this stub sets the bare WebView as the content view, with no
        // root layout around it.
        setContentView(appView);
    }

    public void clearCache() {
        if (appView == null) {
            init();
        }
        appView.clearCache(true);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        Log.d("DroidGap", "loadUrl " + url);
        appView.loadUrl(url);
    }
}
