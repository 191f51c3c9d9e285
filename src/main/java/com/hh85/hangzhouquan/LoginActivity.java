/*
 * Hosts the login and register fragments in one container and switches between them with a radio
 * group of two tabs. Both fragments are created once in onCreate. Login is shown first and
 * register starts hidden. Switching tabs only changes which fragment is visible, so anything typed
 * on the hidden tab stays there. The header gives a back button and a fixed title.
 */
package com.hh85.hangzhouquan;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.hh85.hangzhouquan.fragment.LoginFragment;
import com.hh85.hangzhouquan.fragment.RegFragment;

/*
 * 登录 / 注册：两个页签，登录或注册成功后由页面自己关闭
 */
public class LoginActivity extends AppCompatActivity {
    private Fragment loginFragment, regFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initHeader();
        loginFragment = new LoginFragment();
        regFragment = new RegFragment();
        // commitNow adds both fragments at once, so they already exist when the first tab change
        // calls show and hide on them.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.login_content, loginFragment)
                .add(R.id.login_content, regFragment)
                .hide(regFragment)
                .commitNow();
        RadioGroup tabs = findViewById(R.id.login_tabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than tab_login counts as the register tab.
                boolean login = checkedId == R.id.tab_login;
                getSupportFragmentManager().beginTransaction()
                        .show(login ? loginFragment : regFragment)
                        .hide(login ? regFragment : loginFragment)
                        .commit();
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
        title.setText("登录 / 注册");
    }
}
