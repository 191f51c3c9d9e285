/*
 * Drives the love listing screens end to end in Robolectric: the list LoveActivity, its entry page
 * ViewLoveActivity and the form AddLoveActivity. Every test starts from open(), which builds the
 * list and waits until its first page of 10 rows has arrived, so later counts compare against that
 * page size. Login comes from Sections.login, and the page checks pass "1" and "seedauth1" as the
 * expected login values. Intents the list starts are read from the activity shadow and built into
 * the next screen by hand, because Robolectric records started activities but does not launch
 * them.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.hh85.hangzhouquan.activity.LoveActivity;
import com.hh85.hangzhouquan.activity.love.AddLoveActivity;
import com.hh85.hangzhouquan.activity.love.ViewLoveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoveTest {

    private static LoveActivity open() {
        LoveActivity activity = Robolectric.buildActivity(LoveActivity.class).setup().get();
        // Ten is the first page size the tests rely on; until the list loads it has 0 rows, so the
        // wait keeps going.
        Wait.until(() -> Sections.count(activity.findViewById(R.id.user_list)) == 10);
        return activity;
    }

    @Test
    public void listLoadsMoreRefreshesAndOpensEntryPage() {
        LoveActivity activity = open();
        ListView list = activity.findViewById(R.id.user_list);
        Sections.failedLoadMore(list, "/love/getlist");
        Sections.pull(list);
        // The count goes back to 10 after the pull, so a refresh replaces the loaded pages with
        // the first page rather than appending to them.
        Wait.until(() -> Sections.count(list) == 10);

        // Logging in before the tap lets the opened page carry the session cookies that are
        // checked below.
        Sections.login(activity);
        Sections.click(list, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewLoveActivity.class.getName(), intent.getComponent().getClassName());
        // The intent's "id" extra is the only link between the tapped row and the page URL
        // asserted next.
        ViewLoveActivity page = Robolectric.buildActivity(ViewLoveActivity.class, intent).setup().get();
        Sections.assertPage(page.findViewById(R.id.web),
                "https://m.city-portal.example/love/view?id=" + intent.getStringExtra("id"), "1", "seedauth1");
        assertEquals(0, Sections.failedPull(list, "/love/getlist", "<html>"));
    }

    /** True when the list holds n rows, each showing text in view id. */
    private static boolean rows(ListView list, int n, int id, String text) {
        // The texts are checked before the count, so an empty list passes the text test and only
        // the count decides the result.
        for (int i = 0; i < Sections.count(list); i++) {
            if (!Sections.text(list, i, id).equals(text)) {
                return false;
            }
        }
        return Sections.count(list) == n;
    }

    @Test
    public void genderCityAndAgeAreSentAndReloadTheList() {
        LoveActivity activity = open();
        ListView list = activity.findViewById(R.id.user_list);
        activity.findViewById(R.id.select_gender).performClick();
        Sections.popup().getContentView().findViewById(R.id.gender_2).performClick();
        // Passing the current count as n makes rows() test only the texts; an empty list would
        // pass that, so count > 0 keeps the wait going until the reload arrives.
        Wait.until(() -> rows(list, Sections.count(list), R.id.id_gender, "帅哥") && Sections.count(list) > 0);
        ListView cities = Sections.openLoadedPopup(activity.findViewById(R.id.select_city), R.id.city);
        // City row 3 narrows the list to the two entries in "滨江区".
        Sections.click(cities, 3);
        Wait.until(() -> rows(list, 2, R.id.id_city, "滨江区"));
        activity.findViewById(R.id.select_nianling).performClick();
        Sections.popup().getContentView().findViewById(R.id.age_4).performClick();
        // Filters stack: with the city still set, age choice 4 leaves a single row of "38岁".
        Wait.until(() -> rows(list, 1, R.id.id_nianling, "38岁"));
        activity.findViewById(R.id.select_nianling).performClick();
        Sections.popup().getContentView().findViewById(R.id.age_all).performClick();
        // age_all lifts only the age filter and the city stays, so the same two 滨江区 rows return;
        // the second is "26岁".
        Wait.until(() -> rows(list, 2, R.id.id_city, "滨江区"));
        assertEquals("26岁", Sections.text(list, 1, R.id.id_nianling));
    }

    @Test
    public void registeringAsksForLoginThenPostsAnEntryThatLists() throws Exception {
        Sections.pictures(1);
        LoveActivity activity = open();
        // Not yet logged in, so the header button starts LoginActivity instead of the form.
        activity.findViewById(R.id.header_right_text).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Sections.login(activity);
        activity.findViewById(R.id.header_right_text).performClick();
        AddLoveActivity form = Robolectric.buildActivity(AddLoveActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Spinner district = form.findViewById(R.id.id_district);
        // The district spinner fills asynchronously and needs its 6 entries before setSelection;
        // position 4 is what the list later shows as "萧山区".
        Wait.until(() -> district.getAdapter().getCount() == 6);
        district.setSelection(4);
        // nanoTime makes the text unique per run, so the row 0 check can only match the entry this
        // test created.
        String info = "真诚征友" + System.nanoTime();
        Sections.type(form, R.id.id_nianling, "29");
        Sections.type(form, R.id.id_info, info);
        Sections.type(form, R.id.id_phone, "13700001111");
        Sections.type(form, R.id.id_weixin, "wx_test");
        // Tapping nv sets the gender the list renders as "美女".
        form.findViewById(R.id.nv).performClick();
        form.findViewById(R.id.header_right_text).performClick();
        // This first save has every field except a photo and must be refused with the photo
        // prompt.
        Wait.until(() -> "请上传照片".equals(ShadowToast.getTextOfLatestToast()));

        form.findViewById(R.id.id_avatar).performClick();
        Sections.pickPictures(1);
        form.findViewById(R.id.header_right_text).performClick();
        // A successful save finishes the form; the success toast is checked only after that.
        Wait.until(form::isFinishing);
        assertEquals("登记成功", ShadowToast.getTextOfLatestToast());

        // A fresh list screen reads the server's list again, where the new entry comes first.
        ListView list = open().findViewById(R.id.user_list);
        assertEquals(info, Sections.text(list, 0, R.id.id_info));
        assertEquals("美女", Sections.text(list, 0, R.id.id_gender));
        assertEquals("29岁", Sections.text(list, 0, R.id.id_nianling));
        assertEquals("萧山区", Sections.text(list, 0, R.id.id_city));
    }
}
