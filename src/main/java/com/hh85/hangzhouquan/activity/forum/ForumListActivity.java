/*
 * Shows a paged feed of posts for the category whose id arrives in the "id" extra. loadData()
 * posts the current page and the category, turns each result into a HomeData and appends it to the
 * list the adapter shows; a page 1 reply replaces the list instead. Pulling down resets to page 1
 * after a one-second delay. Reaching the bottom advances the page, and the loading flag blocks a
 * second request while one is pending. A failed next page rolls the counter back. The header
 * button opens the publish screen or the login screen, depending on checkLogin().
 */
package com.hh85.hangzhouquan.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.LoginActivity;
import com.hh85.hangzhouquan.PublishActivity;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.adapter.ForumAdapter;
import com.hh85.hangzhouquan.model.HomeData;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumListActivity extends AppCompatActivity {

    private ForumAdapter mAdapter;
    /**
     * Shared with ForumAdapter; it is changed only in the response listener, which then notifies
     * the adapter.
     */
    private ArrayList<HomeData> datalist;

    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView forumList;

    /**
     * Category id from the "id" extra, sent as the cid parameter.
     */
    private String id="";
    /**
     * 1-based page number of the request being sent or the last one loaded; getParams reads it at
     * send time.
     */
    private int page=1;
    /**
     * True while a next page is on its way, so reaching the end again asks for no other.
     */
    private boolean loading=false;

    private AppTools mTools;
    private RequestQueue mQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_list);

        Intent intent = getIntent();
        id=intent.getStringExtra("id");

        datalist=new ArrayList<>();
        mTools = new AppTools(this);
        mQueue = Volley.newRequestQueue(this);

        this.initHeader();
        this.initView();
        this.loadData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue at teardown halts its dispatchers, so pending replies are not
        // delivered to this finished screen.
        mQueue.stop();
    }


    private void initHeader(){
        LinearLayout headerBack=(LinearLayout)findViewById(R.id.header_back);
        headerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ForumListActivity.this.finish();
            }
        });

        TextView headerTitle=(TextView)findViewById(R.id.header_title);
        headerTitle.setText("帖子列表");

        TextView headerRightText=(TextView)findViewById(R.id.header_right_text);
        headerRightText.setText("发帖");
        headerRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A logged-in user goes to the publish screen; anyone else is sent to login.
                if(mTools.checkLogin()){
                    startActivity(new Intent(ForumListActivity.this, PublishActivity.class));
                }else{
                    startActivity(new Intent(ForumListActivity.this, LoginActivity.class));
                }
            }
        });
    }

    private void loadData(){
        final StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.community.example/forum/getlist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // The flag is cleared before parsing, so a bad reply does not block later
                        // page requests.
                        loading=false;
                        // A page 1 reply clears the list here, when the reply arrives, so old rows
                        // stay visible until new data is ready; it also ends the refresh spinner.
                        if(page==1){
                            datalist.clear();
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(response);


                            // A status other than 1 adds nothing; on page 1 this leaves the list
                            // empty, because it was already cleared.
                            if(jsonObject.getInt("status")==1) {



                                JSONArray result = jsonObject.getJSONArray("result");

                                for(int i=0;i<result.length();i++){
                                    HomeData homeData = new HomeData();
                                    JSONObject resultJson=result.getJSONObject(i);

                                    homeData.setId(resultJson.getString("id"));
                                    homeData.setInfo(resultJson.getString("info"));
                                    homeData.setHits(resultJson.getString("hits"));
                                    homeData.setCate(resultJson.getString("quan"));
                                    homeData.setComment(resultJson.getString("comment"));
                                    // "pic" is parsed here from its string form and read again as
                                    // an int below to pick the layout type.
                                    homeData.setSetPic(Integer.parseInt(resultJson.getString("pic")));
                                    homeData.setAvatar(resultJson.getString("avatar"));
                                    homeData.setNickname(resultJson.getString("nickname"));
                                    homeData.setShijian(resultJson.getString("shijian"));
                                    homeData.setPhone(resultJson.getString("phone"));

                                    ArrayList<String> thumb=new ArrayList<>();
                                    ArrayList<String> photo=new ArrayList<>();



                                    // thumb and photo are filled in parallel, so index n in both
                                    // lists refers to the same image.
                                    JSONArray photoArray=resultJson.getJSONArray("photo");

                                    if(photoArray.length()>0){
                                        for(int n=0;n<photoArray.length();n++){
                                            JSONObject photoJson=photoArray.getJSONObject(n);
                                            thumb.add(photoJson.getString("thumb"));
                                            photo.add(photoJson.getString("photo"));
                                        }
                                    }

                                    // The layout type comes from the picture count: 0 gives "0", 1
                                    // or 2 gives "1", and 3 or more gives "2". For example, pic=2
                                    // gives "1", and a negative count sets no type.
                                    int picCount=resultJson.getInt("pic");
                                    if(picCount==0){
                                        homeData.setType("0");
                                    }
                                    if(picCount>0 && picCount<3){
                                        homeData.setType("1");
                                    }
                                    if(picCount>=3){
                                        homeData.setType("2");
                                    }

                                    homeData.setThumb(thumb);
                                    homeData.setPhoto(photo);


                                    // If a JSONException stops the loop partway, the rows added
                                    // before it remain and the rest are skipped.
                                    datalist.add(homeData);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The adapter is notified once per reply, whatever it cleared or added.
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Ends the spinner; a failed next page is asked for again.
                loading=false;
                swipeRefreshLayout.setRefreshing(false);
                // Going back one page means the next scroll to the bottom asks for the same page
                // again; page 1 is never decremented.
                if(page>1){
                    page--;
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The page number is sent as its decimal string.
                Map<String, String> map = new HashMap<String, String>();
                map.put("page", ""+page);
                map.put("cid", id);
                return map;
            }
        };
        mQueue.add(postRequest);
    }



    private void initView(){
        swipeRefreshLayout=(SwipeRefreshLayout)findViewById(R.id.refresh);
        // 设置下拉刷新监听器
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The one-second delay runs before the page reset and reload; the spinner stays
                // until the reply or error arrives.
                swipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page=1;
                        loadData();
                    }
                }, 1000);
            }
        });

        mAdapter=new ForumAdapter(ForumListActivity.this,datalist);
        forumList=(RecyclerView)findViewById(R.id.forumlist);
        forumList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false once no content remains below, and that triggers
                // the next page, unless one is already on its way.
                if(!recyclerView.canScrollVertically(1) && !loading){
                    // loading is set before the request is queued, so further scroll events during
                    // the request do not queue more pages.
                    loading=true;
                    page++;
                    loadData();
                }
            }
        });
        // The grid has 4 spans, but every item takes all 4, so each row shows exactly one item.
        final GridLayoutManager layoutManager = new GridLayoutManager(ForumListActivity.this,4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The view type is fetched and discarded; the span is 4 for every position.
                forumList.getAdapter().getItemViewType(position);
                return 4;
            }
        });

        forumList.setLayoutManager(layoutManager);

        forumList.setAdapter(mAdapter);


    }
}
