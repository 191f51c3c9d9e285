/*
 * Sizes the pager to the full measured height of one page view, so the page never has to scroll
 * inside an outer ScrollView. Pages register their views by position through setObjectForPosition.
 * The caller picks which page sets the height through resetHeight, usually on a page change. The
 * pager does not follow its own current item for this.
 */
package com.hh85.hangzhouquan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;

/*
 * 放在ScrollView里的ViewPager：高度取当前页的整个内容高度，各页登记自己的View
 */
public class MyViewPager extends ViewPager {
    private HashMap<Integer, View> views = new HashMap<>();
    /**
     * Position whose registered view sets the height; it changes only through resetHeight.
     */
    private int current;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The page view shown at position, whose full height this pager takes when that page is current. */
    public void setObjectForPosition(View view, int position) {
        // A later call for the same position replaces the earlier view.
        views.put(position, view);
    }

    /** Takes the height of the page at position. */
    public void resetHeight(int position) {
        current = position;
        // Forces a new measure pass so the height of the newly chosen page takes effect.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view = views.get(current);
        // With no view registered for current, the normal ViewPager measure runs.
        if (view != null) {
            // AT_MOST with a huge size lets a wrap_content list lay out all its rows
            view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
            // EXACTLY pins the pager to that page's full content height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
