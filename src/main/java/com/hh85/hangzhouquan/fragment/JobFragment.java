/*
 * Shows a static layout, inflating fragment_message once and returning the same view on every
 * later onCreateView call.
 */
package com.hh85.hangzhouquan.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.hh85.hangzhouquan.R;

/*
 * 招聘页面
 */
public class JobFragment extends Fragment{
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView==null){
            rootView=inflater.inflate(R.layout.fragment_message,container,false);
        }
        return rootView;
    }
}
