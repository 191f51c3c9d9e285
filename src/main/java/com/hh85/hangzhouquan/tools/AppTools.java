/*
 * Bundles small helpers that need a Context: values kept in one private preferences file, a login
 * check built on them, a single progress dialog, WebView cookies, the dialler, toasts, scaled
 * image loading and the version name. The preference helpers all go through prefs(), so every key
 * lives in the same file. showProgress and hideProgress share mProgress, which holds at most one
 * dialog at a time.
 */
package com.hh85.hangzhouquan.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.util.List;

/*
 * 常用工具：本地保存的值、登录状态、进度框、Cookie、拨号、提示、图片
 */
public class AppTools {
    private static final String PREFS = "hangzhouquan";
    /** Longest side of a picture that getimage hands back. */
    private static final int MAX_SIDE = 1280;
    private Context mContext;
    private ProgressDialog mProgress;

    public AppTools(Context context) {
        mContext = context;
    }

    /** The stored value, or "" when nothing is stored under key. */
    public String getSharedVal(String key) {
        return prefs().getString(key, "");
    }

    public void setSharedVal(String key, String val) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following getSharedVal already sees the new value.
        prefs().edit().putString(key, val).apply();
    }

    /** Logged in when login or registration stored both uid and auth. */
    public boolean checkLogin() {
        return !getSharedVal("uid").isEmpty() && !getSharedVal("auth").isEmpty();
    }

    public void showProgress(String title, String message) {
        // Dismissing any earlier dialog first keeps only one dialog on screen and referenced by
        // mProgress.
        hideProgress();
        mProgress = ProgressDialog.show(mContext, title, message);
    }

    public void hideProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
        mProgress = null;
    }

    /** Sets each "name=value" cookie for url, so the page sees the user. */
    public void syncCookieToWebView(Context context, String url, List<String> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (String cookie : cookies) {
            cookieManager.setCookie(url, cookie);
        }
        // flush writes the cookies just set to persistent storage straight away.
        cookieManager.flush();
    }

    /** Opens the dialler with phone filled in. */
    public void callPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        // This flag lets the dialler start even when mContext is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void showTost(String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }

    /** Reads the picture at path, scaled down by a power of two until its longest side fits MAX_SIDE. */
    public Bitmap getimage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the picture's size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample until the longest side fits. For a 4000x3000 picture the longest side
        // goes 4000, then 2000, then 1000, so sample is 4 and the result is about 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /** The app's version name, "" when it can't be read. */
    public String getVersion() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
