/*
 * A RecyclerView adapter that shows HomeData posts in three layouts, chosen by each item's numeric
 * type string: 2 is a full post with an image grid, 1 has a single cover image, and 0 has no
 * picture. getItemViewType parses the type, onCreateViewHolder inflates the matching holder, and
 * onBindViewHolder fills it. Each bound row opens ViewForumActivity with the item id when tapped,
 * and dials the item's phone through AppTools when one is present. The list is held by reference,
 * so it is read at bind and click time.
 */
package com.hh85.hangzhouquan.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.holder.ForumHolder;
import com.hh85.hangzhouquan.holder.ForumNoPicHolder;
import com.hh85.hangzhouquan.holder.ForumOnePicHolder;
import com.hh85.hangzhouquan.model.HomeData;
import com.hh85.hangzhouquan.tools.AppTools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ForumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<HomeData> list;
    private RequestQueue mQueue;
    private AppTools mTools;

    public ForumAdapter(Context context, ArrayList<HomeData> list) {
        this.list = list;
        this.context = context;
        mQueue= Volley.newRequestQueue(context);
        // Used only for callPhone when a row's phone text is tapped.
        mTools=new AppTools(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The viewType comes from getItemViewType. Only 0, 1 and 2 get a holder; any other type
        // reaches the null return below.
        switch (viewType) {
            case 2:
                return new ForumHolder(LayoutInflater.from(context).inflate(R.layout.item_home_forum, parent, false));
            case 1:
                return new ForumOnePicHolder(LayoutInflater.from(context).inflate(R.layout.item_onepic_forum, parent, false));
            case 0:
                return new ForumNoPicHolder(LayoutInflater.from(context).inflate(R.layout.item_nopic_forum, parent, false));
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The type string must be an integer. For example, "1" maps to the single-picture layout,
        // while a null or non-numeric type makes parseInt throw NumberFormatException.
        return Integer.parseInt(list.get(position).getType());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // The type is recomputed from the position, not taken from the holder. RecyclerView pairs
        // a holder with the type it was created for, so each cast below matches its case.
        switch (getItemViewType(position)) {
            case 2:
                ForumHolder forumHolder = (ForumHolder) holder;
                forumHolder.cateText.setText("来源:" + list.get(position).getCate());
                forumHolder.nicknameText.setText(list.get(position).getNickname());
                ImageLoader.getInstance().displayImage(list.get(position).getAvatar(), forumHolder.avatarImg);
                forumHolder.infoText.setText(list.get(position).getInfo());
                forumHolder.shijianText.setText(list.get(position).getShijian());
                // The listener captures the bind-time position and reads the list at that index
                // when clicked. Rebinding a recycled view replaces the listener, so it never
                // points at the previous item.
                forumHolder.viewForum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(context, ViewForumActivity.class);
                        intent.putExtra("id", list.get(position).getId());
                        context.startActivity(intent);
                    }
                });
                // Counts are shown as the raw value plus a suffix, e.g. hits "12" becomes "12人阅读".
                forumHolder.hitsText.setText(list.get(position).getHits() + "人阅读");
                forumHolder.commentText.setText(list.get(position).getComment() + "人评论");

                // A new grid adapter is built on every bind from this item's thumb list and photo
                // list.
                MyGridAdapter adapter = new MyGridAdapter(context, list.get(position).getThumb(), list.get(position).getPhoto());
                forumHolder.gridView.setAdapter(adapter);

                // getPhone must not be null here. The else branch sets VISIBLE explicitly because
                // a recycled holder may still be GONE from an earlier item without a phone.
                if (list.get(position).getPhone().isEmpty()) {
                    forumHolder.callText.setVisibility(View.GONE);
                } else {
                    forumHolder.callText.setVisibility(View.VISIBLE);
                    forumHolder.callText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mTools.callPhone(list.get(position).getPhone());
                        }
                    });
                }
                break;
            case 1:
                ForumOnePicHolder onePicHolder = (ForumOnePicHolder) holder;
                onePicHolder.titleText.setText(list.get(position).getInfo());
                onePicHolder.quanText.setText(list.get(position).getCate());
                onePicHolder.nicknameText.setText(list.get(position).getNickname());
                onePicHolder.replyText.setText(list.get(position).getComment() + "人评论");
                ImageLoader.getInstance().displayImage(list.get(position).getAvatar(), onePicHolder.avatarImg);
                // A type-1 item must carry at least one thumb; an empty thumb list makes get(0)
                // throw IndexOutOfBoundsException.
                String coverImg = list.get(position).getThumb().get(0);
                ImageLoader.getInstance().displayImage(coverImg, onePicHolder.imageView);

                onePicHolder.viewForum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(context, ViewForumActivity.class);
                        intent.putExtra("id", list.get(position).getId());
                        context.startActivity(intent);
                    }
                });

                // Same visibility reset as in type 2: a recycled view may arrive hidden, so both
                // branches set visibility.
                if (list.get(position).getPhone().isEmpty()) {
                    onePicHolder.callText.setVisibility(View.GONE);
                }else{
                    onePicHolder.callText.setVisibility(View.VISIBLE);
                    onePicHolder.callText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mTools.callPhone(list.get(position).getPhone());
                        }
                    });
                }
                break;
            case 0:
                ForumNoPicHolder noPicHolder = (ForumNoPicHolder) holder;
                noPicHolder.infoText.setText(list.get(position).getInfo());
                noPicHolder.nickText.setText(list.get(position).getNickname());
                noPicHolder.shijianText.setText(list.get(position).getShijian());
                noPicHolder.hitsText.setText(list.get(position).getHits() + "人阅读");
                noPicHolder.viewForum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(context,ViewForumActivity.class);
                        intent.putExtra("id", list.get(position).getId());
                        context.startActivity(intent);
                    }
                });
                // The category is shown with the same "来源:" prefix as in the full layout.
                noPicHolder.cateText.setText("来源:" + list.get(position).getCate());
                ImageLoader.getInstance().displayImage(list.get(position).getAvatar(), noPicHolder.avatarImg);

                // Without the explicit VISIBLE in the else branch, a no-picture row reused from a
                // row without a phone would keep its call text hidden.
                if (list.get(position).getPhone().isEmpty()) {
                    noPicHolder.callText.setVisibility(View.GONE);
                } else {
                    noPicHolder.callText.setVisibility(View.VISIBLE);
                    noPicHolder.callText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mTools.callPhone(list.get(position).getPhone());
                        }
                    });
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // One row per list entry; an empty list shows nothing.
        return list.size();
    }
}
