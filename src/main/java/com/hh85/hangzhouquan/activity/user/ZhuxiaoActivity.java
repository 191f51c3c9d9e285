/*
 * A screen with a back header and one button. Each press of the button shows a fixed toast at
 * once. It then sends the saved uid to the user/zhuxiao endpoint through App.getUrlData and logs
 * whatever text comes back.
 */
package com.hh85.hangzhouquan.activity.user;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hh85.hangzhouquan.App;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.impl.IGetUrlData;
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.HashMap;

public class ZhuxiaoActivity extends AppCompatActivity {
    private Button pub;
    private AppTools mTools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhuxiao);
        // Assigned before initView, so mTools exists by the time the button listener reads the uid
        // from it.
        mTools=new AppTools(ZhuxiaoActivity.this);
        initHeader();
        initView();
    }

    private void initView() {
        pub =findViewById(R.id.publish);
        pub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast appears before the request is sent and does not depend on the
                // response.
                Toast.makeText(getBaseContext(),"您的注销申请我们已经收到，5个工作日内会注销您的信息",Toast.LENGTH_SHORT).show();
                HashMap<String, String> params = new HashMap<>();
                // The uid is read from shared values at click time, so each press sends whatever
                // uid is stored at that moment.
                params.put("uid",mTools.getSharedVal("uid"));
                App.getUrlData("https://api.cityforum.example/user/zhuxiao", params, new IGetUrlData() {
                    @Override
                    public void getData(String data) {
                        Log.i("TAG",data);
                    }
                });
            }
        });

    }

    private void initHeader() {
        LinearLayout back =findViewById(R.id.header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this activity returns the user to the screen below it in the back stack.
                ZhuxiaoActivity.this.finish();
            }
        });
        TextView title = findViewById(R.id.header_title);
        title.setText("注销账户");
    }
}
