/*
 * Shows a remote album page in a WebView with the stored login values as cookies, and lets the
 * page open a native photo viewer through a JavaScript bridge named "hz". onCreate sets url, then
 * calls initHeader and initView, and initView copies the cookies for that url before calling
 * loadUrl so the first request can carry them. When a load fails, showErrorPage puts an inflated
 * error layout into the WebView's parent and sets mIsErrorPage. The retry button clears the flag
 * and reloads, and the next onPageFinished removes the error view.
 */
package com.hh85.hangzhouquan.activity;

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

import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.photo.ViewPhotoActivity;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends AppCompatActivity {

    private WebView webView;

    private AppTools mTools;

    /**
     * Used both as the cookie target and as the loaded address, so the cookies are set for the
     * same page that is opened.
     */
    private String url = "";

    private View mErrorView;

    /**
     * True from a failed load until retry is tapped; while it is set, onPageFinished leaves the
     * error view in place.
     */
    private boolean mIsErrorPage;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        mTools = new AppTools(this);

        url = "https://m.city-portal.example/album/index";

        initHeader();
        initView();
    }

    private void initHeader() {
        LinearLayout back = findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoActivity.this.finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText("美图");
    }

    private void initView() {
        webView = (WebView) findViewById(R.id.web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.addJavascriptInterface(new Object() {
            /**
             * 查看美图
             */
            @JavascriptInterface
            public void viewPhoto(String pid) {
                Intent intent = new Intent(PhotoActivity.this, ViewPhotoActivity.class);
                // The page's pid is passed on unchanged under the "id" key.
                intent.putExtra("id", pid);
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
        mTools.syncCookieToWebView(this, url, cookies);

        webView.loadUrl(url);
    }

    protected void showErrorPage() {
        // The cast requires the WebView's parent to be a LinearLayout; any other parent throws
        // ClassCastException here.
        LinearLayout webParentView = (LinearLayout) webView.getParent();

        initErrorPage();
        // Keeps only the last child. If the parent held just the WebView, after one failure it
        // holds [error view, WebView], so a second failure first detaches the old error view, and
        // it can then be added again below without already having a parent.
        while (webParentView.getChildCount() > 1) {
            webParentView.removeViewAt(0);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        webParentView.addView(mErrorView, 0, params);
        mIsErrorPage = true;
    }

    protected void initErrorPage() {
        if (mErrorView == null) {
            mErrorView = View.inflate(this, R.layout.layout_error, null);
            RelativeLayout errorBtnRetry = (RelativeLayout) mErrorView.findViewById(R.id.online_error_btn_retry);
            errorBtnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cleared before reloading so that a successful reload lets onPageFinished
                    // remove the error view; a new failure sets it again.
                    mIsErrorPage = false;
                    webView.reload();
                }
            });

            // setOnClickListener marks a view clickable even with a null listener, so taps on the
            // error page stop there.
            mErrorView.setOnClickListener(null);
        }
    }
}
