/*
 * Builds a circle home screen with three parts: a category grid fetched from the server, a create
 * button that requires login, and a three-page pager of new, hot and user lists whose tab bar pins
 * to the top while scrolling. onCreateView inflates once and runs initView before loadData. That
 * order matters because loadData's response fills quanCateDataList and notifies quanCateAdapter,
 * and both are created in initView. The title clicks, the page-change listener and the scroll
 * listener share viewPager and the three title views, keeping the highlight and the pager height
 * matched to the visible page.
 */
package com.hh85.hangzhouquan.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.LoginActivity;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.quan.CreatQuanActivity;
import com.hh85.hangzhouquan.activity.quan.QuanListActivity;
import com.hh85.hangzhouquan.adapter.QuanCateAdapter;
import com.hh85.hangzhouquan.adapter.TabFragmentPagerAdapter;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyGridView;
import com.hh85.hangzhouquan.view.MyScrollView;
import com.hh85.hangzhouquan.view.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EducationalAdminFragment extends Fragment {

    /* 存储Fragment */
    private ArrayList<Fragment> fragments;

    private Fragment newForumFragment;
    private Fragment hotForumFragment;

    /* 页面的FragmentPagerAdapter */
    private TabFragmentPagerAdapter fragmentPagerAdapter;

    private TextView titleNew;
    private TextView titleHot;
    private TextView titleUser;

    private MyViewPager viewPager;

    private MyGridView myGridView;

    private LinearLayout mTabViewLayout;

    private LinearLayout mTopTabViewLayout;

    private LinearLayout mTopView;

    /* 当前的位置 */
    private int mCurrentPosition = 0;

    /**
     * Cached across onCreateView calls, so the view tree, the request and the pages are built once
     * per fragment instance.
     */
    protected View rootView;

    private RequestQueue mQueue;

    private MyGridView quanCateList;

    private QuanCateAdapter quanCateAdapter;

    private ArrayList<HashMap<String, String>> quanCateDataList;

    private TextView createQuan;

    private AppTools mTools;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_educational_admin, container, false);

            initView();

            loadData();
        }
        return rootView;

    }

    private void loadData() {

        // Sends a POST with no body and expects a JSON array of objects that each carry string
        // "id" and "name"; e.g. [{"id":"5","name":"x"}] adds one map {id=5, name=x}.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.circle-app.example/quan/getCate",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // A malformed element throws and ends the loop, so only the entries
                            // before it are added.
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                HashMap<String, String> hashMap = new HashMap<String, String>();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                hashMap.put("id", jsonObject.getString("id"));
                                hashMap.put("name", jsonObject.getString("name"));
                                // Appends to the same list the adapter holds, so
                                // notifyDataSetChanged is enough to show new cells; each response
                                // adds to what is already there.
                                quanCateDataList.add(hashMap);
                            }
                            quanCateAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // A network error changes nothing, and the grid keeps its current cells.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        mQueue.add(stringRequest);

    }

    private void initView() {

        // Built from the host activity and used here only for the login check.
        mTools =  new AppTools(getActivity());

        createQuan = (TextView) rootView.findViewById(R.id.create_quan);
        createQuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTools.checkLogin()) {
                    Intent intent = new Intent(getActivity(), CreatQuanActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The queue belongs to this fragment and is stopped in onDestroy.
        mQueue = Volley.newRequestQueue(getActivity());

        quanCateDataList = new ArrayList<HashMap<String, String>>();

        quanCateAdapter = new QuanCateAdapter(getActivity(), quanCateDataList);

        myGridView = (MyGridView) rootView.findViewById(R.id.my_quan_list);

        quanCateList = (MyGridView) rootView.findViewById(R.id.quan_cate);

        quanCateList.setAdapter(quanCateAdapter);

        quanCateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent intent = new Intent(getActivity(), QuanListActivity.class);
                // The clicked position indexes quanCateDataList directly, which matches the grid
                // because the adapter shows that same list.
                intent.putExtra("id", quanCateDataList.get(position).get("id"));
                startActivity(intent);
            }
        });

        titleNew = (TextView) rootView.findViewById(R.id.title_new);

        titleNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The height is reset before switching, so the pager is sized for the target page;
                // onPageSelected resets it again for the same page.
                viewPager.resetHeight(0);
                viewPager.setCurrentItem(0);

            }
        });

        // 初始选中
        titleNew.setTextColor(Color.parseColor("#fbd415"));

        titleHot = (TextView) rootView.findViewById(R.id.title_hot);

        titleHot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.resetHeight(1);
                viewPager.setCurrentItem(1);
            }
        });

        titleUser = (TextView) rootView.findViewById(R.id.title_ask);

        titleUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewPager.resetHeight(2);
                viewPager.setCurrentItem(2);
            }
        });

        // 当前需要固定的View
        MyScrollView myScrollView = (MyScrollView) rootView.findViewById(R.id.my_scrollview);
        mTabViewLayout = (LinearLayout) rootView.findViewById(R.id.ll_tabView);
        mTopTabViewLayout = (LinearLayout) rootView.findViewById(R.id.ll_tabTopView);
        mTopView = (LinearLayout) rootView.findViewById(R.id.tv_topView);
        // Moves mTopView between the in-page tab slot and the pinned top slot. If the slot's top
        // is 400, scrollY 400 pins it and scrollY 399 or 0 puts it back. The parent checks stop
        // the view from being removed and re-added on every scroll event.
        myScrollView.setOnScrollListener(new MyScrollView.OnScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                // 获取需要固定的View离顶部的距离
                int tabTop = mTabViewLayout.getTop();
                // 当ScrollView的Y轴发生改变，判断是否到达甚至超出了固定View的位置
                if (scrollY > 0 && scrollY >= tabTop) {
                    // 如果View还没有加入TopLayout，那么做以下操作
                    if (mTopView.getParent() != mTopTabViewLayout) {
                        // 从TabLayout中移除View
                        mTabViewLayout.removeView(mTopView);
                        // 将View添加到TopLayout
                        mTopTabViewLayout.addView(mTopView);
                    }
                } else {
                    // 如果View已经加入了TopLayout，那么做以下操作
                    if (mTopView.getParent() != mTabViewLayout) {
                        // 从TopLayout中移除View
                        mTopTabViewLayout.removeView(mTopView);
                        // 将View添加到TabLayout
                        mTabViewLayout.addView(mTopView);
                    }
                }
            }
        });

        // Assigned after the title click listeners that use it; those only run on a tap, by which
        // time this has run.
        viewPager = (MyViewPager) rootView.findViewById(R.id.view_pager);

        newForumFragment = new NewForumFragment(viewPager);

        hotForumFragment = new HotForumFragment(viewPager);

        // List order is the tab index (0 new, 1 hot, 2 user), which the title clicks and the
        // switch below both rely on.
        fragments = new ArrayList<Fragment>();

        fragments.add(newForumFragment);

        fragments.add(hotForumFragment);

        fragments.add(new NewUserFragment(viewPager));

        // The pages belong to this fragment, so they live, hide and go with it.
        fragmentPagerAdapter = new TabFragmentPagerAdapter(getChildFragmentManager(), fragments);

        viewPager.setAdapter(fragmentPagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Colours only the selected title in the highlight shade and greys the other two, then
            // resizes the pager for that page.
            @Override
            public void onPageSelected(int position) {

                switch (position) {

                    case 0:
                        titleNew.setTextColor(Color.parseColor("#fbd415"));
                        titleHot.setTextColor(Color.parseColor("#333333"));
                        titleUser.setTextColor(Color.parseColor("#333333"));
                        break;

                    case 1:
                        titleHot.setTextColor(Color.parseColor("#fbd415"));
                        titleNew.setTextColor(Color.parseColor("#333333"));
                        titleUser.setTextColor(Color.parseColor("#333333"));
                        break;

                    case 2:
                        titleUser.setTextColor(Color.parseColor("#fbd415"));
                        titleHot.setTextColor(Color.parseColor("#333333"));
                        titleNew.setTextColor(Color.parseColor("#333333"));
                        break;

                }

                mCurrentPosition = position;

                // 按正在显示的页面重设高度
                viewPager.resetHeight(position);

            }
        });

        // A limit of 3 with three pages keeps every page alive once created, so switching tabs
        // does not rebuild their views.
        viewPager.setOffscreenPageLimit(3);

        // Starts on the new tab, which matches the title highlighted earlier.
        viewPager.setCurrentItem(0);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue so no more category requests are dispatched once the fragment is
        // destroyed.
        mQueue.stop();
    }
}
