/*
 * Base screen for the web detail pages: each subclass supplies only the address and the title.
 * onCreate asks for pageUrl, sets the header from pageTitle, turns on JavaScript and copies the
 * stored auth and uid values into the WebView's cookies for that address. Only after that does it
 * load the page. Subclasses may read getIntent() inside pageUrl, because the method is called
 * during onCreate.
 */
package com.hh85.hangzhouquan.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.ArrayList;
import java.util.List;

/*
 * 网页详情：带登录 Cookie 打开 pageUrl()，标题为 pageTitle()
 */
public abstract class PageActivity extends AppCompatActivity {

    protected abstract String pageUrl();

    protected abstract String pageTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        AppTools mTools = new AppTools(this);
        String url = pageUrl();
        initHeader();
        WebView webView = findViewById(R.id.web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // With a plain WebViewClient set, links the page opens load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        List<String> cookies = new ArrayList<>();
        cookies.add("auth=" + mTools.getSharedVal("auth"));
        cookies.add("uid=" + mTools.getSharedVal("uid"));
        // The cookies are synced before loadUrl so that the first page request already carries
        // auth and uid. Each cookie is a "name=value" string built from the saved values.
        mTools.syncCookieToWebView(this, url, cookies);
        webView.loadUrl(url);
    }

    private void initHeader() {
        LinearLayout back = findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView title = findViewById(R.id.header_title);
        title.setText(pageTitle());
    }
}
