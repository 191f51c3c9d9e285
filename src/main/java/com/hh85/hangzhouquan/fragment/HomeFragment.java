/*
 * Builds the home screen as one flat list of HomeData rows shown in a four-column grid
 * RecyclerView, and appends more posts as the user scrolls to the end. loadData fetches the home
 * payload once and fills datalist in a fixed order: one ad row, a divider, a notice row, a
 * divider, menu rows, a divider, banner rows, a divider, a section header, then the newest posts.
 * Each row's type string marks how it should be drawn. getForumData is shared by the first load
 * and by loadMoreData, which requests later pages. The loading flag keeps end-of-list scrolling
 * from starting a second page request before the first reply arrives.
 */
package com.hh85.hangzhouquan.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hh85.hangzhouquan.App;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.adapter.HomeAdapter;
import com.hh85.hangzhouquan.impl.IGetUrlData;
import com.hh85.hangzhouquan.model.HomeData;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    private View rootView;
    private RecyclerView mRecyclerView;
    private HomeAdapter mAdapter;
    /**
     * Only ever appended to, never replaced, so the list handed to HomeAdapter in initView stays
     * the one that loadData and loadMoreData fill.
     */
    private ArrayList<HomeData> datalist;
    private AppTools mTools;
    /**
     * Starts at 1 and goes up by one each time the end of the list is reached. For example, the
     * first such reach sends page "2".
     */
    private int page = 1;
    /** True while a next page is on its way, so reaching the end again asks for no other. */
    private boolean loading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once, and a recreated view reuses rootView, so the home payload is not fetched a
        // second time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
            initView();
            loadData();
        }
        return rootView;
    }

    public static HomeFragment getInstance() {
        return new HomeFragment();
    }


    private void loadData() {
        String url = "https://api.forum-app.example/index/home?v=1.4";
        HashMap<String, String> map = new HashMap<>();
        App.getUrlData(url, map, new IGetUrlData() {
            @Override
            public void getData(String data) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // All three arrays are read before any row is added, so a missing key here
                    // leaves the list empty. If newData is missing instead, the rows up to the
                    // header are added but the adapter is not notified.
                    JSONArray adArray = jsonObject.getJSONArray("ad");
                    JSONArray menuArray = jsonObject.getJSONArray("menu");
                    JSONArray bannerArray = jsonObject.getJSONArray("banner");
                    //获取广告
                    getSideData(adArray);
                    setLine();
                    setNoticeData();
                    setLine();
                    //获取菜单
                    getMenuData(menuArray);
                    setLine();
                    //获取Banner
                    getBannerData(bannerArray);
                    setLine();
                    //获取最新帖子
                    HomeData homeData = new HomeData();
                    homeData.setType("-1");
                    homeData.setTitle("最新话题");
                    datalist.add(homeData);

                    JSONArray newArr = jsonObject.getJSONArray("newData");
                    getForumData(newArr);
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A row of type 2 with no other data, placed between sections.
     */
    private void setLine() {
        HomeData homeData = new HomeData();
        homeData.setType("2");
        datalist.add(homeData);
    }

    private void setNoticeData() {
        HomeData homeData = new HomeData();
        homeData.setType("5");
        datalist.add(homeData);
    }

    /**
     * Each banner entry becomes its own row of type 1, and the entry's phone value is stored in
     * the info field. An entry that fails to parse is skipped and the rest are kept.
     */
    private void getBannerData(JSONArray bannerArr) {
        if (bannerArr.length() > 0) {
            for (int i = 0; i < bannerArr.length(); i++) {
                HomeData homeData = new HomeData();
                try {
                    JSONObject object = bannerArr.getJSONObject(i);
                    homeData.setType("1");
                    homeData.setCover(object.getString("cover"));
                    homeData.setInfo(object.getString("phone"));
                    datalist.add(homeData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unlike the other sections, all ad entries are folded into one row of type 0 holding a list
     * of maps with cover, url and types keys. A malformed entry is skipped, and the row is added
     * even when the array is empty.
     */
    private void getSideData(JSONArray adArr) {
        HomeData homeData = new HomeData();
        ArrayList<HashMap<String, String>> sideList = new ArrayList<>();
        for (int i = 0; i < adArr.length(); i++) {
            try {
                HashMap<String, String> side = new HashMap<>();
                JSONObject jsonObject = adArr.getJSONObject(i);
                side.put("cover", jsonObject.getString("photo"));
                side.put("url", jsonObject.getString("url"));
                side.put("types", jsonObject.getString("types"));
                sideList.add(side);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        homeData.setType("0");
        homeData.setSideData(sideList);
        datalist.add(homeData);
    }


    /**
     * 获取Menu数据
     */
    private void getMenuData(JSONArray menuArr) {
        // Each menu entry becomes its own row of type 3 carrying name, cover, cate and id. A
        // malformed entry is skipped.
        if (menuArr.length() > 0) {
            for (int i = 0; i < menuArr.length(); i++) {
                try {
                    JSONObject object = menuArr.getJSONObject(i);
                    HomeData homeData = new HomeData();
                    homeData.setType("3");
                    homeData.setTitle(object.getString("name"));
                    homeData.setCover(object.getString("cover"));
                    homeData.setCate(object.getString("cate"));
                    homeData.setId(object.getString("id"));
                    datalist.add(homeData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取帖子内容
     */
    private void getForumData(JSONArray forumArr) {
        Log.i("TAG", "开始数据"+forumArr.length());
        if (forumArr.length() > 0) {
            for (int i = 0; i < forumArr.length(); i++) {
                // Each post is parsed in its own try. A post missing a key is dropped before it is
                // added, and the loop moves on to the next.
                try {
                    JSONObject forum = forumArr.getJSONObject(i);
                    HomeData homeData = new HomeData();
                    homeData.setId(forum.getString("id"));
                    homeData.setTitle(forum.getString("title"));
                    homeData.setInfo(forum.getString("info"));
                    homeData.setAvatar(forum.getString("avatar"));
                    homeData.setNickname(forum.getString("nickname"));
                    homeData.setPhone(forum.getString("phone"));

                    // pic picks the row type: 0 gives 4, 1 or 2 gives 41 and also reads cover, and
                    // 3 or more gives 4 again. A negative value leaves the type unset. For
                    // example, pic=2 yields type 41 with a cover, and pic=5 yields type 4.
                    int showType = forum.getInt("pic");
                    if (showType == 0) {
                        homeData.setType("4");
                    }

                    if (showType > 0 && showType < 3) {
                        homeData.setType("41");
                        homeData.setCover(forum.getString("cover"));
                    }
                    if (showType >= 3) {
                        homeData.setType("4");
                    }
                    homeData.setHits(forum.getString("hits"));
                    homeData.setCate(forum.getString("quan"));
                    homeData.setComment(forum.getString("comment"));
                    homeData.setShijian(forum.getString("shijian"));

                    // Filled in pairs from the same photo objects, so the thumb and photo lists
                    // match by index.
                    ArrayList<String> imgList = new ArrayList<>();
                    ArrayList<String> imgPhoto = new ArrayList<>();

                    JSONArray photoArray = forum.getJSONArray("photo");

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
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initView() {
        mTools = new AppTools(getActivity());
        datalist = new ArrayList<>();
        mAdapter = new HomeAdapter(getActivity(), datalist);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fires whenever the list cannot scroll further down. Each such call advances the
                // page and requests more, unless a page is already on its way.
                if (!recyclerView.canScrollVertically(1) && !loading) {
                    // The flag is raised before the request, so further scroll callbacks in the
                    // meantime do nothing. page is advanced before loadMoreData reads it.
                    loading = true;
                    page++;
                    // 在此处执行加载更多数据的操作
                    loadMoreData();
                }
            }
        });

        GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Rows whose adapter view type is 3 take one of the four columns, so four fit on a
                // line. Every other row takes all four columns and fills the width.
                switch (mRecyclerView.getAdapter().getItemViewType(position)) {
                    case 3:
                        return 1;
                    default:
                        return 4;
                }
            }
        });
        mRecyclerView.setLayoutManager(manager);
        //Adapter的设置
        mRecyclerView.setAdapter(mAdapter);
    }

    private void loadMoreData() {
        // The progress dialog and the loading flag are both cleared when the reply arrives, before
        // parsing. So a malformed reply still lets the next end-of-list scroll ask again.
        mTools.showProgress("提示", "加载中....");
        String url = "https://api.forum-app.example/forum/getlist";
        HashMap<String, String> map = new HashMap<>();
        map.put("page", "" + page);
        App.getUrlData(url, map, new IGetUrlData() {
            @Override
            public void getData(String data) {
                mTools.hideProgress();
                loading = false;
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Only status 1 adds rows. Any other status leaves the list unchanged, while
                    // page stays advanced.
                    if (jsonObject.getInt("status") == 1) {
                        JSONArray resultArr = jsonObject.getJSONArray("result");
                        getForumData(resultArr);
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
