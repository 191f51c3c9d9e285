/*
 * Shows a paged list of job posts fetched from a server, with pull-to-refresh and load-more.
 * loadData posts the current page number through Volley and parses the JSON reply into ForumModel
 * items in datalist, which the inline adapter renders; page 1 replaces the list, later pages
 * append to it. Refresh resets page to 1, load-more increments it after a 1.5 second delay, and a
 * failed later page steps it back. Tapping a row opens ViewForumActivity with that item's id.
 * initView must run before loadData, since the response handler uses datalist, myRefreshLayout and
 * mAdapter.
 */
package com.hh85.hangzhouquan.activity.job;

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
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.model.ForumModel;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobActivity extends AppCompatActivity {
    private ListView jobList;
    /**
     * One-based page number, read by getParams when Volley builds the request body, so the value
     * in effect at that moment is what gets sent.
     */
    private int page = 1;
    private MyRefreshLayout myRefreshLayout;
    private BaseAdapter mAdapter;
    /**
     * Filled by the response handler and read by the adapter and by the row click handler.
     */
    private ArrayList<ForumModel> datalist;
    private RequestQueue mQueue;
    private AppTools mTools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job);
        mTools = new AppTools(this);
        mQueue = Volley.newRequestQueue(this);
        initHeader();
        initView();
        loadData();
    }

    private void loadData()
    {
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.app.example/job/index", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Page 1 clears the list before parsing so a refresh replaces rows instead of
                // appending, and stops the swipe spinner; any other page stops the load-more
                // indicator.
                if(page == 1) {
                    datalist.clear();
                    myRefreshLayout.setRefreshing(false);
                }else
                {
                    myRefreshLayout.setLoading(false);
                }
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    // Only status 1 adds rows; any other status leaves the list as it is, which
                    // after a page-1 clear means empty.
                    int status = responseJSON.getInt("status");
                    if(status == 1)
                    {
                        JSONArray resultList = responseJSON.getJSONArray("result");
                        for(int i=0;i<resultList.length();i++)
                        {
                            ForumModel forum = new ForumModel();
                            JSONObject jsonObject = resultList.getJSONObject(i);
                            // Every field uses getString, which throws JSONException on a missing
                            // key; the catch then leaves rows already added in this reply in place
                            // and skips the rest.
                            forum.setId(jsonObject.getString("id"));
                            forum.setTitle(jsonObject.getString("title"));
                            forum.setInfo(jsonObject.getString("info"));
                            forum.setAvatar(jsonObject.getString("avatar"));
                            forum.setNickname(jsonObject.getString("nickname"));
                            forum.setQuan(jsonObject.getString("quan"));
                            forum.setZan(jsonObject.getString("zan"));
                            forum.setHits(jsonObject.getString("hits"));
                            forum.setComment(jsonObject.getString("comment"));
                            forum.setShijian(jsonObject.getString("shijian"));
                            datalist.add(forum);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even after a parse failure so the list view matches datalist.
                mAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Ends whichever indicator runs; a failed next page is asked for again.
                if(page == 1) {
                    myRefreshLayout.setRefreshing(false);
                }else
                {
                    myRefreshLayout.setLoading(false);
                    // For example, load-more moved page from 2 to 3 and the request failed; page
                    // goes back to 2, so the next load-more asks for page 3 again.
                    page--;
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> param = new HashMap<String,String>();
                // The page number goes as the form field "page".
                param.put("page",""+page);
                return param;
            }
        };
        mQueue.add(request);
    }
    private void initView()
    {
        datalist = new ArrayList<>();
        myRefreshLayout = (MyRefreshLayout)findViewById(R.id.refresh);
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
                // Waits 1500 ms before incrementing page and loading.
                myRefreshLayout.postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        page++;
                        loadData();
                    }}, 1500);
            }
        });
        jobList = (ListView)findViewById(R.id.job_list);
        jobList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            }
        });
        jobList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(JobActivity.this, ViewForumActivity.class);
                // i is the tapped row's position, used directly as the index into datalist.
                intent.putExtra("id",datalist.get(i).getId());
                startActivity(intent);
            }
        });
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return datalist.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position itself, not the ForumModel.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates only when no recycled row is given; every field below is set on each
                // call so a reused row shows no stale values.
                if(convertView == null)
                {
                    convertView = LayoutInflater.from(JobActivity.this).inflate(R.layout.item_home_forum, parent,false);
                }
                ImageView mAvatar = (ImageView)convertView.findViewById(R.id.forum_avatar);
                ImageLoader.getInstance().displayImage(datalist.get(position).getAvatar(),mAvatar);
                TextView nickName = (TextView)convertView.findViewById(R.id.forum_nickname);
                nickName.setText(datalist.get(position).getNickname());
                TextView forumInfo = (TextView)convertView.findViewById(R.id.forum_info);
                forumInfo.setText(datalist.get(position).getInfo());
                TextView forumTitle = (TextView)convertView.findViewById(R.id.forum_title);
                forumTitle.setText(datalist.get(position).getTitle());
                TextView forumCate = (TextView)convertView.findViewById(R.id.forum_cate);
                forumCate.setText(datalist.get(position).getQuan());
                TextView forumHits = (TextView)convertView.findViewById(R.id.forum_hits);
                // Counts get a text suffix, e.g. hits "12" is shown as "12人查看" and comment "3" as
                // "3人评论".
                forumHits.setText(datalist.get(position).getHits() + "人查看");
                TextView forumComment = (TextView)convertView.findViewById(R.id.forum_comment);
                forumComment.setText(datalist.get(position).getComment() + "人评论");
                TextView forumShijian = (TextView)convertView.findViewById(R.id.forum_shijian);
                forumShijian.setText(datalist.get(position).getShijian());
                return convertView;
            }
        };
        jobList.setAdapter(mAdapter);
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
        title.setText("求职招聘信息");
    }
}
