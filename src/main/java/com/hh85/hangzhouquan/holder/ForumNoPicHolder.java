/*
 * Caches the views of a forum post row without pictures, found once when the holder is built and
 * reused on every rebind.
 */
package com.hh85.hangzhouquan.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hh85.hangzhouquan.R;

public class ForumNoPicHolder extends RecyclerView.ViewHolder {

    public TextView infoText,nickText,hitsText,shijianText,callText,cateText;
    public LinearLayout viewForum;
    public ImageView avatarImg;

    public ForumNoPicHolder(@NonNull View itemView) {
        super(itemView);
        // This layout's container id is view_forum, unlike viewforum in the other forum holders.
        viewForum = itemView.findViewById(R.id.view_forum);
        // infoText is read from forum_title, not forum_info as in ForumHolder.
        infoText = itemView.findViewById(R.id.forum_title);
        nickText = itemView.findViewById(R.id.forum_nickname);
        hitsText = itemView.findViewById(R.id.forum_hits);
        shijianText = itemView.findViewById(R.id.forum_shijian);
        avatarImg = itemView.findViewById(R.id.forum_avatar);
        callText = itemView.findViewById(R.id.id_call);
        cateText = itemView.findViewById(R.id.forum_cate);
    }
}
