/*
 * Shows one forum post in a WebView and lets a signed-in user favourite it or reply to it.
 * onCreate reads the post id from the launching intent. initView builds the page URL from that id,
 * copies the stored uid and auth into WebView cookies before loading, and wires the publish and
 * favourite buttons. Both buttons check login first and otherwise open the login screen. Replies
 * are typed in a full-screen popup built by showReplyWin and shown through showWindow. replyDo
 * posts the text and, on success, reloads the page and dismisses the popup through closeWin; the
 * shared popupWindow field is what showWindow and closeWin both test and dismiss.
 */
package com.hh85.hangzhouquan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.LoginActivity;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewForumActivity extends AppCompatActivity {

    /**
     * Post id from the intent's "id" extra, used in the page URL and as the id parameter of the
     * favourite and reply requests; it is null if the extra is absent.
     */
    private String id = "";
    private WebView webView;
    private String url = "";
    private TextView publishText;
    private AppTools mTools;
    private RequestQueue mQueue;
    private ImageView favImg;
    /**
     * The reply popup last built by showWindow; it stays null until showWindow first runs, which
     * is why showWindow and closeWin test for null before calling isShowing.
     */
    private PopupWindow popupWindow;

    /**
     * The queue and tools are created, and the id is read, before initView, since initView uses
     * mTools for the progress dialog and cookies and builds the URL from id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_view_forum);


        mQueue = Volley.newRequestQueue(this);
        mTools = new AppTools(this);

        Intent intent = getIntent();
        id = intent.getStringExtra("id");


        initHeader();

        initView();
    }

    private void initView() {

        url = "https://m.localcircle.example/forum/view?id="+id;

        webView = (WebView) findViewById(R.id.web);

        // The dialog stays up until onProgressChanged reports 100.
        mTools.showProgress("提示", "加载中...");

        webView.getSettings().setJavaScriptEnabled(true);

        // Page scripts can call hz.showMenu(url); it only logs the argument.
        webView.addJavascriptInterface(new Object(){

            @JavascriptInterface
            public void showMenu(String url){
                Log.i("TAG", url);
            }

        }, "hz");

        // Cookies are synced for this URL before loadUrl so the first page request already carries
        // the stored auth and uid values.
        List<String> cookieList = new ArrayList<String>();
        cookieList.add("auth="+mTools.getSharedVal("auth"));
        cookieList.add("uid="+mTools.getSharedVal("uid"));

        mTools.syncCookieToWebView(this, url, cookieList);


        webView.loadUrl(url);

        webView.setWebChromeClient(new WebChromeClient(){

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

        // Every link is loaded in this same WebView; returning true stops the system from handing
        // it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });



        publishText = (TextView) findViewById(R.id.publish);
        publishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // When not logged in the user is sent to LoginActivity and must tap again after
                // coming back.
                if (mTools.checkLogin()) {
                    showReplyWin();
                }else{

                    Intent intent = new Intent(ViewForumActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            }
        });


        favImg = (ImageView) findViewById(R.id.fav);
        favImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mTools.checkLogin()) {
                    favForum();
                }else{

                    Intent intent = new Intent(ViewForumActivity.this, LoginActivity.class);
                    startActivity(intent);
                }

            }
        });
    }

    /**
     * Posts a favourite for this post and shows the server's msg whatever the status is. A
     * response without status throws at getInt, so no toast is shown; a failed request says so.
     */
    private void favForum(){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.localcircle.example/forum/fav",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            jsonObject.getInt("status");

                            Toast.makeText(ViewForumActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(ViewForumActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("uid", mTools.getSharedVal("uid"));
                hashMap.put("auth", mTools.getSharedVal("auth"));
                hashMap.put("id", id);

                return hashMap;
            }
        };

        mQueue.add(stringRequest);
    }

    /**
     * The back row closes the activity and the title text is fixed.
     */
    private void initHeader() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.header_back);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        TextView header_title = (TextView) findViewById(R.id.header_title);
        header_title.setText("帖子详情");
    }

    /**
     * Builds the reply popup from window_reply. The close text and the close_window row both go
     * through closeWin. The popup is shown over the activity's decor view, so it covers the whole
     * window.
     */
    private void showReplyWin() {

        View view = getLayoutInflater().inflate(R.layout.window_reply, null);

        TextView closeView = (TextView) view.findViewById(R.id.close);
        final EditText replyinfo = (EditText) view.findViewById(R.id.reply_info);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWin();
            }
        });

        TextView publishBtn = (TextView) view.findViewById(R.id.publish);
        publishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replies need at least two characters: "a" only shows a toast, while "ab" is
                // passed to replyDo.
                if (replyinfo.getText().length()<2) {
                    Toast.makeText(ViewForumActivity.this, "评论内容不少于2个字符", Toast.LENGTH_SHORT).show();
                }else{
                    replyDo(replyinfo.getText().toString());
                }
            }
        });

        LinearLayout closeWinBtn = (LinearLayout) view.findViewById(R.id.close_window);
        closeWinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                closeWin();
            }
        });

        showWindow(view, getWindow().getDecorView());
    }

    /**
     * Acts as a toggle. A showing window is dismissed. Otherwise a new full-screen window is built
     * around popupView, replaces any earlier instance and covers the screen from its top.
     */
    private void showWindow(View popupView, View parentView) {


        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }else {

            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setFocusable(true);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);

            popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Shows pw just below anchor, shifted by xoff and yoff. From Android N on, the position comes
     * from the anchor's screen location and is applied with showAtLocation; on N_MR1 the height is
     * also cut to the space left below the anchor. Example: display height 1920, anchor top 300,
     * anchor height 100 and yoff 0 give a window height of 1520, placed at y = 400. Older versions
     * use the built-in showAsDropDown.
     */
    public static void showAsDropDown(PopupWindow pw, View anchor, int xoff, int yoff) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Place the window right below the anchor by its screen position
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                WindowManager wm = (WindowManager)pw.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
                int measuredHeight = wm.getDefaultDisplay().getHeight() - location[1] - anchor.getHeight() - yoff;
                pw.setHeight(measuredHeight);
            }
            // With no gravity, x and y are offsets from the top-left of the screen.
            pw.showAtLocation(anchor, Gravity.NO_GRAVITY, xoff, location[1] + anchor.getHeight() + yoff);
        } else {
            pw.showAsDropDown(anchor, xoff, yoff);
        }
    }


    /**
     * Dismisses the reply popup if it is up; otherwise it only logs, so a second call changes
     * nothing.
     */
    protected void closeWin() {
        if (popupWindow!=null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }else{
            Log.i("TAG","没有初始化");
        }

    }


    /**
     * Posts the reply text with uid, auth and the post id. Status 1 reloads the WebView so the
     * page shows the new reply, then closes the popup. Other statuses show the server's msg and
     * leave the popup open. An unparsable response is only printed, and a failed request shows a
     * toast; the popup also stays open in both of these cases.
     */
    private void replyDo(final String info) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.localcircle.example/forum/addreply",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int status = jsonObject.getInt("status");

                            if (status==1) {

                                webView.reload();
                                closeWin();
                                Toast.makeText(ViewForumActivity.this, "发布评论成功！", Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(ViewForumActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(ViewForumActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("uid", mTools.getSharedVal("uid"));
                hashMap.put("auth", mTools.getSharedVal("auth"));
                hashMap.put("info", info);
                hashMap.put("id", id);

                return hashMap;
            }
        };

        mQueue.add(stringRequest);

    }

}
