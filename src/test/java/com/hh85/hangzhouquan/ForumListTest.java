/*
 * Checks ForumListActivity against the API's own JSON for the same query, so expected rows come
 * from the server instead of fixed data. open starts the activity for a category id and waits for
 * its first rows; bind and info then build and bind fresh holders at any position to read a row
 * without scrolling. The first test walks the rows and follows a post, a dial and a photo through
 * to BrowsPhotoActivity's pager. The second adds posts so category 4 spans two pages, then checks
 * load-more, pull-to-refresh and failed refreshes. Both tests read and change the same server
 * data.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.hh85.hangzhouquan.activity.BrowsPhotoActivity;
import com.hh85.hangzhouquan.activity.forum.ForumListActivity;
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/** The post list of a category (ForumListActivity), its rows (ForumAdapter, holders) and the photo pager. */
@RunWith(RobolectricTestRunner.class)
public class ForumListTest {
    /**
     * Every helper appends its query to this base as given, so a query must start with a slash and
     * carry encoded values.
     */
    static final String API = "https://api.community.example";

    /**
     * The body is decoded as UTF-8 and only its result array is kept; a body without one throws,
     * failing the test instead of looking empty.
     */
    static JSONArray server(String query) throws Exception {
        return new JSONObject(new String(Wait.get(API + query), StandardCharsets.UTF_8)).getJSONArray("result");
    }

    /** Creates a post through the stand-in as seed user 1. */
    static void addPost(String cid, String info) throws Exception {
        // Only info is URL-encoded; cid goes in raw and must already be safe in a query. The reply
        // is ignored, so a failed add shows up later as a wrong count.
        Wait.get(API + "/forum/add?uid=1&auth=seedauth1&cid=" + cid + "&info=" + URLEncoder.encode(info, "UTF-8"));
    }

