package com.hh85.hangzhouquan.holder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Wraps a row whose views need no binding, keeping only the item view itself.
 */
public class LineHolder extends RecyclerView.ViewHolder {


    public LineHolder(@NonNull View itemView) {
        super(itemView);
    }
}
