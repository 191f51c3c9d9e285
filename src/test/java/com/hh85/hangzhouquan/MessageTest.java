/*
 * Builds ChatActivity and ViewMessageActivity and checks that each window holds a view whose text
 * contains its title.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.hh85.hangzhouquan.activity.ChatActivity;
import com.hh85.hangzhouquan.activity.ViewMessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The chat and message screens, which only show their layouts. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    private static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case,
        // anywhere under the decor view.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void chatAndMessageScreensShowTheirLayouts() {
        assertTrue(shows(Robolectric.buildActivity(ChatActivity.class).setup().get(), "聊天"));
        assertTrue(shows(Robolectric.buildActivity(ViewMessageActivity.class).setup().get(), "消息"));
    }
}
