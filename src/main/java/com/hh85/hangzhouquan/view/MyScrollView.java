/*
 * Reports the vertical scroll offset to a single listener on every scroll change, whether it comes
 * from touch or from scrollTo.
 */
package com.hh85.hangzhouquan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/*
 * 可监听滚动位置的ScrollView：每次滚动都把当前的scrollY告诉监听者
 */
public class MyScrollView extends ScrollView {
    private OnScrollListener onScrollListener;

    public interface OnScrollListener {
        void onScroll(int scrollY);
    }

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        // Only one listener is kept; a new one replaces the old, and null stops the reports.
        onScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            // t is the new scrollY, in pixels from the top of the content.
            onScrollListener.onScroll(t);
        }
    }
}
