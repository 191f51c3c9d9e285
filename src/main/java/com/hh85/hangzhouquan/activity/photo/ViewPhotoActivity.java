/*
 * Opens one photo's page in the shared web screen, putting the intent's "id" extra into the page
 * address as the id query.
 */
package com.hh85.hangzhouquan.activity.photo;

import com.hh85.hangzhouquan.activity.PageActivity;

/*
 * 美图详情：extra "id" 的照片页面
 */
public class ViewPhotoActivity extends PageActivity {

    @Override
    protected String pageUrl() {
        return "https://m.city-portal.example/album/view?id=" + getIntent().getStringExtra("id");
    }

    @Override
    protected String pageTitle() {
        return "美图详情";
    }
}
