/*
 * Boots the app through the package's launch intent, waits for the home feed to fill, then prints
 * the visible texts and renders the window to a PNG. The wait needs more than 20 adapter items, at
 * least one laid-out child and every ImageView in the feed holding a drawable, so the picture is
 * taken only after images have loaded. collect() walks the decor view tree depth first and skips
 * any view with no visible area together with its children. NATIVE graphics mode lets decor.draw
 * produce real pixels for the saved file.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, against the stand-in server: prints the home screen's
 * texts and draws it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Test
    public void launcherOpensHomeFeed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Confirms the launcher entry resolves to MainActivity, then builds it with that same
        // intent.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        RecyclerView feed = activity.findViewById(R.id.recyclerView);
        Wait.until(() -> feed.getAdapter().getItemCount() > 20 && feed.getChildCount() > 0 && imagesShown(feed));

        View decor = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(decor, texts);
        System.out.println("screen texts:" + texts);
        // The whole text dump is the failure message, so a miss shows everything that was on
        // screen.
        assertTrue(texts.toString(), texts.toString().contains("推荐") && texts.toString().contains("首页"));

        // Sized from the decor view after setup, so the bitmap matches the laid-out window;
        // ARGB_8888 keeps full colour with alpha.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen drawn to " + png.getAbsolutePath());
    }

    /** True when every image view on screen shows its picture. */
    private static boolean imagesShown(View view) {
        // One ImageView without a drawable makes the whole tree false; views that are neither
        // images nor groups, and empty groups, count as shown.
        if (view instanceof ImageView) {
            return ((ImageView) view).getDrawable() != null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (!imagesShown(((ViewGroup) view).getChildAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void collect(View view, StringBuilder texts) {
        // getGlobalVisibleRect is false for views clipped away or off screen, and returning here
        // also skips all of their children.
        if (!view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Each non-empty text gets a " | " prefix, so the dump reads as one bar-separated
            // line.
            texts.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
