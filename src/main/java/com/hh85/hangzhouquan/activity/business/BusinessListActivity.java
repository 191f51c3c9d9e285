/*
 * Lists merchant activities fetched from a JSON endpoint in a ListView placed under a three-tab
 * drop-down menu for district, category and sort order. onCreate creates datalist and the request
 * queue, builds the header and views, then calls loadData. The response from loadData appends rows
 * to datalist and tells mAdapter to redraw. Each menu is a ListView over a fixed string array, and
 * titlesData and viewslist hold the tab titles and their menus in the same order. Tapping a row
 * opens the business detail screen with the row's bid, and the back key closes an open menu before
 * leaving.
 */
package com.hh85.hangzhouquan.activity.business;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.WebActivity;
import com.hh85.hangzhouquan.view.DropDownMenu;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessListActivity extends AppCompatActivity {

    private DropDownMenu dropDownMenu;

    /**
     * Entry 0 of each of these arrays stands for no choice; picking it sets the tab back to its
     * title from titlesData instead of this text.
     */
    private String cityData[] = {"全部", "上城区", "下城区", "拱墅区", "西湖区", "江干区", "萧山区", "滨江区", "余杭区"};

    private String fenleiData[] = {"全部", "店铺新开", "优惠打折", "其他活动"};

    private String paixuData[] = {"默认排序", "距离最近"};

    /**
     * Only read in getParams, so each request sent here asks for page 1.
     */
    private int page = 1;

    /**
     * One map per activity, with string values under id, bid, title, b_title, cover and shijian;
     * loadData appends to it and mAdapter reads it by position.
     */
    private ArrayList<HashMap<String, String>> datalist;

    private ListView businessList;

    private BaseAdapter mAdapter;

    private ArrayList<View> viewslist;

    private ArrayList<String> titlesData;

    private RequestQueue mQueue;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_list);

        // Created before initView because mAdapter.getCount reads its size as soon as the list is
        // drawn.
        datalist = new ArrayList<>();

        mQueue = Volley.newRequestQueue(this);

        initHeader();
        initView();
        // Called after initView so that mAdapter is assigned when onResponse calls
        // notifyDataSetChanged.
        loadData();
    }

    private void loadData() {
        // A POST whose form body comes from getParams; Volley delivers onResponse and
        // onErrorResponse on the main thread, so the list can be changed there.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.city-portal.example/business/GetActivityList", new Response.Listener<String>() {

            @Override
            public void onResponse(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);

                    // Rows are added only when status is 1; any other status leaves datalist
                    // unchanged.
                    if (jsonObject.getInt("status") == 1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("result");
                        for(int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            HashMap<String, String> hashMap = new HashMap<>();
                            // getString throws when a key is missing, which ends the loop: with
                            // three results where the second lacks "cover", only the first is
                            // added.
                            hashMap.put("id", object.getString("id"));
                            hashMap.put("bid", object.getString("bid"));
                            hashMap.put("title", object.getString("title"));
                            hashMap.put("b_title", object.getString("b_title"));
                            hashMap.put("cover", object.getString("cover"));
                            hashMap.put("shijian", object.getString("shijian"));
                            datalist.add(hashMap);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Outside the try, so the list is redrawn even after a parse error, showing the
                // rows added before it.
                mAdapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // page is sent as decimal text, e.g. "1".
                params.put("page", page + "");
                return params;
            }
        };

        mQueue.add(stringRequest);
    }

    private void initView() {
        //init city menu
        ListView cityView = new ListView(this);
        cityView.setDividerHeight(0);
        // Rows show cityData by position, and getItem returns the position itself rather than a
        // string.
        cityView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return cityData.length;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is inflated only when the list has no row to reuse; a reused row
                // just gets new text.
                if (convertView == null) {
                    convertView = LayoutInflater.from(BusinessListActivity.this).inflate(R.layout.item_cate, parent, false);
                }
                TextView title = (TextView) convertView.findViewById(R.id.cate_name);
                title.setText(cityData[position]);
                return convertView;
            }
        });
        cityView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // titlesData is filled later in initView, but this runs only on a tap, by which
                // time it exists. Position 0 shows "地区"; any other position shows the district
                // name.
                dropDownMenu.setTabText(position == 0 ? titlesData.get(0) : cityData[position]);
                dropDownMenu.closeMenu();
            }
        });

        // init fenlei menu
        ListView fenleiView = new ListView(this);
        fenleiView.setDividerHeight(0);
        fenleiView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return fenleiData.length;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(BusinessListActivity.this).inflate(R.layout.item_cate, parent, false);
                }
                TextView title = (TextView) convertView.findViewById(R.id.cate_name);
                title.setText(fenleiData[position]);
                return convertView;
            }
        });
        fenleiView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same rule as the district menu, with titlesData index 1 for the category tab.
                dropDownMenu.setTabText(position == 0 ? titlesData.get(1) : fenleiData[position]);
                dropDownMenu.closeMenu();
            }
        });

        // init paixu listview
        ListView paixuView = new ListView(this);
        paixuView.setDividerHeight(0);
        paixuView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return paixuData.length;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(BusinessListActivity.this).inflate(R.layout.item_cate, parent, false);
                }
                TextView title = (TextView) convertView.findViewById(R.id.cate_name);
                title.setText(paixuData[position]);
                return convertView;
            }
        });
        paixuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Index 2 is the sort tab's title, shown again when the default sort is picked.
                dropDownMenu.setTabText(position == 0 ? titlesData.get(2) : paixuData[position]);
                dropDownMenu.closeMenu();
            }
        });

        //init dropdown view
        titlesData = new ArrayList<>();
        viewslist = new ArrayList<>();
        // The click handlers read indices 0, 1 and 2 as the titles of the district, category and
        // sort tabs, matching the order in which viewslist is filled below.
        titlesData.add("地区");
        titlesData.add("分类");
        titlesData.add("排序");
        viewslist.add(cityView);
        viewslist.add(fenleiView);
        viewslist.add(paixuView);

        // init content view
        View contentView = getLayoutInflater().inflate(R.layout.layout_business_list, null);

        businessList = (ListView) contentView.findViewById(R.id.business_list);
        // Row count follows datalist, so rows appear only after loadData appends and notifies.
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return datalist.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(BusinessListActivity.this).inflate(R.layout.item_business, parent, false);
                }

                //商家名
                TextView name = convertView.findViewById(R.id.id_title);
                // 图片
                ImageView image = convertView.findViewById(R.id.id_cover);
                // 时间
                TextView shijian = convertView.findViewById(R.id.id_shijian);
                TextView info = convertView.findViewById(R.id.id_info);

                // The merchant name comes from b_title and the activity text from title.
                name.setText(datalist.get(position).get("b_title"));

                // displayImage needs the global ImageLoader to have been configured beforehand; it
                // fills the ImageView from the cover address.
                ImageLoader.getInstance().displayImage(datalist.get(position).get("cover"), image);

                shijian.setText("活动时间：" + datalist.get(position).get("shijian"));
                info.setText("活动内容：" + datalist.get(position).get("title"));
                return convertView;
            }
        };
        businessList.setAdapter(mAdapter);
        businessList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BusinessListActivity.this, ViewBusinessActivity.class);
                // The row's bid, not its id, goes out under the "id" key, and the detail screen
                // builds its page address from that value.
                intent.putExtra("id", datalist.get(position).get("bid"));
                startActivity(intent);
            }
        });

        //init dropdownview
        dropDownMenu = (DropDownMenu)findViewById(R.id.dropDownMenu);
        // Gives the menu the tab titles, their menu lists and the content view that holds
        // businessList.
        dropDownMenu.setDropDownMenu(titlesData, viewslist, contentView);
    }

    private void initHeader() {
        LinearLayout back = (LinearLayout) findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BusinessListActivity.this.finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText("商家活动");
        TextView joinText = (TextView) findViewById(R.id.header_right_text);
        joinText.setText("免费加入");
        joinText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BusinessListActivity.this, WebActivity.class);
                // The join link opens in WebActivity, which receives the address as the "url"
                // extra.
                intent.putExtra("url", "https://m.city-portal.example/business/ruzhu");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A first back press closes an open menu; only with the menu closed does back finish the
        // screen.
        if (dropDownMenu.isShowing()) {
            dropDownMenu.closeMenu();
        } else {
            super.onBackPressed();
        }
    }

}
