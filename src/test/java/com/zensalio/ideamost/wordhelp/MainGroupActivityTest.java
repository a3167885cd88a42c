/*
 * Tests the group-buy screen opened from the my tab. `openGroups` signs in and adds the user to
 * the given groups under the server's lock, then reaches the screen through the main activity and
 * keeps it in `groups`. `tab` waits for both fragments, where page 0 lists joined groups and page
 * 1 joinable ones, until the list shows the wanted row count. The tests cover the row details and
 * group page, the per-row countdown, paging on scroll, dialog cleanup on leaving, and reloading
 * from the empty view.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensalio.ideamost.wordhelp.activity.MainActivity;
import com.zensalio.ideamost.wordhelp.activity.MainGroupActivity;
import com.zensalio.ideamost.wordhelp.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import stubserver.Group;
import stubserver.User;

/** Group buys: joined and joinable tabs, countdown, paging, empty view, the group page. */
public class MainGroupActivityTest extends AppTestSupport {
    private User user;
    private MainGroupActivity groups;

    /** Signs in as a member of the groups and opens the group buys screen from the my tab. */
    private void openGroups(String... joined) {
        signIn("13800000074");
        synchronized (server) {
            user = server.userByTel("13800000074");
            for (String id : joined) {
                // Membership is set before the screen opens, so the first load already includes
                // it.
                server.groups.get(id).members.add(user.id);
            }
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabMyLayout).performClick();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 2);
        main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.groupLayout).performClick();
        groups = open(waitForNext(main));
    }

    /** The list of the tab (0 joined, 1 joinable) once it shows the number of rows. */
    private ListView tab(int page, int rows) {
        waitFor(() -> groups.getSupportFragmentManager().getFragments().size() == 2);
        View view = groups.getSupportFragmentManager().getFragments().get(page).getView();
        ListView list = view.findViewById(R.id.listView);
        // For a non-empty list it also waits until rows are laid out, so `getChildAt` returns
        // views.
        waitFor(() -> list.getAdapter().getCount() == rows && (rows == 0 || list.getChildCount() > 0));
        return list;
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void aJoinedGroupShowsItsDetailsAndOpensItsPage() throws Exception {
        openGroups("1");
        ListView joined = tab(0, 1);
        assertEquals("三年级下册", text(joined, 0, R.id.gradeText));
        assertEquals("三年级下册 三人团", text(joined, 0, R.id.nameText));
        assertEquals("人教版PEP", text(joined, 0, R.id.textText));
        assertEquals("3人成团", text(joined, 0, R.id.numText));
        assertEquals("¥9.90", text(joined, 0, R.id.priceText));
        assertEquals("1", text(joined, 0, R.id.buyText));
        assertEquals(View.VISIBLE, joined.getChildAt(0).findViewById(R.id.stateImg).getVisibility());
        waitFor(() -> ((ImageView) joined.getChildAt(0).findViewById(R.id.coverImg)).getDrawable() != null);

        joined.getChildAt(0).performClick();
        Intent page = waitForNext(groups);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The group page URL is built from the stub server's address, the group id and the user's
        // id.
        String url = "http://127.0.0.1:8090/web/DanCiBangGroupBuy/appGroupIndex?groupID=1&userID=" + user.id;
        assertEquals(url, page.getStringExtra("url"));
        // Fetches the page over HTTP to check that the server renders it for a member.
        assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("你已参加本团"));
        assertEquals("拼团详情", page.getStringExtra("title"));
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void aRunningGroupCountsDownAnEndedOrFullOneShowsFinished() throws Exception {
        openGroups("1", "3", "4");
        ListView joined = tab(0, 3);
        // Runs one second of looper time so the countdown ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String first = text(joined, 0, R.id.timeText);
        // Group 1 ends under a day ahead, so its time reads 23:5x:xx.
        assertTrue(first, first.matches("23:5\\d:\\d\\d"));
        assertEquals(View.VISIBLE, joined.getChildAt(0).findViewById(R.id.timeHintText).getVisibility());
        // A real sleep is needed because the remaining time is measured from the wall clock.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The fixed HH:MM:SS format lets a string comparison order the times.
        assertTrue(text(joined, 0, R.id.timeText).compareTo(first) < 0);
        // group 4 is full before its end, group 3 has ended
        assertEquals("已结束", text(joined, 1, R.id.timeText));
        assertEquals("已结束", text(joined, 2, R.id.timeText));
        // An ended group hides the "time left" hint.
        assertEquals(View.GONE, joined.getChildAt(2).findViewById(R.id.timeHintText).getVisibility());
    }

    @Test
    public void scrollingToTheEndOfTheJoinableTabLoadsTheNextPage() {
        synchronized (server) {
            // Ten joinable groups, ending one to ten hours ahead, fill the first page.
            for (int i = 0; i < 10; i++) {
                Group g = new Group();
                g.id = "9" + i;
                g.bookID = "101";
                g.img = "group/1.png";
                g.title = "三年级上册 团" + i;
                g.minNum = 2;
                g.maxNum = 9;
                g.endingTime = System.currentTimeMillis() + 3600000L * (i + 1);
                server.groups.put(g.id, g);
            }
        }
        openGroups();
        ListView joinable = tab(1, 10);
        // Scrolling to the tenth row reaches the end of the page and triggers the next load.
        joinable.setSelection(9);
        // The next page raises the total to 12 rows.
        tab(1, 12);
    }

    @Test
    public void leavingWhileTheListsLoadCloseTheirLoadingDialogs() {
        signIn("13800000075");
        synchronized (server) {
            // The screen is built and destroyed while the server's lock is held. The dialog
            // assertion confirms a load is still running when the screen goes.
            ActivityController<MainGroupActivity> screen = Robolectric.buildActivity(MainGroupActivity.class).setup();
            waitFor(() -> screen.get().getSupportFragmentManager().getFragments().size() == 2);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            screen.pause().stop().destroy();
        }
        // Every dialog shown, including the loading dialogs, must be closed once the screen is
        // destroyed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void theEmptyViewPictureLoadsAgain() {
        openGroups();
        ListView joined = tab(0, 0);
        // The empty view sits beside the list in its parent.
        View none = ((View) joined.getParent()).findViewById(R.id.noneLayout);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        synchronized (server) {
            // Joining group 2 after the empty view shows gives the reload one row to find.
            server.groups.get("2").members.add(user.id);
        }
        none.findViewById(R.id.noneImg).performClick();
        tab(0, 1);
        // Once rows arrive the empty view is hidden again.
        assertEquals(View.GONE, none.getVisibility());
    }
}
