/*
 * Static helpers shared by the section screen tests. They cover list screens inside
 * MyRefreshLayout: reading rows, pulling to refresh, scrolling to load the next page, and making
 * one server call fail first. For WebView pages they check the loaded URL and its login cookies,
 * retry after an error, and call the hz script bridge; other helpers write and pick pictures and
 * open popups. The helpers drive views with synthetic touch events and then idle or advance
 * Robolectric's main looper so posted work runs. Several keep a view's current size, so callers
 * lay the screen out first. A failure is queued with Wait.failNext before the action that sends
 * the request.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyRefreshLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

/** Helpers for the section screens' tests: lists, pull and load-more, pages, pictures. */
final class Sections {
    private Sections() {
    }

    /** Taps save and checks the toast it shows. */
    static void expect(View save, String toast) {
        save.performClick();
        // The toast is read right after the click, so this only suits checks the screen makes
        // before any request.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Logs in as seed user 1. */
    static void login(Context context) {
        // The same uid and auth pair the screens read back through AppTools; call it before
        // building a screen that needs a login.
        new AppTools(context).setSharedVal("uid", "1");
        new AppTools(context).setSharedVal("auth", "seedauth1");
    }

    static int count(ListView list) {
        // A list with no adapter yet counts as 0 rows, so waits can poll lists that have not
        // received data.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The text of the view id in row position of list. */
    static String text(ListView list, int position, int id) {
        // getView with a null convertView inflates a fresh row, so any position works, laid out or
        // not.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void click(ListView list, int position) {
        // performItemClick needs a row view; a fresh one from the adapter serves, and the position
        // doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Scrolls list to its top and drags its layout down, as a finger pulling to refresh. */
    static void pull(ListView list) {
        // The list's direct parent must be the MyRefreshLayout, or this cast throws.
        MyRefreshLayout layout = (MyRefreshLayout) list.getParent();
        // Selecting row 0 and laying out at once puts the first row at the top, so the layout sees
        // the list cannot scroll further up and takes the drag.
        list.setSelection(0);
        relayout(list);
        long t = SystemClock.uptimeMillis();
        // The gesture runs down the middle of the layout's width.
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        // Twenty moves of 40 pixels, 10 ms apart, carry the finger from y 5 to y 805; small steps
        // let the layout track the drag as it would a finger's.
        for (int i = 1; i <= 20; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 5 + i * 40, 0));
        }
        // The release at t + 220 and y 805 follows the last move, which reached y 805 at t + 200.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x, 805, 0));
        assertTrue(layout.isRefreshing());
        // The library calls its refresh listener from the end of the spinner's settle animation
        // (View.onAnimationEnd), which Robolectric's animation runner skips: call it as that end does.
        try {
            // mListener is a private field of SwipeRefreshLayout; if it is missing, the helper
            // throws IllegalStateException.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Scrolls list to its last row, which makes MyRefreshLayout ask for the next page. */
    static void toEnd(ListView list) {
        // Selecting index count minus 1 and laying out at once brings the last row into view,
        // which the refresh layout watches.
        list.setSelection(count(list) - 1);
        relayout(list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // past the load-more waits
    }

    /** Pulls list to refresh while the server answers path with body; the rows it then shows. */
    static int failedPull(ListView list, String path, String body) {
        // Queued first, so the refresh request this pull sends gets status 200 and the given body
        // in place of the real answer.
        Wait.failNext(path, 200, body);
        pull(list);
        // Refreshing ends once the screen has handled that answer, whatever it held.
        Wait.until(() -> !((MyRefreshLayout) list.getParent()).isRefreshing());
        return shown(list);
    }

    /**
     * Taps list's first row, which lays the list out and throws when its adapter changed untold,
     * then lets a frame pass; the rows it then shows.
     */
    static int shown(ListView list) {
        // Only the first laid-out child is tapped; with no children the tap is skipped and only
        // the looper runs.
        View row = list.getChildAt(0);
        if (row != null) {
            long t = SystemClock.uptimeMillis();
            float x = row.getLeft() + row.getWidth() / 2f;
            float y = row.getTop() + row.getHeight() / 2f;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        // 100 ms of main-looper time runs the layout and click work the tap posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Counts laid-out children, the rows on screen, not the adapter's count.
        return list.getChildCount();
    }

    /** Scrolls list to its end while the server fails path's next call, then until the next page shows. */
    static void failedLoadMore(ListView list, String path) {
        // The next call to path gets status 500 and an empty body; the first toEnd sends that
        // call.
        Wait.failNext(path, 500, "");
        toEnd(list);
        // Each poll scrolls to the end again so the screen asks for the page again; more than 10
        // rows means a page beyond a first page of 10 arrived.
        Wait.until(() -> {
            toEnd(list);
            return count(list) > 10;
        });
    }

    /** Measures and lays out view again at its size, at once, as a frame would. */
    static void relayout(View view) {
        // EXACTLY specs at the current width and height keep the size; a view never laid out stays
        // at 0 by 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        // Laying out at the same bounds makes a ListView place its children now rather than on the
        // next frame.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** Asserts the page web loaded is url, with the uid and auth cookies. */
    static void assertPage(WebView web, String url, String uid, String auth) {
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // CookieManager returns the URL's cookies as one string of name=value pairs, so both are
        // checked as substrings.
        String cookie = CookieManager.getInstance().getCookie(url);
        assertTrue(cookie, cookie.contains("uid=" + uid) && cookie.contains("auth=" + auth));
    }

    /**
     * Fails web's load, taps the error view's retry, and ends the reload without error, as the
     * WebView does; asserts the error view shows between and is gone after.
     */
    static void retryAfterError(WebView web) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        ViewGroup parent = (ViewGroup) web.getParent();
        // An error and then a finish is the order a WebView reports a failed load; the screen then
        // shows its error view beside the WebView, 2 children.
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", url);
        client.onPageFinished(web, url);
        assertEquals(2, parent.getChildCount());
        // The error view is child 0, ahead of the WebView; its retry button starts the reload.
        parent.getChildAt(0).findViewById(R.id.online_error_btn_retry).performClick();
        // A finish with no error before it ends the reload; the error view is then removed and the
        // WebView is the only child.
        client.onPageFinished(web, url);
        assertEquals(1, parent.getChildCount());
        assertEquals(web, parent.getChildAt(0));
    }

    /** Calls the page script bridge "hz" method name with arg, as the page's script does. */
    static void hz(WebView web, String name, String arg) throws Exception {
        // Finds the public method taking one String on the object registered as hz; reflection
        // errors reach the test as thrown.
        Object bridge = shadowOf(web).getJavascriptInterface("hz");
        java.lang.reflect.Method method = bridge.getClass().getMethod(name, String.class);
        method.setAccessible(true);
        method.invoke(bridge, arg);
    }

    /** Writes n pictures into the Pictures folder the album stand-in lists. */
    static void pictures(int n) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs returns false when the folder already exists, which is ignored.
        dir.mkdirs();
        for (int i = 0; i < n; i++) {
            // Each picture is a 20 by 20 solid blue bitmap saved as p0.png, p1.png and on; calling
            // again with the same n overwrites those files.
            Bitmap picture = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(new File(dir, "p" + i + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** Picks the first n pictures in the open album dialog. */
    static void pickPictures(int n) {
        // The album dialog must be the latest AlertDialog shown.
        AlertDialog album = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < n; i++) {
            // Clicks items 0 to n minus 1 in turn; the positive button then confirms the choice.
            shadowOf(album).clickOnItem(i);
        }
        album.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog can close after posted work, so the helper waits for it.
        Wait.until(() -> !album.isShowing());
    }

    static PopupWindow popup() {
        // The most recent PopupWindow shown anywhere in the app.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Opens the popup of label, whose list listId fills from the server, once it holds rows. */
    static ListView openLoadedPopup(View label, int listId) {
        // Each try taps the label to open the popup; when its list is still empty a second tap
        // lets the next try open it again and read the list afresh, and when it holds rows the
        // popup stays open.
        Wait.until(() -> {
            label.performClick();
            if (count(popup().getContentView().findViewById(listId)) > 0) {
                return true;
            }
            label.performClick();
            return false;
        });
        return popup().getContentView().findViewById(listId);
    }
}
