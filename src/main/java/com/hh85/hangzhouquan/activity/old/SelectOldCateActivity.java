/*
 * Lists the second-hand categories fetched from the server and returns the one the user taps. The
 * list is filled from a JSON array of objects with id and name. A tap puts that row's id and name
 * into the result with RESULT_OK and closes the screen. Leaving with the back arrow returns no
 * result.
 */
package com.hh85.hangzhouquan.activity.old;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hh85.hangzhouquan.App;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.adapter.CateAdapter;
import com.hh85.hangzhouquan.impl.IGetUrlData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 选择二手商品分类：返回分类的 id 和 name
 */
public class SelectOldCateActivity extends AppCompatActivity {
    /**
     * Each row is a map with exactly the keys "id" and "name". CateAdapter shows the same list, so
     * rows are only appended and then followed by notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> cateData = new ArrayList<>();
    private CateAdapter cateAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_old_cate);
        initHeader();
        ListView listView = findViewById(R.id.cate_list);
        cateAdapter = new CateAdapter(this, cateData);
        listView.setAdapter(cateAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // position indexes cateData directly, so the list must stay in the same order the
                // adapter shows it.
                data.putExtra("id", cateData.get(position).get("id"));
                data.putExtra("name", cateData.get(position).get("name"));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        App.getUrlData("https://api.appserver.example/old/getcate", new HashMap<String, String>(), new IGetUrlData() {
            @Override
            public void getData(String data) {
                try {
                    // A malformed element stops the loop; the rows before it stay in cateData but
                    // are not shown until a later notify.
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", obj.getString("id"));
                        map.put("name", obj.getString("name"));
                        cateData.add(map);
                    }
                    cateAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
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
        title.setText("选择分类");
    }
}
