/*
 * Collects a rental listing from a form and posts it to a server. Text fields are read directly,
 * and the zhuangxiu, chaoxiang, huxing and fukuan values come from action sheets. Address data
 * returns from SelectAddressActivity under request code 1 and peitao from PeitaoActivity under
 * code 2. Each picked photo is uploaded through AliyunOss as soon as it is chosen, and its object
 * key is kept in ossPhotoData. The header's right button validates the form, then publish() joins
 * the keys and sends every field in a POST; on status 1 it sets RESULT_OK and finishes.
 */
package com.hh85.hangzhouquan.activity.house;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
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
import com.baoyz.actionsheet.ActionSheet;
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

/**
 * Form state lives in fields written by picker listeners and activity results and read later by
 * the save check and by getParams, so nothing is sent until the save button is pressed.
 */
public class AddHouseActivity extends AppCompatActivity {

    private GridView photolist;
    /**
     * Holds Objects because item 0 is the add-picture Bitmap and the rest are loaded images; the
     * photo at position i here has its key at ossPhotoData index i - 1.
     */
    private ArrayList<Object> photoData;
    private PhotoAdapter photoAdapter;
    private TextView addressText, zhuangxiuText, chaoxiangText, huxingText, fukuanText, peitaoText;
    private EditText nameText, phoneText, infoText, mianjiText, priceText;
    /**
     * fukuan starts as "" so it can be checked with isEmpty() alone, and city, chaoxiang,
     * huxing and peitao so that left unpicked they are sent as "". The other pickers start as
     * null, so address and zhuangxiu are null-checked before isEmpty().
     */
    private String zhuangxiu, chaoxiang="", huxing="", peitao="", address, lat, lng, city="", district, fukuan="";
    /**
     * Object keys of uploaded photos in pick order; the save check treats an empty list as no
     * photos, and publish() joins it into the photo parameter.
     */
    private ArrayList<String> ossPhotoData;

    private AppTools mTools;
    private RequestQueue mQueue;
    private AliyunOss aliyunOss;

