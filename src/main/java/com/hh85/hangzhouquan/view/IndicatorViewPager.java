/*
 * Builds a horizontal row of text tabs that stays in step with a ViewPager. A tab click moves the
 * pager, and the pager's page-selected callback recolors the tabs and moves the underline. Both
 * paths end in select, which stores the index in current. Because of that, setTabItems and
 * setViewPager may be called in either order and the later call still marks the right tab.
 * dispatchDraw reads current after the children have drawn and paints a bar along the bottom edge
 * under that tab.
 */
package com.hh85.hangzhouquan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/*
 * ViewPager的标签栏：点标签翻页，翻页时标签跟着选中，选中的标签下面画一条线
 */
public class IndicatorViewPager extends LinearLayout {
    private static final int SELECTED = Color.parseColor("#fbd415");
    private static final int NORMAL = Color.parseColor("#333333");
    private ViewPager viewPager;
    private int current;
    private Paint linePaint = new Paint();

    public IndicatorViewPager(Context context) {
        this(context, null);
    }

    public IndicatorViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // ViewGroup sets the no-draw flag by default; this clears it so the layout's own drawing
        // stays enabled.
        setWillNotDraw(false);
        linePaint.setColor(SELECTED);
    }

    /** One tab per title, in pager order. */
    public void setTabItems(String[] titles) {
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setTextSize(16);
            tab.setGravity(Gravity.CENTER);
            // 12 dp of side padding converted to pixels; at density 2.0 that is 24 px on each
            // side.
            int padding = (int) (12 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tabs clicked before setViewPager has run do nothing.
                    if (viewPager != null) {
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Reapplies the stored selection to the new tabs; current starts at 0, so the first tab is
        // marked if no page was chosen yet.
        select(current);
    }

    /** Follows pager and shows page position first. */
    public void setViewPager(ViewPager pager, int position) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        pager.setCurrentItem(position, false);
        select(position);
    }

    private void select(int position) {
        // Stored even when no tabs exist yet, so tabs added later pick it up.
        current = position;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == position ? SELECTED : NORMAL);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Null when current is past the last tab, and then no bar is drawn.
        View tab = getChildAt(current);
        if (tab != null) {
            // 3 dp in pixels, e.g. 9 px at density 3.0; the bar runs from the tab's left edge to
            // its right edge.
            float height = 3 * getResources().getDisplayMetrics().density;
            canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), linePaint);
        }
    }
}
