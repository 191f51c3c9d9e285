/*
 * Overrides PageActivity's pageUrl and pageTitle, building the address from the "id" extra and
 * using a fixed title.
 */
package com.hh85.hangzhouquan.activity.video;

import com.hh85.hangzhouquan.activity.PageActivity;

/*
 * 视频详情：extra "id" 的页面
 */
public class ViewVideoActivity extends PageActivity {

    @Override
    protected String pageUrl() {
        // String concatenation turns a missing extra into the text "null" at the end of the query.
        return "https://m.localcircle.example/video/view?id=" + getIntent().getStringExtra("id");
    }

    @Override
    protected String pageTitle() {
        return "视频详情";
    }
}
