/*
 * Pages a ViewPager through the caller's list of fragments, with position i giving list element i.
 */
package com.hh85.hangzhouquan.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/*
 * 首页标签页：每页一个Fragment
 */
public class IndicatorAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> list;

    public IndicatorAdapter(FragmentManager fm, ArrayList<Fragment> list) {
        // With this behaviour only the page on screen is resumed, and the other fragments stop at
        // the started state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
