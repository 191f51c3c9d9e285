package com.hh85.hangzhouquan.holder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Wraps a row whose views need no binding, keeping only the item view itself.
 */
public class NoticeHolder extends RecyclerView.ViewHolder {


    public NoticeHolder(@NonNull View itemView) {
        super(itemView);
    }
}
