/*
 * Full-screen pager over the photo URLs passed in the intent extra "photos", opened at the
 * position given by the "index" extra as a decimal string. onCreate reads the extras. Only when
 * both are present does initViewPager run: it inflates one page per URL, binds the pages through
 * ImageSideAdapter and jumps to the start page. Images load lazily. The start image is fetched
 * while the pages are built, and every other page's image is fetched when the pager selects it.
 * Tapping any page closes the activity.
 */
package com.hh85.hangzhouquan.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.adapter.ImageSideAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class BrowsPhotoActivity extends AppCompatActivity {
    /**
     * Inflated pages, one per entry of photos and in the same order, handed to the adapter.
     */
    private ArrayList<View> list;
    private ViewPager viewPager;
    private ArrayList<String> photos;
    private TextView indicator;
    private ImageSideAdapter imageSideAdapter;
    /**
     * ImageViews of the pages, indexed like photos, so a selected position maps straight to its
     * view and its URL.
     */
    private ArrayList<ImageView> imglist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_brows_photo);
        imglist = new ArrayList<>();
        // With no extras, or no "index" extra, the pager is never set up and the screen stays
        // empty.
        if(getIntent().getExtras() != null){
            photos = getIntent().getStringArrayListExtra("photos");
            if(getIntent().getStringExtra("index") != null){
                String index = getIntent().getStringExtra("index");
                initViewPager(Integer.parseInt(index));
            }
        }
    }

    private void initViewPager(int index) {
        list = new ArrayList<>();
        for (int i = 0; i < photos.size(); i++) {
            final View view = LayoutInflater.from(this).inflate(R.layout.side_list, null);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            ImageView img = view.findViewById(R.id.side_img);
            imglist.add(img);
            // Only the start page loads its image now; the others wait for onPageSelected.
            if(index == i){
                ImageLoader.getInstance().displayImage(photos.get(i), img);
            }

            list.add(view);
        }
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        imageSideAdapter = new ImageSideAdapter(this, list);
        viewPager.setAdapter(imageSideAdapter);
        // The listener is added after this jump, so the jump does not reach onPageSelected; the
        // start image was already loaded in the loop above.
        viewPager.setCurrentItem(index);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The counter is one-based: position 0 of 5 photos shows 1/5.
                indicator.setText(position+1+"/"+photos.size());

                Log.i("TAG", "index is"+position);
                ImageView img = imglist.get(position);
                ImageLoader.getInstance().displayImage(photos.get(position), img);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        indicator = (TextView) findViewById(R.id.indicator);
        // The initial counter is set here because the jump above bypasses the listener.
        indicator.setText(index+1+"/"+photos.size());
    }
}
