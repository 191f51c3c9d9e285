/*
 * Opens a user's home page in the shared web screen, with the intent's "userid" extra put into the
 * page address as the id query.
 */
package com.hh85.hangzhouquan.activity;

/*
 * 用户主页：extra "userid" 的页面
 */
public class HomeActivity extends PageActivity {

    @Override
    protected String pageUrl() {
        return "https://m.circle-app.example/user/home?id=" + getIntent().getStringExtra("userid");
    }

    @Override
    protected String pageTitle() {
        return "用户主页";
    }
}
