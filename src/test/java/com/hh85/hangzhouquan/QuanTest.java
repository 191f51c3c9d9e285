/*
 * Robolectric tests for the circle screens, run against the server the screens call and the seeded
 * data it holds: category 1 lists a circle with a fixed title and intro, and seed user 1 logs in
 * with a known auth value. Each test builds an activity from an intent and waits for its
 * server-filled views to hold rows. It then taps views and checks the intents started, the toasts
 * shown and what the lists contain. Login state is the shared uid and auth values written through
 * AppTools, so a test sets them before the step that reads them. The circle page test sets them
 * only after its first tap, so it sees the logged-out path first.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.hh85.hangzhouquan.activity.forum.AddForumActivity;
import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.activity.quan.CreatQuanActivity;
import com.hh85.hangzhouquan.activity.quan.ViewQuanActivity;
import com.hh85.hangzhouquan.activity.quan.QuanListActivity;
import com.hh85.hangzhouquan.tools.AppTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The circles opened from the circles tab: a category's circles, and creating a circle. */
@RunWith(RobolectricTestRunner.class)
public class QuanTest {
    /**
     * Application context, used both to build intents and to write the shared login values.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Opens a category's list as the circles tab does, and waits for its rows. */
    private QuanListActivity openCategory(String cid) {
        // The category id travels as the string extra id; the tests open categories 1 and 2 this
        // way to compare which circles each lists.
        Intent intent = new Intent(ctx, QuanListActivity.class).putExtra("id", cid);
        QuanListActivity activity = Robolectric.buildActivity(QuanListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.quanlist);
        // The list fills from the server after setup, so callers can read rows as soon as this
        // wait ends; an empty category would never end it.
        Wait.until(() -> list.getAdapter().getCount() > 0);
        return activity;
    }

    /**
     * Builds each row through the adapter's getView rather than reading on-screen children, so
     * rows outside the laid-out area count too, in adapter order, and indexOf gives the position
     * to click.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.quan_name)).getText().toString());
        }
        return titles;
    }

    @Test
    public void categoryListsItsCirclesAndARowOpensTheCircle() {
        QuanListActivity activity = openCategory("1");
        ListView list = activity.findViewById(R.id.quanlist);
        List<String> titles = titles(list);
        // Category 1 must list this seeded circle but not the other seeded one.
        assertTrue(titles.contains("杭帮菜"));
        assertFalse(titles.contains("周末去哪儿"));
        int pos = titles.indexOf("杭帮菜");
        View row = list.getAdapter().getView(pos, null, list);
        assertEquals("本地美食分享", ((TextView) row.findViewById(R.id.quan_info)).getText().toString());
        // The seeded circle shows its id_types marker; the circle created in
        // createdCircleListsInTheChosenCategory expects it gone, so both states are pinned.
        assertEquals(View.VISIBLE, row.findViewById(R.id.id_types).getVisibility());

        // The same fresh row is passed as the clicked view, and its position doubles as the id.
        list.performItemClick(row, pos, pos);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewQuanActivity.class.getName(), next.getComponent().getClassName());
        // The started intent carries the circle's id as a string, 1 for this seeded circle.
        assertEquals("1", next.getStringExtra("id"));
    }

    @Test
    public void circlePageLoadsAndPostingReloadsIt() {
        ViewQuanActivity page = Robolectric.buildActivity(ViewQuanActivity.class,
                new Intent(ctx, ViewQuanActivity.class).putExtra("id", "2")).setup().get();
        WebView web = page.findViewById(R.id.web);
        // The page URL is built from the id extra, 2 here.
        assertEquals("https://m.circles.example/quan/view?id=2", shadowOf(web).getLastLoadedUrl());
        // With no uid and auth stored yet, the right header action starts LoginActivity instead of
        // the post form.
        page.findViewById(R.id.header_right_text).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        new AppTools(ctx).setSharedVal("uid", "1");
        new AppTools(ctx).setSharedVal("auth", "seedauth1");
        page.findViewById(R.id.header_right_text).performClick();
        // Once logged in, the same tap starts AddForumActivity for a result, with the circle id
        // passed on as qid.
        ShadowActivity.IntentForResult post = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(AddForumActivity.class.getName(), post.intent.getComponent().getClassName());
        assertEquals("2", post.intent.getStringExtra("qid"));
        // A cancelled result must leave the page alone, so the reload count stays 0; only
        // RESULT_OK reloads the WebView once.
        shadowOf(page).receiveResult(post.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, shadowOf(web).getReloadInvocations());
        shadowOf(page).receiveResult(post.intent, Activity.RESULT_OK, new Intent());
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // The page's script calls the object registered as hz; calling its viewForum here must
        // start ViewForumActivity with the forum id given, 5.
        Object hz = shadowOf(web).getJavascriptInterface("hz");
        try {
            java.lang.reflect.Method viewForum = hz.getClass().getMethod("viewForum", String.class);
            // setAccessible lets the call through even when the bridge's class is not public.
            viewForum.setAccessible(true);
            viewForum.invoke(hz, "5");
        } catch (ReflectiveOperationException e) {
            // Any reflection failure means the bridge lacks the method, and it fails the test.
            throw new AssertionError(e);
        }
        Intent forum = shadowOf(page).getNextStartedActivity();
        assertEquals(ViewForumActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals("5", forum.getStringExtra("id"));
    }

    /**
     * Login is stored before the form is built; the auth value decides whether the server accepts
     * the user when saving.
     */
    private CreatQuanActivity openForm(String auth) {
        new AppTools(ctx).setSharedVal("uid", "1");
        new AppTools(ctx).setSharedVal("auth", auth);
        CreatQuanActivity activity = Robolectric.buildActivity(CreatQuanActivity.class).setup().get();
        Spinner spinner = activity.findViewById(R.id.id_spinner);
        // The category spinner fills from the server; the wait ends once it holds at least three
        // entries, after which position 1 is chosen.
        Wait.until(() -> spinner.getAdapter().getCount() >= 3);
        return activity;
    }

