/*
 * Tests the review overview. It checks the text each mode shows from the server's counts, and
 * checks which activity each mode's layout starts, with what extras. Its second test checks that
 * the meaning review is refused when the level has fewer than four words.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zensalio.ideamost.wordhelp.activity.MainReviewActivity;
import com.zensalio.ideamost.wordhelp.activity.MainReviewListenActivity;
import com.zensalio.ideamost.wordhelp.activity.MainReviewMeanActivity;
import com.zensalio.ideamost.wordhelp.activity.MainReviewSpellActivity;

import org.junit.Test;

import java.util.List;

/** Review overview: the server's counts per mode, and the way into each review. */
public class MainReviewActivityTest extends ReviewTestSupport {

    @Test
    public void overviewShowsEachModesCountsAndOpensTheThreeReviews() {
        // Four of the level's five words are learned, so each mode's total is out of 4.
        signInAndLearn(4);
        // Saves a listening review (type 1) with word 03 wrong and words 01 and 02 right. The
        // overview should show 3 of 4 reviewed, 2 right and 1 wrong, while spelling and meaning
        // are not started.
        post("/data/review/saveUserReviewWord", "reviewType", 1, "userWrongReviewWordIDList", "[\"" + LEVEL + "03\"]",
                "userRightReviewWordIDList", "[\"" + LEVEL + "01\",\"" + LEVEL + "02\"]");
        MainReviewActivity reviews = openOverview();
        assertEquals("已复习3/4", text(reviews, R.id.listenTotalText));
        assertEquals("正确 2", text(reviews, R.id.listenRightText));
        assertEquals("错误 1", text(reviews, R.id.listenWrongText));
        assertEquals("未开始", text(reviews, R.id.spellTotalText));
        assertEquals("未开始", text(reviews, R.id.meanTotalText));

        reviews.findViewById(R.id.listenLayout).performClick();
        Intent listen = waitForNext(reviews);
        assertEquals(MainReviewListenActivity.class.getName(), listen.getComponent().getClassName());
        assertEquals(LEVEL, listen.getStringExtra("levelID"));
        reviews.findViewById(R.id.spellLayout).performClick();
        Intent spell = waitForNext(reviews);
        assertEquals(MainReviewSpellActivity.class.getName(), spell.getComponent().getClassName());
        assertEquals(LEVEL, spell.getStringExtra("levelID"));
        reviews.findViewById(R.id.meanLayout).performClick();
        Intent mean = waitForNext(reviews);
        assertEquals(MainReviewMeanActivity.class.getName(), mean.getComponent().getClassName());
        // The meaning review receives the level's word list as a serializable extra. It holds all
        // five words, not just the four learned.
        assertEquals(5, ((List<?>) mean.getSerializableExtra("gradeBookLevelWordList")).size());
    }

    @Test
    public void meaningReviewWithFewerThanFourWordsToastsAndCloses() {
        // Clears indices 3 and 4 from the level's words, leaving three. That is fewer than the
        // four the meaning review needs for its four choices.
        synchronized (server) {
            ((List<?>) server.levels.get(LEVEL).get("words")).subList(3, 5).clear();
        }
        signInAndLearn(3);
        MainReviewActivity reviews = openOverview();
        reviews.findViewById(R.id.meanLayout).performClick();
        assertEquals("单词不足4个，无法进行词义复习", lastToast());
        assertTrue(reviews.isFinishing());
        // The refusal starts no activity and finishes the overview itself.
        assertNull(shadowOf(reviews).getNextStartedActivity());
    }
}
