/*
 * Home screen with two tabs, "关注" and "推荐", shown as child fragments in a ViewPager with an
 * indicator that starts on the second tab. A sign-in button posts the saved uid and auth values
 * and shows the server's message as a toast. The view and its pages are built only once and
 * reused. mTools is created in onCreate, so it exists before any click can reach qiandao.
 */
package com.hh85.hangzhouquan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.hh85.hangzhouquan.App;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.adapter.IndicatorAdapter;
import com.hh85.hangzhouquan.impl.IGetUrlData;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.IndicatorViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IndexFragment：首页(ViewPager)
 */
public class IndexFragment extends Fragment {

    private View rootView;
    /**
     * Tab titles in page order; index 0 must match the FollowFragment page and index 1 the
     * HomeFragment page in list.
     */
    private String[] cateData = {"关注", "推荐"};
    private IndicatorViewPager indicatorView;
    private IndicatorAdapter indicatorAdapter;
    private ViewPager mViewPager;
    private ArrayList<Fragment> list;
    private AppTools mTools;
    private TextView qiandaoText;
    private TextView shareText;

    /**
     * Creates the fragment with no arguments.
     */
    public static IndexFragment newInstance() {
        return new IndexFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTools = new AppTools(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates the view and builds the tabs; later calls return the same
        // rootView with its pages intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_index, container, false);

            //签到按钮
            qiandaoText = rootView.findViewById(R.id.id_qiandao);
            qiandaoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    qiandao();
                }
            });

            list = new ArrayList<>();
            list.add(FollowFragment.newInstance());
            list.add(HomeFragment.getInstance());

            indicatorView = rootView.findViewById(R.id.indicator);
            mViewPager = rootView.findViewById(R.id.id_viewpager);
            indicatorView.setTabItems(cateData);//设置tab
            // The pages belong to this fragment, so the adapter uses its child fragment manager.
            indicatorAdapter = new IndicatorAdapter(getChildFragmentManager(), list); //设置弹出子fragment
            mViewPager.setAdapter(indicatorAdapter);
            // Position 1 selects the second page, the one with the recommended tab.
            indicatorView.setViewPager(mViewPager, 1); //初始位置为推荐，即序号1
        }
        return rootView;
    }


    /**
     * Sends the uid and auth stored by the login screen. Both status branches show the server's
     * "msg" field, and a reply that is not valid JSON is only logged.
     */
    private void qiandao(){
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", mTools.getSharedVal("uid"));
        params.put("auth", mTools.getSharedVal("auth"));
        App.getUrlData("https://api.hangzhouquan.cn/user/qiandao", params, new IGetUrlData() {
            @Override
            public void getData(String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    if (jsonObject.getInt("status") == 1) {
                        Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
