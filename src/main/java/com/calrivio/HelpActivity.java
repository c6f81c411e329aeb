/*
 * Shows the app's help page in a full-screen WebView with no title bar. It loads help.html from
 * the APP_NAME folder on external storage when that file exists, and otherwise the copy bundled in
 * the app's assets.
 */
package com.calrivio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;

import java.io.File;

public class HelpActivity extends Activity {
    private Context context = this;
    private static DBHelper mainDBHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        WebView webView = new WebView(this);
        // Clearing the cache, including disk files, makes the WebView read the help file afresh
        // each time the screen opens instead of showing a cached copy.
        webView.clearCache(true);
        setContentView(webView);

        // Prefer help files on external storage, fall back to the bundled asset
        String filepath = Environment.getExternalStorageDirectory().getPath()+"/"+ MyApplication.APP_NAME+"/help/help.html";
        File file = new File(filepath);
        if (file.exists()) {
            webView.loadUrl("file:///"+filepath);
            Log.d("HelpActivity","loading sdcard help files..");
        } else {
            webView.loadUrl("file:///android_asset/help.html");
            Log.d("HelpActivity","loading asset help files..");
        }
    }


}
