/*
 * Robolectric test of the merchant offers list: rows loaded from the server, the three dropdown
 * filter menus, and the pages that a row and the header button open. Sections holds shared helpers
 * for list rows, login and web page checks. The tab helper finds a menu tab by its shown text, and
 * openMenu finds the open menu by being the visible list, so the test reaches both without ids.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.hh85.hangzhouquan.activity.business.BusinessListActivity;
import com.hh85.hangzhouquan.activity.business.ViewBusinessActivity;
import com.hh85.hangzhouquan.view.DropDownMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BusinessTest {

    /** The tab of the dropdown bar that shows text. */
    private static TextView tab(DropDownMenu menu, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the given text, ignoring case. The first match is
        // taken, and an empty result throws.
        menu.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return (TextView) found.get(0);
    }

    @Test
    public void offersListMenusLabelTheirPickAndRowOpensMerchantPage() throws Exception {
        BusinessListActivity activity = Robolectric.buildActivity(BusinessListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.business_list);
        // The seeded server data gives five offers.
        Wait.until(() -> Sections.count(list) == 5);
        assertEquals("西溪印象城", Sections.text(list, 0, R.id.id_title));
        assertEquals("活动内容：节日抽奖", Sections.text(list, 0, R.id.id_info));

        DropDownMenu menu = activity.findViewById(R.id.dropDownMenu);
        tab(menu, "地区").performClick();
        assertTrue(menu.isShowing());
        // Back closes the open menu instead of leaving the activity.
        activity.onBackPressed();
        assertFalse(menu.isShowing());
        assertFalse(activity.isFinishing());
        TextView category = tab(menu, "分类");
        category.performClick();
        // Picking an entry relabels the tab with that entry and closes the menu.
        Sections.click(openMenu(menu, list), 2);
        assertEquals("优惠打折", category.getText().toString());
        assertFalse(menu.isShowing());
        TextView sort = tab(menu, "排序");
        sort.performClick();
        Sections.click(openMenu(menu, list), 1);
        assertEquals("距离最近", sort.getText().toString());
        sort.performClick();
        // Entry 0 puts the tab's default label back.
        Sections.click(openMenu(menu, list), 0);
        assertEquals("排序", sort.getText().toString());

        // Login comes first, since the merchant page is then checked for uid 1 and its auth.
        Sections.login(activity);
        Sections.click(list, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The first row is the merchant with id 2 in the seeded data.
        assertEquals("2", intent.getStringExtra("id"));
        ViewBusinessActivity page = Robolectric.buildActivity(ViewBusinessActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.web);
        Sections.assertPage(web, "https://m.city-portal.example/business/view?id=2", "1", "seedauth1");
        // Calls the page's callPhone bridge method, which has to open the dialer with that number
        // rather than place a call.
        Sections.hz(web, "callPhone", "057188880000");
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:057188880000", dial.getDataString());

        // The header's right text opens the merchant join page in WebActivity.
        activity.findViewById(R.id.header_right_text).performClick();
        Intent join = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("https://m.city-portal.example/business/ruzhu", join.getStringExtra("url"));
    }

    /** The list of the open menu: the shown list that is not the offers list. */
    private static ListView openMenu(View view, ListView offers) {
        // Searches the view tree depth first. The offers list is skipped because it is shown too.
        // Returns the first match in child order, or null.
        if (view instanceof ListView && view != offers && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = openMenu(((ViewGroup) view).getChildAt(i), offers);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
