/*
 * Shows a list of hot forum posts fetched by one POST request when the view is first built.
 * initView creates datalist and the adapter, then loadData's response handler appends parsed posts
 * to that same list and notifies the adapter, so the two must run in that order. The adapter picks
 * one of three row layouts per post from its "pic" value, and shows a call button only when the
 * post has a phone number. Tapping a row opens the post detail screen with the post's id, and
 * rootView is registered with the parent pager as its page 1.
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

/*
 * 热帖碎片
 */
public class HotForumFragment extends Fragment {
    /**
     * Kept across onCreateView calls, so the inflated list and the posts already loaded survive
     * when the fragment's view is recreated.
     */
    private View rootView;
    private ListView forumlist;
    /**
     * One map per post, keyed by the JSON field names, with every value stored as a string; the
     * list index is the row position used by the adapter and both click listeners.
     */
    private ArrayList<HashMap<String, String>> datalist;
    private RequestQueue mQueue;
    /**
     * Sent as the "page" form field; getParams reads it when the request body is built, and it
     * starts at 1.
     */
    private int page = 1;
    private BaseAdapter baseAdapter;
    private MyViewPager viewPager;
    private AppTools mTools;

    /**
     * The pager must not be null, because onCreateView calls setObjectForPosition on it every
     * time.
     */
    public HotForumFragment(MyViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new AppTools is created on every onCreateView call, even when rootView is reused. The
        // call-button listeners read mTools at click time, so they use the latest instance.
        mTools = new AppTools(getActivity());
        // Only the first call makes the request queue, inflates the view and loads data. Later
        // calls skip them, but the pager registration below still runs every time and keeps
        // position 1 pointing at this rootView.
        if (rootView == null) {
            mQueue = Volley.newRequestQueue(getActivity());
            rootView = inflater.inflate(R.layout.fragment_hot_forum, container, false);
            initView();
            // Must follow initView, because the response handler writes into datalist and calls
            // baseAdapter, and initView creates both.
            loadData();
        }
        //给viewpager设置关联
        viewPager.setObjectForPosition(rootView, 1);
        return rootView;
    }

