/*
 * Stand-in for the com.yanzhenjie.album picker library (not usable here beside AndroidX):
 * the device's gallery. It lists the pictures in the Pictures folder in a multi-choice dialog
 * and hands the chosen ones, at most selectCount, to onResult, or calls onCancel.
 */
package com.yanzhenjie.album;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public final class Album {
    private Album() {
    }

    public static Choice image(Activity activity) {
        return new Choice(activity);
    }

    public static Choice image(Fragment fragment) {
        return new Choice(fragment.getActivity());
    }

    public static final class Choice {
        private final Context context;

        Choice(Context context) {
            this.context = context;
        }

        public MultipleChoice multipleChoice() {
            return new MultipleChoice(context);
        }
    }

    public static final class MultipleChoice {
        private final Context context;
        private int selectCount = Integer.MAX_VALUE;
        private Action<ArrayList<AlbumFile>> result;
        private Action<String> cancel;

        MultipleChoice(Context context) {
            this.context = context;
        }

        /** The gallery has no camera; the call is taken and ignored. */
        public MultipleChoice camera(boolean camera) {
            return this;
        }

        /** The dialog lists one column; the call is taken and ignored. */
        public MultipleChoice columnCount(int count) {
            return this;
        }

        public MultipleChoice selectCount(int count) {
            selectCount = count;
            return this;
        }

        public MultipleChoice onResult(Action<ArrayList<AlbumFile>> action) {
            result = action;
            return this;
        }

        public MultipleChoice onCancel(Action<String> action) {
            cancel = action;
            return this;
        }

        /**
         * Lists by name every entry directly inside the public Pictures folder, including
         * subfolders and non-image files, in a plain dialog; the Album library instead opens its
         * own screen with a thumbnail grid of the device's media-store images.
         */
        public void start() {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File[] found = dir.listFiles();
            final File[] files = found == null ? new File[0] : found;
            Arrays.sort(files);
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                names[i] = files[i].getName();
            }
            final boolean[] checked = new boolean[files.length];
            // Closing the dialog with the back key or by touching outside it calls neither
            // onResult nor onCancel, whereas the library's picker screen reports a back press to
            // onCancel.
            new AlertDialog.Builder(context)
                    .setTitle("相册")
                    .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            int count = 0;
                            for (boolean b : checked) {
                                count += b ? 1 : 0;
                            }
                            if (isChecked && count > selectCount) {
                                checked[which] = false;
                                ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                            }
                        }
                    })
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ArrayList<AlbumFile> picked = new ArrayList<>();
                            for (int i = 0; i < files.length; i++) {
                                if (checked[i]) {
                                    picked.add(new AlbumFile(files[i].getAbsolutePath()));
                                }
                            }
                            if (picked.isEmpty()) {
                                cancelled();
                            } else if (result != null) {
                                result.onAction(picked);
                            }
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelled();
                        }
                    })
                    .show();
        }

        private void cancelled() {
            if (cancel != null) {
                cancel.onAction("cancel");
            }
        }
    }
}
