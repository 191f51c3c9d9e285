/*
 * Stand-in for the com.baoyz.actionsheet library (not served; its build is on the pre-AndroidX
 * support library): the sheet is a plain list dialog of the other buttons with a cancel button.
 * A pick calls onOtherButtonClick with its 0-based index, then onDismiss(sheet, false); cancel or
 * back calls onDismiss(sheet, true). It takes the calls the code makes, and only those.
 */
package com.baoyz.actionsheet;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

public final class ActionSheet {
    private boolean cancelled = true;

    private ActionSheet() {
    }

    /**
     * The fragment manager is ignored here. The library's ActionSheet is a fragment that show()
     * adds through this manager, whereas this one shows an AlertDialog on the given context.
     */
    public static Builder createBuilder(Context context, FragmentManager fragmentManager) {
        return new Builder(context);
    }

    public interface ActionSheetListener {
        void onDismiss(ActionSheet actionSheet, boolean isCancel);

        void onOtherButtonClick(ActionSheet actionSheet, int index);
    }

    public static final class Builder {
        private final Context context;
        private String cancelTitle = "";
        private String[] titles = new String[0];
        private ActionSheetListener listener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelButtonTitle(String title) {
            cancelTitle = title;
            return this;
        }

        public Builder setOtherButtonTitles(String... titles) {
            this.titles = titles;
            return this;
        }

        public Builder setListener(ActionSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionSheet show() {
            final ActionSheet sheet = new ActionSheet();
            new AlertDialog.Builder(context)
                    .setItems(titles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sheet.cancelled = false;
                            if (listener != null) {
                                listener.onOtherButtonClick(sheet, which);
                            }
                        }
                    })
                    .setNegativeButton(cancelTitle, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (listener != null) {
                                listener.onDismiss(sheet, sheet.cancelled);
                            }
                        }
                    })
                    .show();
            return sheet;
        }
    }
}
