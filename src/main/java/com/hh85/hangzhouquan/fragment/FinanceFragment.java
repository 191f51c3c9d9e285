/*
 * Hosts a web page in a WebView and passes the stored login values to it as cookies. It also
 * exposes a JavaScript bridge named "hz" that can show a toast or open a forum post by id.
 * onCreateView builds everything once and caches the root, and a progress dialog shown before
 * loading is hidden when the page reports 100 percent. Links on the page's own host stay in the
 * WebView, and any other link is handed to the system as a view intent.
 */
package com.hh85.hangzhouquan.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.ArrayList;
import java.util.List;

public class FinanceFragment extends Fragment {

    private static final String PAGE_URL = "https://m.circle-app.example/index/find";

    private View rootView;

    private WebView webView;

    private AppTools mTools;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_finance, container, false);

            initView();
        }
        return rootView;

    }

    private void initView() {

        mTools = new AppTools(getActivity());

        webView = (WebView) rootView.findViewById(R.id.web);

        // Shown before the load starts, so the whole wait is covered until onProgressChanged
        // reports 100.
        mTools.showProgress("提示", "加载中...");

        webView.getSettings().setJavaScriptEnabled(true);

        // 供网页调用的接口
        webView.addJavascriptInterface(new Object() {

            @JavascriptInterface
            public void showMenu(String param) {

                // Only "news" shows a toast; any other value does nothing.
                switch (param) {
                    case "news":
                        Toast.makeText(getActivity(), "头条信息", Toast.LENGTH_LONG).show();
                        break;
                }
            }

            @JavascriptInterface
            public void viewForum(String param) {

                Intent intent = new Intent(getActivity(), ViewForumActivity.class);
                // The id string from the page is passed on unchanged.
                intent.putExtra("id", param);
                startActivity(intent);
            }

        }, "hz");

        List<String> cookies = new ArrayList<String>();
        // The values are sent as "auth=<value>" and "uid=<value>" and synced for the page address
        // before loadUrl, so the first request carries them.
        cookies.add("auth=" + mTools.getSharedVal("auth"));
        cookies.add("uid=" + mTools.getSharedVal("uid"));


        mTools.syncCookieToWebView(getActivity(), PAGE_URL, cookies);

        webView.loadUrl(PAGE_URL);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                if (newProgress == 100) {
                    mTools.hideProgress();
                }

            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);


            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // An http or https link on the same host reloads inside the WebView; both paths
                // return true, so the WebView never follows a link on its own.
                if (isOwnPage(url)) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    /**
     * Compares the link's scheme and host with the page's, ignoring case: an https link on the
     * same host passes, a mailto link fails on its scheme, and a link with no host fails.
     */
    private boolean isOwnPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && host != null
                && host.equalsIgnoreCase(Uri.parse(PAGE_URL).getHost());
    }
}
