/*
 * Shows the chat layout only; it reads no extras, loads no data and sets no listeners.
 */
package com.hh85.hangzhouquan.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.hh85.hangzhouquan.R;

public class ChatActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
    }
}
