/*
 * Tests the books tab. row signs a user in whose current book is 101, adds books 102 and 201 to
 * their shelf on the stub server, opens the home screen and switches to the books tab. It then
 * returns the first row of page 0 or page 1 once that page's adapter reports the expected count.
 * list finds the books fragment as the second fragment in the activity's manager and returns one
 * page's ListView from its ViewPager. The tests click a row's images or status labels, then wait
 * for both the server's user record and the lists to change.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zensalio.ideamost.wordhelp.activity.MainActivity;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Set;

import stubserver.User;

/** The books tab: the shelf in two pages, three books a row, the current book, delete. */
public class TabBookFragmentTest extends AppTestSupport {
    private MainActivity main;
    private User user;

    /** Signs in with 101 (current), 102 and 201 shelved, opens the app and taps the books tab. */
    private ViewGroup row(int page) {
        signIn("13800000071");
        synchronized (server) {
            user = server.userByTel("13800000071");
            // Two more books beside the current one. With the add slot that makes four cells on
            // page 0, which at three per row is 2 rows.
            user.shelf.put("102", "71");
            user.shelf.put("201", "72");
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabBookLayout).performClick();
        ListView list = list(page);
        // Page 0 should have 2 rows. Page 1 should report 1 row even when nothing is finished, and
        // finishedBooksGoToTheFinishedPageWhichElseShowsItsEmptyView checks that this row's first
        // image is invisible.
        waitFor(() -> list.getChildCount() > 0 && list.getAdapter().getCount() == (page == 0 ? 2 : 1));
        return (ViewGroup) list.getChildAt(0);
    }

    private ListView list(int page) {
        // The books fragment is the second one added, so the wait is for a second fragment before
        // index 1 is read.
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 2);
        ViewPager pager = main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.viewPager);
        // Both page views must exist, and getChildAt(page) relies on the pager's children being in
        // page order.
        waitFor(() -> pager.getChildCount() == 2);
        return pager.getChildAt(page).findViewById(R.id.listView);
    }

    private static String text(ViewGroup row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aRefusedUserReplyKeepsTheSignedInUser() {
        signIn("13800000072");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        synchronized (server) {
            // With every session gone, the server refuses the user request the books tab sends.
            server.sessions.clear();
        }
        // Threads alive before the click are recorded so joinWorkers can wait for those the click
        // starts.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        main.findViewById(R.id.tabBookLayout).performClick();
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 2);
        joinWorkers(before);
        // Idling after the workers have finished runs whatever they posted back, so the assertion
        // sees the reply's full effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ApplicationAttrs.getInstance().getUserInfo());
    }

    @Test
    public void tappingAnotherBookMakesItCurrentAndTheHomeTabFollows() {
        ViewGroup row = row(0);
        // The middle cell of the first row is book 102, labelled with its edition, its grade and
        // its word count.
        assertTrue(text(row, R.id.textView2).matches("人教版PEP\n三年级下册\n\\d+词"));
        row.findViewById(R.id.imageView2).performClick();
        // Tapping 102 makes it the server's current book; the wait also requires the first row's
        // middle status to show the label the current book gets.
        waitFor(() -> "102".equals(user.nowBookID) && text((ViewGroup) list(0).getChildAt(0), R.id.statusText2).equals("学习中"));
        main.findViewById(R.id.tabIndexLayout).performClick();
        waitFor(() -> "人教版PEP 三年级下册".equals(((TextView) main.findViewById(R.id.textbookText)).getText().toString()));
    }

    @Test
    public void currentBookIsRedAndLearningOthersGreyWithDelete() {
        ViewGroup row = row(0);
        assertEquals("学习中", text(row, R.id.statusText1));
        assertEquals(R.drawable.fragment_tab_book_red, shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
        // The current book's status label has no click action; other books show the delete label
        // in its place.
        assertFalse(row.findViewById(R.id.statusText1).hasOnClickListeners());
        assertEquals("删除", text(row, R.id.statusText2));
        assertEquals(R.drawable.fragment_tab_book_gray, shadowOf(((ImageView) row.findViewById(R.id.imageView3)).getDrawable()).getCreatedFromResId());

        // deleting 201 takes it off the shelf and the row: 101, 102 and the add slot remain
        row.findViewById(R.id.statusText3).performClick();
        waitFor(() -> !user.shelf.containsKey("201") && list(0).getAdapter().getCount() == 1);
        ViewGroup after = (ViewGroup) list(0).getChildAt(0);
        assertEquals(R.drawable.fragment_tab_book_add, shadowOf(((ImageView) after.findViewById(R.id.imageView3)).getDrawable()).getCreatedFromResId());
        // The add slot shows the add image and hides its status label.
        assertEquals(View.INVISIBLE, after.findViewById(R.id.statusText3).getVisibility());
    }

    @Test
    public void finishedBooksGoToTheFinishedPageWhichElseShowsItsEmptyView() {
        ViewGroup row = row(1);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imageView1).getVisibility());
        View none = ((View) list(1).getParent()).findViewById(R.id.noneLayout);
        assertEquals(View.VISIBLE, none.getVisibility());

        // every word of 201 practised: back on the tab, 201 is on the finished page only
        synchronized (server) {
            // Every word id with 201's prefix gets a practice count, which finishes that book.
            for (String id : server.words.keySet()) {
                if (id.startsWith("201")) {
                    user.practiceNum.put(id, 1);
                }
            }
        }
        main.findViewById(R.id.tabIndexLayout).performClick();
        // Leaving the tab and coming back makes the books tab load again with the new counts.
        main.findViewById(R.id.tabBookLayout).performClick();
        waitFor(() -> none.getVisibility() == View.GONE);
        assertTrue(text((ViewGroup) list(1).getChildAt(0), R.id.textView1).startsWith("外研版\n四年级上册"));
        // Page 0 is down to one row, because 201 has moved to the finished page.
        assertEquals(1, list(0).getAdapter().getCount());
    }
}
