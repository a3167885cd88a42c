/*
 * Tests the main screen's three tabs, its back key, and how it handles a missing user. `tab` taps
 * a tab and runs the main looper so the fragment transaction completes. It then checks that only
 * the chosen fragment is visible, that only its label is red, and that its icon uses the "hit"
 * drawable. Fragments are added as tabs are first visited, and a later tap reuses them, so four
 * taps over three tabs leave three fragments.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zensalio.ideamost.wordhelp.activity.IndexActivity;
import com.zensalio.ideamost.wordhelp.activity.MainActivity;
import com.zensalio.ideamost.wordhelp.fragment.TabBookFragment;
import com.zensalio.ideamost.wordhelp.fragment.TabIndexFragment;
import com.zensalio.ideamost.wordhelp.fragment.TabMyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

/** The main screen: its three tabs and the back key. */
public class MainActivityTest extends AppTestSupport {

    private MainActivity main;

    /** Taps the tab and checks that only its fragment shows and only it is highlighted. */
    private void tab(int layout, Class<? extends Fragment> shown, int text, int img, int hitImg) {
        main.findViewById(layout).performClick();
        // Fragment transactions are posted, so the looper must run before any fragment's
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Each fragment is hidden exactly when it is not the tapped tab's class.
            assertEquals(f.getClass() != shown, f.isHidden());
        }
        for (int t : new int[]{R.id.tabIndexText, R.id.tabBookText, R.id.tabMyText}) {
            // The selected tab's label is `mainColorRed`, and the other two are `c999999`.
            int colour = ContextCompat.getColor(app, t == text ? R.color.mainColorRed : R.color.c999999);
            assertEquals(colour, ((TextView) main.findViewById(t)).getCurrentTextColor());
        }
        // Compares the icon by the resource id its drawable was created from.
        assertEquals(hitImg, shadowOf(((ImageView) main.findViewById(img)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tabsSwitchAndTheFirstBackPressWarns() {
        signIn("13800000051");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(R.id.tabIndexLayout, TabIndexFragment.class, R.id.tabIndexText, R.id.tabIndexImg, R.drawable.activity_main_tab_index_hit);
        tab(R.id.tabBookLayout, TabBookFragment.class, R.id.tabBookText, R.id.tabBookImg, R.drawable.activity_main_tab_book_hit);
        tab(R.id.tabMyLayout, TabMyFragment.class, R.id.tabMyText, R.id.tabMyImg, R.drawable.activity_main_tab_my_hit);
        tab(R.id.tabIndexLayout, TabIndexFragment.class, R.id.tabIndexText, R.id.tabIndexImg, R.drawable.activity_main_tab_index_hit);
        assertEquals(3, main.getSupportFragmentManager().getFragments().size());

        // the second press within 2 s calls System.exit, so the test stops at the first
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The first press only warns with a toast and leaves the activity running.
        assertEquals(app.getString(R.string.activityMainExit), lastToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void afterRecreationEachTabHasOneFragmentAndOnlyTheIndexShows() {
        signIn("13800000052");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        tab(R.id.tabBookLayout, TabBookFragment.class, R.id.tabBookText, R.id.tabBookImg, R.drawable.activity_main_tab_book_hit);
        main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = main.getSupportFragmentManager().getFragments();
        // Only the index and book tabs were ever opened, and after recreation each still has
        // exactly one fragment, not a duplicate.
        assertEquals(2, fragments.size());
        for (Fragment f : fragments) {
            assertEquals(!(f instanceof TabIndexFragment), f.isHidden());
        }
    }

    @Test
    public void withoutAUserTheTabsRestartTheAppInANewProcess() {
        // No one is signed in, so the screen restarts the app at `IndexActivity` and kills its own
        // process.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(IndexActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
