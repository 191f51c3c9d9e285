/*
 * Robolectric tests for the video list, the video page and the publish screen, against the server
 * the screens call and its seeded users. The list test drives paging through Sections: a failed
 * next page, a refresh, a next page with a malformed row, then a pull, each checked by the adapter
 * count. The publish tests hand ShadowMediaMetadataRetriever a frame for the chosen file so the
 * screen has a cover to show. They then check the form's checks, the server's refusal without a
 * login, and a successful post whose stored video and cover are fetched back through Wait.get.
 * Login is the shared uid and auth values, set before the step that sends them.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hh85.hangzhouquan.activity.video.PublishVideoActivity;
import com.hh85.hangzhouquan.activity.video.VideoListActivity;
import com.hh85.hangzhouquan.activity.video.ViewVideoActivity;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyRefreshLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The video list, its video page, and publishing a video. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Reads a TextView's text from a row built by getView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Gives the view a 480 by 800 size at the origin and runs pending main-looper work, so the
     * list has children and the Sections helpers that keep the current size have one to keep.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listLoadsMoreRefreshesAndARowOpensTheVideoPage() throws Exception {
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.video_list);
        MyRefreshLayout refresh = activity.findViewById(R.id.refresh);
        // The list's first page holds 10 rows.
        Wait.until(() -> list.getAdapter().getCount() == 10);
        layout(refresh);
        assertEquals(0, list.getFirstVisiblePosition());

        // After the failed call the helper keeps scrolling until a second page takes the count
        // past 10.
        Sections.failedLoadMore(list, "/video/getlist");

        // A pull ends in SwipeRefreshLayout's animation, which Robolectric does not draw; its end
        // calls the screen's refresh listener, called here.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Refreshing replaces the paged rows with a new first page, back to 10.
        Wait.until(() -> list.getAdapter().getCount() == 10);
        // A next page whose second row lacks its fields still shows its first row.
        Wait.failNext("/video/getlist", 200, "{\"status\":1,\"result\":[{\"id\":\"90\",\"info\":\"西湖\",\"cover\":\"\","
                + "\"nickname\":\"小杭\",\"avatar\":\"\",\"reply\":\"0\",\"hits\":\"1\"},{\"id\":\"91\"}]}");
        // The queued page has one full row and one with only an id, so the count reaches 10 plus
        // 1, 11.
        Sections.toEnd(list);
        Wait.until(() -> list.getAdapter().getCount() == 11);
        // Taps a row to force a layout, which throws if the adapter changed without telling the
        // list.
        Sections.shown(list);
        // A pull gesture, through the refresh listener, brings back a first page of 10.
        Sections.pull(list);
        Wait.until(() -> list.getAdapter().getCount() == 10);

        View row = list.getAdapter().getView(0, null, list);
        assertFalse(text(row, R.id.id_nickname).isEmpty());
        // Hits and comment counts must be digits only.
        assertTrue(text(row, R.id.id_hits).matches("\\d+") && text(row, R.id.id_comment).matches("\\d+"));
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewVideoActivity.class.getName(), next.getComponent().getClassName());
        // Logs in as seed user 2 before building the page, so the page's cookies carry that user.
        new AppTools(ctx).setSharedVal("uid", "2");
        new AppTools(ctx).setSharedVal("auth", "seedauth2");
        ViewVideoActivity page = Robolectric.buildActivity(ViewVideoActivity.class, next).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.web)).getLastLoadedUrl();
        // The page URL ends with the video id taken from the intent.
        assertTrue(url, url.endsWith("/video/view?id=" + next.getStringExtra("id")));
        String cookie = CookieManager.getInstance().getCookie(url);
        assertTrue(cookie, cookie.contains("uid=2") && cookie.contains("auth=seedauth2"));
    }

    @Test
    public void aVideoWhoseUploadFailedIsNotPublished() throws Exception {
        // A path that is never written, so there is no file to upload; nanoTime keeps it unique.
        String missing = new File(ctx.getCacheDir(), "gone" + System.nanoTime() + ".mp4").getPath();
        // A frame registered for the missing path still gives the screen a cover from the metadata
        // retriever.
        ShadowMediaMetadataRetriever.addFrame(missing, 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        new AppTools(ctx).setSharedVal("uid", "3");
        new AppTools(ctx).setSharedVal("auth", "seedauth3");
        PublishVideoActivity activity = Robolectric.buildActivity(PublishVideoActivity.class,
                new Intent(ctx, PublishVideoActivity.class).putExtra("videourl", missing)).setup().get();
        ((EditText) activity.findViewById(R.id.video_info)).setText("西湖夜景真美");
        // Real sleeps give the screen's background upload time to run and fail before and after
        // the tap.
        Thread.sleep(500);
        activity.findViewById(R.id.video_publish).performClick();
        assertEquals("视频上传中请稍后", ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        // Running main-looper work delivers what the failed upload posted; the screen must still
        // stay open.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    /**
     * NATIVE graphics mode gives bitmaps real pixels, so the cover's colour and its JPEG encoding
     * can be checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void publishUploadsTheVideoAndItsFrameAndTheVideoLists() throws Exception {
        File video = new File(ctx.getCacheDir(), "clip" + System.nanoTime() + ".mp4");
        // The bytes need not be a real video; they must come back from the server unchanged, and
        // nanoTime makes them unique.
        byte[] bytes = ("not really a video " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        Files.write(video.toPath(), bytes);
        Bitmap frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // The frame at time 1 for this path is what the screen shows as the cover.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1, frame);

        Intent intent = new Intent(ctx, PublishVideoActivity.class).putExtra("videourl", video.getPath());
        PublishVideoActivity activity = Robolectric.buildActivity(PublishVideoActivity.class, intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.video_cover)).getDrawable()).getBitmap();
        assertEquals(64, shown.getWidth());
        // The cover shown is the 64 by 36 blue frame, checked by width and one pixel.
        assertEquals(Color.BLUE, shown.getPixel(10, 10));
        EditText info = activity.findViewById(R.id.video_info);
        View publish = activity.findViewById(R.id.video_publish);
        info.setText("断桥雪");
        // Three characters are fewer than the four the toast asks for, so the post is refused on
        // the spot.
        publish.performClick();
        assertEquals("视频介绍不少于4个字符", ShadowToast.getTextOfLatestToast());
        String text = "断桥残雪的早晨" + System.nanoTime() % 100000;
        info.setText(text);
        Wait.until(() -> { // asks to wait until the video's upload has finished, then sends
            // After a reset, a count of 0 marks the first tap the screen took without any toast.
            ShadowToast.reset();
            publish.performClick();
            return ShadowToast.shownToastCount() == 0;
        });
        // With no login stored, the server refuses the post and the screen stays open.
        Wait.until(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());

        new AppTools(ctx).setSharedVal("uid", "3");
        new AppTools(ctx).setSharedVal("auth", "seedauth3");
        // Logged in as seed user 3, the same tap publishes, and the screen finishes on success.
        publish.performClick();
        Wait.until(activity::isFinishing);
        assertEquals("发布成功 等待审核！", ShadowToast.getTextOfLatestToast());

        VideoListActivity listScreen = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        ListView list = listScreen.findViewById(R.id.video_list);
        Wait.until(() -> list.getAdapter().getCount() > 0);
        // Newest first, so row 0 is the post just made, with its text and user 3's nickname.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(text, text(row, R.id.video_info));
        assertEquals("钱塘客", text(row, R.id.id_nickname));

        // Fetches the list's first page as JSON to read the stored record's videourl and cover.
        JSONObject posted = new JSONObject(new String(Wait.get("https://api.localcircle.example/video/getlist?page=1"),
                StandardCharsets.UTF_8)).getJSONArray("result").getJSONObject(0);
        assertEquals(text, posted.getString("info"));
        // Both files may become readable only after the post, so the wait ends once both fetches
        // return data.
        Wait.until(() -> Wait.get(posted.optString("videourl")) != null && Wait.get(posted.optString("cover")) != null);
        assertArrayEquals(bytes, Wait.get(posted.getString("videourl")));
        byte[] cover = Wait.get(posted.getString("cover"));
        // FF D8 is the JPEG start-of-image marker, so the cover was stored as a JPEG.
        assertEquals((byte) 0xFF, cover[0]);
        assertEquals((byte) 0xD8, cover[1]);
    }
}
