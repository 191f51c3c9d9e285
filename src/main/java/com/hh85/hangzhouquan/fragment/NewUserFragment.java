/*
 * Shows a list of newly joined users fetched from the server in one POST request, and opens a
 * user's home screen when a row is tapped. onCreateView builds the view once: initView creates
 * datalist and the adapter, then loadData's response callback appends a map of uid, avatar and
 * nickname for each user and notifies the adapter. The root view is handed to the pager under
 * index 2, and the request queue is stopped in onDestroy.
 */
package com.hh85.hangzhouquan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.R;
import com.hh85.hangzhouquan.activity.HomeActivity;
import com.hh85.hangzhouquan.view.MyViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewUserFragment extends Fragment {
    private View rootView;
    private ListView userListView;
    private int page = 1;
    private MyViewPager viewPager;
    /**
     * Filled only by the response callback and read by the adapter and the click listener. Each
     * map holds the keys uid, avatar and nickname.
     */
    private ArrayList<HashMap<String, String>> datalist;
    private BaseAdapter mAdapter;
    private RequestQueue mQueue;

    public NewUserFragment(MyViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is cached, so the queue, initView and loadData run once per fragment instance.
        // Later calls reuse the list already filled instead of requesting and appending the same
        // users again.
        if (rootView == null) {
            mQueue = Volley.newRequestQueue(getActivity());
            rootView = inflater.inflate(R.layout.fragment_new_user, container, false);
            initView();
            loadData();
        }

        // Runs on every call, so the pager always receives the same cached root view, under index
        // 2.
        viewPager.setObjectForPosition(rootView, 2);
        return rootView;
    }

    private void loadData() {
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.forum-app.example/user/newUserList", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");
                    // Rows are added only when status is 1. A missing key throws JSONException,
                    // which ends the loop before the adapter is notified.
                    if (status == 1) {
                        JSONArray result = object.getJSONArray("result");
                        for (int i = 0; i < result.length(); i++) {

                            HashMap<String, String> map = new HashMap<>();
                            JSONObject userObject = result.getJSONObject(i);
                            map.put("uid", userObject.getString("uid"));
                            map.put("avatar", userObject.getString("avatar"));
                            map.put("nickname", userObject.getString("nickname"));

                            datalist.add(map);
                        }
                        // Called once after all rows of the response have been appended.
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // The page is sent as a decimal string such as "1", and nothing in this class
                // changes it from 1.
                map.put("page", page + "");
                return map;
            }
        };

        mQueue.add(request);
    }

    private void initView() {
        datalist = new ArrayList<>();
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return datalist.size();
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int i, View view, ViewGroup parent) {
                // All rows share one layout, so a recycled row view is reused as is and only its
                // text and image are set again.
                if (view == null) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.item_new_user, parent, false);
                }
                ((TextView) view.findViewById(R.id.id_nickname)).setText(datalist.get(i).get("nickname"));
                ImageView id_avatar = (ImageView) view.findViewById(R.id.id_avatar);
                // The avatar is loaded on every bind, so a recycled row shows the image for its
                // new position.
                ImageLoader.getInstance().displayImage(datalist.get(i).get("avatar"), id_avatar);
                return view;
            }
        };
        userListView = rootView.findViewById(R.id.userlist);
        userListView.setAdapter(mAdapter);
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(getActivity(), HomeActivity.class);
                // The tapped position indexes datalist directly, and the user's uid is passed as
                // the "userid" extra.
                intent.putExtra("userid", datalist.get(i).get("uid"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue created in the first onCreateView call, which is made once per fragment
        // instance.
        mQueue.stop();
    }
}
