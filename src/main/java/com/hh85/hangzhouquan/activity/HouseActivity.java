/*
 * Rental listing screen: a swipe-to-refresh list of houses fetched page by page with Volley, plus
 * four filter buttons that each open a full-screen popup list. onCreate builds the header and the
 * list, requests page 1, fetches districts and fills the fixed price options. The decoration and
 * order options are rebuilt each time their popup opens. The shared page counter decides whether a
 * response replaces datalist (page 1) or appends to it, and the error path rolls it back. Every
 * popup goes through showWindow, which keeps one PopupWindow that closeWin dismisses.
 */
package com.hh85.hangzhouquan.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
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
import com.hh85.hangzhouquan.activity.house.AddHouseActivity;
import com.hh85.hangzhouquan.activity.house.ViewHouseActivity;
import com.hh85.hangzhouquan.adapter.CateAdapter;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HouseActivity extends AppCompatActivity {

    /**
     * One Volley queue for the list and district requests; Volley delivers responses on the main
     * thread, so the listeners touch views directly.
     */
    private RequestQueue mQueue;
    /**
     * Supplies the login check used by the publish button and the progress dialog shown around
     * loadData.
     */
    private AppTools mTools;
    /**
     * Rows shown by mAdapter; each map holds the string fields copied from one result item, keyed
     * by their JSON names.
     */
    private ArrayList<HashMap<String,String>> datalist;
    private MyRefreshLayout myRefreshLayout;
    private ListView listView;
    private BaseAdapter mAdapter;
    /**
     * One-based page of the last list request. Refresh and a successful publish reset it to 1,
     * load-more increments it, and a failed request decrements it when it is above 1.
     */
    private int page = 1;
    private TextView cityText;

    /**
     * The single popup, replaced on each showWindow call and read by closeWin.
     */
    private PopupWindow popupWindow;

    /**
     * District options, filled once from the server; each map has "id" and "name".
     */
    private ArrayList<HashMap<String,String>> diquData;
    private CateAdapter diquAdapter;
    private TextView selectPrice;
    /**
     * Six fixed price ranges; "id" holds the range as low-high and "name" holds the label.
     */
    private ArrayList<HashMap<String,String>> priceData;
    private CateAdapter priceAdapter;
    private TextView selectOrder;
    /**
     * Order options with ids "1" to "3", rebuilt on every open.
     */
    private ArrayList<HashMap<String,String>> orderData;
    private CateAdapter orderAdapter;
    private TextView selectZhuangxiu;
    /**
     * Decoration options, which carry only a "name" key.
     */
    private ArrayList<HashMap<String,String>> zhuangxiuData;
    private CateAdapter zhuangxiuAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house);
        mQueue = Volley.newRequestQueue(this);
        mTools = new AppTools(this);
        datalist = new ArrayList<>();
        diquData = new ArrayList<>();
        priceData = new ArrayList<>();
        orderData = new ArrayList<>();
        zhuangxiuData = new ArrayList<>();
        // initView runs before loadData so that myRefreshLayout and mAdapter exist when the
        // response listener uses them.
        initHeader();
        initView();
        loadData();
        loadDiquData();
        loadPriceData();
    }

    /**
     * Appends the four decoration names. The caller clears zhuangxiuData first, otherwise the
     * entries would repeat on every open.
     */
    private void loadZhuangxiuData() {
        //加载装修
        String[] zhuangxiu = {"毛坯房","普通装修","中等装修","高档装修"};
        // The bound of 4 matches the length of the array above.
        for(int i=0;i<4;i++){
            HashMap<String,String> map = new HashMap<>();
            map.put("name",zhuangxiu[i]);
            zhuangxiuData.add(map);
        }
    }

    /**
     * Wires the shared header: back finishes the activity, and the right-hand text starts
     * publishing.
     */
    private void initHeader() {
        LinearLayout back = (LinearLayout) findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText("杭州租房");
        TextView publish = (TextView) findViewById(R.id.header_right_text);
        publish.setText("我要出租");
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged-in users go to the publish form with request code 1, which
                // onActivityResult checks; others go to login, which returns no result here.
                if(mTools.checkLogin()){
                    Intent intent = new Intent(HouseActivity.this, AddHouseActivity.class);
                    startActivityForResult(intent,1);
                }else{
                    Intent intent = new Intent(HouseActivity.this,LoginActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 发布成功后从第一页重新加载
        if(requestCode == 1 && resultCode == RESULT_OK){
            page = 1;
            loadData();
        }
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.house_list);
        myRefreshLayout = (MyRefreshLayout) findViewById(R.id.refresh);
        myRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts at page 1 so that the response replaces datalist.
                page = 1;
                loadData();
            }
        });
        myRefreshLayout.setOnLoadListener(new MyRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Load-more asks for the next page; the response appends to datalist, and
                // onErrorResponse steps page back if the request fails.
                page ++;
                loadData();
            }
        });

        // Adapter over datalist. getItem returns the position rather than the row, so the click
        // handler reads datalist directly.
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return datalist.size();
            }

            @Override
            public Object getItem(int i) {
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // Recycled rows are reused, and every field below is set on each call so no text
                // from an earlier row remains.
                if(view == null){
                    view = getLayoutInflater().inflate(R.layout.item_house,viewGroup,false);
                }
                ImageView cover = view.findViewById(R.id.id_cover);
                ImageLoader.getInstance().displayImage(datalist.get(i).get("cover"),cover);
                TextView title = view.findViewById(R.id.id_title);
                // The title joins the "district", "zhuangxiu", "huxing" and "mianji" values with
                // spaces and adds m²; for example, values a, b, c and 80 give "a b c 80m²".
                title.setText(datalist.get(i).get("district")+" "+datalist.get(i).get("zhuangxiu")+" "+
                        datalist.get(i).get("huxing")+" "+datalist.get(i).get("mianji")+"m²");
                TextView info = view.findViewById(R.id.id_info);
                info.setText(datalist.get(i).get("info"));
                TextView price = view.findViewById(R.id.id_price);
                // The price line is "price", the per-month unit and then "fukuan" in parentheses;
                // for example, 2000 and x give 2000元/月(x).
                price.setText(datalist.get(i).get("price")+"元/月("+datalist.get(i).get("fukuan")+")");
                return view;
            }
        };
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(HouseActivity.this, ViewHouseActivity.class);
                // Passes the row's server id as the string extra "id".
                intent.putExtra("id",datalist.get(i).get("id"));
                startActivity(intent);

            }
        });
        // Each filter popup's selection only relabels and recolours its button and closes the
        // window; the list request built in loadData sends only the page number.
        cityText = (TextView) findViewById(R.id.id_city);
        cityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDiquWin();
            }
        });
        selectPrice = (TextView) findViewById(R.id.select_price);
        selectPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPriceWin();
            }
        });
        selectOrder = (TextView) findViewById(R.id.select_order);
        selectOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOrderWin();
            }
        });
        selectZhuangxiu = (TextView) findViewById(R.id.select_zhuangxiu);
        selectZhuangxiu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showZhuangxiuWin();
            }
        });


    }

    /**
     * Fetches the district list once. If the request fails, the error handler does nothing, so
     * diquData stays empty and the district popup shows no rows.
     */
    private void loadDiquData() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.cityapp.example/index/getDistrict",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            // The body must be a bare JSON array. If it is not, nothing is added;
                            // a bad item stops the loop and keeps the districts parsed before it.
                            JSONArray json = new JSONArray(s);
                            for(int i=0;i<json.length();i++){
                                HashMap<String,String> map = new HashMap<>();
                                JSONObject item = json.getJSONObject(i);
                                map.put("id",item.getString("id"));
                                map.put("name",item.getString("name"));
                                // Rows are appended in place; the district adapter is built over
                                // this same list when the popup opens, so a late response still
                                // shows on the next open.
                                diquData.add(map);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        mQueue.add(stringRequest);
    }

    /**
     * Fills the six ranges once, from onCreate. showPriceWin reuses them without clearing, so a
     * second call here would duplicate every option.
     */
    private void loadPriceData() {
        HashMap<String,String> price1 = new HashMap<>();
        price1.put("id","0-1000");
        price1.put("name","1000元以下");
        priceData.add(price1);

        HashMap<String,String> price2 = new HashMap<>();
        price2.put("id","1000-1500");
        price2.put("name","1000-1500元");
        priceData.add(price2);

        HashMap<String,String> price3 = new HashMap<>();
        price3.put("id","1500-2000");
        price3.put("name","1500-2000元");
        priceData.add(price3);

        HashMap<String,String> price4 = new HashMap<>();
        price4.put("id","2000-3000");
        price4.put("name","2000-3000元");
        priceData.add(price4);

        HashMap<String,String> price5 = new HashMap<>();
        price5.put("id","3000-5000");
        price5.put("name","3000-5000元");
        priceData.add(price5);

        HashMap<String,String> price6 = new HashMap<>();
        price6.put("id","5000-9999");
        price6.put("name","5000元以上");
        priceData.add(price6);
    }

    /**
     * Requests the current page and shows a progress dialog, which either listener hides. The
     * response branch uses page to choose between replacing and appending, and to pick which
     * indicator to stop.
     */
    private void loadData() {
        mTools.showProgress("提示","加载中...");
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.cityapp.example/house/getlist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        mTools.hideProgress();
                        // The clear happens before parsing. A page-1 response that fails to parse,
                        // or has status other than 1, leaves the list empty. The adapter is told
                        // after parsing, whatever it added.
                        if(page == 1){
                            datalist.clear();
                            // Page 1 comes from refresh or a reset, so the refresh spinner is
                            // stopped; later pages come from load-more, whose indicator is stopped
                            // instead.
                            myRefreshLayout.setRefreshing(false);
                        }else{
                            myRefreshLayout.setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(s);
                            // getInt throws if "status" is missing or is not a number; that lands
                            // in the catch and nothing is added.
                            int status = json.getInt("status");
                            // For any other status nothing is appended.
                            if(status == 1){
                                // Rows come from "result", and each item needs every key read
                                // below.
                                JSONArray arr = json.getJSONArray("result");
                                for(int i=0;i<arr.length();i++){
                                    HashMap<String,String> map = new HashMap<>();
                                    JSONObject item = arr.getJSONObject(i);
                                    // getString throws if a key is missing. That stops the loop;
                                    // rows parsed before it stay and are shown.
                                    map.put("id",item.getString("id"));
                                    map.put("cover",item.getString("cover"));
                                    map.put("district",item.getString("district"));
                                    map.put("zhuangxiu",item.getString("zhuangxiu"));
                                    map.put("huxing",item.getString("huxing"));
                                    map.put("chaoxiang",item.getString("chaoxiang"));
                                    map.put("mianji",item.getString("mianji"));
                                    map.put("peitao",item.getString("peitao"));
                                    map.put("fukuan",item.getString("fukuan"));
                                    map.put("price",item.getString("price"));
                                    map.put("info",item.getString("info"));
                                    datalist.add(map);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        mAdapter.notifyDataSetChanged();
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        mTools.hideProgress();
                        // It is not known whether refresh or load-more started the request, so
                        // both indicators are stopped. A failed next page is asked for again.
                        myRefreshLayout.setRefreshing(false);
                        myRefreshLayout.setLoading(false);
                        // Example: load-more raised page to 3 and the request failed, so page goes
                        // back to 2 and the next onLoad asks for 3 again. Page 1 is never lowered.
                        if(page > 1){
                            page --;
                        }
                    }
                }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map = new HashMap<>();
                map.put("page",""+page);
                return map;
            }
        };
        mQueue.add(postRequest);
    }

    /**
     * Rebuilds the decoration options on each open and reuses the window_price layout and its
     * pricelist view.
     */
    private void showZhuangxiuWin() {
        zhuangxiuData.clear();
        loadZhuangxiuData();
        View view = getLayoutInflater().inflate(R.layout.window_price,null);
        ListView categoryList = (ListView) view.findViewById(R.id.pricelist);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //选中
                selectZhuangxiu.setText(zhuangxiuData.get(i).get("name"));
                selectZhuangxiu.setTextColor(Color.parseColor("#FBD415"));
                closeWin();
            }
        });
        // A new adapter is made on each open over the refilled list.
        zhuangxiuAdapter = new CateAdapter(this,zhuangxiuData);
        categoryList.setAdapter(zhuangxiuAdapter);
        LinearLayout close = (LinearLayout) view.findViewById(R.id.close_window);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWin();
            }
        });
        // If a popup is already showing, showWindow only dismisses it, and this freshly built view
        // is dropped.
        showWindow(view,selectZhuangxiu);
    }

    /**
     * Clears and rebuilds the three order options on each open, so repeated opens never duplicate
     * them.
     */
    private void showOrderWin() {
        orderData.clear();
        HashMap<String,String> map = new HashMap<>();
        map.put("id","1");
        map.put("name","默认排序");
        orderData.add(map);
        HashMap<String,String> map2 = new HashMap<>();
        map2.put("id","2");
        map2.put("name","按距离排序");
        orderData.add(map2);
        HashMap<String,String> map3 = new HashMap<>();
        map3.put("id","3");
        map3.put("name","按价格排序");
        orderData.add(map3);
        View view = getLayoutInflater().inflate(R.layout.window_order,null);
        ListView categoryList = (ListView) view.findViewById(R.id.orderlist);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //选中
                selectOrder.setText(orderData.get(i).get("name"));
                selectOrder.setTextColor(Color.parseColor("#FBD415"));
                closeWin();
            }
        });
        orderAdapter = new CateAdapter(this,orderData);
        categoryList.setAdapter(orderAdapter);
        LinearLayout close = (LinearLayout) view.findViewById(R.id.close_window);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWin();
            }
        });
        showWindow(view,selectOrder);
    }

    /**
     * Shows priceData as filled in onCreate; tapped position i maps to the i-th range.
     */
    private void showPriceWin() {
        View view = getLayoutInflater().inflate(R.layout.window_price,null);
        ListView categoryList = (ListView) view.findViewById(R.id.pricelist);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //选中
                selectPrice.setText(priceData.get(i).get("name"));
                selectPrice.setTextColor(Color.parseColor("#FBD415"));
                closeWin();
            }
        });
        priceAdapter = new CateAdapter(this,priceData);
        categoryList.setAdapter(priceAdapter);
        LinearLayout close = (LinearLayout) view.findViewById(R.id.close_window);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWin();
            }
        });
        showWindow(view,selectPrice);
    }

    /**
     * Lists whatever diquData holds when the window opens; until the district response arrives,
     * the list is empty.
     */
    private void showDiquWin() {
        View view = getLayoutInflater().inflate(R.layout.window_diqu,null);
        ListView categoryList = (ListView) view.findViewById(R.id.diqulist);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                //选中
                cityText.setText(diquData.get(i).get("name"));
                cityText.setTextColor(Color.parseColor("#FBD415"));
                closeWin();
            }
        });
        diquAdapter = new CateAdapter(this,diquData);
        categoryList.setAdapter(diquAdapter);
        LinearLayout close = (LinearLayout) view.findViewById(R.id.close_window);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWin();
            }
        });
        showWindow(view,cityText);
    }

    /**
     * Dismisses the current popup if it is showing; otherwise it only logs.
     */
    protected void closeWin() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }else{
            Log.i("TAG", "没有初始化");
        }
    }

    private void showWindow(View contentView,View parent) {
        // 一个自定义的布局，作为显示的内容
        if (popupWindow != null && popupWindow.isShowing()) {
            // A tap on any filter while a popup is up closes that popup instead of opening the new
            // one, so a second tap is needed to open it.
            popupWindow.dismiss();
            return;
        } else {
            // Each open builds a new window around the freshly inflated content, sized to fill the
            // parent.
            popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // 宽高
            popupWindow.setFocusable(true);// 取得焦点
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            // Places the popup one pixel below the anchor.
            showAsDropDown(popupWindow, parent, 0, 1);
        }
    }

    /**
     * Places the popup just under the anchor. From API 24, it reads the anchor's screen position
     * and calls showAtLocation at y = anchor top + anchor height + yoff; on API 25 it also sets
     * the height to the space left below. For example, anchor top 200, height 100 and yoff 1 give
     * y 301; with a display height of 1920, the height becomes 1920 - 200 - 100 - 1 = 1619. Older
     * versions use the platform showAsDropDown.
     */
    public static void showAsDropDown(PopupWindow mPopupWindow, View anchor, int xoff, int yoff) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                //获得设备可用高度
                int availableHeight = ((WindowManager) mPopupWindow.getContentView().getContext().getSystemService(WINDOW_SERVICE))
                        .getDefaultDisplay().getHeight()
                        - location[1] - anchor.getHeight() - yoff;
                mPopupWindow.setHeight(availableHeight);
            }
            mPopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xoff, location[1] + anchor.getHeight() + yoff);
        } else {
            mPopupWindow.showAsDropDown(anchor, xoff, yoff);
        }
    }
}
