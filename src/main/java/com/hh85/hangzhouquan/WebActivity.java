/*
 * Shows a page from a URL passed in the launching intent inside a WebView with JavaScript enabled.
 * Before loading, it copies the stored auth and uid into cookies for that URL so the page receives
 * the user's session. The header title follows the page title as it is reported.
 */
package com.hh85.hangzhouquan;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.ArrayList;
import java.util.List;

public class WebActivity extends AppCompatActivity {
    private AppTools mTools;
    private RequestQueue mQueue;
    private WebView webView;
    private String url = "";
    private boolean mIsErrorPage;
    private View mErrorView;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        mTools = new AppTools(this);
        Intent intent = getIntent();
        // The address comes only from the "url" extra; there is no default beyond the empty
        // initial field value.
        url = intent.getStringExtra("url");
        Log.i("TAG",url);
        initHeader();
        initView();
    }
    private void initView(){
        webView = findViewById(R.id.web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Exposes an object to page scripts under the name "hz".
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void viewLove(String values) {
            }
        }, "hz");
        webView.setWebViewClient(new WebViewClient(){
            // Load errors are ignored
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Some pages report a null title; in that case the header keeps its previous text.
                if (title!=null){
                    titleText.setText(title);
                }
            }
        });
        // The cookies are synced for the target URL before loadUrl so that the first request
        // already carries them.
        List<String> cookies=new ArrayList<String>();
        cookies.add("auth="+mTools.getSharedVal("auth"));
        cookies.add("uid="+mTools.getSharedVal("uid"));
        mTools.syncCookieToWebView(WebActivity.this,url,cookies);
        webView.loadUrl(url);
    }
    private void initHeader() {
        LinearLayout backLayout = (LinearLayout) this.findViewById(R.id.header_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Kept in a field so the chrome client can update it when the page title arrives.
        titleText = findViewById(R.id.header_title);
    }
}
