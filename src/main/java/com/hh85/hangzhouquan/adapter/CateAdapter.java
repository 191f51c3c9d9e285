/*
 * Adapts a list of maps to rows of the item_cate layout, showing each map's "name" value. The
 * adapter keeps the caller's list itself, not a copy. To update the rows, the caller changes that
 * list and then calls notifyDataSetChanged.
 */
package com.hh85.hangzhouquan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.hh85.hangzhouquan.R;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 弹出筛选的选项列表：每行显示 name
 */
public class CateAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<HashMap<String, String>> datalist;

    public CateAdapter(Context context, ArrayList<HashMap<String, String>> datalist) {
        mContext = context;
        this.datalist = datalist;
    }

    @Override
    public int getCount() {
        return datalist.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the whole row map, so a click handler can read any of its keys, not only name.
        return datalist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and its text is always set again for the new position.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cate, parent, false);
        }
        TextView name = convertView.findViewById(R.id.cate_name);
        name.setText(datalist.get(position).get("name"));
        return convertView;
    }
}
