/*
 * Tests learning the current level from the home tab's start button. The first test pages through
 * the word cards, checks the first card's fields and the marked word in its sentence, and checks
 * the play animation. After the last card it checks that the level is saved on the server and the
 * home figures rise. The second test starts the screen directly with a single bare word on an
 * unbought level: its empty parts are hidden and a refused save keeps the screen open.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalio.ideamost.wordhelp.activity.MainStartActivity;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

/** Learning the current level from the home tab's start button. */
public class MainStartActivityTest extends HomeTestSupport {

    @Test
    public void learningTheLevelSavesItAndRaisesTheHomeFigures() {
        // Registers the first word's audio with the shadow player, passing 300, which is below the
        // 400 ms the main looper idles later.
        audio("audio/1.wav", 300);
        home("13800000021");
        assertEquals("已学单词 0/5", text(main, R.id.numLearnedText));
        main.findViewById(R.id.startImg).performClick();
        MainStartActivity start = open(waitForNext(main));

        assertEquals("1/5", text(start, R.id.otherText));
        assertEquals("apple", text(start, R.id.wordText));
        assertEquals("[ˈæpl]", text(start, R.id.phoneticText));
        assertEquals("n. 苹果", text(start, R.id.descriptionText));
        Spanned sentence = (Spanned) ((TextView) start.findViewById(R.id.sentenceText)).getText();
        assertEquals("I like the apple.", sentence.toString());
        // The sentence carries a colour span, and the span covers exactly the word.
        ForegroundColorSpan mark = sentence.getSpans(0, sentence.length(), ForegroundColorSpan.class)[0];
        assertEquals("apple", sentence.subSequence(sentence.getSpanStart(mark), sentence.getSpanEnd(mark)).toString());
        ImageView play = start.findViewById(R.id.playImg);
        // The play image animates while the audio plays and stops once the looper has run past its
        // length.
        assertTrue(animated(play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(animated(play));

        View next = start.findViewById(R.id.nextText);
        // Four next clicks move from card 1/5 to card 5/5. The fifth click saves the level and
        // closes the screen.
        for (int i = 0; i < 4; i++) {
            next.performClick();
        }
        assertEquals("5/5", text(start, R.id.otherText));
        assertEquals("egg", text(start, R.id.wordText));
        next.performClick();
        waitFor(start::isFinishing);
        // Every one of the five words is recorded in the user's practice data on the server.
        assertEquals(5, user.practiceNum.size());
        // the level's details and the user's figures come in two replies
        waitFor(() -> text(main, R.id.numLearnedText).equals("已学单词 5/5") && text(main, R.id.numText1).equals("5"));
        // With all five learned, the level's progress reads 100%.
        assertEquals("完成 100%", text(main, R.id.progressText));
    }

    @Test
    public void bareWordHidesItsPartsAndARefusedSaveKeepsIt() {
        signIn("13800000023");
        // A word with an empty phonetic and no description or sentence, handed to the screen as a
        // serializable list.
        HashMap<String, Object> word = new HashMap<>();
        word.put("id", "1010201");
        word.put("word", "pen");
        word.put("phonetic", "");
        word.put("audioPath", "audio/3.wav");
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        list.add(word);
        // a level the user has not bought: the server refuses to save it
        MainStartActivity start = open(parcel(new Intent(app, MainStartActivity.class)
                .putExtra("bookLevelID", "10102").putExtra("gradeBookLevelWordList", list)));
        // The empty phonetic and the missing sentence hide their views.
        assertEquals(View.GONE, start.findViewById(R.id.phoneticText).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.sentenceLayout).getVisibility());

        // The server refuses the save for the unbought level. The screen toasts the failure, stays
        // open on "pen" and records nothing.
        start.findViewById(R.id.nextText).performClick();
        waitFor(() -> app.getString(R.string.appToastFailed).equals(lastToast()));
        assertFalse(start.isFinishing());
        assertEquals("pen", text(start, R.id.wordText));
        assertTrue(server.userByTel("13800000023").practiceNum.isEmpty());
    }
}
