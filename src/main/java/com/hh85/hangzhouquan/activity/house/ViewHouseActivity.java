/*
 * Shows one house listing in a WebView, loading a page whose query carries the "id" extra from the
 * launching intent. Before the load, stored auth and uid values are written as cookies for that
 * URL through AppTools. Page script can call two methods on an object registered as "hz": one
 * shows a toast, the other opens the dialer. On a load error an inflated error layout is put at
 * the front of the WebView's parent; its retry button clears mIsErrorPage and reloads, and a
 * finished load with the flag clear removes the error view again.
 */
package com.hh85.hangzhouquan.activity.house;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.ArrayList;
import java.util.List;

public class ViewHouseActivity extends AppCompatActivity {
    private String id = "";
    private AppTools mTools;
    private WebView webView;
    private View mErrorView;
    /**
     * Set by showErrorPage and cleared only by the retry button; onPageFinished reads it to decide
     * whether the error view stays.
     */
    private boolean mIsErrorPage;
    private String url = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_house);
        mTools = new AppTools(this);
        // If the extra is absent, id is null and string concatenation puts the text "null" into
        // the query.
        id = getIntent().getStringExtra("id");
        url = "https://m.app.example/house/view?id=" + id;
        initHeader();
        initView();
    }

    private void initView()
    {
        webView = (WebView)findViewById(R.id.web);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page script reaches these as hz.fav(...) and hz.callMe(...); fav ignores its argument
        // and only shows a toast.
        webView.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void fav(String id)
            {
                Toast.makeText(ViewHouseActivity.this.getBaseContext(),"收藏成功",Toast.LENGTH_SHORT).show();
            }
            @JavascriptInterface
            public void callMe(String mobile)
            {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call.
                Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                phoneIntent.setData(Uri.parse("tel:" + mobile));
                startActivity(phoneIntent);
            }
        },"hz");
        webView.setWebViewClient(new WebViewClient(){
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
        List<String> cookies = new ArrayList<String>();
        cookies.add("auth=" + mTools.getSharedVal("auth"));
        cookies.add("uid=" + mTools.getSharedVal("uid"));
        // Cookies are synced before loadUrl so the first request carries them.
        mTools.syncCookieToWebView(ViewHouseActivity.this, url,cookies);
        webView.loadUrl(url);
    }

    private void initHeader()
    {
        LinearLayout back = (LinearLayout)findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView)findViewById(R.id.header_title);
        title.setText("查看信息");
    }
    protected void showErrorPage() {
        LinearLayout webParentView = (LinearLayout)webView.getParent();
        initErrorPage();//初始化自定义页面
        // Leaves only the parent's last child, then the error view is inserted in front of it at
        // index 0, filling the parent.
        while(webParentView.getChildCount()>1)
        {
            webParentView.removeViewAt(0);
        }//移除前面的子视图，只保留最后一个
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        webParentView.addView(mErrorView,0,layoutParams);
        mIsErrorPage = true;

    }

    protected void initErrorPage() {  //通过代码实例化我们自定义的view，
        // The error view is inflated once and reused on later errors.
        if(mErrorView ==null){
            mErrorView = View.inflate(this, R.layout.layout_error,null);

            mErrorView.findViewById(R.id.online_error_btn_retry).setOnClickListener(new View.OnClickListener() {                @Override
            public void onClick(View v) {
                mIsErrorPage = false;
                webView.reload();
            }
        });
            mErrorView.setOnClickListener(null);//防止出错原因为点击区域导致点击穿透

        }
    }
}
