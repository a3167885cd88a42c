/*
 * Exercises the vocabulary screen that the home tab opens. openVocab signs a user in with a given
 * set of practised word ids, taps the vocabulary entry, opens the activity that click started, and
 * pages to the last tab before running a frame. tab and list reach each tab's ListView through the
 * pager's FragmentPagerAdapter. iconOf reads which drawable resource a row's play image was built
 * from, which is how the tests tell a playing row from an idle one. frame and longer looper idles
 * let posted layout and playback callbacks run between steps.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.zensalio.ideamost.wordhelp.activity.MainVocabActivity;
import com.zensalio.ideamost.wordhelp.activity.MainVocabDetailActivity;

import org.junit.Test;

import java.time.Duration;

/** The level's vocabulary from the home tab: three tabs split by practiceNum, play, detail. */
public class MainVocabActivityTest extends HomeTestSupport {
    /**
     * Set by openVocab; every helper below reads it, so each test must call openVocab first.
     */
    private MainVocabActivity vocab;

    private void openVocab(String tel, String... practised) {
        home(tel, practised);
        main.findViewById(R.id.vocabText).performClick();
        // The click only starts the vocabulary activity; waitForNext picks up the intent it
        // started and open turns it into a running activity.
        vocab = open(waitForNext(main));
        ViewPager pager = vocab.findViewById(R.id.viewPager);
        // Index 2 is the third tab. The pager is moved there and a frame is run before any tab is
        // read.
        pager.setCurrentItem(2);
        frame();
    }

    /** Runs the main looper past the next frame, which lays the lists out again. */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private View tab(int i) {
        ViewPager pager = vocab.findViewById(R.id.viewPager);
        // getView is null until that fragment has inflated its layout, so callers rely on
        // openVocab having paged through the pager first.
        return ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    private ListView list(int i) {
        return tab(i).findViewById(R.id.listView);
    }

    /** The icon a row of the first tab shows (the animation while it plays). */
    private int iconOf(int row) {
        ImageView play = list(0).getChildAt(row).findViewById(R.id.playImg);
        // Robolectric's shadow reports the resource id the drawable was created from, so the
        // result compares directly with R.drawable constants.
        return shadowOf(play.getDrawable()).getCreatedFromResId();
    }

    private void tapPlay(int row) {
        // getChildAt counts laid-out child views rather than adapter positions; this matches the
        // row number only while the list is scrolled to the top.
        list(0).getChildAt(row).findViewById(R.id.playImg).performClick();
        frame();
    }

    @Test
    public void tabsSplitByPracticeRowsPlayAndOpenTheirDetail() {
        audio("audio/3.wav", 300);
        // Two of the level's five words are practised, so the first tab lists all 5, the second
        // the 3 unpractised ones and the third the 2 practised ones (5 = 3 + 2).
        openVocab("13800000031", "1010101", "1010102");
        assertEquals(5, list(0).getAdapter().getCount());
        assertEquals(3, list(1).getAdapter().getCount());
        assertEquals(2, list(2).getAdapter().getCount());
        assertEquals("bag", ((TextView) list(2).getChildAt(1).findViewById(R.id.wordText)).getText().toString());

        ((ViewPager) vocab.findViewById(R.id.viewPager)).setCurrentItem(0);
        frame();
        // Playing row 2 must switch only that row to the animation; rows 0, 1 and 3 keep the idle
        // icon.
        tapPlay(2);
        assertEquals(R.drawable.activity_main_vocab_play, iconOf(2));
        for (int row : new int[]{0, 1, 3}) {
            assertEquals(R.drawable.activity_main_vocab_play_0, iconOf(row));
        }
        // 400 ms outlasts the 300 passed to audio above, so by now playback has ended and row 2 is
        // back to the idle icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(R.drawable.activity_main_vocab_play_0, iconOf(2));

        // A tap on the row itself, not on its play image, starts the detail screen. The word
        // travels as a JSON string extra whose "word" field is the row's word.
        list(0).getChildAt(0).performClick();
        Intent detail = parcel(shadowOf(vocab).getNextStartedActivity());
        assertEquals(MainVocabDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("apple", JSON.parseObject(detail.getStringExtra("word")).getString("word"));
    }

    @Test
    public void anEmptyTabShowsTheEmptyView() {
        // With nothing practised, the first two tabs still have rows and hide their empty view,
        // while the practised tab shows it.
        openVocab("13800000032");
        assertEquals(View.GONE, tab(0).findViewById(R.id.noneLayout).getVisibility());
        assertEquals(View.GONE, tab(1).findViewById(R.id.noneLayout).getVisibility());
        assertEquals(View.VISIBLE, tab(2).findViewById(R.id.noneLayout).getVisibility());
    }

    @Test
    public void tappingThePlayingRowStopsIt() {
        openVocab("13800000033");
        ((ViewPager) vocab.findViewById(R.id.viewPager)).setCurrentItem(0);
        frame();
        tapPlay(1);
        assertEquals(R.drawable.activity_main_vocab_play, iconOf(1));
        // A second tap on the row that is already playing stops it and restores the idle icon,
        // with no wait for the audio to end.
        tapPlay(1);
        assertEquals(R.drawable.activity_main_vocab_play_0, iconOf(1));
    }
}
