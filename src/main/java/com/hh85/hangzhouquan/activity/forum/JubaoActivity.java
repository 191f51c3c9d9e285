/*
 * Report screen: the back button closes it, the title is fixed, and the publish button only shows
 * a receipt toast. The code shown reads no input and sends no request.
 */
package com.hh85.hangzhouquan.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.hh85.hangzhouquan.R;

public class JubaoActivity extends AppCompatActivity {
    /**
     * Its click handler only shows a toast, on every tap.
     */
    private Button publish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jubao);

        this.initHeader();
        this.initView();
    }


    private void initHeader(){
        LinearLayout headerBack=(LinearLayout)findViewById(R.id.header_back);
        headerBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JubaoActivity.this.finish();
            }
        });

        TextView headerTitle=(TextView)findViewById(R.id.header_title);
        headerTitle.setText("举报");

        TextView headerRightText=(TextView)findViewById(R.id.header_right_text);

    }

    private void initView(){
        publish=(Button)findViewById(R.id.publish);
        publish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(JubaoActivity.this,"您的举报内容我们已经收到",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
