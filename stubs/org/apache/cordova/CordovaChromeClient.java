// Stand-in for Apache Cordova 2.x's CordovaChromeClient, which no registry serves.
package org.apache.cordova;

import android.app.Activity;
import android.webkit.WebChromeClient;

public class CordovaChromeClient extends WebChromeClient {

    /**
     * Ignores the activity and overrides no JS alert, confirm or prompt hooks, unlike Cordova's
     * client.
     */
    public CordovaChromeClient(Activity activity) {
    }
}