    /**
     * Drags a refresh layout down by a finger, as far as a pull to refresh takes. Its spinner then
     * runs a view animation whose end tells the listener; Robolectric does not draw, so that end
     * is delivered here.
     */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // One timestamp serves as both down time and event time for every event of the drag.
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Twenty moves of 20 px, from 30 to 410, drag 400 px below the down at 10; the distance
        // must pass the layout's trigger or the assertion below fails.
        for (int y = 30; y <= 410; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 410, 0));
        assertTrue(layout.isRefreshing());
        // The private listener is read by reflection, so the field name must match the
        // SwipeRefreshLayout in use or getDeclaredField throws.
        Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(layout)).onAnimationEnd(null);
        // Runs main-looper work posted within one simulated second after the listener fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The holder is created and bound apart from the list's own layout, so any position can be
     * read; its views hold only what bindViewHolder sets.
     */
    private static RecyclerView.ViewHolder bind(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /**
     * Type 2 rows carry their text in forum_info and other types in forum_title; a row with pic 4
     * is type 2 and is read from forum_info.
     */
    private static String info(RecyclerView list, int position) {
        int type = list.getAdapter().getItemViewType(position);
        return ((TextView) bind(list, position).itemView.findViewById(type == 2 ? R.id.forum_info : R.id.forum_title))
                .getText().toString();
    }

    /**
     * setup runs create, start and resume with the category in the id extra; the wait needs at
     * least one row, so an empty category never satisfies it.
     */
    private static RecyclerView open(String cid) {
        ForumListActivity activity = Robolectric.buildActivity(ForumListActivity.class,
                new Intent().putExtra("id", cid)).setup().get();
        RecyclerView list = activity.findViewById(R.id.forumlist);
        Wait.until(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }

    @Test
    public void categoryRowsByPicOpenPostDialAndPhotoPager() throws Exception {
        RecyclerView list = open("1");
        ForumListActivity activity = (ForumListActivity) list.getContext();
        // Fetched after the list loaded; a post added in between would make the counts differ.
        JSONArray rows = server("/forum/getlist?cid=1&page=1");
        assertEquals(rows.length(), list.getAdapter().getItemCount());
        RecyclerView.ViewHolder called = null;
        RecyclerView.ViewHolder grid = null;
        JSONObject calledRow = null;
        JSONObject gridRow = null;
        // Indexed by view type, so only types 0 to 2 fit.
        boolean[] types = new boolean[3];
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            int pic = row.getInt("pic");
            int type = list.getAdapter().getItemViewType(i);
            // pic 0 gives type 0, pic 1 or 2 gives type 1, pic 3 or more gives type 2; for example
            // pic 3 must be type 2.
            assertEquals(pic == 0 ? 0 : pic < 3 ? 1 : 2, type);
            types[type] = true;
            assertEquals(row.getString("info"), info(list, i));
            // Keeps the last type 0 row with a phone; category 1 needs at least one, or called
            // stays null.
            if (type == 0 && !row.getString("phone").isEmpty()) {
                called = bind(list, i);
                calledRow = row;
            }
            // Keeps the last type 2 row, whose photos are tapped below.
            if (type == 2) {
                grid = bind(list, i);
                gridRow = row;
            }
        }
        assertTrue(types[0] && types[1] && types[2]);

        // The bound holder's views carry the adapter's listeners, so clicks work although the
        // holder is not in the list.
        called.itemView.findViewById(R.id.view_forum).performClick();
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewForumActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(calledRow.getString("id"), post.getStringExtra("id"));
        called.itemView.findViewById(R.id.id_call).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer, with the row's phone as a tel: URI.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + calledRow.getString("phone"), dial.getDataString());
        // A type 2 row hides its call button.
        assertEquals(View.GONE, grid.itemView.findViewById(R.id.id_call).getVisibility());

        GridView photos = grid.itemView.findViewById(R.id.photo_list);
        assertEquals(gridRow.getInt("pic"), photos.getAdapter().getCount());
        // Taps the photo at index 1; type 2 rows have at least three, so it exists.
        photos.getAdapter().getView(1, null, photos).findViewById(R.id.img).performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowsPhotoActivity.class.getName(), browse.getComponent().getClassName());
        ArrayList<String> urls = new ArrayList<>();
        // Expected URLs in the order of the row's photo array, read from each entry's photo field.
        for (int i = 0; i < gridRow.getJSONArray("photo").length(); i++) {
            urls.add(gridRow.getJSONArray("photo").getJSONObject(i).getString("photo"));
        }
        assertEquals(urls, browse.getStringArrayListExtra("photos"));

        // Built from the same intent, so the pager gets the URL list and the tapped index.
        BrowsPhotoActivity pager = Robolectric.buildActivity(BrowsPhotoActivity.class, browse).setup().get();
        TextView indicator = pager.findViewById(R.id.indicator);
        ViewPager viewPager = pager.findViewById(R.id.viewpager);
        // The indicator is one-based over the photo count: index 1 of three reads 2/3, which holds
        // only when the row has exactly three photos.
        assertEquals("2/3", indicator.getText().toString());
        assertEquals(1, viewPager.getCurrentItem());
        viewPager.beginFakeDrag();
        // A drag left by 80% of the width moves to the next page; the idle lets the settle scroll
        // finish.
        viewPager.fakeDragBy(-viewPager.getWidth() * 0.8f);
        viewPager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, viewPager.getCurrentItem());
        assertEquals("3/3", indicator.getText().toString());
    }

    @Test
    public void endOfListLoadsNextPageAndPullRefreshesFirstPage() throws Exception {
        // Twenty posts ensure category 4 has at least two pages of 10; nanoTime keeps each info
        // unique.
        for (int i = 0; i < 20; i++) {
            addPost("4", "二手好物" + i + " " + System.nanoTime());
        }
        RecyclerView list = open("4");
        assertEquals(10, list.getAdapter().getItemCount());
        // Page 2 is read before scrolling, so it matches what the list will append.
        JSONArray page2 = server("/forum/getlist?cid=4&page=2");
        list.scrollToPosition(9);
        Sections.relayout(list);
        // At the end again while page 2 is on its way: no other page is asked for.
        list.scrollBy(0, -5);
        list.scrollBy(0, 5);
        // The sleep and idle give a second request time to land; an exact 20 shows only one page
        // was added.
        Wait.until(() -> list.getAdapter().getItemCount() >= 20);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, list.getAdapter().getItemCount());
        // Position 10 is the first row of page 2.
        assertEquals(page2.getJSONObject(0).getString("info"), info(list, 10));

        String newest = "刚发的帖子 " + System.nanoTime();
        addPost("4", newest);
        // The list must be at its top for the drag to go to the refresh layout instead of
        // scrolling the list.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        pull((SwipeRefreshLayout) list.getParent());
        // Refresh replaces the rows, so 20 drops back to 10, with the post just added first.
        Wait.until(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(newest, info(list, 0));

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) list.getParent();
        // The next list request gets HTTP 500 with an empty body; the refresh must end and keep
        // the 10 rows.
        Wait.failNext("/forum/getlist", 500, "");
        pull(refresh);
        Wait.until(() -> !refresh.isRefreshing());
        assertEquals(10, list.getAdapter().getItemCount());
        // A 200 reply with status 0 and no result is expected to leave the list with no rows.
        Wait.failNext("/forum/getlist", 200, "{\"status\":0}");
        pull(refresh);
        Wait.until(() -> !refresh.isRefreshing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, list.getChildCount());
    }
}
