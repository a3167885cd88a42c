/*
 * Tests the level list opened from the home tab's level text. It covers the status image and blink
 * on each row, choosing an unlocked level, the buy dialog a locked row opens, and the "WeiXinPay"
 * broadcast. Each test signs in against the shared stub server, opens the list through openLevels,
 * and then reads or clicks rows built from the list's adapter through row. The synchronized
 * (server) blocks make server reads and changes under the server's lock. buyBook marks an order
 * paid directly on that server.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zensalio.ideamost.wordhelp.activity.MainActivity;
import com.zensalio.ideamost.wordhelp.activity.MainLevelActivity;
import com.zensalio.ideamost.wordhelp.weidget.MainLevelBuyDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Levels: finished, locked and current marks; choosing a level; the buy dialog; the WeChat pay answer. */
public class MainLevelActivityTest extends ReviewTestSupport {

    /**
     * Goes home, taps the level text and opens the activity that tap started. It then waits until
     * the adapter holds count rows, so no test reads a row before the server's level list has
     * filled it. Book 101 has 3 levels and book 102 has 2.
     */
    private MainLevelActivity openLevels(int count) {
        MainActivity main = openHome();
        main.findViewById(R.id.levelText).performClick();
        MainLevelActivity levels = open(waitForNext(main));
        ListView list = levels.findViewById(R.id.levelList);
        waitFor(() -> list.getAdapter().getCount() == count);
        return levels;
    }

    /**
     * Asks the adapter for a new view with a null convertView, so the row reflects the adapter's
     * current data even when it is not laid out on screen. It then returns that row's child with
     * the given id.
     */
    private static View row(MainLevelActivity levels, int position, int id) {
        ListView list = levels.findViewById(R.id.levelList);
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    private static int image(View view) {
        // Gives the drawable resource the image was created from, through Robolectric's shadow, so
        // it can be compared with R.drawable constants. The cast fails if the view is not an
        // ImageView.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** Book 101 bought: an order as the app makes it, marked paid here, where only tests may. */
    private void buyBook() {
        // The order id is read from the reply's msg.id. The paid flag is then set on the server's
        // copy of that order.
        String orderID = post("/data/addUserBuy", "gradeTextBookID", "101", "createPlatform", 3).getJSONObject("msg").getString("id");
        synchronized (server) {
            server.orders.get(orderID).paid = true;
        }
    }

    /** Taps a locked level and returns the buy dialog it opens. */
    private MainLevelBuyDialog tapLocked(MainLevelActivity levels) {
        // Position 1 is the second level, which stays locked until book 101 is bought.
        row(levels, 1, R.id.contentLayout).performClick();
        // Checks both the type and that the dialog is showing, because the latest dialog may still
        // be an earlier one.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MainLevelBuyDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MainLevelBuyDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void choosingABoughtLevelMakesItCurrentAndTheHomeTabShowsIt() {
        signIn("13900000001");
        user = server.userByTel("13900000001");
        buyBook();
        MainLevelActivity levels = openLevels(3);
        // Before any choice, the home tab shows the first level.
        assertEquals("第1关", text(home.get(), R.id.levelText));
        // With the book bought, the second row's status image is hidden, so that level is open.
        assertEquals(View.INVISIBLE, row(levels, 1, R.id.statusImg).getVisibility());

        // Choosing the open level closes the list, and the server records it as 101 plus "02",
        // that is "10102".
        row(levels, 1, R.id.contentLayout).performClick();
        waitFor(levels::isFinishing);
        synchronized (server) {
            assertEquals("10102", user.nowLevel.get("101"));
        }
        // Pausing and resuming home makes it reload, so it can pick up the new current level.
        home.pause().resume();
        waitFor(() -> text(home.get(), R.id.levelText).equals("第2关"));
    }

    @Test
    public void marksFinishedLockedAndBlinkingCurrentLevelsAndTheFirstIsAlwaysOpen() {
        signInAndLearn(5);
        MainLevelActivity levels = openLevels(3);
        assertEquals(R.drawable.activity_main_level_finish, image(row(levels, 0, R.id.statusImg)));
        // The first row is finished, and its half view is visible with a running animation: the
        // blinking current mark.
        assertEquals(View.VISIBLE, row(levels, 0, R.id.halfView).getVisibility());
        assertNotNull(row(levels, 0, R.id.halfView).getAnimation());
        // The third row is unbought and shows the lock image without the blinking half view.
        assertEquals(R.drawable.activity_main_level_lock, image(row(levels, 2, R.id.statusImg)));
        assertEquals(View.INVISIBLE, row(levels, 2, R.id.halfView).getVisibility());

        // The first level opens even for this user, and choosing it closes the list.
        row(levels, 0, R.id.contentLayout).performClick();
        waitFor(levels::isFinishing);
    }

    @Test
    public void lockedLevelOffersThePriceAndPayingWithoutWeChatOrdersNothing() {
        signIn("13900000001");
        MainLevelActivity levels = openLevels(3);
        MainLevelBuyDialog dialog = tapLocked(levels);
        // The default user has a locked second level. Its dialog offers only the single price, and
        // the group button is gone.
        assertEquals("单独购买 ¥19.9", text(dialog, R.id.singleBtnText));
        assertEquals(View.GONE, dialog.findViewById(R.id.groupBtnText).getVisibility());

        // The test device has no WeChat that supports payment, so the tap only toasts and closes
        // the dialog. No order is made, and the current level stays LEVEL.
        dialog.findViewById(R.id.singleBtnText).performClick();
        assertEquals("当前微信版本不支持支付", lastToast());
        assertFalse(dialog.isShowing());
        assertFalse(levels.isFinishing());
        synchronized (server) {
            assertTrue(server.orders.isEmpty());
            assertEquals(LEVEL, server.userByTel("13900000001").nowLevel.get("101"));
        }
    }

    @Test
    public void lockedLevelOfABookWithAnOpenGroupOffersTheGroup() {
        signIn("13900000001");
        // Switches the current book to 102, which has two levels and an open group on the server.
        post("/data/user/editUser", "nowBookID", "102");
        MainLevelActivity levels = openLevels(2);
        MainLevelBuyDialog dialog = tapLocked(levels);
        assertEquals("3人团购 ¥9.9", text(dialog, R.id.groupBtnText));
        assertEquals("三年级下册 三人团", text(dialog, R.id.groupHintText));

        // a refused check shows no group left over from the tap before
        dialog.dismiss();
        synchronized (server) {
            // With book 102 removed, the group check is refused. The next dialog must then hide
            // the group button rather than keep the one from the tap before.
            server.books.remove("102");
        }
        assertEquals(View.GONE, tapLocked(levels).findViewById(R.id.groupBtnText).getVisibility());
    }

    @Test
    public void weiXinPayAnswerWithState0ToastsAndReloadsTheLevels() {
        signIn("13900000001");
        MainLevelActivity levels = openLevels(3);
        // A state of -2 is ignored. Idling the main looper delivers the broadcast before asserting
        // that no toast appeared.
        app.sendBroadcast(new Intent("WeiXinPay").putExtra("state", -2));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastToast());

        buyBook();
        // A state of 0 toasts success and reloads the list. Because the book was bought first, the
        // reloaded second row loses its lock image.
        app.sendBroadcast(new Intent("WeiXinPay").putExtra("state", 0));
        waitFor(() -> "支付成功".equals(lastToast()));
        waitFor(() -> row(levels, 1, R.id.statusImg).getVisibility() == View.INVISIBLE);
    }
}
