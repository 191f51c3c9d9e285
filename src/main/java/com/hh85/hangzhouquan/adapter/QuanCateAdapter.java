/*
 * Adapts the caller's list of category maps to cells of the item_cate layout, the same layout
 * CateAdapter uses. Each cell shows the map's "name" value.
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
 * 圈子分类网格：每格显示分类名
 */
public class QuanCateAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> list;

    public QuanCateAdapter(Context context, ArrayList<HashMap<String, String>> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        // Hands back the whole map, so a click handler can read any key of the tapped category.
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled cell is reused, and its text is set again below.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_cate, parent, false);
        }
        ((TextView) view.findViewById(R.id.cate_name)).setText(list.get(position).get("name"));
        return view;
    }
}
