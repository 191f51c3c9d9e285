/*
 * Caches the views of a forum post row with a single cover image, looked up once so each rebind
 * only sets values and listeners.
 */
package com.hh85.hangzhouquan.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hh85.hangzhouquan.R;

public class ForumOnePicHolder extends RecyclerView.ViewHolder{

    public TextView callText,titleText,quanText,nicknameText,replyText;
    public LinearLayout viewForum;
    public ImageView imageView,avatarImg;

    public ForumOnePicHolder(@NonNull View itemView) {
        super(itemView);

        // Each id must exist in the inflated layout; findViewById returns null for a missing one,
        // and the field keeps that null.
        imageView = itemView.findViewById(R.id.forum_cover);
        titleText = itemView.findViewById(R.id.forum_title);
        quanText = itemView.findViewById(R.id.forum_quan);
        nicknameText = itemView.findViewById(R.id.forum_nickname);
        replyText = itemView.findViewById(R.id.forum_reply);
        viewForum = itemView.findViewById(R.id.viewforum);
        callText = itemView.findViewById(R.id.id_call);
        avatarImg = itemView.findViewById(R.id.forum_avatar);
    }
}
