/*
 * Checks posting: AddForumActivity posts into a given circle, PublishActivity adds category,
 * address, circle and photo pickers, and the address and circle pickers are also tested alone.
 * pictures() writes images into the public Pictures folder and pick() chooses them through the
 * album dialog opened by grid position 0, the add tile. login() writes uid and auth into the app's
 * shared values, success() waits for the publish dialog, and post() reads the created post back
 * from the server, so each test checks what was actually stored. Photos are checked by fetching
 * their URLs: the tests treat a non-null fetch as a finished upload and null as a deleted file.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.hh85.hangzhouquan.activity.SelectAddressActivity;
import com.hh85.hangzhouquan.activity.affection.AffectionActivity;
import com.hh85.hangzhouquan.activity.forum.AddForumActivity;
import com.hh85.hangzhouquan.activity.forum.ForumListActivity;
import com.hh85.hangzhouquan.activity.quan.SelectQuanActivity;
import com.hh85.hangzhouquan.tools.AppTools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Posting: in a circle (AddForumActivity) and from PublishActivity with its address and circle pickers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishForumTest {

    /** Puts count pictures p0.png… into the device's Pictures folder, which the picker lists. */
    private static void pictures(int count) throws Exception {
        // The result of mkdirs is not checked, so the folder may already exist from an earlier
        // call.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        for (int i = 0; i < count; i++) {
            Bitmap picture = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
            // Each picture is black with green set to i * 40; i = 2 gives 80 << 8 = 0x5000 and the
            // colour 0xFF005000, so every file has different bytes.
            picture.eraseColor(0xFF000000 | (i * 40 << 8));
            try (FileOutputStream out = new FileOutputStream(new File(dir, "p" + i + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** Taps the add tile and picks picture i in the picker; picks are moments apart, as a user's are. */
    private static void pick(GridView grid, int i) throws InterruptedException {
        grid.performItemClick(null, 0, 0);
        AlertDialog album = ShadowAlertDialog.getLatestAlertDialog();
        // clickOnItem marks item i of the dialog's list, and the positive button then confirms the
        // choice.
        shadowOf(album).clickOnItem(i);
        album.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the confirm button posted, so the grid already has
        // the new tile when pick returns.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(5);
    }

    private static void text(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String toast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the dialog that tells the post was published. */
    static AlertDialog success() {
        // String.valueOf turns a missing message into the text "null", so a dialog without a
        // message does not end the wait with an exception.
        Wait.until(() -> "发布话题成功！".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void login() {
        // "1" and "seedauth1" are the uid and auth that the page checks in other tests expect;
        // each call builds its own AppTools on the application.
        new AppTools(RuntimeEnvironment.getApplication()).setSharedVal("uid", "1");
        new AppTools(RuntimeEnvironment.getApplication()).setSharedVal("auth", "seedauth1");
    }

    /** The newest post whose info is info, from the first page of the list of cid. */
    static JSONObject post(String cid, String info) throws Exception {
        // Only the first page of the list is searched, scanning in list order and returning the
        // first match.
        JSONArray rows = ForumListTest.server("/forum/getlist?cid=" + cid);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("info").equals(info)) {
                return rows.getJSONObject(i);
            }
        }
        // A post missing from that page fails the test rather than returning null.
        throw new AssertionError("no post " + info);
    }

    @Test
    public void circlePostChecksFieldsUploadsUpToSixPhotosAndReturnsOk() throws Exception {
        login();
        pictures(6);
        // qid "2" names the circle that the stored post later reports as "周末去哪儿".
        AddForumActivity activity = Robolectric.buildActivity(AddForumActivity.class,
                new Intent().putExtra("qid", "2")).setup().get();
        TextView save = activity.findViewById(R.id.header_right_text);
        save.performClick();
        // With nothing filled in, the title is checked first.
        assertEquals("请输入圈子名称", toast());
        text(activity, R.id.quan_title, "游记");
        text(activity, R.id.quan_info, "太短了");
        save.performClick();
        // A title with the short intro "太短了" is still refused with the intro prompt, so the intro
        // has a minimum length.
        assertEquals("请输入圈子介绍", toast());

        GridView grid = activity.findViewById(R.id.photo_list);
        for (int i = 0; i < 6; i++) {
            pick(grid, i);
        }
        // Six photos plus the add tile give 7 grid items.
        assertEquals(7, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        // Another tap on the add tile only shows the full toast.
        assertEquals("图片数6张已满", toast());
        // ossPhotoData is read by reflection to get the storage key of each uploaded photo, in
        // picking order.
        Field keys = AddForumActivity.class.getDeclaredField("ossPhotoData");
        keys.setAccessible(true);
        // Key index 2 is the third photo, which sits at grid position 3 because the add tile takes
        // position 0.
        String removed = "https://hzquan.oss-cn-hangzhou.aliyuncs.com/" + ((List<?>) keys.get(activity)).get(2);
        // Waiting until the URL can be fetched ensures the upload has finished before the photo is
        // removed.
        Wait.until(() -> Wait.get(removed) != null);
        grid.performItemClick(null, 3, 3);
        AlertDialog remove = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否移除图片", shadowOf(remove).getMessage().toString());
        remove.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Removal brings the grid back to 6 items: five photos plus the add tile.
        assertEquals(6, grid.getAdapter().getCount());
        // The file must also disappear from storage, not only from the grid.
        Wait.until(() -> Wait.get(removed) == null);

        String info = "西湖边走了一圈 " + System.nanoTime();
        // The longer text passes the intro check, and nanoTime makes it unique so post() finds
        // this run's post.
        text(activity, R.id.quan_info, info);
        save.performClick();
        AlertDialog done = success();
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Confirming the success dialog finishes the form with RESULT_OK for its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        JSONObject post = post("", info);
        assertEquals("游记", post.getString("title"));
        assertEquals("周末去哪儿", post.getString("quan"));
        // Five pictures are stored: six picked minus the one removed.
        assertEquals(5, post.getInt("pic"));
        JSONArray photos = post.getJSONArray("photo");
        for (int i = 0; i < photos.length(); i++) {
            String url = photos.getJSONObject(i).getString("photo");
            // Every stored URL must be in the forum photo folder, none may be the removed one, and
            // each must be fetchable.
            assertTrue(url, url.startsWith("https://hzquan.oss-cn-hangzhou.aliyuncs.com/Data/forum/") && !url.equals(removed));
            Wait.until(() -> Wait.get(url) != null);
        }
    }

    @Test
    public void postButtonsOfCategoryAndEmotionListsOpenLoginThenThePostForm() {
        // Both screens are built before login, so the login check happens when the button is
        // tapped, not when the screen opens.
        Activity[] screens = {
                Robolectric.buildActivity(ForumListActivity.class, new Intent().putExtra("id", "1")).setup().get(),
                Robolectric.buildActivity(AffectionActivity.class).setup().get()};
        for (Activity screen : screens) {
            screen.findViewById(R.id.header_right_text).performClick();
            assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        login();
        for (Activity screen : screens) {
            screen.findViewById(R.id.header_right_text).performClick();
            // After login() the same buttons open PublishActivity instead.
            assertEquals(PublishActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void publishTakesCategoryAddressCircleAndPhotoAndARetrySendsEachKeyOnce() throws Exception {
        new AppTools(RuntimeEnvironment.getApplication()).setSharedVal("uid", "1");
        // A stale auth makes the first save fail with the login prompt, so the test can retry and
        // check what the retry sends.
        new AppTools(RuntimeEnvironment.getApplication()).setSharedVal("auth", "stale");
        pictures(1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.25);
        // The coordinates are the GPS provider's last known location, which the address picker
        // returns as "30.25" and "120.15".
        here.setLongitude(120.15);
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        PublishActivity activity = Robolectric.buildActivity(PublishActivity.class).setup().get();
        Spinner cates = activity.findViewById(R.id.id_spinner);
        Wait.until(() -> cates.getAdapter().getCount() == 4);
        // Spinner position 3 is category cid 4, the list post() reads at the end.
        cates.setSelection(3);

        activity.findViewById(R.id.id_address).performClick();
        Intent toAddress = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SelectAddressActivity.class.getName(), toAddress.getComponent().getClassName());
        SelectAddressActivity address = Robolectric.buildActivity(SelectAddressActivity.class, toAddress).setup().get();
        Spinner districts = address.findViewById(R.id.id_district);
        Wait.until(() -> districts.getAdapter().getCount() == 6);
        // District position 2 is "西湖区", as the joined result below shows.
        districts.setSelection(2);
        text(address, R.id.id_title, "断桥");
        text(address, R.id.id_street, "北山街");
        address.findViewById(R.id.header_right_text).performClick();
        Intent place = shadowOf(address).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(address).getResultCode());
        // The six extras are joined with commas so one assertion checks them all in a fixed order.
        assertEquals("30.25,120.15,杭州市,西湖区,断桥,北山街", place.getStringExtra("lat") + "," + place.getStringExtra("lng") + ","
                + place.getStringExtra("city") + "," + place.getStringExtra("district") + ","
                + place.getStringExtra("title") + "," + place.getStringExtra("address"));
        shadowOf(activity).receiveResult(toAddress, Activity.RESULT_OK, place);
        // The form shows only the place title, not the street.
        assertEquals("断桥", ((TextView) activity.findViewById(R.id.id_address)).getText().toString());

        activity.findViewById(R.id.id_quan).performClick();
        Intent toQuan = shadowOf(activity).getNextStartedActivityForResult().intent;
        SelectQuanActivity quan = Robolectric.buildActivity(SelectQuanActivity.class, toQuan).setup().get();
        ListView circles = quan.findViewById(R.id.quanlist);
        // The circle categories must be loaded before row 0, the followed circles, is tapped.
        Wait.until(() -> ((ListView) quan.findViewById(R.id.quancate)).getAdapter().getCount() == 4);
        ((ListView) quan.findViewById(R.id.quancate)).performItemClick(null, 0, 0);
        Wait.until(() -> circles.getAdapter().getCount() > 0);
        // The first followed circle of user 1 is "杭帮菜", which the form shows once the result is
        // delivered.
        circles.performItemClick(null, 0, 0);
        shadowOf(activity).receiveResult(toQuan, Activity.RESULT_OK, shadowOf(quan).getResultIntent());
        assertEquals("杭帮菜", ((TextView) activity.findViewById(R.id.id_quan)).getText().toString());

        pick(activity.findViewById(R.id.photo_list), 0);
        String info = "断桥边的晚霞真美 " + System.nanoTime();
        text(activity, R.id.id_info, info);
        activity.findViewById(R.id.header_right_text).performClick();
        // The stale auth is refused with the login prompt toast.
        Wait.until(() -> "请先登录".equals(toast()));
        new AppTools(activity).setSharedVal("auth", "seedauth1");
        // Retried with a valid auth; pic being 1 below shows the photo key was not sent twice.
        activity.findViewById(R.id.header_right_text).performClick();
        success().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        JSONObject post = post("4", info);
        assertEquals("杭帮菜", post.getString("quan"));
        // One photo picked and one stored, so the retry did not duplicate it.
        assertEquals(1, post.getInt("pic"));
        String url = post.getJSONArray("photo").getJSONObject(0).getString("photo");
        Wait.until(() -> Wait.get(url) != null);
    }

    @Test
    public void addressWithoutAKnownLocationGivesEmptyCoordinates() {
        // No last known location is set here, so the picker has no coordinates to return.
        SelectAddressActivity address = Robolectric.buildActivity(SelectAddressActivity.class).setup().get();
        Wait.until(() -> ((Spinner) address.findViewById(R.id.id_district)).getAdapter().getCount() == 6);
        address.findViewById(R.id.header_right_text).performClick();
        Intent place = shadowOf(address).getResultIntent();
        // Left untouched, the picker returns empty lat and lng, city "杭州市", the first district
        // "上城区", and an empty title and street.
        assertEquals(",,杭州市,上城区,,", place.getStringExtra("lat") + "," + place.getStringExtra("lng") + ","
                + place.getStringExtra("city") + "," + place.getStringExtra("district") + ","
                + place.getStringExtra("title") + "," + place.getStringExtra("address"));
    }

    @Test
    public void circlePickerListsFollowFirstFiltersByCategoryAndReturnsTheCircle() throws Exception {
        login();
        SelectQuanActivity quan = Robolectric.buildActivity(SelectQuanActivity.class).setup().get();
        ListView cates = quan.findViewById(R.id.quancate);
        ListView circles = quan.findViewById(R.id.quanlist);
        Wait.until(() -> cates.getAdapter().getCount() == 4 && circles.getAdapter().getCount() > 0);
        // Row 0 is the followed-circles entry ahead of the real categories; row 2 is "旅游".
        assertEquals("我关注的", ((TextView) cates.getAdapter().getView(0, null, cates)).getText().toString());
        assertEquals("旅游", ((TextView) cates.getAdapter().getView(2, null, cates)).getText().toString());
        cates.performItemClick(null, 1, 1); // then 旅游 at once, while 美食's circles are on their way
        cates.performItemClick(null, 2, 2);
        Wait.until(() -> circles.getAdapter().getCount() > 0);
        // Sleeping 500 ms and idling gives a late answer for the first category time to arrive;
        // the list must still hold the second category's circles afterwards.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // Category row 2 maps to cid 2, whose server list is the expected content.
        JSONArray expected = new JSONObject(new String(Wait.get("https://api.circles.example/quan/getlist?cid=2"),
                StandardCharsets.UTF_8)).getJSONArray("result");
        assertEquals(expected.length(), circles.getAdapter().getCount());
        TextView title = circles.getAdapter().getView(0, null, circles).findViewById(R.id.quan_name);
        assertEquals(expected.getJSONObject(0).getString("title"), title.getText().toString());
        // Picking a circle finishes the picker at once with RESULT_OK and returns its id and
        // title.
        circles.performItemClick(null, 0, 0);
        assertTrue(quan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(quan).getResultCode());
        assertEquals(expected.getJSONObject(0).getString("id"), shadowOf(quan).getResultIntent().getStringExtra("id"));
        assertEquals(title.getText().toString(), shadowOf(quan).getResultIntent().getStringExtra("title"));
    }
}
