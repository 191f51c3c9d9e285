/*
 * Screen for posting a second-hand item for sale. The user picks a category and a location in
 * child activities, types a price in a dialog, adds up to six photos and fills in a description
 * and phone number. Each photo is uploaded through AliyunOss as soon as it is picked, and its
 * remote key is recorded in ossPhotoData. The save button checks every field in turn. If all pass,
 * publish sends the form and the joined photo keys to the server in one POST and closes the screen
 * once the server reports success.
 */
package com.hh85.hangzhouquan.activity.old;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.SelectAddressActivity;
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

public class AddOldActivity extends AppCompatActivity {
    /**
     * Request codes that onActivityResult uses to tell the category picker's result from the
     * address picker's result.
     */
    private final static int REQUEST_SELECT_CATE = 1;
    private final static int REQUEST_SELECT_ADDRESS = 2;
    private AppTools mTools;
    private TextView selectCate,selectAddress,selectPrice;
    /**
     * Only district starts as an empty string; cid, address, lat, lng and city stay null until the
     * matching picker returns RESULT_OK.
     */
    private String cid,address,lat,lng,city,district = "";
    /**
     * Grid contents: index 0 always holds the add-picture bitmap and the picked photos follow, so
     * this list is always one longer than ossPhotoData.
     */
    private ArrayList<Object> photoData;
    /**
     * Remote keys of uploaded photos, kept in the same order as photoData minus its first entry;
     * its contents become the photo parameter on publish.
     */
    private ArrayList<String> ossPhotoData;
    private PhotoAdapter photoAdapter;
    private GridView photolist;
    private EditText infoText,phoneText;
    private AliyunOss aliyunOss;
    /**
     * Comma-joined photo keys, rebuilt by publish just before each request is sent.
     */
    private String photo = "";
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_old);
        mTools = new AppTools(this);
        // One queue serves this screen and is stopped in onDestroy, so requests still pending when
        // the screen closes are not dispatched.
        mQueue = Volley.newRequestQueue(this);
        ossPhotoData = new ArrayList<>();
        aliyunOss = new AliyunOss(this);
        initHeader();
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mQueue.stop();
    }

    private void initView() {
        phoneText = findViewById(R.id.id_phone);
        infoText = findViewById(R.id.id_info);
        selectCate = findViewById(R.id.select_cate);
        selectCate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddOldActivity.this, SelectOldCateActivity.class);
                // The picked category's name and id come back through onActivityResult under
                // REQUEST_SELECT_CATE.
                startActivityForResult(intent, REQUEST_SELECT_CATE);
            }
        });

        selectAddress = findViewById(R.id.select_address);
        selectAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddOldActivity.this, SelectAddressActivity.class);
                startActivityForResult(intent, REQUEST_SELECT_ADDRESS);
            }
        });

        selectPrice = findViewById(R.id.select_price);
        selectPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText numberText = new EditText(AddOldActivity.this);
                numberText.setHint("请输入出售价格(元)");
                // Phone input type gives a numeric keypad; only a number of yuan replaces the
                // label, so anything else leaves 请选择 for the save check.
                numberText.setInputType(InputType.TYPE_CLASS_PHONE);
                AlertDialog.Builder builder = new AlertDialog.Builder(AddOldActivity.this);
                builder.setView(numberText);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepts whole numbers or up to two decimals, so "12", "12.5" and "12.50"
                        // pass, while "12.", ".5" and "12.345" are ignored.
                        if (numberText.getText().toString().matches("\\d+(\\.\\d{1,2})?")) {
                            selectPrice.setText(numberText.getText().toString());
                        }
                    }
                });
                builder.setNegativeButton("关闭",null);
                builder.show();
            }
        });

        photoData = new ArrayList<>();
        // This bitmap is the add tile at position 0; taps on it open the picker instead of
        // offering removal.
        Bitmap addimg = BitmapFactory.decodeResource(getResources(),R.mipmap.add_picture_normal);
        photoData.add(addimg);
        photoAdapter = new PhotoAdapter(this,photoData);
        photolist = (MyGridView) findViewById(R.id.photo_list);
        photolist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (position == 0){
                    // The add tile counts toward the size, so a size below 7 means fewer than six
                    // photos are in the grid.
                    if (photoData.size() < 7){
                        selectPhoto();
                    }else {
                        Toast.makeText(AddOldActivity.this,"图片数6张已满",Toast.LENGTH_SHORT).show();
                    }
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddOldActivity.this);
                    builder.setMessage("是否移除图片");
                    builder.setPositiveButton("立即移除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Grid position maps to key index position-1. For example, tapping
                            // position 2 removes photoData[2] and ossPhotoData[1], which keeps the
                            // two lists paired.
                            photoData.remove(position);
                            photoAdapter.notifyDataSetChanged();
                            // The photo was uploaded when it was picked, so removing it also
                            // deletes its remote copy before its key is dropped.
                            aliyunOss.deleteFile(ossPhotoData.get(position-1));
                            ossPhotoData.remove(position-1);
                        }
                    });
                    builder.setNegativeButton("取消",null);
                    builder.show();
                }
            }
        });
        photolist.setAdapter(photoAdapter);
    }

    private void initHeader() {
        LinearLayout header_back = (LinearLayout) findViewById(R.id.header_back);
        header_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView header_title = (TextView)findViewById(R.id.header_title);
        header_title.setText("发布二手商品");
        TextView header_right_text = (TextView)findViewById(R.id.header_right_text);
        header_right_text.setText("保存");
        header_right_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in this order, and the first failure shows its toast and stops.
                // publish runs only when every check passes, so cid and address are non-empty when
                // the form is sent.
                if (infoText.getText().length() < 2){
                    Toast.makeText(AddOldActivity.this,"请输入商品介绍",Toast.LENGTH_SHORT).show();
                }else if (ossPhotoData.isEmpty()){
                    Toast.makeText(AddOldActivity.this,"添加商品图片",Toast.LENGTH_SHORT).show();
                }else if (cid == null || cid.isEmpty()){
                    Toast.makeText(AddOldActivity.this,"选择商品分类",Toast.LENGTH_SHORT).show();
                }else if (address == null || address.isEmpty()){
                    Toast.makeText(AddOldActivity.this,"选择商品所在地",Toast.LENGTH_SHORT).show();
                }else if (selectPrice.getText().equals("请选择")){
                    Toast.makeText(AddOldActivity.this,"选择商品出售价格",Toast.LENGTH_SHORT).show();
                }else if (phoneText.getText().length() < 8){
                    Toast.makeText(AddOldActivity.this,"请输入联系电话",Toast.LENGTH_SHORT).show();
                } else {
                    publish();
                }
            }
        });
    }

    private void selectPhoto() {
        // Limits the pick to the slots left out of six. For example, with two photos the list size
        // is 3, so at most 4 more can be chosen.
        final int selectCount = 7 - photoData.size();
        Album.image(this) // Image selection.
                .multipleChoice()
                .camera(true)
                .columnCount(2)
                .selectCount(selectCount)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(@NonNull ArrayList<AlbumFile> result) {
                        for (int i=0; i< result.size(); i++){
                            String image = result.get(i).getPath();
                            // If the path has no dot, lastIndexOf returns -1 and substring(0)
                            // takes the whole path as the extension.
                            int pianyi = image.lastIndexOf(".");
                            String kuozhanming = image.substring(pianyi + 1);
                            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd"); //设置时间显示格式
                            String aboutTime = format.format(new Date()); //将当前时间格式化
                            // The remote key is built from the current date and time in
                            // milliseconds and the picture's place in this pick, for example
                            // "Data/house/2024/05/01/17145504000000.jpg"; the extension is whatever
                            // follows the last dot in the local path.
                            String ossfile = "Data/house/" + aboutTime+"/"+System.currentTimeMillis()+i+"."+kuozhanming;
                            // The bitmap and its key are appended together so that grid position i
                            // keeps matching key index i-1.
                            photoData.add(mTools.getimage(image));
                            ossPhotoData.add(ossfile);
                            // The upload starts here, before the user saves, so publish only sends
                            // keys and never image data.
                            aliyunOss.upFileForumBitMap(ossfile, mTools.getimage(image));
                        }
                        // The grid is refreshed once, after the whole batch has been added.
                        photoAdapter.notifyDataSetChanged();
                    }
                })
                .onCancel(new Action<String>() {
                    @Override
                    public void onAction(@NonNull String result) {

                    }
                })
                .start();
    }

    private void publish() {
        mTools.showProgress("提示","发布中...");
        // Cleared first so that a repeated save after a failure does not append the same keys
        // twice.
        photo = "";
        if (ossPhotoData.size() > 0){
            for (int i = 0;i < ossPhotoData.size();i++){
                // Each key gets a leading comma, so two keys a.jpg and b.jpg give ",a.jpg,b.jpg".
                photo +=","+ ossPhotoData.get(i);
            }
        }
        StringRequest postRequest = new StringRequest(Request.Method.POST, "https://api.appserver.example/old/add",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        mTools.hideProgress();
                        try {
                            final JSONObject response = new JSONObject(s);
                            // A status of 1 means success. Any other status shows the server's msg
                            // text, and the screen stays open so the user can retry.
                            if (response.getInt("status") == 1){
                                AlertDialog.Builder builder = new AlertDialog.Builder(AddOldActivity.this);
                                builder.setMessage("发布话题成功！");
                                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // RESULT_OK tells the activity that opened this screen
                                        // that an item was posted.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                });
                                builder.show();
                            }else {
                                Toast.makeText(AddOldActivity.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed response is logged and shown as a failure; the progress
                            // dialog has already been hidden.
                            e.printStackTrace();
                            Toast.makeText(AddOldActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures close the progress dialog and show the failure.
                        mTools.hideProgress();
                        Toast.makeText(AddOldActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // The user id and auth token are read from values stored through AppTools, not
                // from this screen.
                params.put("uid", mTools.getSharedVal("uid"));
                params.put("auth", mTools.getSharedVal("auth"));
                params.put("cid",cid);
                params.put("price",selectPrice.getText().toString());
                params.put("info",infoText.getText().toString());
                params.put("address",address);
                params.put("district",district);
                params.put("city",city);
                params.put("lat",lat);
                params.put("lng",lng);
                params.put("photo",photo);
                params.put("phone",phoneText.getText().toString());
                return params;
            }
        };
        // Volley runs the request off the main thread and delivers both listeners on the main
        // thread, which is why they can update the UI directly.
        mQueue.add(postRequest);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The two result codes are checked independently. A cancelled picker returns a result
        // other than RESULT_OK and changes nothing, and data is assumed non-null whenever
        // RESULT_OK arrives.
        if (requestCode == REQUEST_SELECT_CATE && resultCode == RESULT_OK){
            selectCate.setText(data.getStringExtra("name"));
            cid = data.getStringExtra("id");
        }
        if (requestCode == REQUEST_SELECT_ADDRESS && resultCode == RESULT_OK){
            lat = data.getStringExtra("lat");
            lng = data.getStringExtra("lng");
            city = data.getStringExtra("city");
            district = data.getStringExtra("district");
            // The stored address joins title and address with a bar, for example "Park|12 Main
            // Road", while the label shows only the title.
            address = data.getStringExtra("title") + "|" +data.getStringExtra("address");
            selectAddress.setText(data.getStringExtra("title"));
        }
    }
}
