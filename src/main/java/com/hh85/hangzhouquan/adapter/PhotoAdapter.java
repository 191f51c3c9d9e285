/*
 * Feeds a grid with square image cells, one per list element, keeping the caller's list by
 * reference. Each element is cast to Bitmap when its cell is drawn. The list may therefore hold
 * only Bitmap objects, or a ClassCastException is thrown.
 */
package com.hh85.hangzhouquan.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/*
 * 发布页的图片格子：第一格是添加按钮，其余是选中的图片
 */
public class PhotoAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<Object> datalist;

    public PhotoAdapter(Context context, ArrayList<Object> datalist) {
        mContext = context;
        this.datalist = datalist;
    }

    @Override
    public int getCount() {
        return datalist.size();
    }

    @Override
    public Object getItem(int position) {
        return datalist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(mContext);
            // Converts 80 density-independent pixels to device pixels, truncated. At density 2.625
            // this gives 210.
            int side = (int) (80 * mContext.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(side, side));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        // The bitmap is set on every call, so a recycled cell shows the new element rather than
        // the old one.
        imageView.setImageBitmap((Bitmap) datalist.get(position));
        return imageView;
    }
}