    private void loadData() {
        // The request goes out as a form POST whose fields come from getParams below; Volley calls
        // the listener on the main thread, so it can touch the adapter directly.
        StringRequest stringRequest=new StringRequest(Request.Method.POST, "https://api.hangzhouquan.cn/forum/hot", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject=new JSONObject(s);
                    // Only status 1 counts as success; any other status leaves the list as it was,
                    // and a missing "status" key throws into the outer catch.
                    if (jsonObject.getInt("status")==1){
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        for (int i=0;i<jsonArray.length();i++){
                            HashMap<String, String> temp = new HashMap<>();
                            // Each post must carry all twelve keys read below; if one is missing,
                            // the handler returns at once and the loop stops.
                            try {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                temp.put("id", obj.getString("id"));
                                temp.put("pic", obj.getString("pic"));
                                temp.put("title", obj.getString("title"));
                                temp.put("info", obj.getString("info"));
                                temp.put("quan", obj.getString("quan"));
                                temp.put("nickname", obj.getString("nickname"));
                                temp.put("hits", obj.getString("hits"));
                                temp.put("shijian", obj.getString("shijian"));
                                temp.put("avatar", obj.getString("avatar"));
                                temp.put("cover", obj.getString("cover"));
                                temp.put("comment", obj.getString("comment"));
                                temp.put("phone", obj.getString("phone"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                return;
                            }
                            // Posts are appended rather than replacing the list, so rows from an
                            // earlier response stay in front.
                            datalist.add(temp);
                        }
                        // A single notify after the loop redraws the list once for the whole
                        // batch.
                        baseAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String,String>map=new HashMap<>();
                map.put("page",page+"");
                return map;
            }
        };
        mQueue.add(stringRequest);

    }

    private void initView() {
        datalist = new ArrayList<>();
        // The adapter reads datalist directly, so appended posts appear as soon as
        // notifyDataSetChanged runs.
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
            public View getView(int i, View view, ViewGroup viewGroup) {
                //0是没图，1，2是1张图，3是3张图，分3种情况
                int type=Integer.parseInt(datalist.get(i).get("pic"));
                if (type==0){
                    //如果是没图
                    view= LayoutInflater.from(getActivity()).inflate(R.layout.item_nopic_forum,viewGroup,false);

                    TextView nickname=view.findViewById(R.id.forum_nickname);
                    nickname.setText(datalist.get(i).get("nickname"));

                    ImageView avatar=view.findViewById(R.id.forum_avatar);
                    ImageLoader.getInstance().displayImage(datalist.get(i).get("avatar"),avatar);

                    TextView hits=view.findViewById(R.id.forum_hits);
                    hits.setText("阅读："+datalist.get(i).get("hits"));

                    TextView shijian=view.findViewById(R.id.forum_shijian);
                    shijian.setText(datalist.get(i).get("shijian"));

                    // The title view is filled from "info"; the "title" value stored in datalist
                    // is not shown by any branch.
                    TextView title=view.findViewById(R.id.forum_title);
                    title.setText(datalist.get(i).get("info"));

                    TextView call=view.findViewById(R.id.id_call);
                    String phone=datalist.get(i).get("phone");
                    // getString gives an empty string when the server sends an empty phone, and
                    // the button is hidden in that case. Visibility is set in both branches.
                    if (phone.isEmpty()){
                        call.setVisibility(View.GONE);
                    }else{
                        call.setVisibility(View.VISIBLE);
                        call.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The number is looked up again by the captured position when the
                                // button is clicked, and mTools is read at that moment too.
                                mTools.callPhone(datalist.get(i).get("phone"));
                            }
                        });
                    }
                }

                // Types 1 and 2 share the one-picture layout, which adds the circle name, a cover
                // image and the comment count.
                if (type>0&&type<3){
                    //如果是一张图
                    view= LayoutInflater.from(getActivity()).inflate(R.layout.item_onepic_forum,viewGroup,false);
                    ImageView avatar=view.findViewById(R.id.forum_avatar);
                    ImageLoader.getInstance().displayImage(datalist.get(i).get("avatar"),avatar);
                    TextView quan=view.findViewById(R.id.forum_quan);
                    quan.setText(datalist.get(i).get("quan"));

                    TextView nickname=view.findViewById(R.id.forum_nickname);
                    nickname.setText(datalist.get(i).get("nickname"));

                    TextView reply=view.findViewById(R.id.forum_reply);
                    reply.setText(datalist.get(i).get("comment")+"人评论");

                    ImageView cover=view.findViewById(R.id.forum_cover);
                    ImageLoader.getInstance().displayImage(datalist.get(i).get("cover"),cover);

                    TextView title=view.findViewById(R.id.forum_title);
                    title.setText(datalist.get(i).get("info"));

                    //判断是否电话
                    TextView call=view.findViewById(R.id.id_call);
                    String phone=datalist.get(i).get("phone");
                    if (phone.isEmpty()){
                        call.setVisibility(View.GONE);
                    }else{
                        call.setVisibility(View.VISIBLE);
                        call.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mTools.callPhone(datalist.get(i).get("phone"));
                            }
                        });
                    }
                }

                // Types 3 and up use the multi-picture layout, which shows the circle name and the
                // post info but no cover.
                if (type>=3){
                    //如果是多张图
                    view= LayoutInflater.from(getActivity()).inflate(R.layout.item_home_forum,viewGroup,false);
                    TextView cate=view.findViewById(R.id.forum_cate);
                    cate.setText(datalist.get(i).get("quan"));

                    TextView nickname=view.findViewById(R.id.forum_nickname);
                    nickname.setText(datalist.get(i).get("nickname"));

                    TextView info=view.findViewById(R.id.forum_info);
                    info.setText(datalist.get(i).get("info"));

                    ImageView avatar=view.findViewById(R.id.forum_avatar);
                    ImageLoader.getInstance().displayImage(datalist.get(i).get("avatar"),avatar);

                    //判断是否电话
                    TextView call=view.findViewById(R.id.id_call);
                    String phone=datalist.get(i).get("phone");
                    if (phone.isEmpty()){
                        call.setVisibility(View.GONE);
                    }else{
                        call.setVisibility(View.VISIBLE);
                        call.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mTools.callPhone(datalist.get(i).get("phone"));
                            }
                        });
                    }
                }

                return view;
            }
        };
        // rootView must already be inflated here, because the list view is looked up inside it.
        forumlist=rootView.findViewById(R.id.forumlist);
        forumlist.setAdapter(baseAdapter);

        forumlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent=new Intent(getActivity(), ViewForumActivity.class);
                // No header views are added to this list, so the click position indexes datalist
                // directly; the detail screen gets the post id as the string extra "id".
                intent.putExtra("id",datalist.get(i).get("id"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads when the fragment is destroyed, so requests still
        // queued are no longer processed.
        mQueue.stop();
    }
}
