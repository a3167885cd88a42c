/*
 * Tests the spelling review. The first word's meaning and blanked sentence are checked, and an
 * all-right round shows the all-right panel and is saved only under type 2. The dialog shown when
 * every word is already reviewed either leaves the review or resets it.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.zensalio.ideamost.wordhelp.activity.MainReviewSpellActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Spelling review (type 2): the word spelt from its meaning and sentence; the reset dialog. */
public class MainReviewSpellActivityTest extends ReviewTestSupport {

    @Test
    public void spellingRoundAllRightShowsTheAllRightPanelAndCounts() {
        signInAndLearn(3);
        MainReviewSpellActivity spell = openReview(R.id.spellLayout);
        for (int i = 1; i <= 3; i++) {
            waitForWord(spell, i + "/3");
            if (i == 1) {
                // The first word, apple, shows its meaning and its sentence with the word replaced
                // by a blank.
                assertEquals("n. 苹果", text(spell, R.id.descriptionText));
                assertEquals("I like the ______.", text(spell, R.id.sentenceText));
            }
            answer(spell, text(spell, R.id.wordText));
            // A right answer keeps the answer panel hidden.
            assertEquals(View.INVISIBLE, spell.findViewById(R.id.answerLayout).getVisibility());
            spell.findViewById(R.id.nextText).performClick();
        }
        View finishLayout = spell.findViewById(R.id.finishLayout);
        waitFor(() -> finishLayout.getVisibility() == View.VISIBLE);
        // With no wrong words, the all-right panel shows and the retry button is gone.
        assertEquals(View.VISIBLE, spell.findViewById(R.id.finishContentRightLayout).getVisibility());
        assertEquals(View.GONE, spell.findViewById(R.id.finishBtnText).getVisibility());
        synchronized (server) {
            assertEquals("right", user.review.get("2:" + LEVEL + "03"));
            // The spelling result is stored under key prefix 2. No listening (1) entry is written
            // for the same word.
            assertNull(user.review.get("1:" + LEVEL + "03"));
        }

        spell.findViewById(R.id.finishReturnImg).performClick();
        overview.pause().resume();
        waitFor(() -> text(overview.get(), R.id.spellTotalText).equals("已复习3/3"));
        assertEquals("正确 3", text(overview.get(), R.id.spellRightText));
        // Only the spelling counts change on the overview, and listening stays unstarted.
        assertEquals("未开始", text(overview.get(), R.id.listenTotalText));
    }

    @Test
    public void withNoWordsLeftTheDialogLeavesOrResetsTheReview() {
        signInAndLearn(2);
        // Both learned words are saved as right for spelling, so opening the review finds none
        // left and shows the dialog.
        post("/data/review/saveUserReviewWord", "reviewType", 2, "userWrongReviewWordIDList", "[]",
                "userRightReviewWordIDList", "[\"" + LEVEL + "01\",\"" + LEVEL + "02\"]");
        MainReviewSpellActivity spell = openReview(R.id.spellLayout);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本关单词已全部复习，是否重新复习？", ((android.widget.TextView) leave.findViewById(R.id.titleText)).getText().toString());
        // The confirm button of this dialog leaves the review.
        leave.findViewById(R.id.confirmText).performClick();
        assertTrue(spell.isFinishing());

        spell = openReview(R.id.spellLayout);
        // Waits for a new dialog from the second opening, not the earlier one.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != leave);
        // The cancel button resets the review: the round restarts at 1/2 and the server no longer
        // holds word 01's spelling result.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cancelText).performClick();
        waitForWord(spell, "1/2");
        synchronized (server) {
            assertNull(user.review.get("2:" + LEVEL + "01"));
        }
    }
}
