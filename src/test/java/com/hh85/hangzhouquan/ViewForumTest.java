/*
 * Robolectric tests that drive the post screens against a live HTTP server and check both the UI
 * and the server's state. A test first calls login, which registers a fresh user and stores its
 * uid and auth in the app's shared values, and only then builds the activity, because the tests
 * expect the activity to use those values. Each test then clicks views or calls the page's
 * JavaScript bridge through script. Wait.until pumps the main looper until an asynchronous answer
 * shows up as a toast. Server data carries over between tests, so counts are compared before and
 * after, and the favourite state is set explicitly before it is checked.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.hh85.hangzhouquan.activity.HomeActivity;
import com.hh85.hangzhouquan.activity.forum.JubaoActivity;
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.tools.AppTools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/** The post page (activity.forum.ViewForumActivity), its report screen, the user page and the old post screen. */
@RunWith(RobolectricTestRunner.class)
public class ViewForumTest {
    /**
     * Base of the forum and follow endpoints. Registration in login goes to a different host.
     */
    static final String API = "https://api.circle-app.example";

    /**
     * Wait.get returns null for a non-200 answer, so the String constructor then throws and the
     * test errors instead of failing an assertion.
     */
    static JSONObject get(String url) throws Exception {
        return new JSONObject(new String(Wait.get(url), StandardCharsets.UTF_8));
    }

    /** Registers a new user through the stand-in and logs the app in as that user: {uid, auth}. */
    static String[] login() throws Exception {
        // Builds "137" plus the last eight digits of nanoTime, zero-padded, so each call registers
        // a new 11-digit user. For example, 123456789012 % 100000000 = 56789012, which gives
        // 13756789012.
        String phone = String.format("137%08d", System.nanoTime() % 100000000L);
        JSONObject user = get("https://api.app.example/user/reg?username=" + phone + "&password=abcdef");
        AppTools tools = new AppTools(RuntimeEnvironment.getApplication());
        tools.setSharedVal("uid", user.getString("uid"));
        tools.setSharedVal("auth", user.getString("auth"));
        return new String[] {user.getString("uid"), user.getString("auth")};
    }

    /**
     * The tests read a status of 1 as favourited and 0 as not.
     */
    static int checkfav(String[] user, String id) throws Exception {
        return get(API + "/forum/checkfav?uid=" + user[0] + "&id=" + id).getInt("status");
    }

