/*
 * A ViewPager adapter over a list of views built in advance. instantiateItem attaches the view at
 * the given index to the container and returns that same view as the page key. isViewFromObject
 * matches by identity, and destroyItem detaches the view again.
 */
package com.hh85.hangzhouquan.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public class ImageSideAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<View> list;

    public ImageSideAdapter(Context context, ArrayList<View> list) {
        this.list=list;
        this.context=context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // The page key is the view itself, so the pager can only match it by reference.
        return view==o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view=list.get(position);
        // A view can have only one parent. It must be removed in destroyItem before the pager
        // instantiates the same index again.
        container.addView(view);
        return list.get(position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes by index, so the list must not be reordered while pages are shown.
        container.removeView(list.get(position));
    }
}
