/*
 * Inflates the fixed fragment_analysis layout and keeps the view; it loads no data.
 */
package com.hh85.hangzhouquan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.hh85.hangzhouquan.R;

public class AnalysisFragment extends Fragment {

    private View rootView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated again on each call, with no cached root.
        rootView = inflater.inflate(R.layout.fragment_analysis, container, false);
        return rootView;

    }

}
