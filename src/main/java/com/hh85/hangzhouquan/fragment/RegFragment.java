/*
 * Registration screen: listeners on the gender buttons and the agreement box write the gender and
 * tongyi fields, and the avatar picker scales the chosen image, shows it, hands it to aliyunOss
 * and stores its object key in avatar. The register button checks these fields and the two text
 * boxes in order and, once all pass, regGo posts them to the server. On status 1 the returned uid
 * and auth are stored through mTools and the host activity finishes; any other status shows the
 * server's msg. Each request is tagged with the fragment, and onDestroy uses that tag to cancel it
 * before stopping the queue.
 */
package com.hh85.hangzhouquan.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.WebActivity;
import com.hh85.hangzhouquan.tools.AliyunOss;
import com.hh85.hangzhouquan.tools.AppTools;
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

public class RegFragment extends Fragment {

    private View rootView;
    /**
     * Created once, together with rootView, and used only by regGo; onDestroy stops it.
     */
    private RequestQueue mQueue;
    private AliyunOss aliyunOss;
    private AppTools mTools;
    private ImageView avatarImg;
    private EditText usernameText, passwordText;
    private RadioGroup radioGroup;
    private TextView xieyiText, yinsiText;
    private CheckBox tongyiCheck;
    private Button regBtn;

    /**
     * Object key of the uploaded avatar; it stays empty when no photo is picked, and regGo sends
     * it either way.
     */
    private String avatar = "";
    /**
     * "1" or "2" from the radio group; empty means no choice yet, which blocks registration.
     */
    private String gender = "";
    /**
     * Mirrors the agreement checkbox as "yes" or "no"; only "yes" lets the register button reach
     * regGo.
     */
    private String tongyi = "no";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Rebuilt on every call, even when rootView is reused; the listeners read these fields
        // when they fire, so they use the newest instances.
        mTools = new AppTools(getActivity());
        aliyunOss = new AliyunOss(getActivity());