    /**
     * Rebuilt by publish() before the request is queued and read inside getParams, which is why it
     * is a field rather than a local.
     */
    String photo = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_house);
        mTools = new AppTools(this);
        // A single queue is created per activity instance, and publish() adds its request to it.
        mQueue = Volley.newRequestQueue(this);
        ossPhotoData = new ArrayList<>();
        aliyunOss = new AliyunOss(this);
        // initHeader runs first, but its save listener reads the EditTexts only when clicked, by
        // which time initView has assigned them.
        initHeader();
        initView();
    }

    private void initView() {
        nameText = (EditText) findViewById(R.id.id_name);
        phoneText = (EditText)findViewById(R.id.id_phone);
        infoText = (EditText)findViewById(R.id.id_info);
        mianjiText = (EditText)findViewById(R.id.id_mianji);
        priceText = (EditText)findViewById(R.id.id_price);
        addressText = (TextView)findViewById(R.id.select_address);
        // The address picker is a separate activity; its result is applied in onActivityResult
        // under request code 1.
        addressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddHouseActivity.this, SelectAddressActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        zhuangxiuText = (TextView)findViewById(R.id.select_zhuangxiu);
        zhuangxiuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ActionSheetStyleiOS7 style is applied to the activity's theme again before
                // each sheet is built; the chaoxiang, huxing and fukuan sheets do the same.
                setTheme(R.style.ActionSheetStyleiOS7);
                ActionSheet.createBuilder(AddHouseActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("毛坯房", "普通装修", "中等装修", "高档装修")
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancle) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // The index follows the order given to setOtherButtonTitles, and
                                // the shown text and stored value are the same string; an index
                                // outside 0 to 3 leaves the earlier choice unchanged.
                                switch (index) {
                                    case 0:
                                        zhuangxiuText.setText("毛坯房");
                                        zhuangxiu = "毛坯房";
                                        break;
                                    case 1:
                                        zhuangxiuText.setText("普通装修");
                                        zhuangxiu = "普通装修";
                                        break;
                                    case 2:
                                        zhuangxiuText.setText("中等装修");
                                        zhuangxiu = "中等装修";
                                        break;
                                    case 3:
                                        zhuangxiuText.setText("高档装修");
                                        zhuangxiu = "高档装修";
                                        break;
                                }

                            }
                        }).show();
            }
        });
        chaoxiangText = (TextView)findViewById(R.id.select_chaoxiang);
        chaoxiangText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTheme(R.style.ActionSheetStyleiOS7);
                ActionSheet.createBuilder(AddHouseActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("朝南", "朝北", "朝东", "朝西")
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancle) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // Same scheme as the zhuangxiu sheet; chaoxiang stays "" if
                                // nothing is picked, and the save check does not require it.
                                switch (index) {
                                    case 0:
                                        chaoxiangText.setText("朝南");
                                        chaoxiang = "朝南";
                                        break;
                                    case 1:
                                        chaoxiangText.setText("朝北");
                                        chaoxiang = "朝北";
                                        break;
                                    case 2:
                                        chaoxiangText.setText("朝东");
                                        chaoxiang = "朝东";
                                        break;
                                    case 3:
                                        chaoxiangText.setText("朝西");
                                        chaoxiang = "朝西";
                                        break;
                                }

                            }
                        }).show();
            }
        });
        huxingText = (TextView)findViewById(R.id.select_huxing);
        huxingText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTheme(R.style.ActionSheetStyleiOS7);
                ActionSheet.createBuilder(AddHouseActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("单间", "一室", "二室", "三室", "四室", "五室")
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancle) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // Six options map to indexes 0 to 5; huxing is also optional at
                                // save time and is sent as "" when unpicked.
                                switch (index) {
                                    case 0:
                                        huxingText.setText("单间");
                                        huxing = "单间";
                                        break;
                                    case 1:
                                        huxingText.setText("一室");
                                        huxing = "一室";
                                        break;
                                    case 2:
                                        huxingText.setText("二室");
                                        huxing = "二室";
                                        break;
                                    case 3:
                                        huxingText.setText("三室");
                                        huxing = "三室";
                                        break;
                                    case 4:
                                        huxingText.setText("四室");
                                        huxing = "四室";
                                        break;
                                    case 5:
                                        huxingText.setText("五室");
                                        huxing = "五室";
                                        break;
                                }

                            }
                        }).show();
            }
        });
        peitaoText = (TextView)findViewById(R.id.select_peitao);
        peitaoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PeitaoActivity returns its choice under request code 2, and onActivityResult
                // stores it.
                Intent intent = new Intent(AddHouseActivity.this, PeitaoActivity.class);
                startActivityForResult(intent, 2);
            }
        });
        fukuanText = (TextView)findViewById(R.id.select_fukuan);
        fukuanText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTheme(R.style.ActionSheetStyleiOS7);
                ActionSheet.createBuilder(AddHouseActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("付一押一", "付二押一", "付三押一", "付六押一", "月付不押")
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancle) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // Five options map to indexes 0 to 4; since fukuan starts as "",
                                // the save check blocks publishing until one of these is picked.
                                switch (index) {
                                    case 0:
                                        fukuanText.setText("付一押一");
                                        fukuan = "付一押一";
                                        break;
                                    case 1:
                                        fukuanText.setText("付二押一");
                                        fukuan = "付二押一";
                                        break;
                                    case 2:
                                        fukuanText.setText("付三押一");
                                        fukuan = "付三押一";
                                        break;
                                    case 3:
                                        fukuanText.setText("付六押一");
                                        fukuan = "付六押一";
                                        break;
                                    case 4:
                                        fukuanText.setText("月付不押");
                                        fukuan = "月付不押";
                                        break;
                                }

                            }
                        }).show();
            }
        });
        photoData = new ArrayList<>();
        // The add-picture bitmap is put at position 0 before the adapter is made, and the adapter
        // shares this list, so later adds and removes show after notifyDataSetChanged.
        Bitmap bitmap= BitmapFactory.decodeResource(getResources(),R.mipmap.add_picture_normal);
        photoData.add(bitmap);
        photoAdapter = new PhotoAdapter(this, photoData);
        photolist = (MyGridView)findViewById(R.id.photo_list);
        photolist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Position 0 is the add button; photoData.size() < 7 means fewer than six photos,
                // so with the button plus six photos (size 7) only the full toast is shown.
                if (position == 0) {
                    if (photoData.size() < 7) {
                        selectPhoto();
                    }else{
                        Toast.makeText(AddHouseActivity.this, "图片数6张已满", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Any other position is a photo, and removing it needs confirmation.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddHouseActivity.this);
                    builder.setMessage("是否移除图片");
                    builder.setPositiveButton("立即移除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The grid entry at position and the key at position - 1 are removed
                            // together to keep the two lists offset by one; for example tapping
                            // position 2 removes photoData[2], deletes the object named by
                            // ossPhotoData[1] and drops that key.
                            photoData.remove(position);
                            photoAdapter.notifyDataSetChanged();
                            aliyunOss.deleteFile(ossPhotoData.get(position - 1));
                            ossPhotoData.remove(position - 1);
                        }
                    });
                    builder.setNegativeButton("取消", null);
                    builder.show();
                }

            }

        });
        photolist.setAdapter(photoAdapter);
    }

    private void selectPhoto() {

        // the first grid item is the add button, so at most 6 photos fit
        int total = 7 - photoData.size();

        Album.image(this)
                .multipleChoice()
                .camera(true)
                .columnCount(2)
                .selectCount(total)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(ArrayList<AlbumFile> result) {

                        // Each picked file is loaded twice through mTools.getimage, once for the
                        // grid and once for the upload.
                        for (int i = 0; i < result.size(); i++) {
                            String fileurl = result.get(i).getPath();
                            // The extension is the text after the last dot, so "/x/a.jpg" gives
                            // "jpg"; a path with no dot gives lastIndexOf -1 and the whole path is
                            // used.
                            String extension = fileurl.substring(fileurl.lastIndexOf(".") + 1);

                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
                            Date curDate = new Date(System.currentTimeMillis());
                            String time = formatter.format(curDate);
                            // Appending the loop index keeps names apart when several files in one
                            // pick share the same millisecond, e.g. millis T gives "T0.jpg" and
                            // "T1.jpg"; the date folder and the millis come from two separate
                            // clock reads.
                            String fileName = System.currentTimeMillis()+ "" + i + "." + extension;
                            // The key has the form Data/house/<yyyy/MM/dd>/<current
                            // millis><index in pick>.<extension>.
                            String ossUrl = "Data/house/"+ time + "/" + fileName;
                            // photoData and ossPhotoData both grow in the same iteration, which
                            // keeps the one-position offset that the remove handler relies on.
                            photoData.add(mTools.getimage(fileurl));
                            ossPhotoData.add(ossUrl);
                            // The upload starts at pick time, long before save, so publish() only
                            // sends keys and no image data.
                            aliyunOss.upFileForumBitMap(ossUrl, mTools.getimage(fileurl));
                        }
                        // The grid is refreshed once after the whole batch has been added.
                        photoAdapter.notifyDataSetChanged();
                    }
                })
                .onCancel(new Action<String>() {
                    @Override
                    public void onAction(String result) {

                    }
                })
                .start();
    }

    private void initHeader() {
        // Back finishes without calling setResult, so the caller gets the default canceled result.
        LinearLayout leftBack = (LinearLayout) findViewById(R.id.header_back);
        leftBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText("发布租房信息");
        TextView rightTextBtn = (TextView) findViewById(R.id.header_right_text);
        rightTextBtn.setText("保存发布");
        rightTextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order and stop at the first failure, so only one toast shows.
                // Lengths count characters, not values: info needs at least 5, phone at least 8,
                // and price at least 2, so "9" is rejected and "90" passes. chaoxiang, huxing and
                // peitao are not checked.
                if (infoText.getText().length() < 5) {
                    Toast.makeText(AddHouseActivity.this, "房源介绍不少于5个字符", Toast.LENGTH_SHORT).show();
                } else if (ossPhotoData.size() == 0) {
                    Toast.makeText(AddHouseActivity.this, "请选择房源图片", Toast.LENGTH_SHORT).show();
                } else if (nameText.getText().length() < 1) {
                    Toast.makeText(AddHouseActivity.this, "请输入联系人", Toast.LENGTH_SHORT).show();
                } else if (phoneText.getText().length() < 8) {
                    Toast.makeText(AddHouseActivity.this, "请输入联系电话", Toast.LENGTH_SHORT).show();
                } else if (mianjiText.getText().length() < 1) {
                    Toast.makeText(AddHouseActivity.this, "请输入房源面积", Toast.LENGTH_SHORT).show();
                }else if (priceText.getText().length() < 2) {
                    Toast.makeText(AddHouseActivity.this, "请输入月租金", Toast.LENGTH_SHORT).show();
                }else if (address == null || address.isEmpty()) {
                    Toast.makeText(AddHouseActivity.this, "请选择房源地址", Toast.LENGTH_SHORT).show();
                }else if (fukuan.isEmpty()) {
                    Toast.makeText(AddHouseActivity.this, "请选择付款方式", Toast.LENGTH_SHORT).show();
                }else if (zhuangxiu == null || zhuangxiu.isEmpty()) {
                    Toast.makeText(AddHouseActivity.this, "请选择装修", Toast.LENGTH_SHORT).show();
                }else {
                    publish();
                }
            }
        });
    }

    private void publish() {
        mTools.showProgress("提示", "发布中...");
        // Reset first so that a second publish after a failure does not append the keys twice;
        // keys k1 and k2 give ",k1,k2", with a leading comma.
        photo = "";
        if (ossPhotoData.size() > 0) {
            for (int i = 0; i < ossPhotoData.size(); i++) {
                photo += ("," + ossPhotoData.get(i));
            }
        }
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.example/house/add",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // Progress is hidden on both the success and error paths, before the
                        // response is parsed.
                        mTools.hideProgress();
                        try {
                            JSONObject result = new JSONObject(response);
                            // Only status 1 counts as success; any other status shows the server's
                            // msg, and a response that is not valid JSON only prints a stack trace
                            // and leaves the form open.
                            if (result.getInt("status")==1) {
                                Toast.makeText(AddHouseActivity.this, "发布成功！", Toast.LENGTH_SHORT).show();
                                setResult(RESULT_OK);
                                finish();
                            }else{
                                Toast.makeText(AddHouseActivity.this, result.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only hides the progress, so the form and the uploaded photos
                // stay in place for another try.
                mTools.hideProgress();
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // uid and auth come from values saved through mTools and are sent with every
                // publish.
                params.put("uid", mTools.getSharedVal("uid"));
                params.put("auth", mTools.getSharedVal("auth"));
                params.put("info", infoText.getText().toString());
                params.put("photo", photo);
                params.put("mianji", mianjiText.getText().toString());
                params.put("price", priceText.getText().toString());
                params.put("name", nameText.getText().toString());
                params.put("phone", phoneText.getText().toString());
                params.put("lat", lat);
                params.put("lng", lng);
                params.put("city", city);
                params.put("district", district);
                params.put("address", address);
                params.put("fukuan", fukuan);
                params.put("zhuangxiu", zhuangxiu);
                params.put("chaoxiang", chaoxiang);
                params.put("huxing", huxing);
                params.put("peitao", peitao);
                return params;
            }
        };
        mQueue.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 carries the address data; address is stored as title and address joined
        // by "|", so title "A" and address "B" give "A|B", while only the title is shown. Results
        // other than RESULT_OK change nothing.
        if (resultCode==RESULT_OK && requestCode==1){

            lat = data.getStringExtra("lat");
            lng = data.getStringExtra("lng");
            city = data.getStringExtra("city");
            district = data.getStringExtra("district");
            address = data.getStringExtra("title")+"|"+data.getStringExtra("address");
            addressText.setText(data.getStringExtra("title"));
        }
        // Request code 2 stores the returned peitao string and shows it unchanged.
        if (resultCode==RESULT_OK && requestCode==2){

            peitao = data.getStringExtra("peitao");
            peitaoText.setText(peitao);
        }
    }
}
