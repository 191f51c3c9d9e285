/*
 * Shows one forum post as a web page and lets the user report it, favourite it, reply to it or
 * follow its author. The post id from the intent feeds the page URL, the favourite check, the
 * favourite toggle and the reply request. isfav and favImg hold the favourite state: loadData sets
 * them from the server on create and on restart when logged in, and favForum flips them after a
 * successful toggle. Page script calls back through the "hz" JavaScript interface to open a user's
 * home, follow a user or dial a number. Actions that need a login open LoginActivity instead, and
 * onRestart fetches the state again when the user returns. Replies are typed in a full-screen
 * PopupWindow, and a successful reply or follow reloads the page.
 */
package com.hh85.hangzhouquan.activity.forum;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.App;
import com.hh85.hangzhouquan.LoginActivity;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.HomeActivity;
import com.hh85.hangzhouquan.impl.IGetUrlData;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 帖子详情
 * */

public class ViewForumActivity extends AppCompatActivity {

    /**
     * Post id, replaced by the intent's "id" extra. getStringExtra gives null if the extra is
     * missing.
     */
    private String id = "";
    private WebView webView;
    private String userid = "";
    /**
     * The post page address. Its host decides which tapped links stay inside the WebView.
     */
    private String url = "";
    private TextView publishText;
    private AppTools mTools;
    /**
     * Null until the first reply window is shown. showWindow and closeWin check whether it is
     * showing.
     */
    private PopupWindow popupWindow;
    private RequestQueue mQueue;
    private ImageView favImg;
    /**
     * Mirrors the icon in favImg; favForum reads it to decide which way a successful toggle goes.
     */
    private boolean isfav = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_forum);
        mQueue = Volley.newRequestQueue(this);
        mTools = new AppTools(this);
        id = getIntent().getStringExtra("id");
        // The favourite state is fetched only for a logged-in user. Otherwise isfav stays false
        // until the screen comes back with a login (onRestart).
        if (mTools.checkLogin()) {
            loadData();
        }

        initHeader();
        initView();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the login screen (or any other), the favourite state is fetched again.
        if (mTools.checkLogin()) {
            loadData();
        }
    }

    private void loadData() {
        HashMap<String, String> data = new HashMap<>();
        data.put("uid", mTools.getSharedVal("uid"));
        data.put("id", id);
        // Status 1 means the post is already favourited and shows fav_ok; any other status shows
        // the plain icon. A reply that cannot be parsed leaves both isfav and the icon as they
        // were.
        App.getUrlData("https://api.circle-app.example/forum/checkfav", data, new IGetUrlData() {
            @Override
            public void getData(String info) {
                try {
                    JSONObject object = new JSONObject(info);
                    if (object.getInt("status") == 1) {
                        isfav = true;
                        favImg.setImageResource(R.mipmap.fav_ok);
                    } else {
                        isfav = false;
                        favImg.setImageResource(R.mipmap.fav);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initView() {
        // Example: id "42" gives a page at m.circle-app.example with query id=42. The same string
        // is the cookie target and the host reference for link handling.
        url = "https://m.circle-app.example/forum/view?id=" + id;

        webView = findViewById(R.id.web);
        // The dialog stays up until the WebChromeClient below reports progress 100.
        mTools.showProgress("提示", "加载中...");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Page script calls these as hz.showUser, hz.guanzhu and hz.phoneCall, passing one string
        // each.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void showUser(String userid) {
                Intent intent = new Intent(ViewForumActivity.this, HomeActivity.class);
                intent.putExtra("userid", userid);
                startActivity(intent);
            }

            @JavascriptInterface
            public void guanzhu(String userId) {
                Log.i("TAG", "关注");

                // Following needs a login. Without one the login screen opens, and nothing is
                // retried after it closes.
                if (mTools.checkLogin()) {
                    ViewForumActivity.this.guanzhu(userId);
                } else {
                    Intent loginIntent = new Intent(ViewForumActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                }
            }

            @JavascriptInterface
            public void phoneCall(String phone) {
                mTools.callPhone(phone);
            }
        }, "hz");

        // The auth and uid cookies are handed over before loadUrl, so the page request can
        // identify the user.
        List<String> cookies = new ArrayList<>();
        cookies.add("auth=" + mTools.getSharedVal("auth"));
        cookies.add("uid=" + mTools.getSharedVal("uid"));
        mTools.syncCookieToWebView(this, url, cookies);

        webView.loadUrl(url);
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
                // Only https links on the same host as url load in this WebView; others go to
                // another app through ACTION_VIEW. Example: an https link to m.circle-app.example
                // stays here, while a tel: link or an http one opens externally. If no app can
                // handle the link, it is ignored. Returning true means the WebView never follows a
                // link by itself.
                Uri target = Uri.parse(url);
                String baseHost = Uri.parse(ViewForumActivity.this.url).getHost();
                if ("https".equalsIgnoreCase(target.getScheme())
                        && baseHost != null && baseHost.equalsIgnoreCase(target.getHost())) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        publishText = findViewById(R.id.publish);
        publishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTools.checkLogin()) {
                    showReplyWin();
                } else {
                    Intent loginIntent = new Intent(ViewForumActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                }
            }
        });

        favImg = findViewById(R.id.fav);
        favImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTools.checkLogin()) {
                    favForum();           //帖子收藏
                } else {
                    Intent loginIntent = new Intent(ViewForumActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                }
            }
        });
    }

    /**
     * Called from the page's follow button with the author's id. On status 1 it shows the server's
     * msg and reloads the page so the page can show the new follow state; on any other status it
     * only shows msg.
     */
    protected void guanzhu(String userId) {
        HashMap<String, String> data = new HashMap<>();
        data.put("uid", mTools.getSharedVal("uid"));
        data.put("auth", mTools.getSharedVal("auth"));
        data.put("userid", userId);

        App.getUrlData("https://api.circle-app.example/Follow/addUser", data, new IGetUrlData() {
            @Override
            public void getData(String info) {
                Log.i("TAG", "关注结果");
                Log.i("TAG", info);
                try {
                    JSONObject object = new JSONObject(info);
                    if (object.getInt("status") == 1) {
                        mTools.showTost(object.getString("msg"));
                        webView.reload();
                    } else {
                        mTools.showTost(object.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * One endpoint serves both adding and removing, so the local state flips only when status is
     * 1. Example: with isfav false, status 1 sets fav_ok and isfav true; with isfav true, it goes
     * back to the plain icon. The server's msg is shown for any parsed reply, and a network
     * failure shows a fixed toast.
     */
    private void favForum() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.circle-app.example/forum/addfav", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("status") == 1) {
                        if (isfav) {
                            //取消收藏
                            favImg.setImageResource(R.mipmap.fav);
                            isfav = false;
                        } else {
                            //收藏成功
                            favImg.setImageResource(R.mipmap.fav_ok);
                            isfav = true;
                        }
                    }
                    Toast.makeText(ViewForumActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ViewForumActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("uid", mTools.getSharedVal("uid"));
                map.put("auth", mTools.getSharedVal("auth"));
                map.put("id", id);
                return map;
            }
        };

        mQueue.add(stringRequest);

    }

    private void initHeader() {
        LinearLayout backBtn = findViewById(R.id.header_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        TextView titleView = findViewById(R.id.header_title);
        titleView.setText("帖子详情");

        TextView rightView = findViewById(R.id.header_right_text);
        // The report action opens JubaoActivity without passing the post id.
        rightView.setText("举报");

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ViewForumActivity.this, JubaoActivity.class);
                startActivity(intent);
            }
        });
    }

    private void guanzhu() {
        HashMap<String, String> data = new HashMap<>();
        data.put("uid", mTools.getSharedVal("uid"));
        data.put("auth", mTools.getSharedVal("auth"));
        data.put("id", id);
        App.getUrlData("https://api.circle-app.example/Follow/add", data, new IGetUrlData() {
            @Override
            public void getData(String info) {
                Log.i("TAG", info);
                try {
                    JSONObject object = new JSONObject(info);
                    int status = object.getInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the reply window each time it opens. The close label and the outer close_window area
     * both dismiss it, and publish needs at least two characters. Example: "好" shows the length
     * toast, while "好的" is sent through replyDo.
     */
    private void showReplyWin() {
        View popView = getLayoutInflater().inflate(R.layout.window_reply, null);
        TextView closeView = popView.findViewById(R.id.close);
        TextView publishView = popView.findViewById(R.id.publish);
        final EditText replyinfo = popView.findViewById(R.id.reply_info);

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWin();
            }
        });

        publishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (replyinfo.getText().length() < 2) {
                    Toast.makeText(ViewForumActivity.this, "评论内容不少于2个字符", Toast.LENGTH_SHORT).show();
                } else {
                    replyDo(replyinfo.getText().toString());
                }
            }
        });

        LinearLayout winContent = popView.findViewById(R.id.close_window);
        winContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWin();
            }
        });
        // Anchored to the decor view, so the full-size window covers the whole activity.
        showWindow(popView, getWindow().getDecorView());
    }

    private void showWindow(View popView, View parentView) {
        // Toggles the window: one that is showing is dismissed, otherwise a new full-screen
        // PopupWindow is built around popView and covers the screen from its top.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow = new PopupWindow(popView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            popupWindow.setFocusable(true);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Places a popup just below view. On Android N and later it measures the view's screen
     * position and uses showAtLocation. On N_MR1 it also caps the height to the space left below.
     * Example: display height 1920, view top 200, height 100, yOff 0 gives height 1620, shown at y
     * 300. Earlier versions use PopupWindow.showAsDropDown.
     */
    public static void showAsDropDown(PopupWindow popupWindow, View view, int xOff, int yOff) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                WindowManager windowManager = (WindowManager) popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
                int height = windowManager.getDefaultDisplay().getHeight() - location[1] - view.getHeight() - yOff;
                popupWindow.setHeight(height);
            }
            popupWindow.showAtLocation(view, Gravity.NO_GRAVITY,
                    xOff, location[1] + view.getHeight() + yOff);
        } else {
            popupWindow.showAsDropDown(view, xOff, yOff);
        }
    }

    /**
     * Dismissing keeps the old PopupWindow object. Since it is no longer showing, the next
     * showWindow call builds a new one.
     */
    protected void closeWin() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            Log.i("TAG", "没有初始化");
        }
    }

    /**
     * info is final so getParams can read it when Volley builds the body. On status 1 the page
     * reloads to show the new reply, the window closes and a success toast appears. Otherwise the
     * server's msg is shown and the window stays open with the text still in it.
     */
    private void replyDo(final String info) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.circle-app.example/forum/addreply", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("status") == 1) {
                        //评论成功
                        webView.reload();
                        closeWin();
                        Toast.makeText(ViewForumActivity.this, "发布评论成功！", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ViewForumActivity.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ViewForumActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("uid", mTools.getSharedVal("uid"));
                map.put("auth", mTools.getSharedVal("auth"));
                map.put("info", info);
                map.put("id", id);
                return map;
            }
        };

        mQueue.add(request);

    }
}
