/*
 * Keeps a menu row's name, cover image and container layout, each found once when the holder is
 * built and reused on every rebind.
 */
package com.hh85.hangzhouquan.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hh85.hangzhouquan.R;

public class MenuHolder extends RecyclerView.ViewHolder {

    public TextView nameText;
    public ImageView coverImg;
    public LinearLayout viewMenu;

    public MenuHolder(@NonNull View itemView) {
        super(itemView);

        nameText = itemView.findViewById(R.id.menu_name);
        coverImg = itemView.findViewById(R.id.menu_cover);
        // Binding code works with the row through this container, found by viewmenu.
        viewMenu = itemView.findViewById(R.id.viewmenu);

    }
}
