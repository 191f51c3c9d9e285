/*
 * Caches the views of a forum post row that shows a grid of photos, so an adapter's bind step can
 * set its text, images and click listeners without searching the row again.
 */
package com.hh85.hangzhouquan.holder;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hh85.hangzhouquan.R;

public class ForumHolder extends RecyclerView.ViewHolder {

    public TextView cateText,infoText,hitsText,commentText,shijianText,nicknameText,callText;
    public ImageView avatarImg;
    public LinearLayout viewForum;
    /**
     * Found by photo_list; as an AdapterView it shows photos only once an adapter is set on it.
     */
    public GridView gridView;

    public ForumHolder(@NonNull View itemView) {
        super(itemView);

        cateText = itemView.findViewById(R.id.forum_cate);
        infoText = itemView.findViewById(R.id.forum_info);
        hitsText = itemView.findViewById(R.id.forum_hits);
        commentText = itemView.findViewById(R.id.forum_comment);
        shijianText = itemView.findViewById(R.id.forum_shijian);
        viewForum = itemView.findViewById(R.id.viewforum);

        nicknameText = itemView.findViewById(R.id.forum_nickname);
        avatarImg = itemView.findViewById(R.id.forum_avatar);
        gridView = itemView.findViewById(R.id.photo_list);

        // Read from id_call, the same id the other forum holders use for their call text.
        callText = itemView.findViewById(R.id.id_call);

    }
}
