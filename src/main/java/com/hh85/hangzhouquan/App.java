/*
 * Posts form requests through one shared Volley queue and sets up the image loader, both once,
 * when the application starts. Activities call getUrlData with an address, a parameter map and an
 * IGetUrlData callback. Every request joins the static queue, so onCreate must have run first;
 * Android creates the Application before any activity, which guarantees this. The image loader is
 * given default options that cache in memory and on disk.
 */
package com.hh85.hangzhouquan;

import android.app.Application;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hh85.hangzhouquan.impl.IGetUrlData;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Map;

/*
 * 应用入口：请求队列和图片加载器
 */
public class App extends Application {
    /**
     * One queue for the whole process, shared by every getUrlData caller; it stays null until
     * onCreate assigns it.
     */
    private static RequestQueue mQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mQueue = Volley.newRequestQueue(this);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build();
        // Other code must not use ImageLoader.getInstance() before this init call, and init runs
        // only here.
        ImageLoader.getInstance().init(config);
    }

    /**
     * Posts params to url as a form and hands the answer to back on the main thread. A failed
     * request is only logged.
     */
    public static void getUrlData(String url, final Map<String, String> params, final IGetUrlData back) {
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Runs only on success, so on a failed request the caller's callback is never
                // called and the screen keeps whatever it showed before.
                back.getData(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("TAG", "请求失败 " + error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Sends the caller's map as it is; an empty HashMap gives a POST with no form
                // fields.
                return params;
            }
        };
        mQueue.add(request);
    }
}
