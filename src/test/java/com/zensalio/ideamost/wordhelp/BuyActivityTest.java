/*
 * Checks that the purchase screen for book 102, with no WeChat app on the device, shows only the
 * not-supported toast when WeChat pay is tapped, and that the server records no order.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zensalio.ideamost.wordhelp.activity.BuyActivity;

import org.junit.Test;

/** The purchase screen with the WeChat app absent. */
public class BuyActivityTest extends AppTestSupport {

    @Test
    public void withoutWeChatSaysPayingIsNotSupportedAndBuysNothing() throws Exception {
        signIn("13800000076");
        BuyActivity buy = open(new Intent(app, BuyActivity.class).putExtra("textGradeBookID", "102"));
        buy.findViewById(R.id.weiXinText).performClick();
        assertEquals("当前微信版本不支持支付", lastToast());
        // Gives any worker thread time to reach the server before the order list is read under the
        // server's lock.
        Thread.sleep(200);
        synchronized (server) {
            assertTrue(server.orders.isEmpty());
        }
    }
}
