/*
 * Hosts a Cordova web view that shows a bundled HTML page and can open a pushed message in it. On
 * creation it clears the cache, makes sure the app's files directory exists, and loads the page.
 * If the launching intent has the SHOWMSG action and the OS release is not 3.x or 4.0, the person
 * and message ids are added to the page URL. An intent that arrives while the activity is running
 * instead calls the page's callJsFromGwt function with the escaped ids, and a JavaScript interface
 * lets the page start or stop push work.
 */
package com.britedex.mobile.client;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.baidu.android.pushservice.PushManager;

import java.io.File;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.DroidGap;

public class MainActivity extends DroidGap {
	
	@Override
	public void init() {
		super.init(new CordovaWebView(this),
				new CordovaWebViewClient(this) {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						if (url.startsWith("file://")) {
							return false;
						} else {
							return super.shouldOverrideUrlLoading(view, url);
						}

					}
				}, 
				new CordovaChromeClient(this));
		
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.clearCache();
        
        //如果本地存储目录不存在，则创建目录
        File fileDir = this.getApplicationContext().getFilesDir();
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
        
        //装载页面
        navigateView(1);
              
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
       super.onNewIntent(intent);
       // Replacing the stored intent is what lets navigateView read the new extras through
       // getIntent(); without it, bizType 2 would read the intent the activity was first launched
       // with.
       setIntent(intent);
       
       //装载页面
       navigateView(2);
       
    }
    
    /**
     * 判断系统版本是否为兼容模式（3.x 或 4.0）
     */
    private boolean chkCompatibleFlag(String versionNo){
    	// For example, "4.0.4" gives major "4" and minor "0", so it returns true; "3.2" returns
    	// true; "4.1" gives "1" and returns false; "4" with no dot re-reads the whole string as
    	// "4" and returns false.
    	boolean bRet = false;
    	
    	int dotIndex = versionNo.indexOf(".");
    	String majorVersion = dotIndex == -1 ? versionNo : versionNo.substring(0, dotIndex);
    	if("3".equals(majorVersion)) {
    		bRet = true;
    	}else if("4".equals(majorVersion)){
    		String minorAndPatch = versionNo.substring(versionNo.indexOf(".")+1);
    		if(minorAndPatch.indexOf(".")==-1){
    			if("0".equals(minorAndPatch)){
    				bRet = true;
    			}
    		}else{
    			String minorVersion = minorAndPatch.substring(0, minorAndPatch.indexOf("."));
        			if("0".equals(minorVersion)) {
    				bRet = true;
                }
    		}
    	}
    	
    	return bRet;
    }
    
    // 转义后可安全放入JS单引号字符串
    private static String escapeJs(String value) {
    	if (value == null) {
    		return null;
    	}
    	// Backslashes are doubled first, so the backslashes added for quotes and line breaks are
    	// not doubled again; a null input returns null, which becomes the text null when
    	// concatenated.
    	return value.replace("\\", "\\\\").replace("'", "\\'")
    			.replace("\n", "\\n").replace("\r", "\\r");
    }
    
    /**
     * bizType 1 does a full page load from onCreate, bizType 2 calls into the page already loaded
     * from onNewIntent, and any other value does nothing.
     */
    private void navigateView(int bizType) {
    	String targetAddr = "";
    	Intent intent = getIntent();
		String action = intent.getAction();
		if (bizType == 1) {
            String personId = null;
            String msgId = null;
            if (action != null) {
            	if (action.equals("com.britedex.mobile.client.SHOWMSG")) {
	                personId = intent.getStringExtra("com.britedex.mobile.client.PERSONID");
	                msgId = intent.getStringExtra("com.britedex.mobile.client.MSGID");
            	}
        	}
            targetAddr = "file:///android_asset/www/Mobile_Client.html";
            
            //判断系统是否在兼容模式或者APP是否第一次点击
            String versionNo = Build.VERSION.RELEASE;
            // The query string is added only outside compatible versions and only when a message
            // id was passed; personId is appended even if it is null.
            if (!chkCompatibleFlag(versionNo) && msgId != null) {
            	targetAddr += "?personid=" + personId + "&msgid=" + msgId;	
            }
            
            // The interface is registered before loadUrl because objects added to a WebView become
            // visible to page scripts only from the next page load.
            appView.addJavascriptInterface(new JSInterface(appView), "JSInterface");
            super.loadUrl(targetAddr);
		} else if (bizType == 2) {
			if (action != null) {
            	if (action.equals("com.britedex.mobile.client.SHOWMSG")) {
	                String personId = intent.getStringExtra("com.britedex.mobile.client.PERSONID");
	                String msgId = intent.getStringExtra("com.britedex.mobile.client.MSGID");
	                // The ids go inside single-quoted JavaScript string literals, which is why
	                // each is passed through escapeJs.
	                appView.loadUrl("javascript:callJsFromGwt('"+escapeJs(personId)+"','"+escapeJs(msgId)+"')");
            	}
        	}
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    /** 
   	 * 添加与JS交互的类
   	 */
   	class JSInterface {
   		
   		private WebView mAppView;
   		 
   		
   		public JSInterface(WebView appView) {
   			
   			this.mAppView = appView;
   		}

   		// 与JS交互时用到的方法，在JS里直接调用的
   		@JavascriptInterface
   		public  void reqBindWithBps() {
	   			// The api_key value comes from Utils.getMetaValue.
	   			PushManager.startWork(MainActivity.this.
	   					getApplicationContext(), 0, 
						Utils.getMetaValue(MainActivity.this, "api_key"));
   		}
   		
   		// 释放设备与百度云推送Service间绑定
   		@JavascriptInterface
   		public  void reqUnBindWithBps() {
   			PushManager.stopWork(MainActivity.this.
   					getApplicationContext());
   		}


   	}     
	
}
