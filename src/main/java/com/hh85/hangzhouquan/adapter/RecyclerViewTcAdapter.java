/*
 * Feeds a RecyclerView with user cards built from string maps keyed "avatar", "nickname",
 * "gender", "city" and "district". Data arrives through addAllData, which swaps in the caller's
 * list and redraws. Each bind then copies one map into the widgets that ViewHolder looked up when
 * the row was created.
 */
package com.hh85.hangzhouquan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hh85.hangzhouquan.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class RecyclerViewTcAdapter extends RecyclerView.Adapter<RecyclerViewTcAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Starts empty, so getItemCount returns 0 before any data arrives.
     */
    private ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>>();

    public RecyclerViewTcAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * The given list becomes the backing list itself, so later changes the caller makes to it show
     * here, and clearData then empties the caller's list as well.
     */
    public void addAllData(ArrayList<HashMap<String, String>> data) {
        dataList = data;
        notifyDataSetChanged();
    }

    /**
     * Only empties the list and asks for no redraw; the rows on screen stay until a notify call
     * such as the one in addAllData.
     */
    public void clearData() {
        dataList.clear();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_tc, parent, false);
        //获取自定义的ViewHolder
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ImageLoader.getInstance().displayImage(dataList.get(position).get("avatar"), holder.avatarImg);
        holder.nicknameText.setText(dataList.get(position).get("nickname"));

        // Only the exact value "男" picks nan_1; any other gender string picks nv_1.
        if (dataList.get(position).get("gender").equals("男")) {
            holder.genderImg.setImageResource(R.mipmap.nan_1);
        } else {
            holder.genderImg.setImageResource(R.mipmap.nv_1);
        }

        // City and district are joined by one space, e.g. "A" and "B" give "A B".
        holder.cityText.setText(dataList.get(position).get("city") + " " + dataList.get(position).get("district"));

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Finds each widget once per created row, so binds reuse the references and do no lookups.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatarImg;

        public RelativeLayout viewUser;

        private TextView nicknameText;

        private TextView cityText;

        public ImageView genderImg;


        public ViewHolder(View view) {
            super(view);
            avatarImg = (ImageView) view.findViewById(R.id.id_avatar);
            viewUser = (RelativeLayout) view.findViewById(R.id.viewuser);
            genderImg = (ImageView) view.findViewById(R.id.id_gender);
            nicknameText = (TextView) view.findViewById(R.id.id_nickname);
            cityText = (TextView) view.findViewById(R.id.id_city);
        }
    }

}
