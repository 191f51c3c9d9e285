/*
 * Checks the web-based menu pages: each is built after logging in on the application context, its
 * WebView is checked for its URL and login cookies, and actions fired from the page start the
 * matching native screen. Sections.hz is given an action name and an id, and the test reads from
 * the activity shadow which screen that started and with what id.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.hh85.hangzhouquan.activity.PhotoActivity;
import com.hh85.hangzhouquan.activity.affection.AffectionActivity;
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.activity.photo.ViewPhotoActivity;
import com.hh85.hangzhouquan.activity.shop.ShopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuPagesTest {

    @Test
    public void photosPageOpensAPhotoPageWithCookies() throws Exception {
        // Logging in on the application context before the activity is built means the cookies
        // exist when the page first loads.
        Sections.login(RuntimeEnvironment.getApplication());
        PhotoActivity activity = Robolectric.buildActivity(PhotoActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.web);
        Sections.assertPage(web, "https://m.city-portal.example/album/index", "1", "seedauth1");
        Sections.retryAfterError(web);
        // Action "viewPhoto" with id 5 must start ViewPhotoActivity, whose page URL then ends in
        // id=5.
        Sections.hz(web, "viewPhoto", "5");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPhotoActivity.class.getName(), intent.getComponent().getClassName());
        ViewPhotoActivity photo = Robolectric.buildActivity(ViewPhotoActivity.class, intent).setup().get();
        Sections.assertPage(photo.findViewById(R.id.web), "https://m.city-portal.example/album/view?id=5", "1", "seedauth1");
    }

    @Test
    public void emotionPageOpensAPost() throws Exception {
        Sections.login(RuntimeEnvironment.getApplication());
        AffectionActivity activity = Robolectric.buildActivity(AffectionActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        Sections.assertPage(web, "https://m.city-portal.example/index/emotion", "1", "seedauth1");
        Sections.retryAfterError(web);
        // "viewForum" with id 4 opens the native post screen and hands the id over as the string
        // extra "id".
        Sections.hz(web, "viewForum", "4");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewForumActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("4", intent.getStringExtra("id"));
    }

    @Test
    public void shopPageLoadsWithCookies() {
        Sections.login(RuntimeEnvironment.getApplication());
        // ShopActivity gets an empty Intent, so it starts with no extras.
        ShopActivity activity = Robolectric.buildActivity(ShopActivity.class, new Intent()).setup().get();
        Sections.assertPage(activity.findViewById(R.id.web), "https://m.city-portal.example/shop/index", "1", "seedauth1");
    }
}
