/*
 * Shows the portal's emotion community page in a WebView with the stored login values as cookies.
 * The page reaches the app through a JavaScript bridge named "hz", whose viewForum opens a native
 * post view. The header's right text opens the publish screen when mTools.checkLogin() is true and
 * the login screen otherwise. initHeader and initView both use mTools, so onCreate creates it
 * first. Failed loads swap in a cached error layout, and mIsErrorPage decides whether a finished
 * load clears it.
 */
package com.hh85.hangzhouquan.activity.affection;

import android.content.Intent;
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

import com.hh85.hangzhouquan.LoginActivity;
import com.hh85.hangzhouquan.PublishActivity;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.ArrayList;
import java.util.List;

public class AffectionActivity extends AppCompatActivity {


    private WebView webView;

    private AppTools mTools;

    private View mErrorView;

    private boolean mIsErrorPage;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_affection);

        mTools = new AppTools(this);

        initHeader();
        initView();
    }

    private void initView() {
        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 设置支持javascript

        webView.addJavascriptInterface(new Object() {
            /**
             * 查看贴子
             */
            @JavascriptInterface
            public void viewForum(String tid) {
                Intent intent = new Intent(AffectionActivity.this, ViewForumActivity.class);
                // The forum post's tid goes out under the "id" key.
                intent.putExtra("id", tid);
                startActivity(intent);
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
        // The address here and the one in loadUrl below are written separately and must stay
        // equal, or the cookies are set for a different page than the one loaded.
        mTools.syncCookieToWebView(this, "https://m.city-portal.example/index/emotion", cookies);

        webView.loadUrl("https://m.city-portal.example/index/emotion");
    }

    private void initHeader() {
        LinearLayout back = (LinearLayout)findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AffectionActivity.this.finish();
            }
        });
        TextView title = (TextView)findViewById(R.id.header_title);
        title.setText("情感社区");
        TextView rightTitle = (TextView) findViewById(R.id.header_right_text);
        rightTitle.setText("发帖");
        rightTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkLogin is asked on each tap rather than once in initHeader.
                if (mTools.checkLogin()) {
                    startActivity(new Intent(AffectionActivity.this, PublishActivity.class));
                } else {
                    startActivity(new Intent(AffectionActivity.this, LoginActivity.class));
                }
            }
        });
    }

    protected void showErrorPage() {
        LinearLayout webParentView = (LinearLayout) webView.getParent();

        initErrorPage();
        // Trims the parent down to its last child, so an error view left by a previous failure is
        // detached before being added again.
        while (webParentView.getChildCount() > 1) {
            webParentView.removeViewAt(0);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Position 0 places the error view before the child kept by the loop, sized MATCH_PARENT
        // both ways.
        webParentView.addView(mErrorView, 0, params);
        mIsErrorPage = true;
    }

    protected void initErrorPage() {
        // The null check means the layout is inflated and the retry listener attached only once,
        // on the first failure.
        if (mErrorView == null) {
            mErrorView = View.inflate(this, R.layout.layout_error, null);
            RelativeLayout errorBtnRetry = (RelativeLayout) mErrorView.findViewById(R.id.online_error_btn_retry);
            errorBtnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is lowered before the reload so the finished reload takes the error
                    // view away; if it fails again, showErrorPage raises the flag once more.
                    mIsErrorPage = false;
                    webView.reload();
                }
            });

            // A null click listener still turns on clickable, so the error view takes the taps
            // made on it.
            mErrorView.setOnClickListener(null);
        }
    }

}
