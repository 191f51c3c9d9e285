/*
 * Shows one news article from the portal in a WebView, chosen by the "id" extra of the launching
 * intent. onCreate builds the url from that id, then creates mTools before initView because
 * initView reads the login values through it. initView copies those values as cookies for the url
 * and loads it. A failed load swaps in a reusable error layout, which stays until its retry button
 * reloads the page and the finished load removes it.
 */
package com.hh85.hangzhouquan.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.ArrayList;
import java.util.List;

public class ViewNewsActivity extends AppCompatActivity {

    private String id = "";

    private WebView webView;

    private String url = "";

    private AppTools mTools;

    private RequestQueue mQueue;

    private View mErrorView;

    private boolean mIsErrorPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_news);

        id = getIntent().getStringExtra("id");
        // The id is appended as is, e.g. "42" gives ".../news/view?id=42"; a missing extra yields
        // "id=null".
        url = "https://m.city-portal.example/news/view?id=" + id;
        mTools = new AppTools(ViewNewsActivity.this);
        initHeader();
        initView();
    }

    private void initView() {
        webView = (WebView) findViewById(R.id.web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void viewLove(String id) {
            }
        }, "hz");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showErrorPage();
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // A load that ends with no error takes the error view away.
                if (!mIsErrorPage) {
                    ((LinearLayout) webView.getParent()).removeView(mErrorView);
                }
            }
        });

        List<String> cookies = new ArrayList<>();
        cookies.add("auth=" + mTools.getSharedVal("auth"));
        cookies.add("uid=" + mTools.getSharedVal("uid"));
        // Cookies are synced before loadUrl so the article request carries auth and uid.
        mTools.syncCookieToWebView(this, url, cookies);
        webView.loadUrl(url);
    }

    protected void showErrorPage() {
        LinearLayout webParentView = (LinearLayout) webView.getParent();

        initErrorPage();
        // Removes from the front until one child is left, which drops an error view added by an
        // earlier failure so the same view can be inserted again.
        while (webParentView.getChildCount() > 1) {
            webParentView.removeViewAt(0);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Index 0 puts the error view ahead of the remaining child, and MATCH_PARENT makes it fill
        // the parent in both directions.
        webParentView.addView(mErrorView, 0, params);
        mIsErrorPage = true;
    }

    protected void initErrorPage() {
        // Inflated on the first failure only; later failures reuse the view and its retry
        // listener.
        if (mErrorView == null) {
            mErrorView = View.inflate(this, R.layout.layout_error, null);
            RelativeLayout errorBtnRetry = (RelativeLayout) mErrorView.findViewById(R.id.online_error_btn_retry);
            errorBtnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset first so the reload's onPageFinished removes the error view unless
                    // that reload fails too.
                    mIsErrorPage = false;
                    webView.reload();
                }
            });

            // Even a null listener makes the view clickable, so touches on it are consumed by the
            // error page.
            mErrorView.setOnClickListener(null);
        }
    }

    private void initHeader() {
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.header_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewNewsActivity.this.finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText("新闻详情");
    }
}
