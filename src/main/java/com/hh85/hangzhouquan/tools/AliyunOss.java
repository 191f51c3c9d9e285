/*
 * Uploads and deletes objects in one Aliyun OSS bucket. The constructor builds the client once
 * from string resources holding the credentials, the endpoint and the bucket name, and every later
 * call works on that bucket. All three operations are asynchronous and return at once. Unless a
 * caller passes its own callback, the private logged helper supplies one that only writes the
 * outcome to the log.
 */
package com.hh85.hangzhouquan.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.hh85.hangzhouquan.R;

import java.io.ByteArrayOutputStream;

/*
 * 阿里云OSS：上传图片和文件，删除文件
 */
public class AliyunOss {
    private OSS mOss;
    private String mBucket;

    public AliyunOss(Context context) {
        OSSCredentialProvider credential = new OSSPlainTextAKSKCredentialProvider(
                context.getString(R.string.oss_access_key_id), context.getString(R.string.oss_access_key_secret));
        // The client receives the application context rather than the given one, so it gets no
        // reference to a caller's activity through this argument.
        mOss = new OSSClient(context.getApplicationContext(), context.getString(R.string.oss_endpoint), credential);
        mBucket = context.getString(R.string.oss_bucket);
    }

    /** Uploads bitmap as a JPEG under the object key name, in the background. */
    public void upFileForumBitMap(String name, Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole JPEG, at quality 80, is held in memory as a byte array before the upload
        // starts.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        mOss.asyncPutObject(new PutObjectRequest(mBucket, name, out.toByteArray()), logged(name));
    }

    /** Uploads the local file at path under the object key name; back may be null. */
    public void upfile(String name, String path, OSSCompletedCallback<PutObjectRequest, PutObjectResult> back) {
        // A null callback falls back to the logging one, so the upload always has a callback.
        mOss.asyncPutObject(new PutObjectRequest(mBucket, name, path), back != null ? back : logged(name));
    }

    public void deleteFile(String name) {
        mOss.asyncDeleteObject(new DeleteObjectRequest(mBucket, name), logged(name));
    }

    /**
     * Generic in the request and result types, so one logging callback serves both put and delete
     * requests. The final name is captured for the log line.
     */
    private <Q extends OSSRequest, A extends OSSResult> OSSCompletedCallback<Q, A> logged(final String name) {
        return new OSSCompletedCallback<Q, A>() {
            @Override
            public void onSuccess(Q request, A result) {
                Log.i("TAG", "OSS " + name);
            }

            @Override
            public void onFailure(Q request, ClientException clientException, ServiceException serviceException) {
                Log.i("TAG", "OSS失败 " + name + " " + clientException + " " + serviceException);
            }
        };
    }
}
