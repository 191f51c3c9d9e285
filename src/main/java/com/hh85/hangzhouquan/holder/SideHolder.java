package com.hh85.hangzhouquan.holder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hh85.hangzhouquan.R;
import com.jude.rollviewpager.RollPagerView;

/**
 * Holds the one RollPagerView found by side_view, so the row's binding code reaches the pager
 * through this field.
 */
public class SideHolder extends RecyclerView.ViewHolder {

    public RollPagerView mRollViewPager;

    public SideHolder(@NonNull View itemView) {
        super(itemView);

        mRollViewPager = itemView.findViewById(R.id.side_view);
    }
}
