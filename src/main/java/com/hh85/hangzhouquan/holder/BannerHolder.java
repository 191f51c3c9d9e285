/*
 * Holds a list row's cover image and phone text, found once in the constructor so binding code can
 * set them without searching the row again.
 */
package com.hh85.hangzhouquan.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hh85.hangzhouquan.R;

public class BannerHolder extends RecyclerView.ViewHolder {

    public ImageView imageView;
    public TextView phoneText;

    public BannerHolder(@NonNull View itemView) {
        super(itemView);

        imageView = itemView.findViewById(R.id.id_cover);
        phoneText = itemView.findViewById(R.id.id_phone);

    }
}
