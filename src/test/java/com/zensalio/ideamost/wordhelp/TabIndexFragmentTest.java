/*
 * Tests the home tab through HomeTestSupport's home, which signs a user in with the given
 * practised word ids and leaves main open. The first test adds day records on the server, sends
 * the refresh broadcast and then checks the figures, the level progress, the banner pager turning
 * every five seconds with its dots, and a banner tap that opens the web view. The other two check
 * that review with nothing learned only shows a toast, and that the first banner starts nothing.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.zensalio.ideamost.wordhelp.activity.WebViewActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.Collections;

/** The home tab: figures and level progress from the server, banners, reload on broadcast, review guard. */
public class TabIndexFragmentTest extends HomeTestSupport {

    private int dot(int i) {
        ViewGroup dots = main.findViewById(R.id.dotLayout);
        // Each dot's background resource tells the highlighted dot from the plain ones.
        return shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId();
    }

    @Test
    public void showsServerFiguresBannersAndReloadsOnRefresh() {
        // Two of the three ids belong to the current level and one to the next, which is why the
        // level shows 2 learned while numText1 shows 3.
        home("13800000011", "1010101", "1010102", "1010201");
        synchronized (server) {
            user.practiceDays.put("2024-01-01", Collections.singleton("1010101"));
            user.reviewDays.put("2024-01-02", Collections.singleton("1010101"));
        }
        // The refresh message goes out as a broadcast with action "MainActivity" and a JSON "msg"
        // extra, the form the home screen reloads on.
        main.sendBroadcast(new Intent("MainActivity").putExtra("msg", "{\"type\":\"refresh\"}"));
        // numText3 only reaches "2" after the reload picks up the day records added above, so it
        // marks the refresh as done.
        waitFor(() -> text(main, R.id.numText3).equals("2"));
        assertEquals("3", text(main, R.id.numText1));
        assertEquals("1", text(main, R.id.numText2));
        assertEquals("人教版PEP 三年级上册", text(main, R.id.textbookText));
        assertEquals("第1关", text(main, R.id.levelText));
        assertEquals("已学单词 2/5", text(main, R.id.numLearnedText));
        // 2 of the level's 5 words learned gives 2 * 100 / 5 = 40%.
        assertEquals("完成 40%", text(main, R.id.progressText));
        ProgressBar bar = main.findViewById(R.id.progressBar);
        // The bar holds raw counts, 2 of a maximum of 5, rather than a percentage.
        assertEquals(2, bar.getProgress());
        assertEquals(5, bar.getMax());

        ViewPager pager = main.findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.dotLayout)).getChildCount());
        assertEquals(R.drawable.fragment_tab_index_dot_hit, dot(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After five seconds the pager moves to the second banner and the highlight moves to dot
        // 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.fragment_tab_index_dot, dot(0));
        assertEquals(R.drawable.fragment_tab_index_dot_hit, dot(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // After another five seconds it wraps from the last banner back to 0.
        assertEquals(0, pager.getCurrentItem());

        pager.getChildAt(1).performClick();
        // The banner tap starts WebViewActivity with the banner's title and url as extras.
        Intent web = parcel(shadowOf(main).getNextStartedActivity());
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("拼团说明", web.getStringExtra("title"));
        assertEquals("http://127.0.0.1:8090/web/notice", web.getStringExtra("url"));
    }

    @Test
    public void reviewWithNothingLearnedOnlyToasts() {
        home("13800000012");
        main.findViewById(R.id.reviewImg).performClick();
        assertEquals(app.getString(R.string.activityMainReviewNone), lastToast());
        // With nothing learned, review shows only the toast; no activity is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void bannerOfTypeOneOpensNothing() {
        home("13800000013");
        ViewPager pager = main.findViewById(R.id.viewPager);
        // Waits until both banner views exist, so that the first one can be tapped.
        waitFor(() -> pager.getChildCount() == 2);
        pager.getChildAt(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
