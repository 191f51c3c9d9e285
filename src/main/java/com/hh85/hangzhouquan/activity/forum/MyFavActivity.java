/*
 * Lists the current user's favorite posts. loadData() sends the stored uid and auth through
 * App.getUrlData, and its callback turns each result into a ForumModel appended to datalist. An
 * inline BaseAdapter renders the info, view count, circle label and comment count for each row.
 * Tapping a row opens ViewForumActivity with that post's id. initView() must run before
 * loadData(), because the callback uses the list and adapter that initView() creates.
 */
package com.hh85.hangzhouquan.activity.forum;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.hh85.hangzhouquan.App;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.impl.IGetUrlData;
import com.hh85.hangzhouquan.model.ForumModel;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFavActivity extends AppCompatActivity {

    private AppTools mTools;

    private MyRefreshLayout myRefreshLayout;

    private ListView listView;
    private BaseAdapter mAdapter;
    private ArrayList<ForumModel> datalist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_fav);
        mTools=new AppTools(this);

        this.initHeader();
        this.initView();
        // initView() runs before loadData() so that datalist and mAdapter exist when the callback
        // uses them.
        this.loadData();
    }

    private void loadData(){

        Map<String,String> param=new HashMap<>();
        param.put("uid",mTools.getSharedVal("uid"));
        param.put("auth",mTools.getSharedVal("auth"));

        App.getUrlData("https://api.community.example/favorite/my",param,new IGetUrlData(){
            @Override
            public void getData(String data) {

                try {
                    JSONObject jsonObject = new JSONObject(data);

                    // A status other than 1 leaves the list unchanged, and the adapter is not
                    // notified.
                    if(jsonObject.getInt("status")==1) {

                        JSONArray result = jsonObject.getJSONArray("result");
                        // Rows are appended rather than replacing the list; it is loaded only
                        // once, from onCreate.
                        for(int i=0;i<result.length();i++){
                            JSONObject resultObject=result.getJSONObject(i);
                            ForumModel forumModel = new ForumModel();
                            forumModel.setId(resultObject.getString("id"));
                            forumModel.setHits(resultObject.getString("hits"));
                            forumModel.setInfo(resultObject.getString("info"));
                            forumModel.setQuan(resultObject.getString("quan"));
                            forumModel.setComment(resultObject.getString("comment"));

                            datalist.add(forumModel);
                        }
                        // This notify is reached only when the whole result array parses; a
                        // JSONException jumps past it.
                        mAdapter.notifyDataSetChanged();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    private void initView(){
        datalist=new ArrayList<>();
        mAdapter=new BaseAdapter() {
            @Override
            public int getCount() {
                return datalist.size();
            }

            @Override
            public Object getItem(int i) {
                // Returns the position itself, not the model; callers read datalist directly, as
                // the click handler does.
                return i;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View itemView, ViewGroup viewGroup) {
                // Recycled views are reused, so every field below is set on each call to keep old
                // row data from showing.
                if (itemView == null) {
                    itemView = getLayoutInflater().inflate(R.layout.item_my_forum, viewGroup, false);
                }

                TextView idInfo=(TextView)itemView.findViewById(R.id.id_info);
                idInfo.setText(datalist.get(position).getInfo());

                TextView idHits=(TextView)itemView.findViewById(R.id.id_hits);
                idHits.setText(datalist.get(position).getHits()+"人查看");

                TextView idQuan=(TextView)itemView.findViewById(R.id.id_quan);
                // An empty circle label hides the view; the other branch sets VISIBLE again
                // because a recycled row may have been hidden.
                if(datalist.get(position).getQuan().isEmpty()){
                    idQuan.setVisibility(View.GONE);
                }else{
                    idQuan.setText(datalist.get(position).getQuan());
                    idQuan.setVisibility(View.VISIBLE);
                }

                TextView idComment=(TextView)itemView.findViewById(R.id.id_comment);
                idComment.setText(datalist.get(position).getComment()+"人评论");


                return itemView;
            }
        };

        myRefreshLayout=(MyRefreshLayout) findViewById(R.id.refresh);

        listView=(ListView)findViewById(R.id.listview);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(MyFavActivity.this, ViewForumActivity.class);
                // Position i indexes datalist directly, since each row maps to one entry with no
                // header rows.
                intent.putExtra("id",datalist.get(i).getId());
                startActivity(intent);
            }
        });

    }

    private void initHeader(){
        LinearLayout headerBack=(LinearLayout)findViewById(R.id.header_back);
        headerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyFavActivity.this.finish();
            }
        });

        TextView headerTitle=(TextView)findViewById(R.id.header_title);
        headerTitle.setText("我的收藏");

        TextView headerRightText=(TextView)findViewById(R.id.header_right_text);
        // The right-hand header text is cleared, so this screen shows no action there.
        headerRightText.setText("");
    }
}
