/*
 * Login screen for phone number and password. On a button press it checks the input length and the
 * agreement checkbox, then posts the credentials. On success it saves uid and auth to shared
 * values and closes the hosting activity. Two text links open the agreement and privacy pages in
 * WebActivity, and the login request is tagged with this fragment so onDestroy can cancel it.
 */
package com.hh85.hangzhouquan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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
import com.hh85.hangzhouquan.tools.AppTools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 登录页
 */
public class LoginFragment extends Fragment {
    private View rootView;
    private RequestQueue mQueue;
    private AppTools mTools;
    private CheckBox tongyiCheck;
    /**
     * Mirrors the agreement checkbox as "yes" or "no"; it starts as "no", so login stays blocked
     * until the box is checked.
     */
    private String tongyi = "no";
    private EditText usernameText, passwordText;
    private Button loginBtn;
    private TextView xieyiText,yinsiText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call creates the queue, the tools and the view, so input typed earlier is
        // kept when the view is reused.
        if (rootView == null) {
            mQueue = Volley.newRequestQueue(getActivity());
            mTools = new AppTools(getActivity());
            rootView = inflater.inflate(R.layout.fragment_login, container, false);
            initView();
        }
        return rootView;
    }

    private void initView() {
        usernameText = rootView.findViewById(R.id.id_username);
        passwordText = rootView.findViewById(R.id.id_password);


        loginBtn = rootView.findViewById(R.id.btn_login);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure, and they test length
                // only. For example, "1380013" (7 characters) shows the phone error, while 11
                // characters with password "abc" shows the password error.
                if (usernameText.getText().length() != 11) {
                    Toast.makeText(getActivity(), "手机号码格式错误", Toast.LENGTH_SHORT).show();
                } else if (passwordText.getText().length() < 6) {
                    Toast.makeText(getActivity(), "密码不少于6个字符", Toast.LENGTH_SHORT).show();
                } else if (!tongyi.equals("yes")) {
                    Toast.makeText(getActivity(), "同意协议政策才能登录", Toast.LENGTH_SHORT).show();
                } else {
                    // Reached only when the phone length is exactly 11, the password has at least
                    // 6 characters and the agreement is checked.
                    loginGo();
                }

            }
        });

        tongyiCheck = rootView.findViewById(R.id.id_tongyi);
        tongyiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // b is the checkbox's new state.
                if (b) {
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
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                // WebActivity loads the page passed in the "url" extra.
                intent.putExtra("url", "https://api.hangzhouquan.cn/reg.html");
                startActivity(intent);
            }
        });

        yinsiText = rootView.findViewById(R.id.id_yinsi);
        yinsiText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebActivity.class);
                intent.putExtra("url", "https://m.hangzhouquan.cn/privacy.html");
                startActivity(intent);
            }
        });
    }


    private void loginGo() {
        // The progress dialog shown here is hidden by both the success and the error listener.
        mTools.showProgress("提示", "登录中");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.hangzhouquan.cn/user/login",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        mTools.hideProgress();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            if (jsonObject.getInt("status") == 1) {
                                // These keys are what IndexFragment's sign-in reads back with
                                // getSharedVal.
                                mTools.setSharedVal("uid", jsonObject.getString("uid"));
                                mTools.setSharedVal("auth", jsonObject.getString("auth"));
                                // On success, the hosting activity is closed.
                                getActivity().finish();
                            } else {
                                // Any status other than 1 shows the server's "msg" field.
                                Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A reply that cannot be parsed is only logged; the progress dialog
                            // has already been hidden.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mTools.hideProgress();
                Toast.makeText(getActivity(), "登录失败", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("username", usernameText.getText().toString());
                hashMap.put("password", passwordText.getText().toString());
                return hashMap;
            }
        };
        // The fragment is used as the tag, so cancelAll(this) in onDestroy removes this request.
        stringRequest.setTag(this);
        mQueue.add(stringRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A login still on its way has no screen to answer to.
        mQueue.cancelAll(this);
        mQueue.stop();
    }
}
