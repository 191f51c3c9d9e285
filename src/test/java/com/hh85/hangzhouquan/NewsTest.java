/*
 * Checks the news list: a first page of 10 with title and hit count, a second page that brings it
 * to 12, a pull that goes back to 10, and a tap that opens the article page with the login
 * cookies.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.hh85.hangzhouquan.activity.NewsActivity;
import com.hh85.hangzhouquan.activity.ViewNewsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    @Test
    public void newsListRefreshesLoadsMoreAndOpensArticleWithCookies() {
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.newslist);
        Wait.until(() -> Sections.count(list) == 10);
        assertEquals("滨江新增学校", Sections.text(list, 0, R.id.id_title));
        // The hit count is shown with a leading space, so the expected text is " 444", not "444".
        assertEquals(" 444", Sections.text(list, 0, R.id.id_hits));

        Sections.failedLoadMore(list, "/news/getlist");
        Wait.until(() -> Sections.count(list) == 12);
        // Row 11, the last row of the two-row second page, holds the oldest article.
        assertEquals("地铁三号线全线开通", Sections.text(list, 11, R.id.id_title));
        Sections.pull(list);
        Wait.until(() -> Sections.count(list) == 10);

        Sections.login(activity);
        Sections.click(list, 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewNewsActivity.class.getName(), intent.getComponent().getClassName());
        ViewNewsActivity page = Robolectric.buildActivity(ViewNewsActivity.class, intent).setup().get();
        // Row 1 of the refreshed first page is the article with id 11, which appears in the page
        // URL.
        Sections.assertPage(page.findViewById(R.id.web), "https://m.city-portal.example/news/view?id=11", "1", "seedauth1");
        Sections.retryAfterError(page.findViewById(R.id.web));
    }
}
