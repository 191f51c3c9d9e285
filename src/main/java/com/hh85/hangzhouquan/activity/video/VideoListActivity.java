/*
 * Shows a paged list of videos fetched from the server and opens a video's detail screen on tap.
 * datalist holds one string map per video and backs the adapter. loadData requests the page held
 * in page; on reply it either replaces the list (page 1) or appends to it (later pages).
 * Pull-to-refresh resets page to 1, and reaching the end raises page after a short delay before
 * loading. The refresh and load-more indicators of MyRefreshLayout are stopped only in loadData's
 * callbacks, so each gesture's indicator runs until its request ends.
 */
package com.hh85.hangzhouquan.activity.video;

import android.content.Intent;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

public class VideoListActivity extends AppCompatActivity {

    private AppTools mTools;
    private RequestQueue mQueue;
    private MyRefreshLayout myRefreshLayout;
    private ListView listView;
    private BaseAdapter mAdapter;
    /**
     * One row per video, keyed id, info, cover, nickname, avatar, reply and hits, in the order the
     * server returns them.
     */
    private ArrayList<HashMap<String, String>> datalist;

    /**
     * Next page to request, starting at 1; changed by refresh, by load-more and by a failed
     * load-more.
     */
    private int page = 1;

    /**
     * initView runs before loadData because the response handlers use the datalist, mAdapter and
     * myRefreshLayout created there.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        mQueue = Volley.newRequestQueue(this);
        mTools = new AppTools(this);

        initHeader();

        initView();

        loadData();

    }

    private void initView() {

        datalist = new ArrayList<>();

        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return datalist.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position, not the row; the click handler reads datalist directly.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, and every field below is set again each time so a reused view
                // never keeps another video's text or images.
                if (convertView==null) {
                    convertView =LayoutInflater.from(VideoListActivity.this).inflate(R.layout.item_video,parent, false);
                }

                ImageView videoCover = (ImageView) convertView.findViewById(R.id.video_cover);
                // Cover and avatar are loaded by URL through the shared ImageLoader instance.
                ImageLoader.getInstance().displayImage(datalist.get(position).get("cover"), videoCover);

                TextView videoInfo = (TextView) convertView.findViewById(R.id.video_info);
                videoInfo.setText(datalist.get(position).get("info"));

                ImageView memberAvatar = (ImageView) convertView.findViewById(R.id.id_avatar);
                ImageLoader.getInstance().displayImage(datalist.get(position).get("avatar"), memberAvatar);

                TextView memberNickname = (TextView) convertView.findViewById(R.id.id_nickname);
                memberNickname.setText(datalist.get(position).get("nickname"));

                TextView replyCount = (TextView) convertView.findViewById(R.id.id_comment);
                replyCount.setText(datalist.get(position).get("reply"));

                TextView videoHits = (TextView) convertView.findViewById(R.id.id_hits);
                videoHits.setText(datalist.get(position).get("hits"));

                return convertView;
            }
        };

        myRefreshLayout = (MyRefreshLayout) findViewById(R.id.refresh);

        myRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Back to page 1; its reply clears datalist before adding the fresh rows.
                page = 1;
                loadData();


            }
        });

        myRefreshLayout.setOnLoadListener(new MyRefreshLayout.OnLoadListener(){
            @Override
            public void onLoad() {
                // Waits 1500 ms before raising page and requesting; with page at 2, the request
                // sent after the delay asks for page 3.
                myRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {


                        page++;
                        loadData();

                    }
                }, 1500);

            }
        });

        listView = (ListView) findViewById(R.id.video_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent = new Intent(VideoListActivity.this, ViewVideoActivity.class);
                // The row's server id is passed as the "id" extra.
                intent.putExtra("id", datalist.get(position).get("id"));
                startActivity(intent);
            }
        });
    }

    private void loadData() {
        // The page this request asks for; its reply is handled as that page.
        final int loadPage = page;
        // Only the page number is posted; no uid or auth is sent.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.localcircle.example/video/getlist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Old rows stay visible until new data replaces them; the adapter is told
                        // after parsing, whatever it cleared or added.
                        if (loadPage==1) {
                            datalist.clear();
                            myRefreshLayout.setRefreshing(false);
                        }else{
                            myRefreshLayout.setLoading(false);
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A status other than 1 adds nothing, though the refresh or loading
                            // indicator has already been stopped above.
                            if (jsonObject.getInt("status")==1) {

                                JSONArray jsonArray = jsonObject.getJSONArray("result");

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    HashMap<String, String> hashMap = new HashMap<String, String>();

                                    JSONObject itemObject = jsonArray.getJSONObject(i);
                                    // getString throws if any field is missing. The remaining
                                    // items are then skipped; rows already added are shown.
                                    hashMap.put("id", itemObject.getString("id"));
                                    hashMap.put("info", itemObject.getString("info"));
                                    hashMap.put("cover", itemObject.getString("cover"));
                                    hashMap.put("nickname", itemObject.getString("nickname"));
                                    hashMap.put("avatar", itemObject.getString("avatar"));
                                    hashMap.put("reply", itemObject.getString("reply"));
                                    hashMap.put("hits", itemObject.getString("hits"));

                                    datalist.add(hashMap);
                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Called even when parsing failed, so a cleared page-1 list is redrawn
                        // empty.
                        mAdapter.notifyDataSetChanged();

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Ends whichever indicator runs; a failed next page is asked for again.
                        if (loadPage==1) {
                            myRefreshLayout.setRefreshing(false);
                        }else{
                            myRefreshLayout.setLoading(false);
                            // Example: loading page 3 fails, page becomes 2, and the next
                            // load-more raises it to 3 again.
                            page = loadPage - 1;
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<String, String>();


                // Sent as a decimal string, e.g. page 3 becomes "3".
                hashMap.put("page", loadPage+"");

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
        header_title.setText("视频列表");

    }

}
