/*
 * Shows the circles of one category as a list and opens a circle's detail page when a row is
 * tapped. onCreate reads the category id from the intent extra "id", builds the header and the
 * list adapter, then posts one request whose answer fills the shared datalist. The adapter and the
 * click listener both read that list by row index, so every row must be a map holding the keys id,
 * cover, title, info and types. The list is filled only once, when the activity is created, since
 * loadData has no other caller.
 */
package com.hh85.hangzhouquan.activity.quan;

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
import com.hh85.hangzhouquan.tools.AppTools;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 分类下的圈子列表：extra "id" 为圈子分类，点击圈子进入圈子详情
 */
public class QuanListActivity extends AppCompatActivity {
    /**
     * Rows shown by the adapter. They are filled by the response handler in loadData and read by
     * getView and the click listener.
     */
    private ArrayList<HashMap<String, String>> datalist;
    private BaseAdapter mAdapter;
    private RequestQueue mQueue;
    private AppTools mTools;
    /**
     * Category id sent as the cid parameter. It is null when the intent carries no "id" extra.
     */
    private String cid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quan_list);
        mQueue = Volley.newRequestQueue(this);
        mTools = new AppTools(this);
        cid = getIntent().getStringExtra("id");
        initHeader();
        initView();
        // initView must run before loadData, since the response handler appends to datalist and
        // notifies mAdapter, and both are created there.
        loadData();
    }

    private void initView() {
        datalist = new ArrayList<>();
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
                // Rows are recycled, so an existing view is reused and every field below is set
                // again to overwrite the previous row's values.
                if (convertView == null) {
                    convertView = LayoutInflater.from(QuanListActivity.this).inflate(R.layout.item_my_quan, parent, false);
                }
                ImageView cover = convertView.findViewById(R.id.quan_cover);
                ImageLoader.getInstance().displayImage(datalist.get(position).get("cover"), cover);
                TextView name = convertView.findViewById(R.id.quan_name);
                name.setText(datalist.get(position).get("title"));
                TextView info = convertView.findViewById(R.id.quan_info);
                info.setText(datalist.get(position).get("info"));
                TextView types = convertView.findViewById(R.id.id_types);
                // The marker shows only when types is exactly "1". It is set to GONE otherwise, so
                // a recycled row never keeps a visible marker.
                types.setVisibility(datalist.get(position).get("types").equals("1") ? View.VISIBLE : View.GONE);
                return convertView;
            }
        };
        ListView listView = findViewById(R.id.quanlist);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 圈子详情页
                Intent intent = new Intent(QuanListActivity.this, ViewQuanActivity.class);
                // The row's id is passed on under the same extra key "id" that this activity
                // itself reads.
                intent.putExtra("id", datalist.get(position).get("id"));
                startActivity(intent);
            }
        });
    }

    private void loadData() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.circle-app.example/quan/getlist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Rows are added only when status is 1, and any other status leaves
                            // the list as it is. Volley calls this listener on the main thread, so
                            // the adapter can be notified directly.
                            if (jsonObject.getInt("status") == 1) {
                                JSONArray jsonArray = jsonObject.getJSONArray("result");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    // Every field is copied as text into a fresh map. getString
                                    // throws JSONException when a key is missing, which ends the
                                    // loop and is only printed.
                                    HashMap<String, String> hashMap = new HashMap<>();
                                    hashMap.put("id", obj.getString("id"));
                                    hashMap.put("cover", obj.getString("cover"));
                                    hashMap.put("title", obj.getString("title"));
                                    hashMap.put("info", obj.getString("info"));
                                    hashMap.put("types", obj.getString("types"));
                                    // Rows are appended after any already in the list, never
                                    // replacing them.
                                    datalist.add(hashMap);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // uid and auth come from the stored login, and AppTools returns "" for either when
                // nothing is stored.
                map.put("uid", mTools.getSharedVal("uid"));
                map.put("auth", mTools.getSharedVal("auth"));
                map.put("cid", cid);
                return map;
            }
        };
        mQueue.add(stringRequest);
    }

    private void initHeader() {
        LinearLayout back = findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView title = findViewById(R.id.header_title);
        title.setText("圈子列表");
    }
}
