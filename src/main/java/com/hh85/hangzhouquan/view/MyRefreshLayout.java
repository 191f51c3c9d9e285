/*
 * Adds load-more to pull-to-refresh. On layout it finds an AbsListView child and hooks the list's
 * scroll callback, which calls loadMore whenever the last row is on screen. isLoading then blocks
 * further calls until the caller clears it with setLoading(false). A load is also refused while a
 * refresh is running.
 */
package com.hh85.hangzhouquan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/*
 * 下拉刷新，列表滑到底部时加载更多
 */
public class MyRefreshLayout extends SwipeRefreshLayout {
    private AbsListView mListView;
    private OnLoadListener mOnLoadListener;
    private boolean isLoading = false;

    public interface OnLoadListener {
        void onLoad();
    }

    public MyRefreshLayout(Context context) {
        super(context);
    }

    public MyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The list is hooked only once, but the scan repeats on every layout until a list child
        // exists. The hook replaces any scroll listener set on the list elsewhere.
        if (mListView == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof AbsListView) {
                    mListView = (AbsListView) child;
                    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, int first, int visible, int total) {
                            // total > 0 keeps an empty list from loading; e.g. first 15 plus
                            // visible 5 reaching total 20 means the last row shows.
                            if (total > 0 && first + visible >= total) {
                                loadMore();
                            }
                        }
                    });
                }
            }
        }
    }

    private void loadMore() {
        // onScroll fires many times during one fling; without the isLoading check the listener
        // would be called again on every frame.
        if (mOnLoadListener != null && !isLoading && !isRefreshing()) {
            isLoading = true;
            mOnLoadListener.onLoad();
        }
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    /** Ends (false) or marks (true) a load of the next page. */
    public void setLoading(boolean loading) {
        // If the caller never passes false after a load, no further load will ever start.
        isLoading = loading;
    }
}
