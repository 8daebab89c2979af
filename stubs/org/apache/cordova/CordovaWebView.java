// Stand-in for Apache Cordova 2.x's CordovaWebView, which no registry serves.
package org.apache.cordova;

import android.content.Context;
import android.webkit.WebView;

public class CordovaWebView extends WebView {

    /**
     * Only calls super, whereas Cordova's view also configures its settings and plugins.
     */
    public CordovaWebView(Context context) {
        super(context);
    }
}
