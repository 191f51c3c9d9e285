/*
 * Robolectric tests of login, registration and the agreement page, driven through LoginActivity
 * against a server with seeded data, where a known phone and password belong to uid 1. Wait.until
 * holds a test until a condition becomes true. Wait.get fetches bytes from the server directly, so
 * a test can check what the app actually sent. Stored uid and auth are read back through AppTools
 * to prove that a login or registration took effect.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.hh85.hangzhouquan.tools.AppTools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private LoginActivity open() {
        // setup() runs the activity through create, start and resume, so its views are ready to be
        // clicked.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void fill(LoginActivity activity, String phone, String password) {
        ((EditText) activity.findViewById(R.id.id_username)).setText(phone);
        ((EditText) activity.findViewById(R.id.id_password)).setText(password);
        // The id_tongyi box has to be ticked, so every submit clicks it first.
        activity.findViewById(R.id.id_tongyi).performClick();
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void loginStoresUidAndAuthAndCloses() {
        LoginActivity activity = open();
        fill(activity, "13800000001", "123456");
        // The activity finishes on success, so the stored values are read only after the answer
        // has been handled.
        Wait.until(activity::isFinishing);
        AppTools tools = new AppTools(activity);
        assertEquals("1", tools.getSharedVal("uid"));
        assertEquals("seedauth1", tools.getSharedVal("auth"));
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity activity = open();
        fill(activity, "13800000001", "654321");
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shortPhoneIsRefusedWithoutRequest() {
        LoginActivity activity = open();
        // Only ten digits, so the phone check refuses the number locally.
        fill(activity, "1380000000", "123456");
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
        // No dialog has been shown, so the refusal happened before any step that opens one.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /**
     * NATIVE graphics mode makes bitmap pixels and PNG encoding real, so the picture written below
     * is a genuine image file.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registerUploadsAvatarAndStoresUser() throws Exception {
        // A 40 by 40 PNG is put into the public pictures folder so the picker has a file to list.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "me.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LoginActivity activity = open();
        activity.findViewById(R.id.tab_reg).performClick();
        ImageView avatar = activity.findViewById(R.id.id_avatar);
        avatar.performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The album list appears as an AlertDialog; its first item is picked and then confirmed.
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog album = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(album).clickOnItem(0);
        album.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The avatar holds the chosen picture once its bitmap is 40 px wide, the width written
        // above.
        Wait.until(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 40);

        // A fresh number on each run: the last eight digits of the clock, zero-padded after 139;
        // e.g. 1700000012345 ms gives 13900012345.
        String phone = String.format("139%08d", System.currentTimeMillis() % 100000000L);
        activity.findViewById(R.id.nan).performClick();
        regField(activity, phone, "abcdef");
        Wait.until(activity::isFinishing);
        AppTools tools = new AppTools(activity);
        String uid = tools.getSharedVal("uid");
        // An empty auth would mean no session was stored.
        assertFalse(tools.getSharedVal("auth").isEmpty());

        // The new user is looked up in the server's user list by the stored uid, to read the
        // avatar path saved for it.
        JSONArray users = new JSONObject(new String(Wait.get("https://api.app.example/user/newUserList"),
                StandardCharsets.UTF_8)).getJSONArray("result");
        String url = null;
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("uid").equals(uid)) {
                url = users.getJSONObject(i).getString("avatar");
            }
        }
        // The saved avatar path has to lie under the avatar data folder.
        assertTrue(url, url.contains("/Data/avatar/"));
        final String avatarUrl = url;
        // The uploaded file may not be served at once, so the test waits until it can be fetched.
        Wait.until(() -> Wait.get(avatarUrl) != null);
        byte[] bytes = Wait.get(avatarUrl);
        // The stored file's first two bytes must match a fixed signature.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
    }

    private void regField(LoginActivity activity, String phone, String password) {
        // The login and register forms share field ids, so lookups are scoped to the register
        // button's parent to reach the register fields.
        View form = (View) activity.findViewById(R.id.btn_reg).getParent();
        ((EditText) form.findViewById(R.id.id_username)).setText(phone);
        ((EditText) form.findViewById(R.id.id_password)).setText(password);
        form.findViewById(R.id.id_tongyi).performClick();
        form.findViewById(R.id.btn_reg).performClick();
    }

    @Test
    public void leavingWhileRegisteringDropsTheAnswer() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        activity.findViewById(R.id.tab_reg).performClick();
        activity.findViewById(R.id.nv).performClick();
        // nanoTime gives another fresh number, so this registration never hits an existing
        // account.
        regField(activity, String.format("136%08d", System.nanoTime() % 100000000L), "abcdef");
        // The activity is destroyed right after submit, before the answer can arrive.
        controller.pause().stop().destroy();
        // The half-second sleep lets the server reply, and idling the main looper then runs any
        // callback that reply posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // uid is still empty, so the late answer stored nothing.
        assertEquals("", new AppTools(RuntimeEnvironment.getApplication()).getSharedVal("uid"));
    }

    @Test
    public void registeringATakenPhoneShowsServerMessage() {
        LoginActivity activity = open();
        activity.findViewById(R.id.tab_reg).performClick();
        activity.findViewById(R.id.nv).performClick();
        // This seeded phone is already taken, so the server's refusal text shows as a toast.
        regField(activity, "13800000001", "abcdef");
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("该手机号已注册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreementLinkOpensWebPageWithCookiesAndTitle() {
        LoginActivity activity = open();
        // Login values are stored first so the web page can receive them as cookies.
        new AppTools(activity).setSharedVal("uid", "7");
        new AppTools(activity).setSharedVal("auth", "tok");
        activity.findViewById(R.id.id_xieyi).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // WebActivity has to load exactly the url extra that the link passed.
        String url = intent.getStringExtra("url");
        WebView webView = web.findViewById(R.id.web);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        String cookie = CookieManager.getInstance().getCookie(url);
        assertTrue(cookie, cookie.contains("auth=tok") && cookie.contains("uid=7"));
        // The page title reported by the chrome client becomes the header text.
        shadowOf(webView).getWebChromeClient().onReceivedTitle(webView, "用户协议");
        assertEquals("用户协议", ((TextView) web.findViewById(R.id.header_title)).getText().toString());
    }
}
