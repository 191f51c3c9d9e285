/*
 * Shows a paged news list fetched by POST from a web API and opens the detail screen for a tapped
 * item. loadData captures the page number when it is called and uses that value for the request
 * body, the reply and the error handling alike. A page-1 reply replaces the shared row list and
 * later pages append to it, after which the anonymous adapter redraws. Pull-to-refresh resets to
 * page 1. Load-more raises page after a delay, and a failed later page lowers it back.
 */
package com.hh85.hangzhouquan.activity;

import android.content.Intent;
import android.os.Bundle;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends AppCompatActivity {

    private RequestQueue mQueue;
    /**
     * 1-based page number. Refresh sets it to 1 and load-more increments it; loadData reads it
     * once per request.
     */
    private int page = 1;
    private AppTools mTools;
    /**
     * Created in initView, before the adapter that reads it is built.
     */
    private ArrayList<HashMap<String,String>> datalist;
    private MyRefreshLayout myRefreshLayout;
    private ListView listView;
    private BaseAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        mQueue = Volley.newRequestQueue(this);
        mTools = new AppTools(this);
        initHeader();
        initView();
        loadData();
    }

    /**
     * Posts only the page number; there are no filters on this list.
     */
    private void loadData() {
        // The page this request asks for; its reply is handled as that page.
        final int loadPage = page;
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.citycircle.example/news/getlist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Page 1 clears the list and ends the refresh spinner, and later pages end
                        // the load-more indicator.
                        if (loadPage==1) {
                            datalist.clear();
                            myRefreshLayout.setRefreshing(false);
                        } else {
                            myRefreshLayout.setLoading(false);
                        }
                        try {
                            JSONObject object = new JSONObject(response);
                            int status = object.getInt("status");
                            // Any status other than 1 adds no rows. On page 1 the list has already
                            // been cleared, so it ends up empty.
                            if (status==1){
                                JSONArray array = object.getJSONArray("result");
                                for (int i=0;i<array.length();i++){
                                    JSONObject obj = array.getJSONObject(i);
                                    HashMap<String,String> map = new HashMap<String, String>();
                                    // A missing key throws JSONException; rows already added stay,
                                    // and the rest of the reply is skipped.
                                    map.put("id",obj.getString("id"));
                                    map.put("title",obj.getString("title"));
                                    map.put("info",obj.getString("info"));
                                    map.put("shijian",obj.getString("shijian"));
                                    map.put("hits",obj.getString("hits"));
                                    map.put("cover",obj.getString("cover"));
                                    datalist.add(map);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Outside the try block, so the list redraws even after a parse failure.
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Ends whichever indicator runs; a failed next page is asked for again.
                if (loadPage==1) {
                    myRefreshLayout.setRefreshing(false);
                } else {
                    myRefreshLayout.setLoading(false);
                    // Example: load-more raises page to 3 and that request fails, so page returns
                    // to 2 and the next load-more requests 3 again.
                    page = loadPage - 1;
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Uses the captured loadPage, so a change to page made before Volley builds the
                // body does not alter which page is requested.
                params.put("page", loadPage+"");
                return params;
            }
        };

        mQueue.add(postRequest);
    }

    private void initView(){
        datalist = new ArrayList<>();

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
                // Load-more waits 1500 ms before raising page and requesting.
                myRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page ++;
                        loadData();
                    }
                },1500);
            }
        });
        listView = (ListView) findViewById(R.id.newslist);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return datalist.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position, not the row map; the click handler reads datalist by
                // position.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    // Inflates only when no recycled row is given.
                    view = LayoutInflater.from(NewsActivity.this).inflate(R.layout.item_news, parent, false);
                }
                ImageView imageView = (ImageView) view.findViewById(R.id.id_cover);
                // An empty cover string hides the image. Visibility is set in both branches
                // because a recycled row may have been hidden before.
                if (datalist.get(position).get("cover").isEmpty()){
                    imageView.setVisibility(View.GONE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage(datalist.get(position).get("cover"), imageView);
                }
                TextView title = (TextView) view.findViewById(R.id.id_title);
                title.setText(datalist.get(position).get("title"));
                TextView info = (TextView) view.findViewById(R.id.id_info);
                info.setText(datalist.get(position).get("info"));
                TextView shijian = (TextView) view.findViewById(R.id.id_shijian);
                shijian.setText(datalist.get(position).get("shijian"));
                TextView hits = (TextView) view.findViewById(R.id.id_hits);
                // The hit count is shown with a leading space.
                hits.setText(" "+datalist.get(position).get("hits"));


                return view;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(NewsActivity.this, ViewNewsActivity.class);
                // Passes the item's id string as the "id" extra to ViewNewsActivity.
                intent.putExtra("id",datalist.get(position).get("id"));
                startActivity(intent);
            }
        });
    }

    /**
     * Back closes the screen, and the header title is set to "杭州头条".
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
        title.setText("杭州头条");
    }


}
