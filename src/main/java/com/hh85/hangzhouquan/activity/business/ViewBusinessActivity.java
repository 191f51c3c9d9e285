/*
 * Shows one merchant's portal page in a WebView, chosen by the "id" extra, with a progress dialog
 * until loading reaches 100 percent. Through the "hz" bridge, the page can ask to place a call or
 * to show a favourite-saved toast. Navigation is intercepted: https links to the same host as url
 * load inside the WebView, and every other link is handed to the system as an ACTION_VIEW intent.
 */
package com.hh85.hangzhouquan.activity.business;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.ArrayList;
import java.util.List;

public class ViewBusinessActivity extends AppCompatActivity {

    private WebView webView;

    private String id = "";

    private RequestQueue mQueue;

    private AppTools mTools;

    /**
     * Set in initView; isPortalPage reads its host to decide which links stay in the WebView.
     */
    private String url = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_business);

        mQueue = Volley.newRequestQueue(this);

        mTools = new AppTools(this);

        id = getIntent().getStringExtra("id");

        Log.i("TAG", "ID：" + id);

        initHeader();
        initView();
    }

    private void initView() {
        // For example, id "7" gives ".../business/view?id=7"; BusinessListActivity sends a row's
        // bid as this id.
        url = "https://m.city-portal.example/business/view?id=" + id;

        Log.i("TAG", url);

        webView = (WebView) findViewById(R.id.web);
        // Shown before loading starts and hidden by onProgressChanged once progress reports 100.
        mTools.showProgress("提示", "加载中...");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void callPhone(String phone) {
                mTools.callPhone(phone);
            }

            @JavascriptInterface
            public void fav(String fid) {
                Toast.makeText(ViewBusinessActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
            }
        }, "hz");

        List<String> cookies = new ArrayList<>();
        cookies.add("auth=" + mTools.getSharedVal("auth"));
        cookies.add("uid=" + mTools.getSharedVal("uid"));
        // Cookies are synced before loadUrl so the detail request carries auth and uid.
        mTools.syncCookieToWebView(this, url, cookies);
        webView.loadUrl(url);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    mTools.hideProgress();
                }
            }

            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        webView.setWebViewClient(new WebViewClient(){
            // Here url is the link being opened, which hides the field of that name; isPortalPage
            // still reads the field.
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                Uri target = Uri.parse(url);
                if (isPortalPage(target)) {
                    view.loadUrl(url);
                    // Both branches return true, so the WebView never follows a link by itself:
                    // portal links are loaded explicitly, and others leave it.
                    return true;
                }
                try {
                    // For example, a tel: or http link goes to whatever app handles it; if none
                    // does, the exception is caught and the tap does nothing.
                    startActivity(new Intent(Intent.ACTION_VIEW, target));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    private boolean isPortalPage(Uri target) {
        String host = Uri.parse(url).getHost();
        return "https".equalsIgnoreCase(target.getScheme())
                && host != null && host.equalsIgnoreCase(target.getHost());
    }

    private void initHeader() {
        LinearLayout back = (LinearLayout) findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewBusinessActivity.this.finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText("商家详情");
    }
}
