/*
 * Fills rows inflated from item_old with one OldModel entry each: a cover image and four text
 * fields. The row count follows the list size, and every bind reads the entry at its position
 * again, so a reused row is fully overwritten.
 */
package com.hh85.hangzhouquan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.model.OldModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class OldAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<OldModel> datalist;

    public OldAdapter(Context context, ArrayList<OldModel> datalist) {
        this.context = context;
        this.datalist = datalist;

    }

    @Override
    public int getCount() {
        return datalist.size();
    }

    @Override
    public Object getItem(int position) {
        // The position serves as both item and id; no OldModel is returned here.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when the list has no view to reuse, but the five lookups run on
        // every bind because no holder is kept.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_old, parent, false);
        }
        ImageView cover = (ImageView) convertView.findViewById(R.id.id_cover);
        TextView info = (TextView) convertView.findViewById(R.id.id_info);
        TextView price = (TextView) convertView.findViewById(R.id.id_price);
        TextView city = (TextView) convertView.findViewById(R.id.id_city);
        TextView shijian = (TextView) convertView.findViewById(R.id.id_shijian);

        // The cover loads through the shared ImageLoader instance, while the four texts are set at
        // once.
        ImageLoader.getInstance().displayImage(datalist.get(position).getCover(), cover);
        info.setText(datalist.get(position).getInfo());
        price.setText(datalist.get(position).getPrice());
        city.setText(datalist.get(position).getCity());
        shijian.setText(datalist.get(position).getShijian());
        return convertView;
    }

}
