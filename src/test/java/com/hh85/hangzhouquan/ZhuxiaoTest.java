/*
 * Robolectric test of the account-closing screen. With a uid stored, it builds the screen and
 * clicks publish. It checks that the notice toast appears during the click, then pumps the looper
 * until the server's reply is logged under the tag TAG.
 */
package com.hh85.hangzhouquan;

import static org.junit.Assert.assertEquals;

import com.hh85.hangzhouquan.activity.user.ZhuxiaoActivity;
import com.hh85.hangzhouquan.tools.AppTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Closing the account. */
@RunWith(RobolectricTestRunner.class)
public class ZhuxiaoTest {

    @Test
    public void buttonToastsTheNoticeAndTheServerAnswersTheRequest() {
        // The uid is stored before the activity is built, so the screen finds it when the click
        // sends the request.
        new AppTools(RuntimeEnvironment.getApplication()).setSharedVal("uid", "3");
        ZhuxiaoActivity activity = Robolectric.buildActivity(ZhuxiaoActivity.class).setup().get();
        activity.findViewById(R.id.publish).performClick();
        assertEquals("您的注销申请我们已经收到，5个工作日内会注销您的信息", ShadowToast.getTextOfLatestToast());
        // The screen only logs the server's answer.
        Wait.until(() -> ShadowLog.getLogsForTag("TAG").stream().anyMatch(l -> l.msg.contains("注销申请已收到")));
    }
}
