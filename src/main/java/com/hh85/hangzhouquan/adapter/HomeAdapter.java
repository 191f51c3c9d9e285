/*
 * A RecyclerView adapter for a mixed home feed. Each HomeData type string picks one of eight row
 * kinds: -1 section title, 0 image carousel, 1 banner, 2 divider, 3 menu entry, 4 post with image
 * grid, 5 notice, and 41 single-picture post. Binding fills each row and wires clicks. Menu
 * entries route by cate to a section activity, posts open ViewForumActivity with their id, and
 * phone texts dial through AppTools. Two private helpers POST uid and auth to the qiandao and
 * hongbao endpoints and show the reward in a MyTip or the server message in a toast.
 */
package com.hh85.hangzhouquan.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.HouseActivity;
import com.hh85.hangzhouquan.activity.LoveActivity;
import com.hh85.hangzhouquan.activity.NewsActivity;
import com.hh85.hangzhouquan.activity.PhotoActivity;
import com.hh85.hangzhouquan.activity.affection.AffectionActivity;
import com.hh85.hangzhouquan.activity.business.BusinessListActivity;
import com.hh85.hangzhouquan.activity.forum.ForumListActivity;
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.activity.job.JobActivity;
import com.hh85.hangzhouquan.activity.old.OldActivity;
import com.hh85.hangzhouquan.activity.shop.ShopActivity;
import com.hh85.hangzhouquan.holder.BannerHolder;
import com.hh85.hangzhouquan.holder.ForumHolder;
import com.hh85.hangzhouquan.holder.ForumOnePicHolder;
import com.hh85.hangzhouquan.holder.LineHolder;
import com.hh85.hangzhouquan.holder.MenuHolder;
import com.hh85.hangzhouquan.holder.NoticeHolder;
import com.hh85.hangzhouquan.holder.SideHolder;
import com.hh85.hangzhouquan.holder.TitleHolder;
import com.hh85.hangzhouquan.model.HomeData;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyTip;
import com.jude.rollviewpager.adapter.StaticPagerAdapter;
import com.jude.rollviewpager.hintview.ColorPointHintView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private RequestQueue mQueue;
    private ArrayList<HomeData> list;
    private AppTools mTools;

    public HomeAdapter(Context context, ArrayList<HomeData> list) {
        this.list = list;
        this.context = context;
        // The queue holds the requests built by qianDao and hongBao.
        mQueue= Volley.newRequestQueue(context);
        mTools=new AppTools(context);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types outside -1, 0 to 5 and 41 fall through to the null return. getItemViewType must
        // therefore only yield these values.
        switch (viewType) {
            case 0:
                return new SideHolder(LayoutInflater.from(context).inflate(R.layout.item_home_side, parent, false));
            case 1:
                return new BannerHolder(LayoutInflater.from(context).inflate(R.layout.item_home_banner, parent, false));
            case 2:
                return new LineHolder(LayoutInflater.from(context).inflate(R.layout.item_home_line, parent, false));
            case 3:
                return new MenuHolder(LayoutInflater.from(context).inflate(R.layout.item_home_menu, parent, false));
            case 4:
                return new ForumHolder(LayoutInflater.from(context).inflate(R.layout.item_home_forum, parent, false));
            case 5:
                return new NoticeHolder(LayoutInflater.from(context).inflate(R.layout.item_home_adtext, parent, false));
            case -1:
                return new TitleHolder(LayoutInflater.from(context).inflate(R.layout.item_home_title, parent, false));
            case 41:
                return new ForumOnePicHolder(LayoutInflater.from(context).inflate(R.layout.item_onepic_forum, parent, false));
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // parseInt needs a numeric string. For example, "41" selects the single-picture layout,
        // while null or text like "a" throws NumberFormatException.
        return Integer.parseInt(list.get(position).getType());
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case -1:
                //空间标题
                TitleHolder titleHolder = (TitleHolder) holder;
                // For a title row, the info field supplies the text of the "more" label beside the
                // title.
                titleHolder.title.setText(list.get(position).getTitle());
                titleHolder.more.setText(list.get(position).getInfo());
                break;
            case 0:
                //轮播图
                SideHolder sideHolder = (SideHolder) holder;
                // Each carousel bind sets the auto-play delay to 4000 and replaces the indicator
                // and adapter. A recycled carousel therefore shows the current item's slides.
                sideHolder.mRollViewPager.setPlayDelay(4000);
                sideHolder.mRollViewPager.setHintView(new ColorPointHintView(context, Color.parseColor("#EF2555"), Color.WHITE));
                // Copied into a final local so the anonymous pager adapter can capture it; the
                // adapter reads this list, not the row position.
                final ArrayList<HashMap<String, String>> sideData = list.get(position).getSideData();
                sideHolder.mRollViewPager.setAdapter(new StaticPagerAdapter() {
                    @Override
                    public View getView(ViewGroup container, final int position) {
                        ImageView view = new ImageView(container.getContext());
                        view.setScaleType(ImageView.ScaleType.FIT_XY);
                        // Each slide reads the "cover" key of its map; a map without that key
                        // passes null as the image URL.
                        String imgUrl = sideData.get(position).get("cover");
                        ImageLoader.getInstance().displayImage(imgUrl, view);
                        return view;
                    }

                    @Override
                    public int getCount() {
                        // The slide count equals the number of maps, so an empty sideData gives a
                        // carousel with no pages.
                        return sideData.size();
                    }
                });
                break;
            case 1:
                //广告位
                BannerHolder bannerHolder = (BannerHolder) holder;
                ImageLoader.getInstance().displayImage(list.get(position).getCover(), bannerHolder.imageView);
                // The banner's phone text dials the banner's own phone, which HomeFragment stores
                // in the info field.
                bannerHolder.phoneText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The number is read from info when tapped. Unlike post rows, there is no
                        // empty check, so the phone text stays clickable.
                        mTools.callPhone(list.get(position).getInfo());
                    }
                });
                break;
            // The divider layout has nothing to bind.
            case 2:
                //分割线
                break;
            case 3:
                //功能模块
                MenuHolder menuHolder = (MenuHolder) holder;
                menuHolder.nameText.setText(list.get(position).getTitle());
                ImageLoader.getInstance().displayImage(list.get(position).getCover(), menuHolder.coverImg);
                menuHolder.viewMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cate is read at tap time. A cate not listed below does nothing, and
                        // a null cate makes the string switch throw NullPointerException.
                        String cate = list.get(position).getCate();
                        switch (cate) {
                            case "business":
                                Intent intent_business = new Intent(context, BusinessListActivity.class);
                                context.startActivity(intent_business);
                                break;
                            case "news":
                                Intent intent_news = new Intent(context, NewsActivity.class);
                                context.startActivity(intent_news);
                                break;
                            case "shop":
                                Intent intent_shop = new Intent(context, ShopActivity.class);
                                context.startActivity(intent_shop);
                                break;
                            case "love":
                                Intent intent_love = new Intent(context, LoveActivity.class);
                                context.startActivity(intent_love);
                                break;
                            case "old":
                                Intent intent_old = new Intent(context, OldActivity.class);
                                context.startActivity(intent_old);
                                break;
                            case "job":
                                Intent intent_job = new Intent(context, JobActivity.class);
                                context.startActivity(intent_job);
                                break;
                            case "emotion":
                                Intent intent_emotion = new Intent(context, AffectionActivity.class);
                                context.startActivity(intent_emotion);
                                break;
                            case "forum":
                                Intent intent = new Intent(context, ForumListActivity.class);
                                // Only the forum entry passes its id on, so ForumListActivity
                                // knows which board to list.
                                intent.putExtra("id", list.get(position).getId());
                                context.startActivity(intent);
                                break;
                            case "house":
                                Intent intent_house = new Intent(context, HouseActivity.class);
                                context.startActivity(intent_house);
                                break;
                            case "scenery":
                                Intent intent_scenery = new Intent(context, PhotoActivity.class);
                                context.startActivity(intent_scenery);
                                break;
                        }
                    }
                });
                break;
            case 4:
                //信息
                ForumHolder forumHolder = (ForumHolder) holder;
                // Binds the same way as the full layout in ForumAdapter: source prefix, author,
                // avatar, text, time and counts.
                forumHolder.cateText.setText("来源:" + list.get(position).getCate());
                forumHolder.nicknameText.setText(list.get(position).getNickname());
                ImageLoader.getInstance().displayImage(list.get(position).getAvatar(), forumHolder.avatarImg);
                forumHolder.infoText.setText(list.get(position).getInfo());
                forumHolder.shijianText.setText(list.get(position).getShijian());
                // The click reads the list at the captured bind-time position.
                forumHolder.viewForum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(context, ViewForumActivity.class);
                        intent.putExtra("id", list.get(position).getId());
                        context.startActivity(intent);
                    }
                });
                forumHolder.hitsText.setText(list.get(position).getHits() + "人阅读");
                forumHolder.commentText.setText(list.get(position).getComment() + "人评论");

                // A fresh grid adapter is built per bind from this item's thumb and photo lists.
                MyGridAdapter adapter = new MyGridAdapter(context, list.get(position).getThumb(), list.get(position).getPhoto());
                forumHolder.gridView.setAdapter(adapter);

                // getPhone must be non-null. VISIBLE is set explicitly because a recycled holder
                // may have been hidden by an earlier phoneless item.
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
            // Notice rows have nothing bound here; the layout is shown as inflated.
            case 5:
                //通知
                break;
            case 41:
                //一图
                ForumOnePicHolder picHolder = (ForumOnePicHolder) holder;
                // The picture comes from getCover, whereas ForumAdapter's single-picture layout
                // uses the first thumb.
                ImageLoader.getInstance().displayImage(list.get(position).getCover(), picHolder.imageView);
                picHolder.titleText.setText(list.get(position).getInfo());
                picHolder.quanText.setText(list.get(position).getCate());
                picHolder.nicknameText.setText(list.get(position).getNickname());
                picHolder.replyText.setText(list.get(position).getComment() + "人评论");

                picHolder.viewForum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(context,ViewForumActivity.class);
                        intent.putExtra("id", list.get(position).getId());
                        context.startActivity(intent);
                    }
                });

                ImageLoader.getInstance().displayImage(list.get(position).getAvatar(), picHolder.avatarImg);

                // Both branches set visibility so a reused holder never keeps the previous item's
                // state.
                if (list.get(position).getPhone().isEmpty()) {
                    picHolder.callText.setVisibility(View.GONE);
                }else{
                    picHolder.callText.setVisibility(View.VISIBLE);
                    picHolder.callText.setOnClickListener(new View.OnClickListener() {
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
        // One row per list entry, whatever its type.
        return list.size();
    }

    /**
     * Sends a form POST with the stored uid and auth. On a JSON reply with status 1 it shows a
     * MyTip with the gold icon: number "5" gives "+ 5金币". Any other status shows msg in a toast. A
     * malformed reply or a missing status or msg key throws JSONException, which is only printed.
     */
    private void qianDao() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.cityforum.example/index/qiandao", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    int status = jsonObject.getInt("status");
                    String msg = jsonObject.getString("msg");
                    if (status == 1) {
                        // The number is read only on success; a success reply without it throws
                        // JSONException.
                        String number = jsonObject.getString("number");
                        MyTip myTip = new MyTip(context, R.mipmap.golds, msg, "+ " + number + "金币");
                        myTip.show();
                    } else {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // The error listener does nothing, so network failures give the user no feedback.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("uid", mTools.getSharedVal("uid"));
                params.put("auth", mTools.getSharedVal("auth"));
                return params;
            }
        };
        // Volley delivers the response listener on the main thread, which allows MyTip and Toast
        // to be shown from it.
        mQueue.add(stringRequest);
    }

    /**
     * Works like qianDao but targets the hongbao endpoint and shows the red-packet icon in the
     * success tip; the reply needs the same status, msg and number keys.
     */
    private void hongBao() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.cityforum.example/index/hongbao",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            int status = jsonObject.getInt("status");
                            String msg = jsonObject.getString("msg");
                            if (status == 1) {
                                String number = jsonObject.getString("number");
                                MyTip myTip = new MyTip(context, R.mipmap.hongbao, msg, "+ " + number + "金币");
                                myTip.show();

                            } else {
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<>();
                params.put("uid", mTools.getSharedVal("uid"));
                params.put("auth", mTools.getSharedVal("auth"));
                return params;
            }
        };
        // The request is sent with the uid and auth stored at send time.
        mQueue.add(stringRequest);
    }
}
