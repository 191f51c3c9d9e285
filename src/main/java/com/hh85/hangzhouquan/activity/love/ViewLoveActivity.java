/*
 * Opens one matchmaking entry in the shared web screen, putting the intent's "id" extra into the
 * page address as the id query.
 */
package com.hh85.hangzhouquan.activity.love;

import com.hh85.hangzhouquan.activity.PageActivity;

/*
 * 征婚详情：extra "id" 的页面
 */
public class ViewLoveActivity extends PageActivity {

    @Override
    protected String pageUrl() {
        return "https://m.city-portal.example/love/view?id=" + getIntent().getStringExtra("id");
    }

    @Override
    protected String pageTitle() {
        return "征婚详情";
    }
}
