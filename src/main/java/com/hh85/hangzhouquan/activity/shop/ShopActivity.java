/*
 * Overrides PageActivity's pageUrl and pageTitle with a fixed shop page address and a fixed title.
 */
package com.hh85.hangzhouquan.activity.shop;

import com.hh85.hangzhouquan.activity.PageActivity;

/*
 * 商城：商城首页
 */
public class ShopActivity extends PageActivity {

    @Override
    protected String pageUrl() {
        return "https://m.city-portal.example/shop/index";
    }

    @Override
    protected String pageTitle() {
        return "商城";
    }
}
