/*
 * Shows a grid of thumbnail images, one cell per thumbnail URL, and opens the photo browser at the
 * tapped cell. The thumbnail list sets the cell count, and the full-size list is passed whole to
 * the browser, so the two lists are expected to line up by index.
 */
package com.hh85.hangzhouquan.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.BrowsPhotoActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MyGridAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> thumbUrls;
    private ArrayList<String> photoUrls;

    public MyGridAdapter(Context context, ArrayList<String> thumbUrls, ArrayList<String> photoUrls) {
        this.context = context;
        this.thumbUrls = thumbUrls;
        this.photoUrls = photoUrls;
    }

    @Override
    public int getCount() {
        return thumbUrls.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, not a URL; code that needs a URL reads the lists directly.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.img_item, viewGroup, false);
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.img);

        // A new listener is set on every bind, so a recycled cell always captures its current
        // position; the index is sent as a string, e.g. position 3 becomes "3".
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, BrowsPhotoActivity.class);
                intent.putExtra("index", "" + position);
                intent.putStringArrayListExtra("photos", photoUrls);
                context.startActivity(intent);
            }
        });

        ImageLoader.getInstance().displayImage(thumbUrls.get(position), imageView);

        return view;

    }

}
