/*
 * A vertical layout with a row of tabs on top and, below it, a frame that stacks the content, a
 * mask and a popup panel. setDropDownMenu builds one tab per label and places popup view i under
 * tab i. Tapping a tab calls switchMenu, which shows that popup and the mask over the content.
 * currentTabPosition records which tab is open, and setTabText, closeMenu and isShowing all act
 * through it, so every open and close must keep it in step with what is visible.
 */
package com.hh85.hangzhouquan.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hh85.hangzhouquan.R;

import java.util.List;

/*
 * 下拉筛选菜单：上面一排标签，下面是内容；点标签在内容上方展开它的列表，再点一次或点遮罩收起
 */
public class DropDownMenu extends LinearLayout {
    private LinearLayout tabMenuView;
    private FrameLayout containerView;
    private FrameLayout popupMenuViews;
    private View maskView;
    /** The open tab, -1 when the menu is closed. */
    private int currentTabPosition = -1;

    public DropDownMenu(Context context) {
        this(context, null);
    }

    public DropDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tabMenuView = new LinearLayout(context);
        tabMenuView.setOrientation(HORIZONTAL);
        // The tab row has a fixed height of 44 dp.
        addView(tabMenuView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        containerView = new FrameLayout(context);
        // Zero height with weight 1 lets the frame take all the height left below the tabs.
        addView(containerView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /** One tab per text, each opening the popup view at its index, over contentView. */
    public void setDropDownMenu(List<String> tabTexts, List<View> popupViews, View contentView) {
        // Tab i opens child i of popupMenuViews, so tabTexts and popupViews must list the same
        // number of entries in the same order.
        for (int i = 0; i < tabTexts.size(); i++) {
            addTab(tabTexts.get(i), i);
        }
        // The order of addView sets the stacking: content first, then the mask, then the popup
        // panel. The popup therefore draws above the mask, and the mask above the content.
        containerView.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        maskView = new View(getContext());
        maskView.setBackgroundColor(Color.parseColor("#88000000"));
        // The mask starts hidden. Once shown, a tap on it outside the popup closes the menu.
        maskView.setVisibility(GONE);
        maskView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });
        containerView.addView(maskView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        popupMenuViews = new FrameLayout(getContext());
        popupMenuViews.setBackgroundColor(Color.WHITE);
        popupMenuViews.setVisibility(GONE);
        for (View view : popupViews) {
            // Every popup starts hidden, and switchMenu shows only the one for the opened tab.
            view.setVisibility(GONE);
            popupMenuViews.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        containerView.addView(popupMenuViews, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addTab(String text, final int index) {
        TextView tab = new TextView(getContext());
        tab.setText(text);
        tab.setGravity(Gravity.CENTER);
        tab.setTextColor(Color.parseColor("#333333"));
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchMenu(index);
            }
        });
        // Zero width with weight 1 gives each tab an equal share of the row.
        tabMenuView.addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    /** Opens the tab's list, or closes it when it is the open one. */
    private void switchMenu(int index) {
        if (currentTabPosition == index) {
            closeMenu();
            return;
        }
        // The old tab is closed first. Moving from tab 0 to tab 1 resets tab 0's colour and hides
        // its popup before tab 1 opens.
        closeMenu();
        currentTabPosition = index;
        ((TextView) tabMenuView.getChildAt(index)).setTextColor(getResources().getColor(R.color.header_bg));
        popupMenuViews.getChildAt(index).setVisibility(VISIBLE);
        popupMenuViews.setVisibility(VISIBLE);
        maskView.setVisibility(VISIBLE);
    }

    /** Sets the label of the open tab. */
    public void setTabText(String text) {
        // Call this before closeMenu. Closing resets currentTabPosition to -1, after which this
        // call leaves the label unchanged.
        if (currentTabPosition != -1) {
            ((TextView) tabMenuView.getChildAt(currentTabPosition)).setText(text);
        }
    }

    public void closeMenu() {
        // Does nothing when no tab is open, including before setDropDownMenu has created the mask
        // and the popup panel.
        if (currentTabPosition != -1) {
            ((TextView) tabMenuView.getChildAt(currentTabPosition)).setTextColor(Color.parseColor("#333333"));
            popupMenuViews.getChildAt(currentTabPosition).setVisibility(GONE);
            popupMenuViews.setVisibility(GONE);
            maskView.setVisibility(GONE);
            currentTabPosition = -1;
        }
    }

    public boolean isShowing() {
        return currentTabPosition != -1;
    }

    private int dp(int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 44 dp at density 2.625 is
        // 115.5, which gives 116.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
