/*
 * Checks the second-hand goods screens: the list OldActivity and the publishing form
 * AddOldActivity with its category, address and price pickers. The list test compares the first
 * row with the server's own first result rather than with fixed text. The publishing test presses
 * save after each step, so the form's checks are shown to run in a fixed order: info, photo,
 * category, address, price, phone. Each picker result is handed back with receiveResult, because
 * Robolectric records startActivityForResult without running it, and the final result sent to the
 * list makes it reload so the new item can be found at the top.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.hh85.hangzhouquan.activity.SelectAddressActivity;
import com.hh85.hangzhouquan.activity.old.AddOldActivity;
import com.hh85.hangzhouquan.activity.old.OldActivity;
import com.hh85.hangzhouquan.activity.old.SelectOldCateActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class OldTest {

    private static OldActivity open() {
        // The empty Intent starts the screen without extras.
        OldActivity activity = Robolectric.buildActivity(OldActivity.class, new Intent()).setup().get();
        Wait.until(() -> Sections.count(activity.findViewById(R.id.old_list)) == 10);
        return activity;
    }

    @Test
    public void itemsListLoadsMoreAndRefreshes() throws Exception {
        ListView list = open().findViewById(R.id.old_list);
        // The expected values come straight from the server, so the row check follows whatever
        // data it currently holds.
        JSONObject first = new JSONObject(new String(Wait.get("https://api.appserver.example/old/getlist"),
                StandardCharsets.UTF_8)).getJSONArray("result").getJSONObject(0);
        assertEquals(first.getString("info"), Sections.text(list, 0, R.id.id_info));
        assertEquals(first.getString("price"), Sections.text(list, 0, R.id.id_price));
        Sections.toEnd(list);
        // More than 10 rows after scrolling to the end means a second page was appended.
        Wait.until(() -> Sections.count(list) > 10);
        Sections.pull(list);
        Wait.until(() -> Sections.count(list) == 10);
    }

    @Test
    public void publishingChecksInOrderThenTheListReloads() throws Exception {
        Sections.pictures(1);
        OldActivity activity = open();
        activity.findViewById(R.id.header_right_text).performClick();
        // Without login the publish button opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Sections.login(activity);
        activity.findViewById(R.id.header_right_text).performClick();
        // Started for a result, which is later delivered back so the list reloads.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        AddOldActivity form = Robolectric.buildActivity(AddOldActivity.class, started.intent).setup().get();
        View save = form.findViewById(R.id.header_right_text);
        String info = "测试二手" + System.nanoTime();

        // Each expect gets the save button and the prompt that must appear; the next field is
        // filled only after its prompt shows, which fixes the order of the checks.
        Sections.expect(save, "请输入商品介绍");
        Sections.type(form, R.id.id_info, info);
        Sections.expect(save, "添加商品图片");
        GridView photos = form.findViewById(R.id.photo_list);
        // Grid position 0 is the add tile.
        photos.performItemClick(null, 0, 0);
        Sections.pickPictures(1);
        // One picked photo plus the add tile makes 2 grid items.
        assertEquals(2, photos.getAdapter().getCount());
        Sections.expect(save, "选择商品分类");
        form.findViewById(R.id.select_cate).performClick();
        ShadowActivity.IntentForResult cate = shadowOf(form).getNextStartedActivityForResult();
        SelectOldCateActivity cates = Robolectric.buildActivity(SelectOldCateActivity.class, cate.intent).setup().get();
        ListView cateList = cates.findViewById(R.id.cate_list);
        Wait.until(() -> Sections.count(cateList) == 4);
        Sections.click(cateList, 1);
        // Category row 1 returns id "2", which the form labels "家具家电".
        assertEquals("2", shadowOf(cates).getResultIntent().getStringExtra("id"));
        shadowOf(form).receiveResult(cate.intent, Activity.RESULT_OK, shadowOf(cates).getResultIntent());
        assertEquals("家具家电", ((TextView) form.findViewById(R.id.select_cate)).getText().toString());

        Sections.expect(save, "选择商品所在地");
        form.findViewById(R.id.select_address).performClick();
        ShadowActivity.IntentForResult address = shadowOf(form).getNextStartedActivityForResult();
        SelectAddressActivity picker = Robolectric.buildActivity(SelectAddressActivity.class, address.intent).setup().get();
        // The district spinner fills asynchronously and is waited on until it holds its 6 entries.
        Wait.until(() -> ((Spinner) picker.findViewById(R.id.id_district)).getCount() == 6);
        Sections.type(picker, R.id.id_title, "湖滨小区");
        picker.findViewById(R.id.header_right_text).performClick();
        // The district is left at its first entry, which is why the list later shows "上城区" for
        // this item.
        shadowOf(form).receiveResult(address.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Sections.expect(save, "选择商品出售价格");
        form.findViewById(R.id.select_price).performClick();
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the price dialog with an empty box sets no price, so the price prompt is
        // still next.
        empty.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> !empty.isShowing());
        Sections.expect(save, "选择商品出售价格");
        form.findViewById(R.id.select_price).performClick();
        // The dialog's custom view is the EditText that takes the price.
        AlertDialog price = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(price).getView()).setText("120");
        price.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(() -> ((TextView) form.findViewById(R.id.select_price)).getText().toString().equals("120"));
        Sections.expect(save, "请输入联系电话");
        Sections.type(form, R.id.id_phone, "13600009999");
        save.performClick();
        // Success appears as a dialog, not a toast; confirming it finishes the form with
        // RESULT_OK.
        Wait.until(() -> "发布话题成功！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Wait.until(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        ListView list = activity.findViewById(R.id.old_list);
        // Delivering RESULT_OK to the list, with no data, makes it reload; the wait covers that
        // reload.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        Wait.until(() -> Sections.text(list, 0, R.id.id_info).equals(info));
        assertEquals("120", Sections.text(list, 0, R.id.id_price));
        // "上城区" is the default district that was left untouched in the address picker.
        assertEquals("上城区", Sections.text(list, 0, R.id.id_city));
    }
}
