// Stand-in for Apache Cordova 2.x's CordovaWebViewClient, which no registry serves: a URL the app
// does not keep goes to the system.
package org.apache.cordova;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CordovaWebViewClient extends WebViewClient {

    private final Activity activity;

    public CordovaWebViewClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * Every URL goes straight to an ACTION_VIEW activity, whereas Cordova's client first checks
     * plugins and URL schemes.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}
