/*
 * Shows the logged-in user's own forum posts in a pull-to-refresh list that loads more pages when
 * scrolled. onCreate builds the header and list, then loadData posts uid, auth and the current
 * page. The reply either replaces the rows (page 1) or appends to them (later pages) in datalist,
 * which the adapter reads directly. The page field is shared: the refresh and load listeners set
 * it before calling loadData, the request reads it, and a failed later page moves it back. Tapping
 * a row opens ViewForumActivity with that row's id.
 */
package com.hh85.hangzhouquan.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* 我的帖子列表
* */
public class MyForumActivity extends AppCompatActivity {

    private AppTools mTools;
    private RequestQueue mQueue;
    private MyRefreshLayout myRefreshLayout;
    /**
     * Page number sent with the next request; 1 means a full reload that replaces the list.
     */
    private int page = 1;
    private ListView listView;
    /**
     * One map per post, keyed id, title, info, hits, quan and comment, all as strings.
     */
    private ArrayList<HashMap<String, String>> datalist;
    private BaseAdapter mAdapter;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_forum);
        // datalist must exist before initView builds the adapter, and the refresh layout and
        // adapter must exist before loadData's reply arrives; that is why these steps run in this
        // order.
        datalist = new ArrayList<>();
        mTools = new AppTools(this);
        mQueue = Volley.newRequestQueue(this);
        initHeader();
        initView();
        loadData();
    }

    /**
     * Posts this user's uid, auth and page. When "status" is 1, datalist is filled from the "result"
     * array. Any other status adds nothing; the adapter is told whatever the reply did.
     */
    private void loadData() {
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.circle-app.example/forum/my", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The list is cleared only when the page-1 reply arrives, so old rows stay on
                // screen until then. Page 1 ends the pull-to-refresh spinner, and later pages end
                // MyRefreshLayout's loading state.
                if (page == 1) {
                    //把所有数据清空
                    datalist.clear();
                    myRefreshLayout.setRefreshing(false);
                } else {
                    myRefreshLayout.setLoading(false);
                }
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getInt("status") == 1) {
                        JSONArray array = object.getJSONArray("result");
                        for (int i = 0; i < array.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject obj = array.getJSONObject(i);
                            // Every field is read with getString. An entry missing one throws, and
                            // that entry and the rest of the array are skipped.
                            map.put("id", obj.getString("id"));
                            map.put("title", obj.getString("title"));
                            map.put("info", obj.getString("info"));
                            map.put("hits", obj.getString("hits"));
                            map.put("quan", obj.getString("quan"));
                            map.put("comment", obj.getString("comment"));

                            datalist.add(map);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a JSONException, so a page-1 reply that cannot be parsed leaves
                // the list empty.
                mAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Ends whichever indicator runs; a failed next page is asked for again.
                if (page == 1) {
                    myRefreshLayout.setRefreshing(false);
                } else {
                    myRefreshLayout.setLoading(false);
                    page--;
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("uid", mTools.getSharedVal("uid"));
                map.put("auth", mTools.getSharedVal("auth"));
                // Volley calls getParams when it builds the body, so the page value at that moment
                // is sent. After two load-more swipes, page is 3 and "3" is posted.
                map.put("page", "" + page);
                return map;
            }
        };
        mQueue.add(request);
    }

    private void initView() {
        myRefreshLayout = findViewById(R.id.refresh);
        myRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull resets to the first page, and its reply clears and refills datalist.
                page = 1;
                loadData();
            }
        });
        myRefreshLayout.setOnLoadListener(new MyRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Example: page goes from 1 to 2. If that request fails, the error listener sets
                // it back to 1, so the next swipe asks for page 2 again.
                page++;
                loadData();
            }
        });

        listView = findViewById(R.id.forumlist);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return datalist.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position, not the row's map. Row data is reached through datalist.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {

                // Recycled rows are reused as they are. All four text fields are set again below,
                // so nothing from an earlier post stays visible; title is stored but not shown in
                // the row.
                if (convertView == null) {
                    convertView = LayoutInflater.from(MyForumActivity.this).inflate(R.layout.item_my_forum, parent, false);
                }

                ((TextView) convertView.findViewById(R.id.id_info)).setText(datalist.get(pos).get("info"));
                ((TextView) convertView.findViewById(R.id.id_quan)).setText("圈子：" + datalist.get(pos).get("quan"));
                ((TextView) convertView.findViewById(R.id.id_hits)).setText(datalist.get(pos).get("hits") + "人查看");
                ((TextView) convertView.findViewById(R.id.id_comment)).setText(datalist.get(pos).get("comment") + "人评论");

                return convertView;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MyForumActivity.this, ViewForumActivity.class);
                // Passed as a String extra, which ViewForumActivity reads with
                // getStringExtra("id").
                intent.putExtra("id", datalist.get(position).get("id"));
                startActivity(intent);
            }
        });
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
        titleView.setText("我的帖子");

        TextView rightView = findViewById(R.id.header_right_text);
        // The right header text is blanked, so this screen shows no header action.
        rightView.setText("");

    }
}
