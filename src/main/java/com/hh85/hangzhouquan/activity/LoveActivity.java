/*
 * Shows a filterable, paged list of dating-profile entries fetched from a web API, and lets the
 * user open one entry or go to the registration screen. loadData posts the current page number and
 * three filter strings (gender, nianling, city) through one Volley queue. Its reply either
 * replaces the shared row list (page 1) or appends to it (later pages), then redraws the anonymous
 * list adapter. Pull-to-refresh, load-more and the three popup filter menus all work by changing
 * page and the filter fields before calling loadData again. The district choices come from a
 * separate request, made once in onCreate, that fills cityData for the city popup.
 */
package com.hh85.hangzhouquan.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.LoginActivity;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.love.AddLoveActivity;
import com.hh85.hangzhouquan.activity.love.ViewLoveActivity;
import com.hh85.hangzhouquan.adapter.CityAdapter;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveActivity extends AppCompatActivity {

    /**
     * The single Volley queue used by both the list request and the district request; it is
     * created in onCreate and stopped in onDestroy.
     */
    private RequestQueue mQueue;
    private MyRefreshLayout myRefreshLayout;
    /**
     * 1-based page sent to the server. It is reset to 1 by refresh and by every filter choice,
     * raised by load-more, and lowered again when a later page fails.
     */
    private int page = 1;
    private AppTools mTools;
    private ListView listView;
    private BaseAdapter mAdapter;
    /**
     * The most recently created filter popup. showWindow and closeWin read it to decide whether
     * anything is on screen to dismiss.
     */
    private PopupWindow popupWindow;
    private CityAdapter cityAdapter;

    /**
     * The three filter values are sent with every list request; an empty string is sent when that
     * filter is set to "any".
     */
    private String gender = "";
    private String nianling = "";
    private String city = "";
    /**
     * Only cityData is initialised here. datalist is assigned in onCreate before initView, because
     * the adapter's getCount reads it.
     */
    private ArrayList<HashMap<String,String>> datalist,cityData = new ArrayList<>();
    private TextView selectCity,selectGender,selectNianling;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: datalist must exist before initView builds the adapter, and initView must
        // run before loadData, since the reply handler uses myRefreshLayout and mAdapter.
        setContentView(R.layout.activity_love);
        mQueue = Volley.newRequestQueue(this);
        mTools = new AppTools(this);
        datalist = new ArrayList<>();
        initHeader();
        initView();
        loadData();
        getCityData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatch threads when the screen goes away, so queued requests are no
        // longer sent.
        mQueue.stop();
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Posts the current page and filters to the list endpoint. The reply handler reads page
        // when the reply arrives: on page 1 it clears datalist and ends the refresh spinner, and
        // on other pages it ends the load-more indicator and appends.
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.citycircle.example/love/getlist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (page==1) {
                            myRefreshLayout.setRefreshing(false);
                            datalist.clear();
                        } else {
                            myRefreshLayout.setLoading(false);
                        }
                        try {
                            JSONObject object = new JSONObject(response);
                            int status = object.getInt("status");
                            // A reply whose status is not 1 adds no rows. On page 1 this leaves an
                            // empty list, because the list was already cleared above.
                            if (status==1){
                                JSONArray array = object.getJSONArray("result");
                                for (int i=0;i<array.length();i++){
                                    JSONObject obj = array.getJSONObject(i);
                                    HashMap<String,String> map = new HashMap<String, String>();
                                    // getString throws when a key is absent. Rows parsed before
                                    // the failing object stay in the list, and the rest of that
                                    // reply is skipped.
                                    map.put("id",obj.getString("id"));
                                    map.put("district",obj.getString("district"));
                                    map.put("cover",obj.getString("cover"));
                                    map.put("gender",obj.getString("gender"));
                                    map.put("info",obj.getString("info"));
                                    map.put("nianling",obj.getString("nianling"));
                                    map.put("phone",obj.getString("phone"));
                                    map.put("weixin",obj.getString("weixin"));
                                    datalist.add(map);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after the try block, so the list still redraws when parsing fails
                        // part way.
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Ends whichever indicator runs; a failed next page is asked for again.
                if (page==1) {
                    myRefreshLayout.setRefreshing(false);
                } else {
                    myRefreshLayout.setLoading(false);
                    page--;
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the request body, so these are the field
                // values at that moment.
                params.put("page", page+"");
                params.put("gender", gender);
                params.put("nianling", nianling);
                params.put("city", city);

                return params;
            }
        };

        mQueue.add(postRequest);
    }

    /**
     * Wires the shared header. Back closes the screen, and the right-hand "征婚登记" text opens
     * AddLoveActivity when mTools.checkLogin() is true, otherwise LoginActivity.
     */
    private void initHeader(){
        LinearLayout back = (LinearLayout) findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText("同城征婚交友");
        TextView rightText = (TextView) findViewById(R.id.header_right_text);
        rightText.setText("征婚登记");
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTools.checkLogin()){
                    Intent intent = new Intent(LoveActivity.this, AddLoveActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(LoveActivity.this, LoginActivity.class);
                    startActivity(intent);
                }

            }
        });
    }

    /**
     * 获取同城数据
     */
    private void getCityData(){
        // Expects a bare JSON array of objects with id and name and appends each one to cityData.
        // Network errors are ignored, so in that case the city popup lists nothing.
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.citycircle.example/index/getDistrict",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONArray array = new JSONArray(response);
                            for (int i=0;i<array.length();i++){
                                JSONObject obj = array.getJSONObject(i);
                                HashMap<String,String> map = new HashMap<String, String>();
                                map.put("id",obj.getString("id"));
                                map.put("name",obj.getString("name"));
                                cityData.add(map);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sends a POST with no form fields.
                return new HashMap<>();
            }
        };
        mQueue.add(postRequest);
    }

    private void initView(){
        myRefreshLayout = (MyRefreshLayout) findViewById(R.id.refresh);
        // A pull-down always restarts at page 1, which makes the reply replace the list.
        myRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                loadData();
            }
        });
        myRefreshLayout.setOnLoadListener(new MyRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more waits 1000 ms before raising page and requesting. For example, page 2
                // becomes 3, and the reply is appended.
                myRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page++;
                        loadData();
                    }
                },1000);
            }
        });
        listView = (ListView) findViewById(R.id.user_list);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return datalist.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position, not the row map; the click handler indexes datalist
                // directly instead.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view==null){
                    // Inflates only when no recycled row is offered. Every field below is set on
                    // each call, so reused rows never keep old text.
                    view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_user_love, parent, false);
                }
                ImageView avatar = (ImageView) view.findViewById(R.id.id_avatar);
                // cover holds the image address that ImageLoader loads into the avatar view.
                ImageLoader.getInstance().displayImage(datalist.get(position).get("cover"), avatar);
                TextView city = (TextView) view.findViewById(R.id.id_city);
                city.setText(datalist.get(position).get("district"));
                TextView gender = (TextView) view.findViewById(R.id.id_gender);
                // Gender "1" is shown as 帅哥; any other value shows 美女.
                if (datalist.get(position).get("gender").equals("1")){
                    gender.setText("帅哥");
                } else {
                    gender.setText("美女");
                }
                TextView nianling = (TextView) view.findViewById(R.id.id_nianling);
                // Adds the age unit, e.g. "28" becomes "28岁".
                nianling.setText(datalist.get(position).get("nianling")+"岁");
                TextView info = (TextView) view.findViewById(R.id.id_info);
                info.setText(datalist.get(position).get("info"));

                return view;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(LoveActivity.this, ViewLoveActivity.class);
                // Passes the row's id string as the "id" extra to the detail screen.
                intent.putExtra("id",datalist.get(position).get("id"));
                startActivity(intent);
            }
        });
        selectCity = (TextView) findViewById(R.id.select_city);
        selectCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page resets and the list reloads only when a district is picked in the popup.
                showCityWin();
            }
        });
        selectNianling = (TextView) findViewById(R.id.select_nianling);
        selectNianling.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgeWin();
            }
        });
        selectGender = (TextView) findViewById(R.id.select_gender);
        selectGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGenderWin();
            }
        });
    }

    /**
     * 显示年龄选项
     */
    private void showAgeWin(){
        // Builds the age menu. Each option closes the popup, sets the button label and the
        // nianling value, resets page to 1 and reloads. "不限年龄" sends an empty string.
        View contentView = getLayoutInflater().inflate(R.layout.window_age, null);
        LinearLayout closeWin = (LinearLayout) contentView.findViewById(R.id.close_window);
        TextView age_all = (TextView) contentView.findViewById(R.id.age_all);
        age_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWin();
                selectNianling.setText("不限年龄");
                nianling = "";
                page = 1;
                loadData();
            }
        });
        TextView age_1 = (TextView) contentView.findViewById(R.id.age_1);
        age_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWin();
                selectNianling.setText("18-25岁");
                nianling = "18-25";
                page = 1;
                loadData();
            }
        });
        TextView age_2 = (TextView) contentView.findViewById(R.id.age_2);
        age_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWin();
                selectNianling.setText("25-30岁");
                nianling = "25-30";
                page = 1;
                loadData();
            }
        });
        TextView age_3 = (TextView) contentView.findViewById(R.id.age_3);
        age_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWin();
                selectNianling.setText("30-35岁");
                nianling = "30-35";
                page = 1;
                loadData();
            }
        });
        TextView age_4 = (TextView) contentView.findViewById(R.id.age_4);
        age_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWin();
                selectNianling.setText("35-40岁");
                nianling = "35-40";
                page = 1;
                loadData();
            }
        });
        TextView age_5 = (TextView) contentView.findViewById(R.id.age_5);
        age_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWin();
                selectNianling.setText("40岁以上");
                // "40岁以上" is sent as the range "40-99".
                nianling = "40-99";
                page = 1;
                loadData();
            }
        });
        closeWin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWin();
            }
        });
        // Like the other two menus, this one is anchored under selectCity.
        showWindow(contentView,selectCity);
    }
    /**
     * Acts as a toggle. If a popup is already showing, it is dismissed and the newly built view is
     * dropped. Otherwise a full-screen, focusable popup is created around the view and shown under
     * the anchor with a 1 px vertical offset.
     */
    private void showWindow(View view,View viewParent) {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        } else {
            popupWindow = new PopupWindow(view,ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setFocusable(true);
            popupWindow.setTouchable(true);
            // With focus and outside touches enabled, a touch outside the popup closes it.
            popupWindow.setOutsideTouchable(true);

            showAsDropDown(popupWindow, viewParent, 0, 1); // 设置菜单显示的位置
        }
    }
    //兼容Android 7.1 弹窗问题
    public static void showAsDropDown(final PopupWindow window, final View anchor, final int xOff, final int yOff) {
        // From API 24 the popup is placed at an explicit screen position just below the anchor
        // instead of using showAsDropDown. Example: anchor top 200, height 48, yOff 1 gives y =
        // 249.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                //临时解决7.1.1 popup位置不正确问题
                Context mContext=window.getContentView().getContext();
                WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                // On API 25 the height is also trimmed to the space left below the anchor. For
                // example, a 1920 px display with the anchor above gives 1920 − 200 − 48 − 1 =
                // 1671.
                int height =  windowManager.getDefaultDisplay().getHeight() - location[1] - anchor.getHeight() - yOff;
                window.setHeight(height);
            }
            window.showAtLocation(anchor, Gravity.NO_GRAVITY, xOff, location[1] + anchor.getHeight() + yOff);
        }
        else {
            // Below API 24 the standard drop-down placement is used.
            window.showAsDropDown(anchor, xOff, yOff);
        }
    }

    /**
     * 显示同城选项
     */
    protected void showCityWin(){
        View contentView = getLayoutInflater().inflate(R.layout.window_city, null);

        ListView cityList = (ListView) contentView.findViewById(R.id.city);
        // A new adapter is built over the shared cityData on each opening, so it lists whatever
        // the district request has added by then.
        cityAdapter = new CityAdapter(this,cityData);
        cityList.setAdapter(cityAdapter);
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The filter sent to the server is the district name, not its id, and the same
                // name becomes the button label.
                LoveActivity.this.city = cityData.get(position).get("name");
                selectCity.setText(cityData.get(position).get("name"));
                closeWin();
                page = 1;
                loadData();
            }
        });

        LinearLayout closecity_window = (LinearLayout) contentView.findViewById(R.id.close_window);
        closecity_window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWin();
            }
        });

        showWindow(contentView, selectCity);
    }

    /**
     * 显示性别选项
     */
    protected void showGenderWin(){
        // Builds the gender menu. Each choice sets gender and the label, closes the popup, resets
        // page to 1 and reloads.
        View contentView = getLayoutInflater().inflate(R.layout.window_gender, null);
        LinearLayout closeGender_window = (LinearLayout) contentView.findViewById(R.id.close_window);
        closeGender_window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWin();
            }
        });
        TextView genderAll = (TextView) contentView.findViewById(R.id.gender_all);
        genderAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "";
                selectGender.setText("性别不限");
                closeWin();
                page = 1;
                loadData();
            }
        });
        TextView gender1 = (TextView) contentView.findViewById(R.id.gender_1);
        gender1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "找女友" sends "2" and "找男友" sends "1", the same codes the list rows use ("1" shows
                // as 帅哥).
                gender = "2";
                selectGender.setText("找女友");
                closeWin();
                page = 1;
                loadData();
            }
        });
        TextView gender2 = (TextView) contentView.findViewById(R.id.gender_2);
        gender2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender = "1";
                selectGender.setText("找男友");
                closeWin();
                page = 1;
                loadData();
            }
        });
        showWindow(contentView, selectCity);
    }

    /**
     * Dismisses the current popup if it is showing. When none was created or it is already hidden,
     * it only writes a log line.
     */
    protected void closeWin(){
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            Log.i("TAG", "没有初始化");
        }
    }

}
