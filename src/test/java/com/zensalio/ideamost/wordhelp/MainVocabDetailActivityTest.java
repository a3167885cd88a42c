/*
 * Checks the word detail screen in two ways. The first test reaches it the way a user does, home
 * to vocabulary to a row, then reads its fields and plays the word. The second launches it
 * directly with hand-written JSON "word" extras to check which parts are hidden. marked flattens
 * the sentence into one string: its plain text, followed by "|" and the text of each coloured
 * span. While doing so it asserts that every span uses mainColor, so one comparison checks both
 * the wording and the highlighting.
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zensalio.ideamost.wordhelp.activity.MainVocabActivity;
import com.zensalio.ideamost.wordhelp.activity.MainVocabDetailActivity;

import org.junit.Test;

import java.time.Duration;

/** A word's detail, opened from a vocabulary row. */
public class MainVocabDetailActivityTest extends HomeTestSupport {

    private MainVocabDetailActivity detail(String json) {
        // The word is passed as a JSON string under the "word" extra, the same form the vocabulary
        // row sends.
        return open(parcel(new Intent(app, MainVocabDetailActivity.class).putExtra("word", json)));
    }

    private static String marked(MainVocabDetailActivity detail) {
        Spanned text = (Spanned) ((TextView) detail.findViewById(R.id.sentenceText)).getText();
        StringBuilder marks = new StringBuilder();
        // Spans come in the order getSpans returns them. Any span in another colour fails the test
        // here rather than in the caller.
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            assertEquals(ContextCompat.getColor(detail, R.color.mainColor), span.getForegroundColor());
            marks.append('|').append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
        }
        // For "This is my bag." with one span over "bag", this gives "This is my bag.|bag". A
        // sentence with no spans returns the bare text.
        return text + marks.toString();
    }

    @Test
    public void showsTheWordWithItsMarkedSentenceAndPlaysIt() {
        audio("audio/2.wav", 300);
        home("13800000041");
        main.findViewById(R.id.vocabText).performClick();
        MainVocabActivity vocab = open(waitForNext(main));
        ListView rows = vocab.findViewById(R.id.listView);
        // Row 1 is the level's second word, which the assertions below expect to be "bag".
        rows.getChildAt(1).performClick();
        MainVocabDetailActivity detail = open(waitForNext(vocab));

        assertEquals("bag", text(detail, R.id.wordText));
        assertEquals("[bæɡ]", text(detail, R.id.phoneticText));
        assertEquals("n. 书包", text(detail, R.id.translateText));
        assertEquals("This is my bag.|bag", marked(detail));
        ImageView play = detail.findViewById(R.id.playImg);
        play.performClick();
        assertTrue(animated(play));
        // The 400 ms idle outlasts the 300 given to audio above, so the play image must have
        // stopped animating.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(animated(play));
    }

    @Test
    public void emptyPhoneticAndMissingSentenceAreHidden() {
        signIn("13800000042");
        // An empty phonetic string and a sentence entry with no fields must both leave their views
        // GONE.
        MainVocabDetailActivity detail = detail("{\"word\":\"cat\",\"phonetic\":\"\",\"sentenceList\":[{}]}");
        assertEquals(View.GONE, detail.findViewById(R.id.phoneticText).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.sentenceLayout).getVisibility());
        // The same holds when the phonetic key is absent and sentenceList is an empty array.
        detail = detail("{\"word\":\"cat\",\"sentenceList\":[]}");
        assertEquals(View.GONE, detail.findViewById(R.id.phoneticText).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.sentenceLayout).getVisibility());
    }
}
