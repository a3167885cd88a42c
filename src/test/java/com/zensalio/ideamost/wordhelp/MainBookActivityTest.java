/*
 * Tests the add-book screen and its link with the books tab of the main screen. `page` reads the
 * list of one textbook's page from the `ViewPager`. `shelfRow` reads the first row of the first
 * shelf page in the books tab, which is the second fragment once that tab has been opened. A book
 * added on `MainBookActivity` is put on the server shelf and made the current book, and after the
 * main screen resumes the books tab shows it as being studied.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zensalio.ideamost.wordhelp.activity.MainActivity;
import com.zensalio.ideamost.wordhelp.activity.MainBookActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.User;

/** Adding a book: one tab per textbook, its grade books with "add" or "added". */
public class MainBookActivityTest extends AppTestSupport {

    private static ListView page(MainBookActivity books, int page) {
        // Pager children are the pages the pager has attached, so an index is valid only after the
        // tests have waited for that page to have rows.
        return (ListView) ((ViewPager) books.findViewById(R.id.viewPager)).getChildAt(page).findViewById(R.id.listView);
    }

    /** The first row of the unfinished page of the books tab. */
    private static View shelfRow(MainActivity main) {
        // The fragment at index 1 is the books tab, because the index tab is added first.
        ViewPager shelf = main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.viewPager);
        return ((ListView) shelf.getChildAt(0).findViewById(R.id.listView)).getChildAt(0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void addingABookShelvesItMakesItCurrentAndTheBooksTabShowsIt() {
        signIn("13800000072");
        User user = server.userByTel("13800000072");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tabBookLayout).performClick();
        waitFor(() -> main.get().getSupportFragmentManager().getFragments().size() == 2 && shelfRow(main.get()) != null);
        // the shelf holds 101 only, so the add slot is the second of the row
        shelfRow(main.get()).findViewById(R.id.imageView2).performClick();
        // Pausing the main screen lets the later resume refresh the books tab.
        main.pause();

        MainBookActivity books = open(waitForNext(main.get()));
        ViewPager pager = books.findViewById(R.id.viewPager);
        // Waits for both textbook pages and for rows on the first page, since the lists load from
        // the server.
        waitFor(() -> pager.getChildCount() == 2 && page(books, 0).getChildCount() > 0);
        assertEquals("外研版", pager.getAdapter().getPageTitle(1));
        View row = page(books, 0).getChildAt(0);
        // The first book of the row is already on the shelf.
        assertEquals("已添加", text(row, R.id.statusText1));
        // Each book's label is textbook, grade and word count, one per line.
        assertTrue(text(row, R.id.textView2).matches("人教版PEP\n三年级下册\n\\d+词"));
        assertEquals("添加", text(row, R.id.statusText2));
        // The row's third slot is invisible.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.statusText3).getVisibility());

        row.findViewById(R.id.statusText2).performClick();
        waitFor(books::isFinishing);
        // The add both shelves book 102 and makes it the current book, and the screen then
        // finishes.
        assertTrue(user.shelf.containsKey("102"));
        assertEquals("102", user.nowBookID);

        main.resume();
        // After resume the shelf's second slot shows the new book as being studied.
        waitFor(() -> text(shelfRow(main.get()), R.id.statusText2).equals("学习中"));
    }

    @Test
    public void shelvedMeanwhileStillSwitchesButAnUnknownBookKeepsTheScreen() throws Exception {
        signIn("13800000072");
        User user = server.userByTel("13800000072");
        MainBookActivity books = open(new Intent(app, MainBookActivity.class));
        waitFor(() -> ((ViewPager) books.findViewById(R.id.viewPager)).getChildCount() == 2
                && page(books, 0).getChildCount() > 0 && page(books, 1).getChildCount() > 0);
        synchronized (server) {
            // Book 102 vanishes from the server, and book 201 lands on the shelf, with both
            // changes made under the server's lock.
            server.books.remove("102");
            user.shelf.put("201", "73");
        }
        // the server refuses a book it does not know: nothing changes and the screen stays
        page(books, 0).getChildAt(0).findViewById(R.id.statusText2).performClick();
        // Nothing changes on screen to wait for, so the test sleeps and then runs the looper so
        // the refusal is handled before it checks.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(books.isFinishing());
        assertEquals("101", user.nowBookID);

        // a book shelved elsewhere meanwhile (state 2) is still made current
        page(books, 1).getChildAt(0).findViewById(R.id.statusText1).performClick();
        waitFor(books::isFinishing);
        assertEquals("201", user.nowBookID);
    }
}
