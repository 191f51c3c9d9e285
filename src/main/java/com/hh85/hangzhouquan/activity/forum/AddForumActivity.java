/*
 * Builds a forum post from a title, a body text and up to six images, then sends it to the server.
 * Each picked image is decoded, shown in a grid after a fixed add tile at index 0, and passed to
 * aliyunOss.upFileForumBitMap under a generated key. The keys are kept in the same order as the
 * grid tiles, so removing a tile also deletes its stored file and drops its key. The save button
 * checks both text lengths before publish() posts the fields, the login values and the joined
 * keys. On success the screen sets RESULT_OK and finishes.
 */
package com.hh85.hangzhouquan.activity.forum;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.adapter.PhotoAdapter;
import com.hh85.hangzhouquan.tools.AliyunOss;
import com.hh85.hangzhouquan.tools.AppTools;
import com.hh85.hangzhouquan.view.MyGridView;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddForumActivity extends AppCompatActivity {
    private GridView photolist;
    /**
     * Holds the add-tile Bitmap at index 0, followed by one Bitmap for each picked image, so its
     * size minus one is the image count.
     */
    private ArrayList<Object> photoData;
    private PhotoAdapter photoAdapter;

    private TextView quanTitle,quanInfo;


    private AppTools mTools;
    private RequestQueue mQueue;

    /**
     * Storage keys of the picked images, in the same order as photoData from index 1, so tile p
     * always pairs with key p-1.
     */
    private  ArrayList<String> ossPhotoData;
    private AliyunOss aliyunOss;

    /**
     * Comma-joined keys sent as the photo parameter; publish() rebuilds it each time it runs.
     */
    String photo="";
    /**
     * Read from the "qid" extra and sent unchanged; it is null when the extra is absent.
     */
    String qid="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_forum);
        mTools = new AppTools(this);
        mQueue = Volley.newRequestQueue(this);

        ossPhotoData=new ArrayList<>();
        aliyunOss=new AliyunOss(this);



        Intent intent = getIntent();
        qid = intent.getStringExtra("qid");

        Log.i("TAG","发布帖子");


        this.initHeader();
        this.initView();
    }

    private void initView() {



        photoData=new ArrayList<>();
        Bitmap photoBitmap = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.add_picture_normal);

        // The add tile must stay first: the click handler treats position 0 as "pick more" and
        // every other position as an image.
        photoData.add(photoBitmap);



        photoAdapter=new PhotoAdapter(this,photoData);
        photolist=(MyGridView) findViewById(R.id.photo_list);
        photolist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
                // size<7 allows at most six images because the add tile counts as one entry; for
                // example, the tile plus six images gives a size of 7, and the toast is shown.
                if(position==0){
                    if(photoData.size()<7){
                        selectPhoto();
                    }else{
                        Toast.makeText(AddForumActivity.this,"图片数6张已满",Toast.LENGTH_SHORT).show();
                    }

                }else{
                    AlertDialog.Builder dialog = new AlertDialog.Builder(AddForumActivity.this);
                    dialog.setMessage("是否移除图片");
                    dialog.setPositiveButton("立即移除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Removing at position from photoData and at position-1 from
                            // ossPhotoData keeps the two lists paired. For example, tapping tile 2
                            // removes the second image and key index 1.
                            photoData.remove(position);
                            photoAdapter.notifyDataSetChanged();

                            //删除阿里云文件
                            aliyunOss.deleteFile(ossPhotoData.get(position-1));
                            ossPhotoData.remove(position-1);

                        }
                    });
                    dialog.setNegativeButton("取消",null);
                    dialog.show();
                }



            }
        });
        photolist.setAdapter(photoAdapter);

        quanTitle=(TextView)findViewById(R.id.quan_title);
        quanInfo=(TextView)findViewById(R.id.quan_info);


    }

    private void initHeader(){
        LinearLayout headerBack=(LinearLayout)findViewById(R.id.header_back);
        headerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddForumActivity.this.finish();
            }
        });

        TextView headerTitle=(TextView)findViewById(R.id.header_title);
        headerTitle.setText("发布帖子");

        TextView headerRightText=(TextView)findViewById(R.id.header_right_text);
        headerRightText.setText("保存");
        headerRightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title needs at least 2 characters and the info at least 6; publish() runs
                // only when both checks pass.
                if(quanTitle.getText().length()<2){
                    Toast.makeText(AddForumActivity.this,"请输入圈子名称",Toast.LENGTH_SHORT).show();
                }else if(quanInfo.getText().length()<6){
                    Toast.makeText(AddForumActivity.this,"请输入圈子介绍",Toast.LENGTH_SHORT).show();
                }else{
                    publish();
                }
            }
        });
    }


    private void selectPhoto() {

        // Caps the picker at the free slots; for example, the tile plus two images gives a size of
        // 3, so 4 more can be chosen.
        int remainCount=7-photoData.size();

        Album.image(this)
                .multipleChoice()
                .camera(true)
                .columnCount(2)
                .selectCount(remainCount)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(@NonNull ArrayList<AlbumFile> result) {
                        Bitmap bitmap=null;
                        for(int j=0;j<result.size();j++) {
                            String path = result.get(j).getPath();
                            // The extension is the text after the last dot; if the path has no
                            // dot, lastIndexOf returns -1 and the whole path is used as the
                            // extension.
                            String fileType = path.substring(path.lastIndexOf(".") + 1);

                            SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd");
                            // Key shape is Data/forum/yyyy/MM/dd/<current millis><index in pick>.<ext>,
                            // with the date folder taken from the device clock at pick time.
                            String file="Data/forum/"+ dateFormat.format(new Date())+"/"+System.currentTimeMillis()+j+"."+fileType;

                            // The same Bitmap is both shown in the grid and handed to the upload
                            // call, so the displayed and uploaded images match.
                            bitmap = mTools.getimage(path);

                            // The Bitmap and its key are appended in the same iteration, which
                            // keeps the tile p to key p-1 pairing.
                            photoData.add(bitmap);
                            ossPhotoData.add(file);

                            aliyunOss.upFileForumBitMap(file,bitmap);

                        }
                        // The adapter is notified once after the whole batch rather than once per
                        // image.
                        photoAdapter.notifyDataSetChanged();
                    }
                })
                .onCancel(new Action<String>() {
                    @Override
                    public void onAction(@NonNull String result) {

                    }
                })
                .start();//选择本地图片
    }

    private void publish(){
        // The progress indicator is hidden in both the response and the error listener, so every
        // outcome closes it.
        mTools.showProgress("提示","发布中...");

        // rebuild the list on every attempt so a retry does not repeat paths
        photo="";
        // Each key is written with a leading comma, so keys a and b give ",a,b", and no images
        // leaves the string empty.
        if(ossPhotoData.size()>0){
            for (int k=0;k<ossPhotoData.size();k++){
                photo=photo+","+ossPhotoData.get(k);
            }
        }

        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.community.example/forum/add",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        mTools.hideProgress();

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Status 1 shows a confirmation whose button returns RESULT_OK. Any
                            // other status shows the server's "msg". A reply that is not valid
                            // JSON is only logged.
                            if(jsonObject.getInt("status")==1) {

                                AlertDialog.Builder dialog = new AlertDialog.Builder(AddForumActivity.this);
                                dialog.setMessage("发布话题成功！");
                                dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                            setResult(RESULT_OK);
                                            AddForumActivity.this.finish();
                                    }
                                });
                                dialog.show();

                            }else{
                                Toast.makeText(AddForumActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only hides the progress indicator and shows no message.
                mTools.hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<String, String>();
                // uid and auth come from the shared values that AppTools stores.
                map.put("uid", mTools.getSharedVal("uid"));//账号
                map.put("auth", mTools.getSharedVal("auth"));
                map.put("title", quanTitle.getText().toString());
                map.put("info", quanInfo.getText().toString());
                map.put("qid", qid);
                map.put("photo", photo);

                return map;
            }
        };
        mQueue.add(postRequest);
    }
}
