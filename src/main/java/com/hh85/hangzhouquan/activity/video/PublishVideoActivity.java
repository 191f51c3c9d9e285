/*
 * Uploads a recorded video to OSS storage and then posts its details for publishing. onCreate
 * starts the video upload at once, before the screen is built, and the upload callback fills
 * videoOssPath when it succeeds. initView takes a frame from the local file and uses it three
 * ways: as the preview, as the source of the width and height, and as the cover uploaded under
 * videoOssCover. publish checks the description, then sends the add request only once videoOssPath
 * is filled; the request carries both object keys and the frame size.
 */
package com.hh85.hangzhouquan.activity.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.tools.AliyunOss;
import com.hh85.hangzhouquan.tools.AppTools;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishVideoActivity extends AppCompatActivity {

    /**
     * Local path from the "videourl" extra, read both by the uploader and by
     * MediaMetadataRetriever.
     */
    private String videoUrl;
    private AppTools mTools;
    private RequestQueue mQueue;

    private ImageView videoCover;
    private EditText videoInfo;
    private Button videoPublish;
    private AliyunOss aliyunOss;
    /**
     * Empty until the upload callback stores the key; volatile so that write is seen by publish
     * whichever thread the callback runs on.
     */
    private volatile String videoOssPath;
    private String videoOssCover;
    /**
     * Pixel size of the grabbed frame, sent as the video's width and height.
     */
    private int videoWidth;
    private int videoHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_video);

        Intent intent = getIntent();

        videoUrl = intent.getStringExtra("videourl");



        mQueue = Volley.newRequestQueue(this);
        mTools = new AppTools(this);
        aliyunOss = new AliyunOss(this);

        // Object key pattern: Data/video/yyyy/MM/dd/<current millis>.mp4. The cover key uses the
        // same folder with a .png name. videoOssPath holds the key once the upload has finished.
        final String videoKey = "Data/video/"+new SimpleDateFormat("yyyy/MM/dd").format(new Date())+"/"+System.currentTimeMillis()+".mp4";
        // Set empty before the upload starts so publish treats the video as still uploading.
        videoOssPath = "";
        aliyunOss.upfile(videoKey, videoUrl, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                videoOssPath = videoKey;
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // On failure the key is never stored, so publish keeps asking the user to wait.
                Log.i("TAG", "OSS失败 " + videoKey + " " + clientException + " " + serviceException);
            }
        });

        initHeader();
        initView();
    }

    private void initView() {
        // The retriever is released right after the frame is taken; the returned bitmap is used
        // after that.
        MediaMetadataRetriever media = new MediaMetadataRetriever();
        media.setDataSource(videoUrl);
        Bitmap bitmap = media.getFrameAtTime();
        try {
            media.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        videoWidth = bitmap.getWidth();
        videoHeight = bitmap.getHeight();

        try {
            // The key is assigned before the upload call, so publish sends it even if this upload
            // throws or has not finished.
            videoOssCover = "Data/video/"+new SimpleDateFormat("yyyy/MM/dd").format(new Date())+"/"+System.currentTimeMillis()+".png";
            aliyunOss.upFileForumBitMap(videoOssCover, bitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }

        videoCover = (ImageView) findViewById(R.id.video_cover);
        videoCover.setImageBitmap(bitmap);

        videoInfo = (EditText) findViewById(R.id.video_info);

        videoPublish = (Button) findViewById(R.id.video_publish);
        videoPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publish();
            }
        });

    }

    protected void publish() {
        final String info = videoInfo.getText().toString();
        // Descriptions under four characters are refused: "abc" only shows a toast, while "abcd"
        // goes on.
        if (info.length()<4) {
            Toast.makeText(getApplicationContext(), "视频介绍不少于4个字符", Toast.LENGTH_SHORT).show();
        }else{

            // Until the upload callback has stored the video key, only a wait toast is shown and
            // nothing is sent.
            if (!videoOssPath.isEmpty() && videoOssPath != null) {
                StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.localcircle.example/video/add",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Status 1 closes the screen; other statuses show the server's
                                    // msg and keep the form for another try.
                                    if (jsonObject.getInt("status")==1) {
                                        Toast.makeText(getApplicationContext(), "发布成功 等待审核！", Toast.LENGTH_SHORT).show();

                                        finish();

                                    }else{
                                        Toast.makeText(getApplicationContext(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(getApplicationContext(), "发布失败", Toast.LENGTH_SHORT).show();
                            }
                        }){
                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        HashMap<String, String> params = new HashMap<>();

                        params.put("uid", mTools.getSharedVal("uid"));
                        params.put("auth", mTools.getSharedVal("auth"));
                        params.put("info", info);

                        params.put("videourl", videoOssPath);


                        // Numbers are sent as decimal strings, so a height of 1080 becomes "1080".
                        params.put("videoheight", videoHeight+"");
                        params.put("videowidth", videoWidth+"");
                        params.put("cover", videoOssCover);

                        return params;
                    }

                };

                mQueue.add(stringRequest);

            }else{
                Toast.makeText(getApplicationContext(), "视频上传中请稍后", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * The back row closes the activity and the title text is fixed.
     */
    private void initHeader() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.header_back);
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        TextView header_title = (TextView) findViewById(R.id.header_title);
        header_title.setText("发布视频");

    }

}
