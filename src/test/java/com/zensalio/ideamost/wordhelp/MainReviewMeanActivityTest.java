/*
 * Tests the meaning review. For each word the test finds the right meaning among the four choices
 * by looking the word up in the server's word map. It then checks the colours of the right and
 * wrong choices, what was saved for the one missed word, and that the overview shows the result.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.zensalio.ideamost.wordhelp.activity.MainReviewMeanActivity;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

/** Meaning review (type 3): the meaning chosen among four, saved as in the other reviews. */
public class MainReviewMeanActivityTest extends ReviewTestSupport {
    /**
     * The ids of the four choice views, in order.
     */
    private static final int[] CHOICES = {R.id.meanText1, R.id.meanText2, R.id.meanText3, R.id.meanText4};

    @Test
    public void meaningRoundChoosesAmongFourSavesAndShowsTheFinishPanel() {
        signInAndLearn(5);
        MainReviewMeanActivity mean = openReview(R.id.meanLayout);
        String missed = null;
        for (int i = 1; i <= 5; i++) {
            waitForWord(mean, i + "/5");
            String word = text(mean, R.id.wordText);
            String meaning = null;
            // The meaning comes from the last server word whose text matches the word shown.
            for (JSONObject w : server.words.values()) {
                meaning = w.getString("word").equals(word) ? w.getString("description") : meaning;
            }
            Set<String> shown = new HashSet<>();
            // right is the choice matching the meaning. wrong ends up as the last choice that does
            // not match.
            TextView right = null, wrong = null;
            for (int id : CHOICES) {
                TextView choice = mean.findViewById(id);
                shown.add(choice.getText().toString());
                if (choice.getText().toString().equals(meaning)) {
                    right = choice;
                } else {
                    wrong = choice;
                }
            }
            // The four choices are all different, and one of them is the meaning.
            assertEquals(4, shown.size());
            assertTrue(shown.contains(meaning));
            // Next before any choice does not advance: the counter stays at i/5.
            mean.findViewById(R.id.nextText).performClick();
            assertEquals(i + "/5", text(mean, R.id.otherText));

            // For "cat", a wrong choice is clicked first, then the right one. The wrong choice
            // stays red and the right one takes the main colour.
            if (word.equals("cat")) {
                missed = wrong.getText().toString();
                wrong.performClick();
                right.performClick();
                assertEquals(ContextCompat.getColor(app, R.color.mainColorRed), wrong.getCurrentTextColor());
                assertEquals(ContextCompat.getColor(app, R.color.mainColor), right.getCurrentTextColor());
            } else {
                right.performClick();
            }
            mean.findViewById(R.id.nextText).performClick();
        }
        View finishLayout = mean.findViewById(R.id.finishLayout);
        waitFor(() -> finishLayout.getVisibility() == View.VISIBLE);
        assertEquals("答错单词（1个）", text(mean, R.id.finishContentListText));
        synchronized (server) {
            assertEquals(1, user.wrongLog.size());
            // The one wrong-log entry has review type 3 and holds the text of the meaning that was
            // chosen. "cat" is word 03, so it is stored as wrong under key "3:" plus its id.
            assertEquals(3, user.wrongLog.get(0).getIntValue("reviewType"));
            assertEquals(missed, user.wrongLog.get(0).getString("userAnswer"));
            assertEquals("wrong", user.review.get("3:" + LEVEL + "03"));
        }

        mean.findViewById(R.id.finishReturnImg).performClick();
        overview.pause().resume();
        waitFor(() -> text(overview.get(), R.id.meanTotalText).equals("已复习5/5"));
        assertEquals("错误 1", text(overview.get(), R.id.meanWrongText));
    }
}
