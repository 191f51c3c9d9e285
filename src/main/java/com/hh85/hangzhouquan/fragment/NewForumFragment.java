/*
 * Shows a scrolling list of forum posts fetched from the server in one POST request, and opens a
 * post's detail screen when a row is tapped. onCreateView builds the view once: initView creates
 * datalist and the adapter that reads it, then loadData sends the request. The response callback
 * appends one string map per post to datalist and tells the adapter to redraw. The adapter picks
 * one of three row layouts from each post's "pic" count, and in every layout it hides the call
 * button when the post's phone string is empty. The request queue is created with the view and
 * stopped in onDestroy.
 */
package com.hh85.hangzhouquan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewForumFragment extends Fragment {
    private View rootView;
    /**
     * Rows shared by the response callback, which only appends to the list, and by the adapter and
     * click listener, which read from it. Each map holds twelve string fields copied from one JSON
     * entry, keyed by the same names as in the JSON.
     */
    private ArrayList<HashMap<String, String>> datalist;
    private ListView forumlist;
    private int page = 1;
    /**
     * Pager passed in by whoever creates the fragment; onCreateView hands it this fragment's root
     * view under index 0.
     */
    private MyViewPager viewPager;
    private BaseAdapter baseAdapter;
    private RequestQueue mQueue;
    private AppTools mTools;

    public NewForumFragment(MyViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTools = new AppTools(getActivity());
        // rootView is kept across calls, so inflating, building the adapter and loading run only
        // on the first call. Recreating the view hierarchy later reuses the filled list and the
        // request queue instead of sending a second request that would append the same rows again.
        if (rootView == null) {
            mQueue = Volley.newRequestQueue(getActivity());
            rootView = inflater.inflate(R.layout.fragment_forum, container, false);
            initView();
            loadData();
        }

        // This runs on every call, not only the first, so the pager is given the same cached root
        // view each time the view is requested. NewUserFragment passes index 2 for its own view.
        viewPager.setObjectForPosition(rootView, 0);

        return rootView;
    }

    /**
     * Sends one POST request and appends whatever it returns. Because rows are only ever added,
     * calling this again would leave the earlier rows in place. Volley delivers the response on
     * the main thread, so the callback can change datalist and the adapter directly.
     */
    private void loadData() {
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.forum-app.example/forum/getlist", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    // Only status 1 adds rows. Any other status leaves the list unchanged and does
                    // not notify the adapter.
                    if (status == 1) {
                        JSONArray result = jsonObject.getJSONArray("result");
                        for (int i = 0; i < result.length(); i++) {
                            HashMap<String, String> map = new HashMap<>();
                            JSONObject object = result.getJSONObject(i);
                            // getString throws JSONException when a key is absent. The catch below
                            // then ends the loop, so entries before the bad one stay in datalist
                            // but notifyDataSetChanged is not reached.
                            map.put("id", object.getString("id"));
                            map.put("pic", object.getString("pic"));
                            map.put("title", object.getString("title"));
                            map.put("info", object.getString("info"));
                            map.put("quan", object.getString("quan"));
                            map.put("nickname", object.getString("nickname"));
                            map.put("hits", object.getString("hits"));
                            map.put("shijian", object.getString("shijian"));
                            map.put("avatar", object.getString("avatar"));
                            map.put("cover", object.getString("cover"));
                            map.put("comment", object.getString("comment"));
                            map.put("phone", object.getString("phone"));

                            datalist.add(map);
                        }
                        // Called once after the whole batch, so the list redraws once rather than
                        // once for each row.
                        baseAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // A failed request leaves datalist as it was, and the list keeps whatever rows it
            // already had.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> maps = new HashMap<>();
                // The page is sent as a decimal form field, for example "1". Nothing in this
                // class changes it from 1.
                maps.put("page", page + "");
                return maps;
            }
        };
        mQueue.add(request);
    }

    private void initView() {
        datalist = new ArrayList<>();
        // Positions also serve as item ids, and getItem returns the position instead of the map,
        // so the click listener reads the row straight from datalist.
        baseAdapter = new BaseAdapter() {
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
            public View getView(final int i, View view, ViewGroup parent) {
                // The row layout depends on the number of pictures, so each row is inflated and bound anew
                int picCount = Integer.parseInt(datalist.get(i).get("pic"));
                // Example: pic "0" selects the no-picture layout, which shows nickname, hits,
                // time, avatar and the info text in the title view.
                if (picCount == 0) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.item_nopic_forum, parent, false);
                    ((TextView) view.findViewById(R.id.forum_nickname)).setText(datalist.get(i).get("nickname"));
                    ((TextView) view.findViewById(R.id.forum_hits)).setText("阅读：" + datalist.get(i).get("hits"));
                    ((TextView) view.findViewById(R.id.forum_shijian)).setText(datalist.get(i).get("shijian"));
                    String img_avatar = datalist.get(i).get("avatar");
                    ImageView id_avatar = (ImageView) view.findViewById(R.id.forum_avatar);
                    ImageLoader.getInstance().displayImage(img_avatar, id_avatar);
                    ((TextView) view.findViewById(R.id.forum_title)).setText(datalist.get(i).get("info"));
                    TextView id_call = (TextView) view.findViewById(R.id.id_call);
                    String phone = datalist.get(i).get("phone");
                    if (phone.isEmpty()) {
                        id_call.setVisibility(View.GONE);
                    } else {
                        id_call.setVisibility(View.VISIBLE);
                        id_call.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Reads the phone again from datalist at click time, using the
                                // captured final position, rather than the local string from when
                                // the row was bound.
                                mTools.callPhone(datalist.get(i).get("phone"));
                            }
                        });
                    }

                }

                // Example: pic "1" or "2" selects the single-cover layout, which adds the circle
                // name, comment count and the cover image.
                if (picCount > 0 && picCount < 3) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.item_onepic_forum, parent, false);
                    String img_avatar = datalist.get(i).get("avatar");
                    ImageView id_avatar = (ImageView) view.findViewById(R.id.forum_avatar);
                    ImageLoader.getInstance().displayImage(img_avatar, id_avatar);
                    ((TextView) view.findViewById(R.id.forum_quan)).setText(datalist.get(i).get("quan"));
                    ((TextView) view.findViewById(R.id.forum_nickname)).setText(datalist.get(i).get("nickname"));
                    // 评论
                    ((TextView) view.findViewById(R.id.forum_reply)).setText(datalist.get(i).get("comment") + "人评论");
                    // 封面图片
                    String img_cover = datalist.get(i).get("cover");
                    ImageView id_cover = (ImageView) view.findViewById(R.id.forum_cover);
                    ImageLoader.getInstance().displayImage(img_cover, id_cover);
                    // 标题内容
                    ((TextView) view.findViewById(R.id.forum_title)).setText(datalist.get(i).get("info"));
                    TextView id_call = (TextView) view.findViewById(R.id.id_call);
                    String phone = datalist.get(i).get("phone");
                    if (phone.isEmpty()) {
                        id_call.setVisibility(View.GONE);
                    } else {
                        id_call.setVisibility(View.VISIBLE);
                        id_call.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mTools.callPhone(datalist.get(i).get("phone"));
                            }
                        });
                    }
                }

                //多张图片的情况
                if (picCount >= 3) {
                    // Three or more pictures use the home-style layout, which shows the circle
                    // name, nickname, info text and avatar, but no cover or hits.
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.item_home_forum, parent, false);
                    ((TextView) view.findViewById(R.id.forum_cate)).setText(datalist.get(i).get("quan"));
                    //名字内容
                    ((TextView) view.findViewById(R.id.forum_nickname)).setText(datalist.get(i).get("nickname"));
                    ((TextView) view.findViewById(R.id.forum_info)).setText(datalist.get(i).get("info"));
                    //头像图片
                    String img_avatar = datalist.get(i).get("avatar");
                    ImageView id_avatar = (ImageView) view.findViewById(R.id.forum_avatar);
                    ImageLoader.getInstance().displayImage(img_avatar, id_avatar);
                    TextView id_call = (TextView) view.findViewById(R.id.id_call);
                    String phone = datalist.get(i).get("phone");
                    if (phone.isEmpty()) {
                        id_call.setVisibility(View.GONE);
                    } else {
                        id_call.setVisibility(View.VISIBLE);
                        id_call.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mTools.callPhone(datalist.get(i).get("phone"));
                            }
                        });
                    }
                }
                return view;
            }
        };
        forumlist = rootView.findViewById(R.id.forumlist);
        forumlist.setAdapter(baseAdapter);
        // The tapped position indexes datalist directly, and the post's id is passed to the detail
        // screen as the "id" extra.
        forumlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), ViewForumActivity.class);
                intent.putExtra("id", datalist.get(i).get("id"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue created in the first onCreateView call. It is not recreated, matching
        // the one-time setup there.
        mQueue.stop();
    }
}
