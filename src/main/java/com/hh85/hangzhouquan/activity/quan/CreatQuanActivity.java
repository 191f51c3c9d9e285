/*
 * Creates a new circle from a name, a description and a category picked in a spinner. onCreate
 * builds the views, then fetches the categories into cateDataList, which an inline adapter shows.
 * Selecting a category copies its id into cid. The header's save text checks both text lengths
 * before publish posts the fields, together with the stored uid and auth, on this activity's own
 * Volley queue. A reply with status 1 closes the screen; any other status shows the server's
 * message.
 */
package com.hh85.hangzhouquan.activity.quan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 创建圈子：名称、介绍、分类
 */
public class CreatQuanActivity extends AppCompatActivity {
    private EditText quanTitle, quanInfo;
    /**
     * Category rows, each a map with "id" and "name"; they are filled by loadCate and read by both
     * the adapter and the selection listener.
     */
    private ArrayList<HashMap<String, String>> cateDataList;
    private BaseAdapter cateAdapter;
    private RequestQueue mQueue;
    private AppTools mTools;
    /**
     * Category id that is sent. It stays "" until the spinner reports a selection, so a save made
     * before the categories have loaded sends an empty cid.
     */
    private String cid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creat_quan);
        mQueue = Volley.newRequestQueue(this);
        mTools = new AppTools(this);
        initHeader();
        initView();
        loadCate();
    }

    private void initView() {
        quanTitle = findViewById(R.id.quan_title);
        quanInfo = findViewById(R.id.quan_info);
        cateDataList = new ArrayList<>();
        cateAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return cateDataList.size();
            }

            @Override
            public Object getItem(int i) {
                // Returns the position rather than the row; nothing in this file calls getItem.
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                // A recycled row view is reused and only its text is replaced, so every row needs
                // the cate_name TextView from item_cate.
                if (view == null) {
                    view = LayoutInflater.from(CreatQuanActivity.this).inflate(R.layout.item_cate, viewGroup, false);
                }
                TextView cateName = view.findViewById(R.id.cate_name);
                cateName.setText(cateDataList.get(i).get("name"));
                return view;
            }
        };
        Spinner spinner = findViewById(R.id.id_spinner);
        spinner.setAdapter(cateAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // i is a position in cateDataList, which is valid because the adapter's count is
                // the size of that list.
                cid = cateDataList.get(i).get("id");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void loadCate() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.circle-app.example/quan/getCate",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The response must be a JSON array of objects with id and name. If an
                            // element is malformed, the loop stops and the rows already added are
                            // not shown, because the notify call is skipped.
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject obj = jsonArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();
                                hashMap.put("id", obj.getString("id"));
                                hashMap.put("name", obj.getString("name"));
                                cateDataList.add(hashMap);
                            }
                            cateAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // A failed category request leaves the spinner empty with no message.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        mQueue.add(stringRequest);
    }

    private void publish() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.circle-app.example/quan/add",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A status other than 1 shows the server's "msg" and keeps the form,
                            // so the user can edit it and save again.
                            if (jsonObject.getInt("status") == 1) {
                                Toast.makeText(CreatQuanActivity.this, "创建圈子成功", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                Toast.makeText(CreatQuanActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    // A failed request shows nothing, and the screen stays open.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // The text fields are read when Volley builds the body, so edits made after
                // pressing save but before sending would be included.
                Map<String, String> map = new HashMap<>();
                map.put("uid", mTools.getSharedVal("uid"));
                map.put("auth", mTools.getSharedVal("auth"));
                map.put("title", quanTitle.getText().toString());
                map.put("info", quanInfo.getText().toString());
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
        title.setText("创建圈子");
        TextView rightText = findViewById(R.id.header_right_text);
        rightText.setText("保存");
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 名称至少2个字，介绍至少6个字
                if (quanTitle.getText().length() < 2) {
                    Toast.makeText(CreatQuanActivity.this, "请输入圈子名称", Toast.LENGTH_SHORT).show();
                } else if (quanInfo.getText().length() < 6) {
                    Toast.makeText(CreatQuanActivity.this, "请输入圈子介绍", Toast.LENGTH_SHORT).show();
                } else {
                    publish();
                }
            }
        });
    }
}
