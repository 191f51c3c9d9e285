/*
 * Covers MainActivity's home tab: the recommended feed, the follow tab and the check-in button,
 * each checked against the API's JSON. open builds the activity and waits for the feed to fill;
 * first finds a view type's first position and row scrolls there so real laid-out rows are
 * clicked. Row types are matched by view type: 0 holds the carousel, 1 the banners, 3 the menu
 * tiles, -1 the header before the posts and 4 the timed post rows. Login state is put into
 * AppTools shared values before open, which decides what the follow tab and check-in show.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.tools.AppTools;
import com.jude.rollviewpager.RollPagerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home tab of MainActivity: 推荐 (HomeFragment) and 关注 (FollowFragment), and the check-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    /**
     * Set by open, so every test calls open before using it or feed.
     */
    private MainActivity main;
    private RecyclerView feed;

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        feed = main.findViewById(R.id.recyclerView);
        // More than 20 items means the home payload's sections and posts have all arrived, not
        // just part of the feed.
        Wait.until(() -> feed.getAdapter().getItemCount() > 20);
    }

    /**
     * Also used by JobTest; decodes any URL's body as UTF-8 JSON.
     */
    static JSONObject json(String url) throws Exception {
        return new JSONObject(new String(Wait.get(url), StandardCharsets.UTF_8));
    }

    /**
     * Scans adapter positions in order and returns the first with the given type, or -1 when none
     * has it; callers rely on the type being present.
     */
    private int first(int type) {
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            if (feed.getAdapter().getItemViewType(i) == type) {
                return i;
            }
        }
        return -1;
    }

    /** Scrolls the feed to pos and returns that row as laid out. */
    private View row(int pos) {
        // Waits for the holder because scrolling lays out rows only on a later pass.
        feed.scrollToPosition(pos);
        Wait.until(() -> feed.findViewHolderForAdapterPosition(pos) != null);
        return feed.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void feedShowsCarouselNoticeMenuBannersAndPostsWithTime() throws Exception {
        open();
        JSONObject home = json("https://api.forum-app.example/index/home?v=1.4");
        RollPagerView roll = row(first(0)).findViewById(R.id.side_view);
        // Reaches the carousel's pager as RollPagerView's first child, which ties the test to that
        // library's layout.
        ViewPager pages = (ViewPager) roll.getChildAt(0);
        assertEquals(home.getJSONArray("ad").length(), pages.getAdapter().getCount());
        assertEquals(0, pages.getCurrentItem());
        // Four simulated seconds of looper time advance the carousel by exactly one page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(1, pages.getCurrentItem());

        assertTrue(row(first(5)).isShown());
        assertEquals("最新话题", text(row(first(-1)), R.id.id_title));

        // Posts start right after the header row, so newData index is position minus post; with
        // the header at 12 and the first type 4 row at 15, it is newData entry 2.
        int post = first(-1) + 1;
        JSONObject newest = home.getJSONArray("newData").getJSONObject(0);
        View postRow = row(post);
        assertEquals(newest.getString("nickname"), text(postRow, R.id.forum_nickname));
        int timeRow = first(4);
        JSONObject timed = home.getJSONArray("newData").getJSONObject(timeRow - post);
        assertEquals(timed.getString("shijian"), text(row(timeRow), R.id.forum_shijian));
        // The click goes to the laid-out row, so it uses the listener the adapter attached.
        row(timeRow).findViewById(R.id.viewforum).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewForumActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(timed.getString("id"), open.getStringExtra("id"));
    }

    @Test
    public void everyMenuTileOpensItsSection() {
        open();
        List<String> opened = new ArrayList<>();
        String forumId = null;
        // The menu tiles form one run of type 3 rows; the loop stops at the first row of another
        // type.
        for (int i = first(3); feed.getAdapter().getItemViewType(i) == 3; i++) {
            row(i).findViewById(R.id.viewmenu).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            String name = intent.getComponent().getClassName();
            // Keeps only the simple class name, for comparing against the fixed tile order.
            opened.add(name.substring(name.lastIndexOf('.') + 1));
            if (name.endsWith("ForumListActivity")) {
                forumId = intent.getStringExtra("id");
            }
        }
        assertEquals(Arrays.asList("BusinessListActivity", "NewsActivity", "ShopActivity", "LoveActivity",
                "OldActivity", "JobActivity", "AffectionActivity", "ForumListActivity", "HouseActivity",
                "PhotoActivity"), opened);
        // The forum tile opens category 1.
        assertEquals("1", forumId);
    }

    @Test
    public void bannerShowsItsCoverAndDialsItsOwnPhone() throws Exception {
        open();
        JSONArray banners = json("https://api.forum-app.example/index/home").getJSONArray("banner");
        // first(1) is the first banner row, so this is the second, matched with banner entry 1.
        int second = first(1) + 1;
        View banner = row(second);
        // Waits for the cover to load so the row is fully bound before its phone is tapped.
        Wait.until(() -> ((ImageView) banner.findViewById(R.id.id_cover)).getDrawable() != null);
        banner.findViewById(R.id.id_phone).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + banners.getJSONObject(1).getString("phone"), dial.getDataString());
    }

    @Test
    public void reachingTheEndLoadsPageTwo() throws Exception {
        // Adds posts until page 3 has rows, so page 2 is not the last page and is full.
        while (json("https://api.forum-app.example/forum/getlist?page=3").getJSONArray("result").length() == 0) {
            json("https://api.forum-app.example/forum/add?uid=1&auth=seedauth1&cid=1&info=more" + System.nanoTime());
        }
        open();
        JSONArray page2 = json("https://api.forum-app.example/forum/getlist?page=2").getJSONArray("result");
        // The count includes non-post rows, so page 2 is expected right after it.
        int count = feed.getAdapter().getItemCount();
        feed.scrollToPosition(count - 1);
        Sections.relayout(feed);
        feed.scrollBy(0, -5); // at the end again while page 2 is on its way: no other page is asked for
        feed.scrollBy(0, 5);
        // As in ForumListTest: the sleep and idle leave room for a second request, and the exact
        // count shows only one page was added.
        Wait.until(() -> feed.getAdapter().getItemCount() >= count + page2.length());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count + page2.length(), feed.getAdapter().getItemCount());
        // The loading dialog from the page request has been dismissed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View appended = row(count);
        String info = page2.getJSONObject(0).getString("info");
        // Type 4 rows show info in forum_info and others in forum_title; the info is the failure
        // message.
        assertTrue(info, info.equals(text(appended, feed.getAdapter().getItemViewType(count) == 4
                ? R.id.forum_info : R.id.forum_title)));
    }

    @Test
    public void checkInOncePerDay() throws Exception {
        // A phone unused so far: 137 then the last eight digits of the clock, so 1234567890123 ms
        // gives 13767890123, and a new user has not checked in today.
        String phone = String.format("137%08d", System.currentTimeMillis() % 100000000L);
        JSONObject user = json("https://api.app.example/user/reg?username=" + phone + "&password=123456&gender=1");
        // The uid and auth go into shared values before open, so MainActivity starts as that user.
        AppTools tools = new AppTools(org.robolectric.RuntimeEnvironment.getApplication());
        tools.setSharedVal("uid", user.getString("uid"));
        tools.setSharedVal("auth", user.getString("auth"));
        open();
        main.findViewById(R.id.id_qiandao).performClick();
        Wait.until(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
        // A second tap the same day gets a different message from the server.
        main.findViewById(R.id.id_qiandao).performClick();
        Wait.until(() -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The home pager starts on item 1; tapping indicator child 0 moves it to item 0, the follow
     * tab.
     */
    private void showFollow() {
        ViewPager pager = main.findViewById(R.id.id_viewpager);
        assertEquals(1, pager.getCurrentItem());
        ((android.view.ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void followTabAsksToLogInWhenLoggedOut() {
        open();
        showFollow();
        TextView empty = main.findViewById(R.id.id_empty);
        // With no uid stored, the follow tab shows only the empty view with its login prompt.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("请先登录或注册", empty.getText().toString());
    }

    @Test
    public void followTabListsFollowedUsersPostsAndPullReloads() throws Exception {
        // User 1 follows user 2 on the server, so user 2's posts belong in user 1's follow list.
        json("https://api.forum-app.example/Follow/addUser?uid=1&auth=seedauth1&userid=2");
        AppTools tools = new AppTools(org.robolectric.RuntimeEnvironment.getApplication());
        tools.setSharedVal("uid", "1");
        tools.setSharedVal("auth", "seedauth1");
        open();
        showFollow();
        ListView list = main.findViewById(R.id.listview);
        int count = json("https://api.forum-app.example/Follow/my?uid=1&auth=seedauth1").getJSONArray("result").length();
        // The list must match the server's count for user 1.
        Wait.until(() -> list.getAdapter().getCount() == count);
        assertEquals(View.GONE, main.findViewById(R.id.id_empty).getVisibility());

        String info = "关注的人新帖" + System.nanoTime();
        // A new post by user 2 should come first after the pull.
        json("https://api.forum-app.example/forum/add?uid=2&auth=seedauth2&cid=1&info="
                + java.net.URLEncoder.encode(info, "UTF-8"));
        pull(main.findViewById(R.id.refresh));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        list.getChildAt(0).findViewById(R.id.viewforum).performClick(); // rows stay until the reply replaces them
        assertEquals(ViewForumActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Waits until the reload puts the new post at row 0 and the count matches the server
        // again.
        Wait.until(() -> list.getAdapter().getCount() > 0
                && info.equals(text(list.getAdapter().getView(0, null, list), R.id.forum_info)));
        assertEquals(json("https://api.forum-app.example/Follow/my?uid=1&auth=seedauth1").getJSONArray("result").length(),
                list.getAdapter().getCount());
    }

    /** Drags down on layout with a finger, as a user pulls to refresh. */
    static void pull(SwipeRefreshLayout layout) {
        // Down at y 10, then eleven moves of 60 px from 40 to 640 with rising event times and an
        // up at t+700, dragging 630 px.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 640; y += 60) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 640, 0));
        assertTrue(layout.isRefreshing());
        // the spinner's settle animation, whose end calls the listener, runs only on drawn frames
        try {
            // Reads the app's OnRefreshListener and calls onRefresh itself, which replaces the
            // spinner's end callback that ForumListTest.pull fires instead.
            java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so callers need no checked exception
            // for them.
            throw new AssertionError(e);
        }
    }
}
