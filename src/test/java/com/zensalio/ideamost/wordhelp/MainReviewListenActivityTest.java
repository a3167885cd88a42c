/*
 * Tests the listening review, where a word's audio is played, the word is typed on the screen's
 * keyboard, and each answer is checked. Wrong answers are saved to the server, and the round ends
 * in a finish panel whose counts reach the overview. openListen registers playable media with
 * Robolectric's shadow player and records each player created, so playing can later tell whether a
 * word's audio was loaded. round drives a whole round with chosen answers. The other tests cover
 * answer normalisation, the keyboard, a failed save and retrying wrong words.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.zensalio.ideamost.wordhelp.activity.MainReviewListenActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Listening review: each word played, typed on the screen's keyboard, checked, saved, finished. */
public class MainReviewListenActivityTest extends ReviewTestSupport {
    /**
     * Shadows of every MediaPlayer the app creates during the test, filled by the create listener
     * set in openListen.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    private MainReviewListenActivity openListen() {
        // Registers audio 1 to 3 with a 500 ms duration and no preparation delay, so the shadow
        // player has media for those URLs.
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioUrl("audio/" + i + ".wav")), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return openReview(R.id.listenLayout);
    }

    /**
     * Joins the upload base URL and the relative path in the same way the app's players are given
     * their source, so DataSource equality matches.
     */
    private String audioUrl(String path) {
        return app.getString(R.string.appIpUpload) + path;
    }

