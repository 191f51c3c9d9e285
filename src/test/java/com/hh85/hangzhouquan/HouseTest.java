/*
 * Covers the rental section: HouseActivity's list with paging and refresh, its filter popups, the
 * listing page in ViewHouseActivity's WebView, and posting through AddHouseActivity. The posting
 * test steps through the form's checks in order, filling one field after each message, and passes
 * results from SelectAddressActivity and PeitaoActivity back with receiveResult. The listing's
 * result then reaches HouseActivity with request code 1 to reload the list, and the saved fields
 * are checked through newest against the server.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.hh85.hangzhouquan.activity.HouseActivity;
import com.hh85.hangzhouquan.activity.SelectAddressActivity;
import com.hh85.hangzhouquan.activity.house.AddHouseActivity;
import com.hh85.hangzhouquan.activity.house.PeitaoActivity;
import com.hh85.hangzhouquan.activity.house.ViewHouseActivity;
import com.hh85.hangzhouquan.tools.AppTools;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/**
 * All tests share the server's data and expect new listings first.
 */
@RunWith(RobolectricTestRunner.class)
public class HouseTest {
    /**
     * With no page parameter this gives the first page, newest first.
     */
    private static final String LIST = "https://api.cityapp.example/house/getlist";

    /**
     * The first result is the newest listing, which the posting test compares with what it just
     * saved.
     */
    private static JSONObject newest() throws Exception {
        return new JSONObject(new String(Wait.get(LIST), StandardCharsets.UTF_8)).getJSONArray("result").getJSONObject(0);
    }

    @Test
    public void listRefreshesLoadsMoreAndOpensListingPage() throws Exception {
        HouseActivity activity = Robolectric.buildActivity(HouseActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.house_list);
        Wait.until(() -> Sections.count(list) == 10);
        JSONObject first = newest();
        assertEquals(first.getString("info"), Sections.text(list, 0, R.id.id_info));
        // The price label joins price, a unit and the payment term in parentheses: price 2600
        // shows as 2600 then the unit text then the term.
        assertEquals(first.getString("price") + "元/月(" + first.getString("fukuan") + ")", Sections.text(list, 0, R.id.id_price));
        // Reaching the end adds a page, then a pull cuts the list back to 10.
        Sections.toEnd(list);
        Wait.until(() -> Sections.count(list) > 10);
        Sections.pull(list);
        Wait.until(() -> Sections.count(list) == 10);
        // A status 0 reply is expected to give 0, and a later pull brings the 10 rows back.
        assertEquals(0, Sections.failedPull(list, "/house/getlist", "{\"status\":0}"));
        Sections.pull(list);
        Wait.until(() -> Sections.count(list) == 10);

        // Logged in before the tap, so the page is expected to carry uid 1 and its auth.
        Sections.login(activity);
        Sections.click(list, 0);
        ViewHouseActivity page = Robolectric.buildActivity(ViewHouseActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.web);
        Sections.assertPage(web, "https://m.app.example/house/view?id=" + first.getString("id"), "1", "seedauth1");
        Sections.retryAfterError(web);
        // The page calls the app through hz: fav shows a toast and callMe opens the dialer with
        // the given number.
        Sections.hz(web, "fav", first.getString("id"));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        Sections.hz(web, "callMe", "13900000001");
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900000001", dial.getDataString());
    }

    /** Opens the label's popup, picks row position of its list, and checks the label shows it. */
    private static void pick(Activity activity, int label, int list, int position) {
        // The label both opens the popup and later shows the pick in its own color.
        TextView text = activity.findViewById(label);
        text.performClick();
        ListView rows = Sections.popup().getContentView().findViewById(list);
        String name = Sections.text(rows, position, R.id.cate_name);
        Sections.click(rows, position);
        assertEquals(name, text.getText().toString());
        assertEquals(0xFFFBD415, text.getCurrentTextColor());
        assertFalse(Sections.popup().isShowing());
    }

