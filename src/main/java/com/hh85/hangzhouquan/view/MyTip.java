/*
 * Builds a dialog in code: a vertical column, centered horizontally, holding an icon, an 18 sp
 * title and an info line at the default text size. The constructor only sets the content, so the
 * caller still has to show the dialog.
 */
package com.hh85.hangzhouquan.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/*
 * 奖励提示框：图标、标题和一行说明
 */
public class MyTip extends Dialog {

    public MyTip(Context context, int iconResId, String title, String text) {
        super(context);
        // 20 dp converted to pixels and used on all four sides, e.g. 40 px at density 2.0.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconResId);
        layout.addView(icon);
        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextSize(18);
        layout.addView(titleText);
        TextView infoText = new TextView(context);
        infoText.setText(text);
        layout.addView(infoText);
        setContentView(layout);
    }
}
