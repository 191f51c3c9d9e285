package com.hh85.hangzhouquan.holder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hh85.hangzhouquan.R;

/**
 * Keeps a section header's three text views, title, info and more, found once when the holder is
 * created and reused on every rebind.
 */
public class TitleHolder extends RecyclerView.ViewHolder {

    public TextView title,info,more;

    public TitleHolder(@NonNull View itemView) {
        super(itemView);

        title = itemView.findViewById(R.id.id_title);
        more = itemView.findViewById(R.id.id_more);
        info = itemView.findViewById(R.id.id_info);

    }
}