    /**
     * Looks up every server word with this text and checks whether any recorded player was given
     * its audio. It is true if the audio was ever loaded, not only while it is playing.
     */
    private boolean playing(String word) {
        for (JSONObject w : server.words.values()) {
            if (w.getString("word").equals(word)) {
                for (ShadowMediaPlayer p : players) {
                    if (DataSource.toDataSource(audioUrl(w.getString("audioPath"))).equals(p.getDataSource())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Answers each of the total words as the map says (the word itself when absent), one at a time. */
    private void round(MainReviewListenActivity listen, int total, Map<String, String> typed) {
        for (int i = 1; i <= total; i++) {
            waitForWord(listen, i + "/" + total);
            String word = text(listen, R.id.wordText);
            // A word missing from the map is answered with itself, so it counts as right.
            String answer = typed.containsKey(word) ? typed.get(word) : word;
            answer(listen, answer);
            listen.findViewById(R.id.nextText).performClick();
        }
        View finishLayout = listen.findViewById(R.id.finishLayout);
        waitFor(() -> finishLayout.getVisibility() == View.VISIBLE);
    }

    @Test
    public void listeningRoundPlaysChecksSavesAndCountsOnTheOverview() {
        signInAndLearn(5);
        MainReviewListenActivity listen = openListen();
        assertEquals("未开始", text(overview.get(), R.id.listenTotalText));
        // Five words with five counters, from "1/5" to "5/5".
        for (int i = 1; i <= 5; i++) {
            waitForWord(listen, i + "/5");
            String word = text(listen, R.id.wordText);
            assertTrue(word, playing(word));
            // Next before any answer does not advance: the counter below still reads i/5.
            listen.findViewById(R.id.nextText).performClick();
            assertEquals(i + "/5", text(listen, R.id.otherText));
            // Only "cat" is answered wrongly, as "kat". The answer panel is shown only for that
            // wrong answer.
            answer(listen, word.equals("cat") ? "kat" : word);
            assertEquals(word.equals("cat") ? View.VISIBLE : View.INVISIBLE, listen.findViewById(R.id.answerLayout).getVisibility());
            listen.findViewById(R.id.nextText).performClick();
        }
        View finishLayout = listen.findViewById(R.id.finishLayout);
        waitFor(() -> finishLayout.getVisibility() == View.VISIBLE);
        // The finish panel lists exactly the one wrong word. The server's wrong log keeps the text
        // that was typed.
        assertEquals("答错单词（1个）", text(listen, R.id.finishContentListText));
        assertEquals("cat", ((ListView) listen.findViewById(R.id.finishContentList)).getAdapter().getItem(0));
        synchronized (server) {
            assertEquals(1, user.wrongLog.size());
            assertEquals("kat", user.wrongLog.get(0).getString("userAnswer"));
        }

        listen.findViewById(R.id.finishReturnImg).performClick();
        assertTrue(listen.isFinishing());
        // After the screen closes, resuming the overview reloads listening counts of 5/5, with 4
        // right and 1 wrong.
        overview.pause().resume();
        waitFor(() -> text(overview.get(), R.id.listenTotalText).equals("已复习5/5"));
        assertEquals("正确 4", text(overview.get(), R.id.listenRightText));
        assertEquals("错误 1", text(overview.get(), R.id.listenWrongText));
    }

    @Test
    public void answersIgnoreSpacesPeriodsAndCurlyQuotesAndOnlyALowerFirstLetterIsFree() {
        signInAndLearn(5);
        // The level's five words are renamed. "Apple" against "apple", spaces, a dropped period
        // and a straight apostrophe against the curly one all count as right. "london" against
        // "London" is wrong, since a capital in the word cannot be typed in lower case.
        String[] words = {"apple", "ice cream", "Mr. Li", "o\u2019clock", "London"};
        String[] typed = {"Apple", " ice  cream ", "Mr Li", "o'clock", "london"};
        Map<String, String> answers = new HashMap<>();
        synchronized (server) {
            for (int i = 0; i < words.length; i++) {
                // The word ids are LEVEL plus "01" to "05", matching the i + 1 here.
                server.words.get(LEVEL + "0" + (i + 1)).put("word", words[i]);
                answers.put(words[i], typed[i]);
            }
        }
        MainReviewListenActivity listen = openListen();
        round(listen, 5, answers);
        assertEquals("答错单词（1个）", text(listen, R.id.finishContentListText));
        assertEquals("London", ((ListView) listen.findViewById(R.id.finishContentList)).getAdapter().getItem(0));
        synchronized (server) {
            assertEquals("london", user.wrongLog.get(0).getString("userAnswer"));
            // Review results are keyed as type:wordID, where 1 is listening. Word 02 is "ice
            // cream" and word 04 is "o’clock".
            assertEquals("right", user.review.get("1:" + LEVEL + "02"));
            assertEquals("right", user.review.get("1:" + LEVEL + "04"));
        }
    }

    @Test
    public void keyboardTypesLettersShiftSpaceNumbersAndDeletes() {
        signInAndLearn(1);
        MainReviewListenActivity listen = openListen();
        waitForWord(listen, "1/1");
        // The enter button hides the status image before typing starts.
        listen.findViewById(R.id.enterImg).performClick();
        assertEquals(View.GONE, listen.findViewById(R.id.statusImg).getVisibility());

        // After typing letters with shift, a space, a digit and an apostrophe, one delete removes
        // only the final "x".
        type(listen, "Ab c1'x");
        listen.findViewById(R.id.deleteImg).performClick();
        assertEquals("Ab c1'", ((EditText) listen.findViewById(R.id.editText)).getText().toString());
        // The number key swaps the letter keyboard out for the number keyboard.
        listen.findViewById(R.id.enterNum).performClick();
        assertEquals(View.VISIBLE, listen.findViewById(R.id.numkeyboardLayout).getVisibility());
        assertEquals(View.INVISIBLE, listen.findViewById(R.id.keyboardLayout).getVisibility());
    }

    @Test
    public void afterAFailedSaveTheLastWordStillPlaysAndNextSavesAgain() {
        signInAndLearn(1);
        MainReviewListenActivity listen = openListen();
        waitForWord(listen, "1/1");
        answer(listen, text(listen, R.id.wordText));
        Map<String, String> sessions;
        synchronized (server) {
            // The sessions are copied before they are cleared, so they can be put back. Without
            // them the server refuses the save, and the app toasts its failure message.
            sessions = new HashMap<>(server.sessions);
            server.sessions.clear();
        }
        listen.findViewById(R.id.nextText).performClick();
        waitFor(() -> app.getString(R.string.appToastFailed).equals(lastToast()));
        // The failed save leaves the last word on screen, and its play button still loads its
        // audio.
        listen.findViewById(R.id.playImg).performClick();
        assertTrue(playing(text(listen, R.id.wordText)));

        synchronized (server) {
            server.sessions.putAll(sessions);
        }
        // With the sessions restored, next saves again and the round finishes.
        listen.findViewById(R.id.nextText).performClick();
        View finishLayout = listen.findViewById(R.id.finishLayout);
        waitFor(() -> finishLayout.getVisibility() == View.VISIBLE);
    }

    @Test
    public void retryStartsANewRoundWithTheWrongWords() {
        signInAndLearn(2);
        MainReviewListenActivity listen = openListen();
        Map<String, String> answers = new HashMap<>();
        // only a space: empty once cleaned up, so simply wrong, and retried below
        answers.put("apple", " ");
        round(listen, 2, answers);
        listen.findViewById(R.id.finishBtnText).performClick();
        // Retrying starts a round of only the wrong words, here just "apple" as 1/1, with the
        // finish panel hidden again.
        waitForWord(listen, "1/1");
        assertEquals("apple", text(listen, R.id.wordText));
        assertEquals(View.GONE, listen.findViewById(R.id.finishLayout).getVisibility());
    }
}