        // Make the request queue, inflate and wire the listeners only once, so a recreated view
        // reuses the same queue, widgets and form state.
        if (rootView == null) {
            mQueue = Volley.newRequestQueue(getActivity());
            rootView = inflater.inflate(R.layout.fragment_reg, container, false);
            initView();
        }
        return rootView;
    }

    /**
     * Finds each widget in rootView and attaches the listeners that feed the form fields; it runs
     * once for each inflated view.
     */
    private void initView() {

        avatarImg = rootView.findViewById(R.id.id_avatar);
        avatarImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());  //先得到构造器
                builder.setMessage("上传头像需要摄像头或相册权限，请允许相关权限，如果禁用将导致无法选择相册和拍照");
                // The negative button is the one that goes on to selectPhoto; the positive button
                // only closes the dialog.
                builder.setNegativeButton("我知道了", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        selectPhoto();
                    }
                });
                builder.setPositiveButton("取消", null);
                builder.show();
            }
        });


        usernameText = rootView.findViewById(R.id.id_username);
        passwordText = rootView.findViewById(R.id.id_password);

        radioGroup = rootView.findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Any other id leaves gender unchanged.
                switch (i) {
                    case R.id.nan:
                        //男
                        Log.i("TAG", "男");
                        gender = "1";
                        break;
                    case R.id.nv:
                        //女
                        Log.i("TAG", "女");
                        gender = "2";
                        break;
                }
            }
        });

        tongyiCheck = rootView.findViewById(R.id.id_tongyi);
        tongyiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (b) {
                    //同意
                    Log.i("TAG", "同意");
                    tongyi = "yes";
                } else {
                    Log.i("TAG", "不同意");
                    tongyi = "no";
                }
            }
        });


        xieyiText = rootView.findViewById(R.id.id_xieyi);
        xieyiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //用户协议
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "https://api.app.example/reg.html");
                startActivity(intent);
            }
        });


        yinsiText = rootView.findViewById(R.id.id_yinsi);
        yinsiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //隐私政策
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "https://m.app.example/privacy.html");
                startActivity(intent);
            }
        });

        regBtn = rootView.findViewById(R.id.btn_reg);
        regBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checks run in this order and stop at the first failure. The phone check counts
                // characters only, so 10 characters fail while any 11 characters pass; a
                // 5-character password fails and 6 passes.
                if (gender.isEmpty()) {
                    Toast.makeText(getActivity(), "请选择性别", Toast.LENGTH_SHORT).show();
                } else if (usernameText.getText().length() != 11) {
                    Toast.makeText(getActivity(), "手机号码错误", Toast.LENGTH_SHORT).show();
                } else if (passwordText.getText().length() < 6) {
                    Toast.makeText(getActivity(), "密码不少于6个字符", Toast.LENGTH_SHORT).show();
                } else if (!tongyi.equals("yes")) {
                    Toast.makeText(getActivity(), "同意协议政策才能注册", Toast.LENGTH_SHORT).show();
                } else {
                    regGo();
                }
            }
        });

    }

    /**
     * Opens the album picker with the camera allowed and at most one image; a pick runs onResult,
     * and a cancel does nothing.
     */
    private void selectPhoto() {
        //头像修改
        Album.image(this)
                .multipleChoice()
                .camera(true)
                .columnCount(2)
                .selectCount(1)
                .onResult(new Action<ArrayList<AlbumFile>>() {
                    @Override
                    public void onAction(@NonNull ArrayList<AlbumFile> result) {
                        // selectCount(1) yields one file. For example, "/sdcard/a.jpg" gives ext
                        // "jpg" and avatarName "<millis>.jpg". A path with no dot makes
                        // lastIndexOf return -1, so ext becomes the whole path.
                        String filePath = result.get(0).getPath();
                        int dotIndex = filePath.lastIndexOf(".");
                        String ext = filePath.substring(dotIndex + 1);
                        // The upload key is placed in a folder for the current day, as in
                        // Data/avatar/<yyyy/MM/dd>/<millis>.jpg, and the file is named by the
                        // current time in milliseconds.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                        Date date = new Date();
                        String timestamp = String.valueOf(System.currentTimeMillis());
                        String avatarName = timestamp + "." + ext;

                        String filename = "Data/avatar/" + sdf.format(date) + "/" + avatarName;

                        Log.i("TAG", "新头像" + filename);

                        // The scaled bitmap is both shown and uploaded. avatar takes the key right
                        // after the upload call returns, and nothing here checks that call's
                        // outcome.
                        Bitmap bitmap = mTools.getimage(filePath);
                        avatarImg.setImageBitmap(bitmap);
                        aliyunOss.upFileForumBitMap(filename, bitmap);

                        avatar = filename;

                    }
                })
                .onCancel(new Action<String>() {
                    @Override
                    public void onAction(@NonNull String result) {

                    }
                })
                .start();
    }

    /**
     * Shows the progress dialog first; each listener below hides it, so it closes on success, on a
     * server error, on bad JSON and on a network failure.
     */
    private void regGo(){
        mTools.showProgress("提示", "加载中");
        // Fixed here when regGo runs; the other values are read later in getParams.
        String device_info = "android "+mTools.getVersion();

        StringRequest request = new StringRequest(Request.Method.POST, "https://api.app.example/user/reg", new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                mTools.hideProgress();
                try {
                    JSONObject object = new JSONObject(s);
                    int status = object.getInt("status");
                    // Only status 1 counts as success. A missing uid or auth throws JSONException,
                    // which is only printed, so the screen stays open.
                    if (status == 1) {
                        mTools.setSharedVal("uid",object.getString("uid"));
                        mTools.setSharedVal("auth",object.getString("auth"));
                        getActivity().finish();
                    } else {
                        Toast.makeText(getActivity(), object.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mTools.hideProgress();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("avatar",avatar);
                map.put("gender",gender);
                map.put("username", usernameText.getText().toString());
                map.put("password",passwordText.getText().toString());
                map.put("device",device_info);
                return map;
            }
        };
        // The tag lets onDestroy cancel this request by the fragment instance.
        request.setTag(this);
        mQueue.add(request);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A registration still on its way has no screen to answer to.
        mQueue.cancelAll(this);
        // mQueue is only built while rootView is null, so after this the fragment has no running
        // queue.
        mQueue.stop();
    }
}