    /** The comment count of post id, found in its category's first page. */
    static int comments(String cid, String id) throws Exception {
        // Only the first page of the category is searched.
        JSONArray rows = get(API + "/forum/getlist?cid=" + cid).getJSONArray("result");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("id").equals(id)) {
                return rows.getJSONObject(i).getInt("comment");
            }
        }
        // A post that is not on that page fails the test here rather than returning a count.
        throw new AssertionError("no post " + id);
    }

    static int icon(ImageView view) {
        // Gives the resource id the drawable was loaded from, so the icon can be compared with
        // R.mipmap values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String next(Activity activity) {
        // Each call takes the next queued intent off the shadow. Repeated calls therefore check
        // one click each, and the call throws if no activity was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Opens the reply popup, types text and taps its publish. */
    static PopupWindow reply(Activity activity, String text) {
        activity.findViewById(R.id.publish).performClick();
        // The popup cannot be reached from the activity's views, so it is taken as the latest
        // popup recorded for the application. This assumes the publish click just opened it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        assertEquals(0, ((WindowManager.LayoutParams) content.getRootView().getLayoutParams()).y); // on screen
        ((EditText) content.findViewById(R.id.reply_info)).setText(text);
        // The popup's button shares the id R.id.publish with the activity's button, so the lookup
        // must stay inside the popup content.
        content.findViewById(R.id.publish).performClick();
        return popup;
    }

    static void assertPageWithCookies(WebView web, String url, String[] user) {
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String cookie = CookieManager.getInstance().getCookie(url);
        // The cookie string is the failure message, so a mismatch shows what was actually stored.
        assertTrue(cookie, cookie.contains("auth=" + user[1]) && cookie.contains("uid=" + user[0]));
    }

    private static ViewForumActivity open(String id) {
        // setup runs create, start and resume, so the page load and any server calls have begun
        // when this returns.
        return Robolectric.buildActivity(ViewForumActivity.class, new Intent().putExtra("id", id)).setup().get();
    }

    private static Object script(Activity activity, String method, String arg) throws Exception {
        // The page's bridge is registered under the name hz. Its methods take one String, as the
        // page script calls them. An exception inside a method arrives wrapped in an
        // InvocationTargetException.
        Object hz = shadowOf((WebView) activity.findViewById(R.id.web)).getJavascriptInterface("hz");
        Method m = hz.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        return m.invoke(hz, arg);
    }

    @Test
    public void pageShowsFavStateTogglesItAndTakesReplies() throws Exception {
        String[] user = login();
        get(API + "/forum/addfav?uid=" + user[0] + "&auth=" + user[1] + "&id=3");
        ViewForumActivity activity = open("3");
        WebView web = activity.findViewById(R.id.web);
        assertPageWithCookies(web, "https://m.circle-app.example/forum/view?id=3", user);
        ImageView fav = activity.findViewById(R.id.fav);
        // The icon changes only after the asynchronous favourite check answers, so the test waits
        // for it.
        Wait.until(() -> icon(fav) == R.mipmap.fav_ok);

        // Each click toggles the favourite: this one removes it and the next adds it back. Waiting
        // for the toast ensures the server call has finished before the icon and checkfav are
        // read.
        fav.performClick();
        Wait.until(() -> "已取消收藏".equals(toast()));
        assertEquals(R.mipmap.fav, icon(fav));
        assertEquals(0, checkfav(user, "3"));
        fav.performClick();
        Wait.until(() -> "收藏成功".equals(toast()));
        assertEquals(R.mipmap.fav_ok, icon(fav));
        assertEquals(1, checkfav(user, "3"));

        // A one-character reply is refused with a toast, and the popup stays open for another try.
        PopupWindow popup = reply(activity, "好");
        assertEquals("评论内容不少于2个字符", toast());
        assertTrue(popup.isShowing());
        // The count is read after the refused try, so the later +1 counts only the accepted reply.
        int before = comments("3", "3");
        ((EditText) popup.getContentView().findViewById(R.id.reply_info)).setText("说得好");
        popup.getContentView().findViewById(R.id.publish).performClick();
        Wait.until(() -> "发布评论成功！".equals(toast()));
        assertFalse(popup.isShowing());
        // The reload count starts at zero for this new WebView, so exactly one reload follows the
        // accepted reply.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(before + 1, comments("3", "3"));
    }

    @Test
    public void loggedOutFavReplyAndFollowOpenLoginAndReportOpensJubao() throws Exception {
        // Empty uid and auth are what the screen treats as logged out. Favourite, reply and follow
        // then each start the login screen, with no server call needed.
        new AppTools(RuntimeEnvironment.getApplication()).setSharedVal("uid", "");
        new AppTools(RuntimeEnvironment.getApplication()).setSharedVal("auth", "");
        ViewForumActivity activity = open("3");
        activity.findViewById(R.id.fav).performClick();
        assertEquals(LoginActivity.class.getName(), next(activity));
        activity.findViewById(R.id.publish).performClick();
        assertEquals(LoginActivity.class.getName(), next(activity));
        script(activity, "guanzhu", "2");
        assertEquals(LoginActivity.class.getName(), next(activity));

        activity.findViewById(R.id.header_right_text).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(JubaoActivity.class.getName(), report.getComponent().getClassName());
        // The report screen is built from the intent that was actually started, so it gets
        // whatever extras the post screen put in.
        JubaoActivity jubao = Robolectric.buildActivity(JubaoActivity.class, report).setup().get();
        jubao.findViewById(R.id.publish).performClick();
        // The report toast is read without waiting, so it is shown during the click itself.
        assertEquals("您的举报内容我们已经收到", toast());
    }

    @Test
    public void pageScriptOpensUserPageFollowsAndDials() throws Exception {
        String[] user = login();
        ViewForumActivity activity = open("5");
        WebView web = activity.findViewById(R.id.web);
        script(activity, "showUser", "3");
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // showUser passes its argument on as the userid extra.
        assertEquals("3", home.getStringExtra("userid"));
        HomeActivity page = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // The user page loads the home page for that id, with the same login cookies.
        assertPageWithCookies(page.findViewById(R.id.web), "https://m.circle-app.example/user/home?id=3", user);

        // The first follow succeeds and reloads the post page.
        script(activity, "guanzhu", "3");
        Wait.until(() -> "关注成功".equals(toast()));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        JSONArray followed = get(API + "/Follow/my?uid=" + user[0] + "&auth=" + user[1]).getJSONArray("result");
        assertTrue(followed.length() > 0);
        for (int i = 0; i < followed.length(); i++) {
            // The test expects every row of the user's follow list to carry this one nickname.
            assertEquals("钱塘客", followed.getJSONObject(i).getString("nickname"));
        }
        // Following the same user again is answered with a different toast.
        script(activity, "guanzhu", "3");
        Wait.until(() -> "已经关注过了".equals(toast()));

        script(activity, "phoneCall", "13900000003");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // The page opens the dialer with a tel: URI rather than placing the call.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000003", dial.getDataString());
    }

    @Test
    public void oldPostScreenLoadsPageFavouritesAndReplies() throws Exception {
        String[] user = login();
        // This older screen, with the same class name in the activity package, loads its page from
        // another host.
        com.hh85.hangzhouquan.activity.ViewForumActivity activity = Robolectric.buildActivity(
                com.hh85.hangzhouquan.activity.ViewForumActivity.class, new Intent().putExtra("id", "6")).setup().get();
        WebView web = activity.findViewById(R.id.web);
        assertPageWithCookies(web, "https://m.localcircle.example/forum/view?id=6", user);

        activity.findViewById(R.id.fav).performClick();
        Wait.until(() -> "收藏成功".equals(toast()));
        assertEquals(1, checkfav(user, "6"));
        // This screen only adds a favourite: a second click gives a different toast instead of
        // removing it.
        activity.findViewById(R.id.fav).performClick();
        Wait.until(() -> "已经收藏过了".equals(toast()));

        // Post 6 is looked up in category 1.
        int before = comments("1", "6");
        PopupWindow popup = reply(activity, "顶一下");
        Wait.until(() -> "发布评论成功！".equals(toast()));
        assertFalse(popup.isShowing());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertEquals(before + 1, comments("1", "6"));
    }
}
