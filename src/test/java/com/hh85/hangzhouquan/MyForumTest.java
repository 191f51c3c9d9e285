/*
 * Checks the user's favourites list and own-posts list against data the test first creates:
 * favourites by tapping the favourite button on post pages, own posts through direct calls to
 * forum/add. Both lists are read with row(), which asks the adapter for a fresh view, so rows
 * beyond the screen can be checked too. The own-posts test relies on pages of 10 with the newest
 * post first.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.hh85.hangzhouquan.activity.forum.MyFavActivity;
import com.hh85.hangzhouquan.activity.forum.MyForumActivity;
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.view.MyRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.time.Duration;

/** The user's favourites (MyFavActivity) and own posts (MyForumActivity). */
@RunWith(RobolectricTestRunner.class)
public class MyForumTest {

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a new row, independent of what the ListView
        // currently shows.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void favouritesListPostsFavouritedOnThePostPage() throws Exception {
        ViewForumTest.login();
        // Post 7 is favourited before post 3, and the list shows 3's text first and 7 second, so
        // the newest favourite comes first.
        for (String id : new String[] {"7", "3"}) {
            ViewForumActivity post = Robolectric.buildActivity(ViewForumActivity.class,
                    new Intent().putExtra("id", id)).setup().get();
            post.findViewById(R.id.fav).performClick();
            Wait.until(() -> "收藏成功".equals(ViewForumTest.toast()));
            // Clearing the toast keeps the second wait from passing on the first post's message.
            org.robolectric.shadows.ShadowToast.reset();
        }
        MyFavActivity activity = Robolectric.buildActivity(MyFavActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listview);
        Wait.until(() -> list.getAdapter().getCount() == 2);
        View circle = row(list, 0);
        assertEquals("知味观的小笼包", text(circle, R.id.id_info));
        assertEquals("杭帮菜", text(circle, R.id.id_quan));
        View plain = row(list, 1);
        assertEquals("出一辆九成新自行车", text(plain, R.id.id_info));
        // A post without a circle hides the circle label rather than showing it empty.
        assertEquals(View.GONE, plain.findViewById(R.id.id_quan).getVisibility());
        // Position 1 is post 7, which the assertions below expect to be opened.
        list.performItemClick(plain, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewForumActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("7", open.getStringExtra("id"));
    }

    @Test
    public void myPostsLoadNextPageAtTheEndAndRefreshOnPull() throws Exception {
        String[] user = ViewForumTest.login();
        // Twelve posts numbered 0 to 11 fill one page of 10 plus a second page of 2.
        for (int i = 0; i < 12; i++) {
            add(user, i);
        }
        MyForumActivity activity = Robolectric.buildActivity(MyForumActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.forumlist);
        Wait.until(() -> list.getAdapter().getCount() == 10);
        // Newest first: post 11 tops the first page.
        assertEquals("我的帖子 11", text(row(list, 0), R.id.id_info));
        Sections.failedLoadMore(list, "/forum/my");
        Wait.until(() -> list.getAdapter().getCount() == 12);
        // Index 11, the last row, is the oldest post, which came with the second page.
        assertEquals("我的帖子 0", text(row(list, 11), R.id.id_info));

        add(user, 12);
        list.setSelection(0);
        // The list is scrolled back to the top and 100 ms run on the main looper so the scroll
        // settles before the pull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ForumListTest.pull((MyRefreshLayout) activity.findViewById(R.id.refresh));
        // The refresh drops the second page, leaving 10 rows with the new post 12 on top.
        Wait.until(() -> list.getAdapter().getCount() == 10);
        assertEquals("我的帖子 12", text(row(list, 0), R.id.id_info));
        assertEquals(0, Sections.failedPull(list, "/forum/my", "{\"status\":0}"));
    }

    private static void add(String[] user, int i) throws Exception {
        // user[0] is the uid and user[1] the auth from login(); URLEncoder encodes the info as
        // UTF-8 with the space as "+", so "我的帖子 3" ends in "+3".
        Wait.get(ViewForumTest.API + "/forum/add?uid=" + user[0] + "&auth=" + user[1] + "&info="
                + URLEncoder.encode("我的帖子 " + i, "UTF-8"));
    }
}
