/*
 * Shows the same rows as CateAdapter: it inherits everything and adds only a constructor, so each
 * row also shows the map's "name".
 */
package com.hh85.hangzhouquan.adapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 弹出筛选的城区列表：每行显示 name
 */
public class CityAdapter extends CateAdapter {

    public CityAdapter(Context context, ArrayList<HashMap<String, String>> datalist) {
        super(context, datalist);
    }
}
