/*
 * Lets a signed-in user write a forum post: choose a category from a list fetched at startup, type
 * the text, attach up to six photos, and optionally pick an address and a quan before saving. Each
 * photo is uploaded as soon as it is picked, and only its storage key goes into the post request.
 * Two parallel lists track photos: photoData feeds the grid and keeps the add tile at index 0,
 * while ossPhotoData holds the matching keys shifted down by one. The address, coordinates and
 * quan arrive from child activities through onActivityResult and stay in string fields until
 * publish reads them.
 */
package com.hh85.hangzhouquan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.activity.SelectAddressActivity;
import com.hh85.hangzhouquan.activity.quan.SelectQuanActivity;
import com.hh85.hangzhouquan.adapter.PhotoAdapter;
import com.hh85.hangzhouquan.impl.IGetUrlData;
import com.hh85.hangzhouquan.model.CateModel;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends AppCompatActivity {
    /**
     * Request codes that tell onActivityResult which child activity is returning, so the right
     * fields get updated.
     */
    private static final int REQUEST_ADDRESS = 0x01;
    private static final int REQUEST_QUAN = 0x02;
    private AppTools mTools;
    private RequestQueue mQueue;
    private GridView photolist;
    private PhotoAdapter photoAdapter;
    /**
     * Holds Object rather than Bitmap because the add tile and the picked photos share one list;
     * index 0 is always the add tile.
     */
    private ArrayList<Object> photoData;
    /**
     * Comma-joined storage keys, built from ossPhotoData each time publish runs.
     */
    String photo = "";
    /**
     * Empty until the quan picker returns; an empty value is still sent with the post.
     */
    String qid = "";
    /**
     * Set by the category spinner; the save handler refuses to publish while this is empty.
     */
    String cid = "";
    private Spinner spinner;
    private BaseAdapter baseAdapter;
    private ArrayList<CateModel> datalist;
    private TextView infoText;
    /**
     * Placeholder shown in the address field, and also sent as the address if the user never picks
     * one.
     */
    String address = "请选择你的地址";
    private TextView addressText;
    private TextView quanText;
    /**
     * Coordinates from the address picker; both stay empty and are sent empty if no address is
     * chosen.
     */
    String lat = "";
    String lng = "";
    /**
     * Storage keys of uploaded photos, kept in the same order as photoData but without the add
     * tile, so photo n in the grid is key n-1.
     */
    private ArrayList<String> ossPhotoData;
    private AliyunOss aliyunOss;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish);
        mTools = new AppTools(this);
        mQueue = Volley.newRequestQueue(this);
        // Created before initView because the grid's click and pick handlers use these lists and
        // the uploader.
        ossPhotoData = new ArrayList<>();
        aliyunOss = new AliyunOss(this);
        datalist = new ArrayList<>();
        initHeader();
        initView();
        // Must run after initView, since its callback calls notifyDataSetChanged on the spinner
        // adapter that initView creates.
        loadData();
    }

    private void loadData() {
        HashMap<String,String > post = new HashMap<>();
        // The response is expected to be a JSON array of objects with id and name; each becomes a
        // CateModel appended to datalist.
        App.getUrlData("https://api.forum-service.example/forum/getcate", post, new IGetUrlData() {
            @Override
            public void getData(String data) {
                try {
                    JSONArray jsonArray = new JSONArray(data);
                    for(int i =0;i<jsonArray.length();i++){
                        CateModel model = new CateModel();
                        JSONObject object = jsonArray.getJSONObject(i);
                        model.setId(object.getString("id"));
                        model.setName(object.getString("name"));
                        datalist.add(model);
                    }
                    // Refreshes the spinner only after all items are added; on a parse error the
                    // items added so far stay in the list.
                    baseAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PublishActivity.this, "分类加载失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void initView(){
        photoData = new ArrayList<>();
        Bitmap contributeBitmap = BitmapFactory.decodeResource(getResources(),
                R.mipmap.add_picture_normal);
        photoData.add(contributeBitmap);
        photoAdapter = new PhotoAdapter(PublishActivity.this,
                    photoData);
        photolist = (MyGridView) findViewById(R.id.photo_list);
        photolist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the add tile; any other position is a picked photo, which the user
                // is offered to remove.
                if (i == 0) {
                    // Size includes the add tile, so below 7 means fewer than six photos; at 7 the
                    // toast replaces the picker.
                    if (photoData.size() < 7) {
                        selectPhoto();
                    } else {
                        Toast.makeText(PublishActivity.this, "图片数6张已满", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(PublishActivity.this);
                    builder.setMessage("是否移除图片");
                    builder.setPositiveButton("立即移除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // photoData.remove(i) takes an int here, so it removes by position.
                            // The key is deleted remotely and then dropped at i-1 so both lists
                            // stay aligned.
                            photoData.remove(i);
                            photoAdapter.notifyDataSetChanged();
                            aliyunOss.deleteFile(ossPhotoData.get(i-1));
                            ossPhotoData.remove(i-1);
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }
            }
        });
        photolist.setAdapter(photoAdapter);
        spinner = findViewById(R.id.id_spinner);
        // getItem and getItemId both return the position; the category id is read from datalist in
        // the selection listener instead.
        baseAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return datalist.size();
            }

            @Override
            public Object getItem(int i) {
                return i;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = LayoutInflater.from(PublishActivity.this).inflate(R.layout.item_cate, viewGroup, false);
                }
                TextView nameText = view.findViewById(R.id.cate_name);
                nameText.setText(datalist.get(i).getName());
                return view;
            }
        };
        spinner.setAdapter(baseAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.i("TAG",datalist.get(i).getName());
                // Positions match datalist because the adapter draws datalist directly.
                cid = datalist.get(i).getId();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        infoText = findViewById(R.id.id_info);
        addressText = findViewById(R.id.id_address);
        addressText.setText(address);
        addressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PublishActivity.this, SelectAddressActivity.class);
                // The result comes back in onActivityResult with title, lat and lng extras.
                startActivityForResult(intent,REQUEST_ADDRESS);
            }
        });
        quanText = findViewById(R.id.id_quan);
        quanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PublishActivity.this, SelectQuanActivity.class);
                // The picker returns an id and a title, handled in onActivityResult.
                startActivityForResult(intent,REQUEST_QUAN);
            }
        });
    }
    private void initHeader() {
        LinearLayout backLayout = (LinearLayout) this.findViewById(R.id.header_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView titleText = findViewById(R.id.header_title);
        titleText.setText("发布帖子");
        TextView rightText = findViewById(R.id.header_right_text);
        rightText.setText("保存");
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked in order: the category first, then the text, which needs at least six
                // characters; the first check that fails shows a toast and stops.
                if (cid.isEmpty()){
                    Toast.makeText(PublishActivity.this, "请选择分类", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (infoText.getText().length()<6){
                    Toast.makeText(PublishActivity.this, "请输入帖子内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                publish();
            }
        });
    }
        //添加图片
    private void selectPhoto() {
        // Caps the picker so the grid never passes six photos, e.g. with the tile plus two photos
        // (size 3) the user may pick 4 more.
        int count = 7 - photoData.size();
        Album.image(this)
                .multipleChoice()
                .camera(true)
                .columnCount(2)
                .selectCount(count)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(ArrayList<AlbumFile> result) {
                        for (int i = 0; i < result.size(); i++) {
                            String itempath = result.get(i).getPath();
                            // Takes the text after the last dot; a path with no dot gives -1 + 1 =
                            // 0, so the whole path becomes the extension.
                            String ext = itempath.substring(itempath.lastIndexOf(".") + 1);
                            // The key has a date folder, then the current millis with the loop
                            // index appended, so several files picked in the same millisecond
                            // still get different names; e.g. index 2 ends in that millis followed
                            // by 2.
                            String aliyunName = "Data/forum/" + new SimpleDateFormat("yyyy/MM/dd").format(new Date()) + "/" + System.currentTimeMillis() + i + "." + ext;
                            // The bitmap and its key are added together so that grid position i+1
                            // matches key i.
                            photoData.add(mTools.getimage(itempath));
                            ossPhotoData.add(aliyunName);
                            // The upload starts right away, before the post is saved, so removing
                            // a photo later must delete its remote file.
                            aliyunOss.upFileForumBitMap(aliyunName, mTools.getimage(itempath));
                        }
                        photoAdapter.notifyDataSetChanged();
                    }
                })
                .onCancel(new Action<String>() {
                    @Override
                    public void onAction(String result) {
                    }
                }).start();
    }
    private void publish(){
        mTools.showProgress("提示","发布中...");
        // Keys are concatenated with a comma before each one, e.g. keys a and b give ",a,b", and
        // no photos give an empty string.
        Log.i("TAG","图片数量"+ossPhotoData.size());
        // rebuild the list on every attempt so a retry does not repeat keys
        photo = "";
        if (ossPhotoData.size()>0){
            for(int i = 0;i<ossPhotoData.size();i++){
                photo = photo + "," + ossPhotoData.get(i);
            }
        }
        HashMap<String,String> post = new HashMap<>();
        // uid and auth are read from shared values saved elsewhere, and they identify the user to
        // the server.
        post.put("uid",mTools.getSharedVal("uid"));
        post.put("auth",mTools.getSharedVal("auth"));
        post.put("info",infoText.getText().toString());
        post.put("lat",lat);
        post.put("lng",lng);
        post.put("address",address);
        post.put("qid",qid);
        post.put("cid",cid);
        post.put("photo",photo);
        App.getUrlData("https://api.forum-service.example/forum/add", post, new IGetUrlData() {
            @Override
            public void getData(String data) {
                Log.i("TAG",data);
                // Hidden as soon as any response arrives, before parsing, so a parse failure still
                // dismisses the progress dialog.
                mTools.hideProgress();
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // Status 1 means the post was saved, and the activity closes only after the
                    // user confirms; any other status shows the server's msg text.
                    if (jsonObject.getInt("status")==1){
                        AlertDialog.Builder builder = new AlertDialog.Builder(PublishActivity.this);
                        builder.setMessage("发布话题成功！");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.show();

                    }else{
                        Toast.makeText(PublishActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PublishActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each result is applied only on RESULT_OK, so cancelling a picker leaves the previous
        // values in place.
        if (requestCode == REQUEST_ADDRESS && resultCode == RESULT_OK){
            address = data.getStringExtra("title");
            lat = data.getStringExtra("lat");
            lng = data.getStringExtra("lng");
            addressText.setText(address);
        }
        // The quan picker's title is shown, but only its id is sent with the post.
        if (requestCode == REQUEST_QUAN && resultCode == RESULT_OK){
            qid = data.getStringExtra("id");
            quanText.setText(data.getStringExtra("title"));
        }
    }
}
