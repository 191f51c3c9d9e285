/*
 * Shows one circle's web page in a WebView signed in through auth and uid cookies, and lets the
 * page open posts natively through a JavaScript bridge named "hz". The id from the launching
 * intent builds the page URL and is passed to the post editor as qid. isQuanPage compares each
 * followed link with that URL to decide whether it stays in the WebView or goes to another app. A
 * progress dialog covers loading until progress reaches 100, and a successful post reloads the
 * page.
 */
package com.hh85.hangzhouquan.activity.quan;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hh85.hangzhouquan.LoginActivity;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.forum.AddForumActivity;
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.ArrayList;
import java.util.List;

public class ViewQuanActivity extends AppCompatActivity {
    private String url = "";
    private String id = "";
    private WebView webView;
    private AppTools mTools;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_quan);
        mTools = new AppTools(this);
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        initHeader();
        initView();
    }

    private class QuanInterface{
        @JavascriptInterface
        public void viewForum(String id){
            Intent intent = new Intent(ViewQuanActivity.this, ViewForumActivity.class);
            intent.putExtra("id", id);
            startActivity(intent);
        }
    }

    private void initView() {
        // The id is URL-encoded, so characters such as & or # in it cannot add query parameters or
        // cut the URL short.
        url = "https://m.circles.example/quan/view?id=" + Uri.encode(id);
        webView = (WebView) findViewById(R.id.web);
        mTools.showProgress("提示", "加载中...");
        webView.getSettings().setJavaScriptEnabled(true);
        //绑定js
        webView.addJavascriptInterface(new QuanInterface(),"hz");
        // Cookies are written as "name=value" for this URL before loadUrl, so the first page
        // request already carries the login.
        List<String> cookiesList = new ArrayList<>();
        cookiesList.add("auth="+mTools.getSharedVal("auth"));
        cookiesList.add("uid="+mTools.getSharedVal("uid"));
        mTools.syncCookieToWebView(this, url,cookiesList);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100){
                    mTools.hideProgress();
                }
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isQuanPage(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
    }

    private boolean isQuanPage(String pageUrl) {
        Uri page = Uri.parse(pageUrl);
        Uri base = Uri.parse(url);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost());
    }

    private void initHeader() {
        LinearLayout header_back = (LinearLayout) findViewById(R.id.header_back);
        header_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText("圈子详情");
        final TextView headerRightText = (TextView) findViewById(R.id.header_right_text);
        headerRightText.setText("发帖");
        headerRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user who is not logged in is sent to the login screen instead, and no result
                // comes back here.
                if(mTools.checkLogin()){
                    Intent intent = new Intent(ViewQuanActivity.this, AddForumActivity.class);
                    intent.putExtra("qid", id);
                    startActivityForResult(intent, 1);
                }else{
                 Intent loginIntent = new Intent(ViewQuanActivity.this, LoginActivity.class);
                 startActivity(loginIntent);
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The page reloads only when the editor started with request code 1 returns RESULT_OK, so
        // the new post appears; any other result leaves the page as it is.
        switch (resultCode){
            case RESULT_OK:
                switch(requestCode) {
                    case 1:
                        webView.reload();
                        break;
                }
                break;
        }
    }
}
