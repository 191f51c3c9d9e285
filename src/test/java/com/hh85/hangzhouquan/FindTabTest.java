/*
 * Robolectric tests of the find tab's web page. They cover cookies taken from the stored login and
 * a loading dialog that closes at full progress. They also cover a script bridge named hz whose
 * methods open posts and menus. Link routing is checked too: links on the page's own host stay in
 * the WebView and others are sent out by intent. Expected ids are taken from the page's HTML,
 * fetched directly.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.tools.AppTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** The find tab of MainActivity (FinanceFragment): the /index/find page and its script bridge. */
@RunWith(RobolectricTestRunner.class)
public class FindTabTest {
    private static final String PAGE = "https://m.circle-app.example/index/find";

    @Test
    public void findPageLoadsWithCookiesAndItsScriptOpensPostsAndMenus() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stored before the tab opens so the page receives them as cookies.
        new AppTools(main).setSharedVal("uid", "2");
        new AppTools(main).setSharedVal("auth", "seedauth2");
        main.findViewById(R.id.tab_find).performClick();
        Wait.until(() -> main.findViewById(R.id.web) != null);
        WebView web = main.findViewById(R.id.web);
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        String cookie = CookieManager.getInstance().getCookie(PAGE);
        assertTrue(cookie, cookie.contains("uid=2") && cookie.contains("auth=seedauth2"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Progress 100 closes the loading dialog.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        String page = new String(Wait.get(PAGE), StandardCharsets.UTF_8);
        // (?s) lets dots span lines and the lazy .*? stops at the first viewForum call, so the
        // whole page reduces to its quoted digits; e.g. hz.viewForum('42') gives 42. With no match
        // the page comes back unchanged.
        String id = page.replaceAll("(?s).*?hz\\.viewForum\\('(\\d+)'\\).*", "$1");
        Object hz = shadowOf(web).getJavascriptInterface("hz");
        call(hz, "viewForum", id);
        Intent post = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewForumActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(id, post.getStringExtra("id"));

        // Checks that the page itself calls showMenu with news before the test makes the same
        // call.
        assertTrue(page.contains("hz.showMenu('news')"));
        call(hz, "showMenu", "news");
        assertEquals("头条信息", ShadowToast.getTextOfLatestToast());
    }

    private static void call(Object bridge, String name, String arg) throws Exception {
        // Finds a method that takes one String and is declared on the bridge class itself.
        // setAccessible allows a non-public method to be called, and failures from invoke reach
        // the test.
        java.lang.reflect.Method method = bridge.getClass().getDeclaredMethod(name, String.class);
        method.setAccessible(true);
        method.invoke(bridge, arg);
    }

    @Test
    public void ownHostLinksStayInPageOthersGoToTheirApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_find).performClick();
        Wait.until(() -> main.findViewById(R.id.web) != null);
        WebView web = main.findViewById(R.id.web);
        // true means the link was handled; a same-host link is loaded in the same WebView and
        // starts nothing.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGE + "?p=2"));
        assertEquals(PAGE + "?p=2", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(main).getNextStartedActivity());

        String other = "https://m.city-portal.example/business/ruzhu";
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, other));
        // A link to another host goes out as an ACTION_VIEW intent, and the WebView keeps its
        // current page.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(other, view.getDataString());
        assertEquals(PAGE + "?p=2", shadowOf(web).getLastLoadedUrl());
    }
}
