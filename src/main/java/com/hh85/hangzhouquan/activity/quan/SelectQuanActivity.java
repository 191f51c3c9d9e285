/*
 * Shows a two-pane picker: a list of categories fetched from the server, headed by a fixed
 * "follow" entry, and a list of circles for the chosen category. Tapping a circle returns its id
 * and title to the caller with RESULT_OK and closes the screen. The list rows come only from
 * server responses, whose callbacks append to the lists and notify the adapters that initView
 * creates, so initView must run before either load. The field cid is shared state: it starts
 * empty, a category tap overwrites it, and loadData's getParams reads it together with uid and
 * auth from AppTools. Network errors are ignored silently, so the lists keep whatever they held.
 */
package com.hh85.hangzhouquan.activity.quan;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.tools.AppTools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectQuanActivity extends AppCompatActivity {

    /**
     * Rows for the circle list, each a map with keys id, cover, title, info and types; loadData
     * fills it, and mAdapter and the item click handler read it by position.
     */
    private ArrayList<HashMap<String, String>> datalist;
    /**
     * Category rows with keys id and name; the local "follow" entry is added first, so it always
     * sits at position 0 ahead of the server categories.
     */
    private ArrayList<HashMap<String, String>> cateDataList;
    private ListView quanListView;
    private ListView quanCateView;
    private RequestQueue mQueue;
    private AppTools mTools;
    private BaseAdapter mAdapter;
    private BaseAdapter mCateAdapter;
    /**
     * Category sent as the cid parameter; it is empty for the first load, before any category is
     * tapped.
     */
    private String cid = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_quan);
        // One queue for this screen; list requests carry the tag "getlist" so a category tap can
        // cancel the load still running for the previous one.
        mQueue = Volley.newRequestQueue(this);
        mTools = new AppTools(this);
        initHeader();
        // Must come before the loads, since their callbacks use datalist, cateDataList and both
        // adapters, which are only created here.
        initView();
        loadData();
        loadCateData();
    }

    /**
     * Adds the local entry at once, then posts with no parameters and expects a bare JSON array of
     * objects with id and name. A JSONException stops the loop, keeps the rows already added and
     * skips notifyDataSetChanged.
     */
    private void loadCateData() {
        HashMap<String, String> dataMap = new HashMap<String, String>();
        dataMap.put("id", "follow");
        dataMap.put("name", "我关注的");
        cateDataList.add(dataMap);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.circles.example/quan/getCate",
                response -> {
                    try {
                        JSONArray array = new JSONArray(response);
                        for (int i =0 ; i < array.length();i++){
                            HashMap<String, String> cateMap = new HashMap<String, String>();
                            JSONObject obj = array.getJSONObject(i);
                            cateMap.put("id", obj.getString("id"));
                            cateMap.put("name", obj.getString("name"));
                            cateDataList.add(cateMap);
                        }
                        mCateAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {

        });
        mQueue.add(stringRequest);
    }

    /**
     * Posts uid, auth and cid and expects an object with status and result; rows are appended only
     * when status is 1. The adapter is notified for any status, so after a category tap has
     * cleared the list, a non-1 status leaves the empty view showing. A missing key throws
     * JSONException, which skips the notify.
     */
    private void loadData() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.circles.example/quan/getlist",
                response -> {
                    try {
                        JSONObject resultData = new JSONObject(response);
                        if (resultData.getInt("status") == 1){
                            JSONArray resultArray = resultData.getJSONArray("result");
                            for (int i =0 ; i < resultArray.length();i++){
                                HashMap<String, String> dataMap = new HashMap<String, String>();
                                JSONObject obj = resultArray.getJSONObject(i);
                                dataMap.put("id", obj.getString("id"));
                                dataMap.put("cover", obj.getString("cover"));
                                dataMap.put("title", obj.getString("title"));
                                dataMap.put("info", obj.getString("info"));
                                dataMap.put("types", obj.getString("types"));
                                datalist.add(dataMap);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }, error -> {

        }){
            
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map = new HashMap<>();
                map.put("uid", mTools.getSharedVal("uid"));
                map.put("auth", mTools.getSharedVal("auth"));
                map.put("cid", cid);
                return map;
            }
        };
        stringRequest.setTag("getlist");
        mQueue.add(stringRequest);
    }

    private void initView() {
        datalist =  new ArrayList<>();
        cateDataList = new ArrayList<>();
        // getItem returns the position rather than the row, so click handlers index datalist
        // directly.
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return datalist.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when one is given; every field below is set again, so
                // nothing from the earlier row stays visible.
                if (convertView == null) {
                    convertView = LayoutInflater.from(SelectQuanActivity.this).inflate(R.layout.item_my_quan, parent, false);
                }
                final ImageView mImage = (ImageView)convertView.findViewById(R.id.quan_cover);
                ImageLoader.getInstance().displayImage(
                        datalist.get(position).get("cover"),
                        mImage);
                final TextView quanName = convertView.findViewById(R.id.quan_name);
                quanName.setText(datalist.get(position).get("title"));
                final TextView quanInfo = convertView.findViewById(R.id.quan_info);
                quanInfo.setText(datalist.get(position).get("info"));
                final TextView idTypes = convertView.findViewById(R.id.id_types);
                // Only the exact string "1" shows the types badge; every other value hides it,
                // which a recycled row needs, because the badge may have been visible before.
                if (datalist.get(position).get("types").equals("1")){
                    idTypes.setVisibility(View.VISIBLE);
                }else{
                    idTypes.setVisibility(View.GONE);
                }
                return convertView;
            }
        };
        quanListView = (ListView) findViewById(R.id.quanlist);
        // setEmptyView only switches visibility, so this view is also added to the list's parent
        // to be drawn; it shows whenever datalist is empty, including before the first response.
        TextView empty = new TextView(this);
        empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        empty.setGravity(Gravity.CENTER);
        empty.setText("没有相关圈子");
        empty.setTextColor(Color.parseColor("#cccccc"));
        empty.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
        ((ViewGroup)quanListView.getParent()).addView(empty);
        quanListView.setEmptyView(empty);
        quanListView.setAdapter(mAdapter);
        quanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The caller receives the circle id and title as extras "id" and "title" in
                // onActivityResult.
                Intent data = new Intent();
                data.putExtra("id", datalist.get(position).get("id"));
                data.putExtra("title", datalist.get(position).get("title"));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        quanCateView = findViewById(R.id.quancate);
        // Same pattern as mAdapter, showing only each category's name.
        mCateAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return cateDataList.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(SelectQuanActivity.this).inflate(R.layout.item_cate, parent, false);
                }
                final TextView cateName = convertView.findViewById(R.id.cate_name);
                cateName.setText(cateDataList.get(position).get("name"));
                return convertView;
            }
        };
        quanCateView.setAdapter(mCateAdapter);
        quanCateView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is cleared before reloading, so results for the new category replace
                // the old ones instead of appending. A load still on its way for an earlier tap is
                // cancelled, so its rows never arrive.
                cid = cateDataList.get(position).get("id");
                datalist.clear();
                mAdapter.notifyDataSetChanged();
                mQueue.cancelAll("getlist");
                loadData();
            }
        });
    }

    private void initHeader() {
        // Going back finishes without setResult, so the caller gets RESULT_CANCELED and no extras.
        LinearLayout header_back = (LinearLayout) findViewById(R.id.header_back);
        header_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText("选择圈子");
        final TextView headerRightText = (TextView) findViewById(R.id.header_right_text);

    }

}