    @Test
    public void filterPopupsLabelTheirPick() {
        HouseActivity activity = Robolectric.buildActivity(HouseActivity.class).setup().get();
        TextView district = activity.findViewById(R.id.id_city);
        // The districts come from /index/getDistrict.
        assertEquals(6, Sections.count(Sections.openLoadedPopup(district, R.id.diqulist)));
        // The close button dismisses the popup without picking.
        Sections.popup().getContentView().findViewById(R.id.close_window).performClick();
        assertFalse(Sections.popup().isShowing());
        pick(activity, R.id.id_city, R.id.diqulist, 2);
        assertEquals("西湖区", district.getText().toString());
        pick(activity, R.id.select_price, R.id.pricelist, 5);
        assertEquals("5000元以上", label(activity, R.id.select_price));
        pick(activity, R.id.select_order, R.id.orderlist, 2);
        // The decoration popup reuses the pricelist list id.
        pick(activity, R.id.select_zhuangxiu, R.id.pricelist, 3);
        assertEquals("高档装修", label(activity, R.id.select_zhuangxiu));
    }

    private static String label(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the picker label and picks the action sheet's other button index. */
    private static void sheet(Activity activity, int id, int index) {
        // Index counts the action sheet's items from 0.
        activity.findViewById(id).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    @Test
    public void postingARentalChecksInOrderUploadsPhotosAndLists() throws Exception {
        Sections.pictures(7);
        HouseActivity houses = Robolectric.buildActivity(HouseActivity.class).setup().get();
        houses.findViewById(R.id.header_right_text).performClick();
        // Logged out, the post button opens LoginActivity instead of the form.
        assertEquals(LoginActivity.class.getName(), shadowOf(houses).getNextStartedActivity().getComponent().getClassName());
        Sections.login(houses);
        houses.findViewById(R.id.header_right_text).performClick();
        ShadowActivity.IntentForResult started = shadowOf(houses).getNextStartedActivityForResult();
        // Request code 1 is the one whose result later makes HouseActivity reload.
        assertEquals(1, started.requestCode);
        AddHouseActivity form = Robolectric.buildActivity(AddHouseActivity.class, started.intent).setup().get();
        View save = form.findViewById(R.id.header_right_text);
        String info = "测试房源" + System.nanoTime();

        // Each expect taps save and checks the message for the first missing field; the order is
        // info of at least five characters, photos, contact, phone, area, rent, address, payment,
        // decoration.
        Sections.expect(save, "房源介绍不少于5个字符");
        Sections.type(form, R.id.id_info, info);
        Sections.expect(save, "请选择房源图片");
        GridView photos = form.findViewById(R.id.photo_list);
        photos.performItemClick(null, 0, 0);
        Sections.pickPictures(7);
        // Seven picks give the grid 7 cells; tapping cell 0 again is then refused with a limit
        // toast.
        Wait.until(() -> photos.getAdapter().getCount() == 7);
        photos.performItemClick(null, 0, 0);
        assertEquals("图片数6张已满", ShadowToast.getTextOfLatestToast());
        Sections.expect(save, "请输入联系人");
        Sections.type(form, R.id.id_name, "王先生");
        Sections.expect(save, "请输入联系电话");
        Sections.type(form, R.id.id_phone, "13912345678");
        Sections.expect(save, "请输入房源面积");
        Sections.type(form, R.id.id_mianji, "60");
        Sections.expect(save, "请输入月租金");
        Sections.type(form, R.id.id_price, "2600");
        Sections.expect(save, "请选择房源地址");

        form.findViewById(R.id.select_address).performClick();
        ShadowActivity.IntentForResult address = shadowOf(form).getNextStartedActivityForResult();
        SelectAddressActivity picker = Robolectric.buildActivity(SelectAddressActivity.class, address.intent).setup().get();
        Sections.type(picker, R.id.id_title, "文三小区");
        Sections.type(picker, R.id.id_street, "文三路1号");
        picker.findViewById(R.id.header_right_text).performClick();
        // The picker's result intent goes back to the form, which shows the title it chose.
        shadowOf(form).receiveResult(address.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("文三小区", label(form, R.id.select_address));
        Sections.expect(save, "请选择付款方式");
        sheet(form, R.id.select_fukuan, 2);
        assertEquals("付三押一", label(form, R.id.select_fukuan));
        Sections.expect(save, "请选择装修");
        sheet(form, R.id.select_zhuangxiu, 1);
        assertEquals("普通装修", label(form, R.id.select_zhuangxiu));

        form.findViewById(R.id.select_peitao).performClick();
        ShadowActivity.IntentForResult peitao = shadowOf(form).getNextStartedActivityForResult();
        // Amenities use request code 2.
        assertEquals(2, peitao.requestCode);
        PeitaoActivity amenities = Robolectric.buildActivity(PeitaoActivity.class, peitao.intent).setup().get();
        // Saving with nothing chosen is refused with a prompt.
        Sections.expect(amenities.findViewById(R.id.header_right_text), "选择配套设施");
        GridView grid = amenities.findViewById(R.id.grid_list);
        Wait.until(() -> grid.getChildCount() == 8);
        // Taps cells 1, 0, 5 and 0: cell 0 is toggled twice and ends unselected, leaving 1 and 5
        // chosen.
        for (int position : new int[] {1, 0, 5, 0}) {
            grid.performItemClick(grid.getChildAt(position), position, position);
        }
        TextView bed = grid.getChildAt(0).findViewById(R.id.peitao);
        TextView aircon = grid.getChildAt(1).findViewById(R.id.peitao);
        // Unselected and selected cells differ only by background color.
        assertEquals(0xFFEFEFEF, ((ColorDrawable) bed.getBackground()).getColor());
        assertEquals(0xFF1E88E5, ((ColorDrawable) aircon.getBackground()).getColor());
        // Reusing cell 0's view for position 7 must rebind its name, not keep cell 0's.
        View recycled = grid.getAdapter().getView(7, grid.getChildAt(0), grid);
        assertEquals("微波炉", ((TextView) recycled.findViewById(R.id.peitao)).getText().toString());
        amenities.findViewById(R.id.header_right_text).performClick();
        // The chosen names are joined by commas in grid order.
        assertEquals("空调,热水器", shadowOf(amenities).getResultIntent().getStringExtra("peitao"));
        shadowOf(form).receiveResult(peitao.intent, Activity.RESULT_OK, shadowOf(amenities).getResultIntent());

        // 朝向 and 户型 stay unpicked. A wrong auth gets the server's message.
        new AppTools(form).setSharedVal("auth", "wrong");
        save.performClick();
        Wait.until(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        Sections.login(form);
        save.performClick();
        Wait.until(form::isFinishing);
        assertEquals("发布成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        JSONObject house = newest();
        assertEquals(info, house.getString("info"));
        ListView list = houses.findViewById(R.id.house_list);
        // Feeding RESULT_OK back for request 1 makes the list reload with the new listing first.
        shadowOf(houses).receiveResult(started.intent, Activity.RESULT_OK, null);
        Wait.until(() -> Sections.count(list) == 10 && info.equals(Sections.text(list, 0, R.id.id_info)));
        // Unpicked fields are stored as empty strings.
        assertEquals("", house.getString("chaoxiang"));
        assertEquals("", house.getString("huxing"));
        assertEquals("空调,热水器", house.getString("peitao"));
        String cover = house.getString("cover");
        assertTrue(cover, cover.startsWith("https://hzquan.oss-cn-hangzhou.aliyuncs.com/Data/house/"));
        // The uploaded cover must be fetchable at its URL.
        Wait.until(() -> Wait.get(cover) != null);
    }
}