    /**
     * Fills both fields and taps the header action that submits; the form checks the fields on
     * that tap.
     */
    private static void save(CreatQuanActivity activity, String title, String info) {
        ((EditText) activity.findViewById(R.id.quan_title)).setText(title);
        ((EditText) activity.findViewById(R.id.quan_info)).setText(info);
        activity.findViewById(R.id.header_right_text).performClick();
    }

    @Test
    public void createdCircleListsInTheChosenCategory() {
        CreatQuanActivity activity = openForm("seedauth1");
        Spinner spinner = activity.findViewById(R.id.id_spinner);
        // Position 1 is expected to be category 2, which the list check below relies on; idling
        // the main looper delivers the selection before saving.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // nanoTime modulo 100000 adds up to five digits, so reruns against the same server make
        // distinct titles; a nanoTime ending in 04217 gives the suffix 4217.
        String title = "西溪骑行" + System.nanoTime() % 100000;
        save(activity, title, "每周末西溪湿地骑行");
        // The form finishes only after the server confirms the creation.
        Wait.until(activity::isFinishing);
        assertEquals("创建圈子成功", ShadowToast.getTextOfLatestToast());

        ListView list = openCategory("2").findViewById(R.id.quanlist);
        List<String> titles = titles(list);
        assertTrue(titles.toString(), titles.contains(title));
        View row = list.getAdapter().getView(titles.indexOf(title), null, list);
        // A newly created circle has no id_types marker, unlike the seeded one.
        assertEquals(View.GONE, row.findViewById(R.id.id_types).getVisibility());
        // Reopening category 1 shows the circle is filed only under the category chosen.
        assertFalse(titles(openCategory("1").findViewById(R.id.quanlist)).contains(title));
    }

    @Test
    public void formRefusesShortInputAndTheServerRefusesAWrongUser() {
        // An auth that passes the form's own checks but that the server refuses.
        CreatQuanActivity activity = openForm("wrong");
        // A one-character name fails the name check before any request, so the toast is read right
        // after the tap.
        save(activity, "圈", "每周末西溪湿地骑行");
        assertEquals("请输入圈子名称", ShadowToast.getTextOfLatestToast());
        // A two-character intro fails the intro check the same way.
        save(activity, "西溪骑行", "骑行");
        assertEquals("请输入圈子介绍", ShadowToast.getTextOfLatestToast());
        save(activity, "西溪骑行", "每周末西溪湿地骑行");
        // Valid input reaches the server, whose refusal arrives later, hence the wait; the form
        // must stay open.
        Wait.until(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }
}
