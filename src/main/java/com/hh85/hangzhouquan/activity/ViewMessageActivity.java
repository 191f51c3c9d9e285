/*
 * Shows the message layout and stores the "uid" string extra from the launching intent, or null
 * when the intent has none.
 */
package com.hh85.hangzhouquan.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.hh85.hangzhouquan.R;

public class ViewMessageActivity extends AppCompatActivity {

    String uid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_message);

        uid = getIntent().getStringExtra("uid");
    }
}
