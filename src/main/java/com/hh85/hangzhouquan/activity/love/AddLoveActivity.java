/*
 * Collects a matchmaking entry and posts it to the server. onCreate loads the district list into a
 * spinner and makes the photo view open an album picker. Picking a photo shows it and hands it to
 * AliyunOss under a dated key, and stores that key in cover. The header's submit text calls
 * publish, which reads every input at that moment, adds the saved uid and auth, and closes the
 * screen when the server reports status 1.
 */
package com.hh85.hangzhouquan.activity.love;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.hh85.hangzhouquan.App;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.impl.IGetUrlData;
import com.hh85.hangzhouquan.tools.AliyunOss;
import com.hh85.hangzhouquan.tools.AppTools;
import com.yanzhenjie.album.Action;
import com.yanzhenjie.album.Album;
import com.yanzhenjie.album.AlbumFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/*
 * 征婚登记：照片、性别、年龄、所在城区、交友宣言、电话、微信，提交到 /love/add
 */
public class AddLoveActivity extends AppCompatActivity {
    private AppTools mTools;
    private AliyunOss aliyunOss;
    private ImageView coverImg;
    private Spinner districtSpinner;
    private ArrayList<String> districts = new ArrayList<>();
    private ArrayAdapter<String> districtAdapter;
    /** 照片上传到 OSS 的 key，未选时为空 */
    private String cover = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_love);
        mTools = new AppTools(this);
        aliyunOss = new AliyunOss(this);
        initHeader();
        coverImg = findViewById(R.id.id_avatar);
        coverImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPhoto();
            }
        });
        districtSpinner = findViewById(R.id.id_district);
        districtAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, districts);
        districtSpinner.setAdapter(districtAdapter);
        // Same district loading as the address screen. The response must be a JSON array of
        // objects with "name", and if parsing fails part way, the names already added stay in the
        // list without the adapter being notified.
        App.getUrlData("https://api.citycircle.example/index/getDistrict", new HashMap<String, String>(), new IGetUrlData() {
            @Override
            public void getData(String data) {
                try {
                    JSONArray array = new JSONArray(data);
                    for (int i = 0; i < array.length(); i++) {
                        districts.add(array.getJSONObject(i).getString("name"));
                    }
                    districtAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void selectPhoto() {
        Album.image(this)
                .multipleChoice()
                .camera(true)
                .columnCount(2)
                .selectCount(1)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(@NonNull ArrayList<AlbumFile> result) {
                        String path = result.get(0).getPath();
                        // The extension is the text after the last dot of the path; for example
                        // ".../IMG_1.jpg" gives "jpg".
                        String ext = path.substring(path.lastIndexOf(".") + 1);
                        String time = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
                        // The key has the form Data/love/<yyyy/MM/dd>/<milliseconds>.<ext>, so two
                        // picks made in different milliseconds get different keys.
                        String key = "Data/love/" + time + "/" + System.currentTimeMillis() + "." + ext;
                        Bitmap bitmap = mTools.getimage(path);
                        coverImg.setImageBitmap(bitmap);
                        aliyunOss.upFileForumBitMap(key, bitmap);
                        // cover gets the key as soon as the upload is handed off. publish sends
                        // whatever key is stored then, and sends "" if no photo was picked.
                        cover = key;
                    }
                })
                .onCancel(new Action<String>() {
                    // Cancelling keeps the earlier photo and key.
                    @Override
                    public void onAction(@NonNull String result) {
                    }
                })
                .start();
    }

    private void publish() {
        HashMap<String, String> params = new HashMap<>();
        params.put("uid", mTools.getSharedVal("uid"));
        params.put("auth", mTools.getSharedVal("auth"));
        params.put("cover", cover);
        // Sends "2" when the radio with id nv is checked, and "1" in every other case, including
        // when nothing is checked, because getCheckedRadioButtonId then returns -1.
        params.put("gender", ((RadioGroup) findViewById(R.id.id_gender)).getCheckedRadioButtonId() == R.id.nv ? "2" : "1");
        params.put("nianling", ((EditText) findViewById(R.id.id_nianling)).getText().toString());
        Object district = districtSpinner.getSelectedItem();
        // An empty district spinner sends "".
        params.put("district", district == null ? "" : district.toString());
        params.put("info", ((EditText) findViewById(R.id.id_info)).getText().toString());
        params.put("phone", ((EditText) findViewById(R.id.id_phone)).getText().toString());
        params.put("weixin", ((EditText) findViewById(R.id.id_weixin)).getText().toString());
        App.getUrlData("https://api.citycircle.example/love/add", params, new IGetUrlData() {
            @Override
            public void getData(String data) {
                try {
                    JSONObject json = new JSONObject(data);
                    // Any status other than 1 shows the server's "msg" and keeps the form open so
                    // it can be sent again. A reply that is not JSON, or that lacks these keys, is
                    // only printed.
                    if (json.getInt("status") == 1) {
                        Toast.makeText(AddLoveActivity.this, "登记成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(AddLoveActivity.this, json.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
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
        title.setText("征婚登记");
        // The submit text sends the form with no checks on the client; every field goes to the
        // server as it is.
        TextView right = findViewById(R.id.header_right_text);
        right.setText("提交");
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                publish();
            }
        });
    }
}
