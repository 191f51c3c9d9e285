/*
 * Robolectric tests of MainActivity's circles tab: the category grid, the login gate on the create
 * button, three title tabs over a MyViewPager of list pages, and a tab bar that moves to the top
 * once scrolled past. Expected rows are fetched straight from the server with Wait.get or
 * HomeTabTest.json and compared with what the lists show. list reaches a page's list through the
 * child fragment managers of the tab fragments. started turns the next started activity into one
 * string so each check is a single comparison.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.hh85.hangzhouquan.activity.HomeActivity;
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.activity.quan.CreatQuanActivity;
import com.hh85.hangzhouquan.activity.quan.QuanListActivity;
import com.hh85.hangzhouquan.fragment.HotForumFragment;
import com.hh85.hangzhouquan.fragment.NewForumFragment;
import com.hh85.hangzhouquan.fragment.NewUserFragment;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyScrollView;
import com.hh85.hangzhouquan.view.MyViewPager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The circles tab of MainActivity (EducationalAdminFragment) and its three pages. */
@RunWith(RobolectricTestRunner.class)
public class CirclesTabTest {
    private MainActivity main;

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_quan).performClick();
        // The grid counts as ready only once the tab's fragment shows it on screen.
        Wait.until(() -> main.findViewById(R.id.quan_cate) != null && main.findViewById(R.id.quan_cate).isShown());
    }

    /** The list of the pager's page of class type, a page of the circles tab's fragment. */
    private ListView list(Class<? extends Fragment> type, int id) {
        // The pages are children of the tab's fragment, so both levels of fragment managers are
        // searched.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            for (Fragment fragment : tab.getChildFragmentManager().getFragments()) {
                if (type.isInstance(fragment)) {
                    return fragment.getView().findViewById(id);
                }
            }
        }
        // Fails with the type's name if no such page has been added yet.
        throw new AssertionError(type + " not added");
    }

    private String started(String extra) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The class name, then a space and the extra's value when one is asked for, e.g. the
        // circle list class followed by a category id.
        return intent.getComponent().getClassName() + (extra == null ? "" : " " + intent.getStringExtra(extra));
    }

    @Test
    public void categoryOpensCircleListAndCreateAsksForLoginFirst() throws Exception {
        open();
        JSONArray cates = new JSONArray(new String(Wait.get("https://api.circle-app.example/quan/getCate"), "UTF-8"));
        GridView grid = main.findViewById(R.id.quan_cate);
        // The grid has one cell per category that the server returns.
        Wait.until(() -> grid.getAdapter().getCount() == cates.length());
        assertEquals(cates.getJSONObject(1).getString("name"),
                ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.cate_name)).getText().toString());
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // Cell 1 opens the circle list for the second category's id.
        assertEquals(QuanListActivity.class.getName() + " " + cates.getJSONObject(1).getString("id"), started("id"));

        main.findViewById(R.id.create_quan).performClick();
        // With no stored login, create goes to the login page first.
        assertEquals(LoginActivity.class.getName(), started(null));
        new AppTools(main).setSharedVal("uid", "1");
        new AppTools(main).setSharedVal("auth", "seedauth1");
        main.findViewById(R.id.create_quan).performClick();
        assertEquals(CreatQuanActivity.class.getName(), started(null));
    }

    @Test
    public void titleTabsSwitchFullyShownPages() throws Exception {
        open();
        MyViewPager pager = main.findViewById(R.id.view_pager);
        ListView newest = list(NewForumFragment.class, R.id.forumlist);
        JSONArray posts = HomeTabTest.json("https://api.forum-app.example/forum/getlist?page=1").getJSONArray("result");
        // One row per post, and every row laid out as a child, shows that the pager gives the page
        // its whole height with no inner scrolling.
        Wait.until(() -> newest.getAdapter().getCount() == posts.length() && newest.getChildCount() == posts.length());
        // The pager is at least as tall as the fully grown list.
        assertTrue(pager.getHeight() >= newest.getHeight());
        newest.performItemClick(newest.getChildAt(0), 0, 0);
        assertEquals(ViewForumActivity.class.getName() + " " + posts.getJSONObject(0).getString("id"), started("id"));

        TextView titleNew = main.findViewById(R.id.title_new);
        TextView titleHot = main.findViewById(R.id.title_hot);
        titleHot.performClick();
        assertEquals(1, pager.getCurrentItem());
        // The chosen title takes the selected color and the other goes back to the normal one.
        assertEquals(Color.parseColor("#fbd415"), titleHot.getCurrentTextColor());
        assertEquals(Color.parseColor("#333333"), titleNew.getCurrentTextColor());
        ListView hot = list(HotForumFragment.class, R.id.forumlist);
        JSONArray hotPosts = HomeTabTest.json("https://api.forum-app.example/forum/hot?page=1").getJSONArray("result");
        Wait.until(() -> hot.getAdapter().getCount() == hotPosts.length() && hot.getChildCount() == hotPosts.length());
        // The hot page is ordered by hits, highest first.
        assertTrue(hotPosts.getJSONObject(0).getInt("hits") >= hotPosts.getJSONObject(1).getInt("hits"));
        hot.performItemClick(hot.getChildAt(0), 0, 0);
        assertEquals(ViewForumActivity.class.getName() + " " + hotPosts.getJSONObject(0).getString("id"), started("id"));

        main.findViewById(R.id.title_ask).performClick();
        assertEquals(2, pager.getCurrentItem());
        ListView users = list(NewUserFragment.class, R.id.userlist);
        JSONArray newUsers = HomeTabTest.json("https://api.forum-app.example/user/newUserList?page=1").getJSONArray("result");
        Wait.until(() -> users.getAdapter().getCount() == newUsers.length() && users.getChildCount() == newUsers.length());
        assertEquals(newUsers.getJSONObject(0).getString("nickname"),
                ((TextView) users.getChildAt(0).findViewById(R.id.id_nickname)).getText().toString());
        users.performItemClick(users.getChildAt(0), 0, 0);
        // A user row opens HomeActivity with the uid as its userid extra.
        assertEquals(HomeActivity.class.getName() + " " + newUsers.getJSONObject(0).getString("uid"), started("userid"));
    }

    @Test
    public void tabBarSticksToTheTopOnceScrolledPast() {
        // a finger's touch mode, where the title tabs take no focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        open();
        MyScrollView scroll = main.findViewById(R.id.my_scrollview);
        LinearLayout tabs = main.findViewById(R.id.tv_topView);
        LinearLayout inPlace = main.findViewById(R.id.ll_tabView);
        LinearLayout top = main.findViewById(R.id.ll_tabTopView);
        ListView newest = list(NewForumFragment.class, R.id.forumlist);
        // Waits for rows and for the in-place bar to sit below other content, so its top is a real
        // scroll target.
        Wait.until(() -> newest.getChildCount() > 0 && inPlace.getTop() > 0);
        // Scrolling 10 px past the in-place bar's top moves the tab row into the top bar;
        // MyScrollView reports scrollTo calls as well.
        scroll.scrollTo(0, inPlace.getTop() + 10);
        assertSame(top, tabs.getParent());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Back at the top, the row returns to its place inside the content.
        scroll.scrollTo(0, 0);
        assertSame(inPlace, tabs.getParent());
    }
}
