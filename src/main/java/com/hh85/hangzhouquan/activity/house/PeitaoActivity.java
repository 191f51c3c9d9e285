/*
 * Shows a fixed set of eight facility labels in a grid, lets the user toggle any number of them,
 * and returns the chosen labels to the caller as one comma-joined string. Tapping a cell adds or
 * removes that cell's label in savePeitaoItem and recolours the cell. The header's save button
 * reads the same list, joins it in tap order, and finishes with RESULT_OK under the "peitao"
 * extra. The back button finishes without setting a result.
 */
package com.hh85.hangzhouquan.activity.house;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hh85.hangzhouquan.R;

import java.util.ArrayList;

public class PeitaoActivity extends AppCompatActivity {
    private GridView gridView;
    private BaseAdapter peitaoAdapter;
    /**
     * Labels chosen so far, in tap order; the click handler adds a label only when indexOf finds
     * no match, so each label appears at most once.
     */
    private ArrayList<String> savePeitaoItem;
    /**
     * Source for the grid: its length gives getCount and its entries give each cell's text.
     */
    private String[] datalist = {"床", "空调", "电视", "宽带", "冰箱", "热水器", "洗衣机", "微波炉"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_peitao);
        // Created before initView so the click and save listeners have a list to read.
        savePeitaoItem = new ArrayList<String>();
        initHeader();
        initView();
    }

    private void initView()
    {
        gridView = (GridView)findViewById(R.id.grid_list);
        peitaoAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return datalist.length;
            }

            @Override
            public Object getItem(int position) {
                // Returns the position itself rather than the label.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Inflates a cell only when no recycled one is given; the label is set on every
                // call so a reused cell shows its new position's text.
                if(convertView == null)
                {
                    convertView = LayoutInflater.from(PeitaoActivity.this).inflate(R.layout.item_peitao, parent,false);
                }
                TextView name = (TextView)convertView.findViewById(R.id.peitao);
                name.setText(datalist[position]);
                return convertView;
            }
        };
        gridView.setAdapter(peitaoAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView)view.findViewById(R.id.peitao);
                // The cell's label text is the key: -1 means not chosen yet, so the tap selects it
                // (white text on header_bg); otherwise it is removed and shown grey on efef.
                int index = savePeitaoItem.indexOf(textView.getText().toString());
                if(index == -1)
                {
                    savePeitaoItem.add(textView.getText().toString());
                    textView.setTextColor(Color.rgb(0xff,0xff,0xff));
                    textView.setBackgroundResource(R.color.header_bg);
                }else
                {
                    savePeitaoItem.remove(textView.getText().toString());
                    textView.setTextColor(Color.rgb(0xcc,0xcc,0xcc));
                    textView.setBackgroundResource(R.color.efef);
                }
            }
        });
    }
    private void initHeader()
    {
        LinearLayout back = (LinearLayout)findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView)findViewById(R.id.header_title);
        title.setText("选择配套设施(多选)");
        TextView saveBtn = (TextView)findViewById(R.id.header_right_text);
        saveBtn.setText("保存选择");
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int itemCount = savePeitaoItem.size();
                // With nothing chosen, a prompt toast is shown and the activity stays open.
                if(itemCount == 0)
                {
                    Toast.makeText(PeitaoActivity.this,"选择配套设施",Toast.LENGTH_SHORT).show();
                }else {
                    // The first label starts the string so there is no leading comma, e.g. tapping
                    // 空调 then 床 yields "空调,床".
                    String peitaostr = "";
                    for(int loop=0;loop<savePeitaoItem.size();loop++)
                    {
                        if(peitaostr.isEmpty())
                        {
                            peitaostr = savePeitaoItem.get(loop);
                        }else
                        {
                            peitaostr = peitaostr + "," + savePeitaoItem.get(loop);
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("peitao",peitaostr);
                    // The result is set before finish so the caller receives it.
                    setResult(RESULT_OK,intent);
                    finish();
                }
            }
        });
    }
}
