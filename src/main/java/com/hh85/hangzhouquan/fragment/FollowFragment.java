/*
 * Shows the signed-in user's followed feed as a list of posts, with pull-to-refresh. onCreateView
 * builds the view once and calls loadData only if AppTools reports a login; otherwise it shows a
 * sign-in prompt instead. loadData sends the stored uid and auth to the follow endpoint and parses
 * the JSON reply into HomeData rows held in datalist. The anonymous BaseAdapter built in initView
 * reads those rows on every bind. A refresh sets page back to 1 and calls loadData again, so the
 * reply rebuilds the list from scratch.
 */
package com.hh85.hangzhouquan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hh85.hangzhouquan.App;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.adapter.MyGridAdapter;
import com.hh85.hangzhouquan.impl.IGetUrlData;
import com.hh85.hangzhouquan.model.HomeData;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyRefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowFragment extends Fragment {

    /**
     * Created in onCreate, which runs before onCreateView needs it for the login check. It also
     * supplies the uid and auth sent with each request and places phone calls for the call button.
     */
    private AppTools mTools;
    private View rootView;
    private TextView emptyView;
    private MyRefreshLayout myRefreshLayout;

    private ListView listView;
    /**
     * Decides how a reply is merged. At 1 the list is replaced and the refresh spinner stops;
     * above 1 rows are added and the load-more indicator stops. Within this class it is only ever
     * set to 1.
     */
    private int page = 1;


    /**
     * The adapter reads this field on each call rather than keeping its own copy. That lets
     * loadData swap in a new list, and the next notifyDataSetChanged shows it.
     */
    private ArrayList<HomeData> datalist;

    private BaseAdapter baseAdapter;


    public static FollowFragment newInstance() {
        return new FollowFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTools = new AppTools(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused when the fragment's view is recreated. So initView,
        // the login check and the first load run only on the first inflate, and a login made later
        // starts no load here.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_follow, container, false);
            initView();

            if (mTools.checkLogin()) {
                emptyView.setVisibility(View.GONE);
                this.loadData();
            } else {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText("请先登录或注册");
            }
        }
        return rootView;
    }

    private void initView() {
        emptyView = (TextView) rootView.findViewById(R.id.id_empty);


        myRefreshLayout = rootView.findViewById(R.id.refresh);
        myRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a 1000 ms delay, the refresh resets to page 1 and reloads. The reply swaps
                // in a fresh list, so rows already shown are replaced, not appended to.
                myRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page = 1;
                        loadData();
                    }
                }, 1000);
            }
        });

        listView = (ListView) rootView.findViewById(R.id.listview);

        datalist = new ArrayList<>();
        baseAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return datalist.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position itself, not the HomeData row.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View view, ViewGroup viewGroup) {
                // Rows are recycled, so every field and listener below is set again on each bind.
                // Otherwise a reused row would keep the previous post's text and click targets.
                if (view == null) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.item_home_forum, viewGroup, false);
                }
                TextView cate = view.findViewById(R.id.forum_cate);
                String tag = "来源:";
                cate.setText(tag + datalist.get(position).getCate());

                TextView nickname = view.findViewById(R.id.forum_nickname);
                nickname.setText(datalist.get(position).getNickname());

                ImageView avatar = view.findViewById(R.id.forum_avatar);
                ImageLoader.getInstance().displayImage(datalist.get(position).getAvatar(), avatar);

                TextView info = view.findViewById(R.id.forum_info);
                info.setText(datalist.get(position).getInfo());

                TextView shijian = view.findViewById(R.id.forum_shijian);
                shijian.setText(datalist.get(position).getShijian());

                LinearLayout viewforum = view.findViewById(R.id.viewforum);
                // The listener captures this bind's position, so a tap opens ViewForumActivity
                // with the id of the post now shown in the row.
                viewforum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ViewForumActivity.class);
                        intent.putExtra("id", datalist.get(position).getId());
                        getActivity().startActivity(intent);
                    }
                });

                TextView hits = view.findViewById(R.id.forum_hits);
                hits.setText(datalist.get(position).getHits() + "人阅读");

                TextView comment = view.findViewById(R.id.forum_comment);
                comment.setText(datalist.get(position).getComment() + "人评论");

                // A new grid adapter is built on each bind from the row's thumbnail and full-size
                // photo lists.
                MyGridAdapter gridAdapter = new MyGridAdapter(getActivity(), datalist.get(position).getThumb(), datalist.get(position).getPhoto());
                GridView gridView = view.findViewById(R.id.photo_list);
                gridView.setAdapter(gridAdapter);

                TextView idCall = view.findViewById(R.id.id_call);
                // An empty phone hides the call button. Otherwise the button is made visible
                // again, because a recycled row may have hidden it for an earlier post.
                if (datalist.get(position).getPhone().isEmpty()) {
                    idCall.setVisibility(View.GONE);
                } else {
                    idCall.setVisibility(View.VISIBLE);
                    idCall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mTools.callPhone(datalist.get(position).getPhone());
                        }
                    });
                }

                return view;
            }
        };

        listView.setAdapter(baseAdapter);

    }


    private void loadData() {
        final String url = "https://api.forum-app.example/Follow/my";
        Log.i("Follow", "开始加载");
        HashMap<String, String> map = new HashMap<>();
        // The request carries only these two stored values; page is not sent.
        map.put("uid", mTools.getSharedVal("uid"));
        map.put("auth", mTools.getSharedVal("auth"));

        App.getUrlData(url, map, new IGetUrlData() {
            @Override
            public void getData(String data) {
                Log.i("Follow 获得数据", data);
                // On page 1 the list is replaced before parsing starts. If parsing then fails, the
                // list ends up empty, and the adapter is still notified below.
                if (page == 1) {
                    myRefreshLayout.setRefreshing(false);
                    datalist = new ArrayList<>();
                } else {
                    myRefreshLayout.setLoading(false);
                }
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Only status 1 carries results, and they are appended to datalist. For any
                    // other status nothing is added, and page 1 shows the empty hint.
                    if (jsonObject.getInt("status") == 1) {
                        emptyView.setVisibility(View.GONE);
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        // Every key read here is required. A missing key throws and ends the rest
                        // of the batch.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            HomeData homeData = new HomeData();
                            JSONObject object = jsonArray.getJSONObject(i);
                            homeData.setId(object.getString("id"));
                            homeData.setTitle(object.getString("title"));
                            homeData.setCate(object.getString("quan"));
                            homeData.setInfo(object.getString("info"));
                            homeData.setComment(object.getString("comment"));
                            homeData.setShijian(object.getString("shijian"));
                            homeData.setHits(object.getString("hits"));
                            homeData.setNickname(object.getString("nickname"));
                            homeData.setAvatar(object.getString("avatar"));
                            homeData.setPhone(object.getString("phone"));

                            ArrayList<String> imgList = new ArrayList<>();
                            ArrayList<String> imgPhoto = new ArrayList<>();

                            // photo must be present as an array, though it may be empty. Each
                            // element supplies one thumb and one photo URL, so the two lists stay
                            // the same length and aligned by index.
                            JSONArray photoArray = object.getJSONArray("photo");

                            if (photoArray.length() > 0) {
                                for (int k = 0; k < photoArray.length(); k++) {
                                    JSONObject photoobj = photoArray.getJSONObject(k);
                                    imgList.add(photoobj.getString("thumb"));
                                    imgPhoto.add(photoobj.getString("photo"));
                                }
                            }
                            homeData.setThumb(imgList);
                            homeData.setPhoto(imgPhoto);

                            datalist.add(homeData);

                        }
                    } else {
                        if (page == 1) {
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText("您还没有关注过用户");
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Notified once per reply, whatever it swapped in or added.
                baseAdapter.notifyDataSetChanged();
            }
        });
    }

}
