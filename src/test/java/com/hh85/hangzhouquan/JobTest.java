/*
 * Checks JobActivity's list against the job index endpoint: first page, tap to open the post,
 * loading the next page, and pull-to-refresh. Jobs are added as forum posts in category 2, which
 * the endpoint lists.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.hh85.hangzhouquan.activity.forum.ViewForumActivity;
import com.hh85.hangzhouquan.activity.job.JobActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** The job section (JobActivity), opened from the home menu with no extras. */
@RunWith(RobolectricTestRunner.class)
public class JobTest {
    private static final String JOBS = "https://api.app.example/job/index";

    /**
     * Jobs are added as category 2 posts by seed user 3.
     */
    private static void addJob(String info) throws Exception {
        HomeTabTest.json("https://api.app.example/forum/add?uid=3&auth=seedauth3&cid=2&title=job&info="
                + URLEncoder.encode(info, "UTF-8"));
    }

    private static String info(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.forum_info)).getText().toString();
    }

    @Test
    public void jobsPageOnScrollRefreshOnPullAndOpenThePost() throws Exception {
        // Adds jobs until page 2 has rows, so scrolling has a second page to load.
        while (HomeTabTest.json(JOBS + "?page=2").getJSONArray("result").length() == 0) {
            addJob("招聘店员" + System.nanoTime());
        }
        JSONArray page1 = HomeTabTest.json(JOBS + "?page=1").getJSONArray("result");
        int more = HomeTabTest.json(JOBS + "?page=2").getJSONArray("result").length();
        JobActivity activity = Robolectric.buildActivity(JobActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.job_list);
        Wait.until(() -> list.getAdapter().getCount() == 10);
        assertEquals(page1.getJSONObject(0).getString("info"), info(list, 0));
        assertEquals(page1.getJSONObject(0).getString("shijian"),
                ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.forum_shijian)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent post = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewForumActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(page1.getJSONObject(0).getString("id"), post.getStringExtra("id"));

        // Even after failedLoadMore, the list must grow by exactly page 2's length.
        Sections.failedLoadMore(list, "/job/index");
        Wait.until(() -> list.getAdapter().getCount() == 10 + more);

        String fresh = "招聘新岗位" + System.nanoTime();
        addJob(fresh);
        // The list must sit at its very top for the pull to refresh instead of scrolling.
        list.setSelection(0);
        Wait.until(() -> list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() == 0);
        HomeTabTest.pull(activity.findViewById(R.id.refresh));
        Wait.until(() -> list.getAdapter().getCount() == 10 && fresh.equals(info(list, 0)));
        // A status 0 reply is expected to give 0.
        assertEquals(0, Sections.failedPull(list, "/job/index", "{\"status\":0}"));
    }
}
