/*
 * Shows the second-hand market as a paged list, using a refresh layout for pull-to-refresh and for
 * loading at the bottom. The page field is shared by every request. Refresh, publish results and
 * the first load set it to 1, and reaching the bottom increases it; loadData then posts it. The
 * response handler reads page again to choose between replacing and appending rows. Publishing
 * needs a login and is started for a result, so a successful publish reloads page 1.
 */
package com.hh85.hangzhouquan.activity.old;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.hh85.hangzhouquan.adapter.OldAdapter;
import com.hh85.hangzhouquan.model.OldModel;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * 二手市场：分页列表，下拉刷新、滑到底部加载更多；发布后刷新
 */
public class OldActivity extends AppCompatActivity {
    /**
     * Request code that links the publish screen's result back to onActivityResult.
     */
    private static final int REQUEST_ADD_OLD = 1;
    /**
     * This activity's own queue, separate from the one App holds.
     */
    private RequestQueue mQueue;
    private AppTools mTools;
    private MyRefreshLayout myRefreshLayout;
    /**
     * The same list object is given to OldAdapter, so it is changed in place and never replaced.
     */
    private ArrayList<OldModel> datalist;
    private OldAdapter mAdapter;
    /**
     * Page number, starting at 1, that the next request posts and that the next response uses to
     * decide whether to clear the list.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_old);
        mQueue = Volley.newRequestQueue(this);
        mTools = new AppTools(this);
        datalist = new ArrayList<>();
        initHeader();
        initView();
        loadData();
    }

    private void loadData() {
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.appserver.example/old/getlist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // 第一页替换列表，后面的页追加
                        if (page == 1) {
                            datalist.clear();
                            // Only the refresh indicator is stopped for page 1, and only the
                            // load-more indicator for later pages. The error listener stops both,
                            // because it cannot tell which one is running.
                            myRefreshLayout.setRefreshing(false);
                        } else {
                            myRefreshLayout.setLoading(false);
                        }
                        try {
                            JSONObject json = new JSONObject(s);
                            // A status other than 1 adds no rows. For page 1 the list has already
                            // been cleared, so the screen is left empty.
                            if (json.getInt("status") == 1) {
                                JSONArray arr = json.getJSONArray("result");
                                for (int i = 0; i < arr.length(); i++) {
                                    JSONObject item = arr.getJSONObject(i);
                                    OldModel model = new OldModel();
                                    // Every item must have cover, info, price, city and shijian as
                                    // strings. If one is missing, the loop stops at that item, but
                                    // the rows already added are still shown by the notify call
                                    // below.
                                    model.setCover(item.getString("cover"));
                                    model.setInfo(item.getString("info"));
                                    model.setPrice(item.getString("price"));
                                    model.setCity(item.getString("city"));
                                    model.setShijian(item.getString("shijian"));
                                    datalist.add(model);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // This runs after the try block, so the adapter refreshes even when
                        // parsing failed.
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                myRefreshLayout.setRefreshing(false);
                myRefreshLayout.setLoading(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // page is read when Volley builds the request body, so it is the value at send
                // time.
                map.put("page", "" + page);
                return map;
            }
        };
        mQueue.add(request);
    }

    private void initView() {
        myRefreshLayout = (MyRefreshLayout) findViewById(R.id.refresh);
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
                // Example: after page 1 has loaded, reaching the bottom sets page to 2, and the
                // rows that come back are appended below the first ones.
                page++;
                loadData();
            }
        });
        ListView listView = (ListView) findViewById(R.id.old_list);
        mAdapter = new OldAdapter(this, datalist);
        listView.setAdapter(mAdapter);
    }

    private void initHeader() {
        LinearLayout back = (LinearLayout) findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText("二手市场");
        TextView publish = (TextView) findViewById(R.id.header_right_text);
        publish.setText("发布");
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 未登录先去登录
                if (mTools.checkLogin()) {
                    startActivityForResult(new Intent(OldActivity.this, AddOldActivity.class), REQUEST_ADD_OLD);
                } else {
                    startActivity(new Intent(OldActivity.this, LoginActivity.class));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 发布成功后从第一页重新加载
        if (requestCode == REQUEST_ADD_OLD && resultCode == RESULT_OK) {
            page = 1;
            loadData();
        }
    }
}
