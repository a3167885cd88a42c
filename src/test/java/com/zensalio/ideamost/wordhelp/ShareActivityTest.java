/*
 * Tests the share screen opened from the home tab. openShare signs a user in and, holding the
 * server lock, gives them two practised words and one reviewed word under today's date. It then
 * opens the home screen, taps the share entry and waits for the nickname to load. choose taps the
 * share button and one item of the alert dialog that appears. screenshots lists the files saved
 * under share/<user id> in the app's external "data" directory. The tests check what each share
 * choice shows, starts and saves.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalio.ideamost.wordhelp.activity.MainActivity;
import com.zensalio.ideamost.wordhelp.activity.ShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import stubserver.User;

/** Sharing: the card of today's figures and its screenshot handed to WeChat (absent here). */
public class ShareActivityTest extends AppTestSupport {
    private User user;
    private ShareActivity share;

    /** Signs in with two words learnt and one reviewed today, and opens sharing from the home tab. */
    private void openShare() {
        signIn("13800000075");
        // The same lock the other tests take around the stub server's state while changing a
        // user's records.
        synchronized (server) {
            user = server.userByTel("13800000075");
            // The key uses the yyyy-MM-dd form and the device's current date, the same day the
            // share card shows below.
            String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            // Two practised ids and one reviewed id for today are where the card's 2, 1 and 1
            // below come from.
            user.practiceDays.put(today, new HashSet<>(Arrays.asList("1010101", "1010102")));
            user.reviewDays.put(today, new HashSet<>(Arrays.asList("1010101")));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.shareLayout).performClick();
        share = open(waitForNext(main));
        // The nickname is set only once the user's data has loaded, so the tests wait for it
        // before reading the card.
        waitFor(() -> "小明".equals(text(R.id.nickText)));
    }

    private String text(int id) {
        return ((TextView) share.findViewById(id)).getText().toString();
    }

    /** Taps the share button and the choice in its dialog, which it returns. */
    private AlertDialog choose(int id) {
        share.findViewById(R.id.bottomText).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's items are looked up in its window, because they are not part of the
        // activity's view tree.
        dialog.getWindow().findViewById(id).performClick();
        return dialog;
    }

    private String[] screenshots() {
        String[] files = new File(app.getExternalFilesDir("data"), "share/" + user.id).list();
        // File.list returns null when the directory does not exist yet, which counts here as no
        // screenshots.
        return files == null ? new String[0] : files;
    }

    @Test
    public void theCardShowsTodayAndToFriendsSavesItsScreenshot() {
        openShare();
        assertEquals("我正在学习《人教版PEP 三年级上册》，一起来背单词吧！", text(R.id.sloganText));
        assertEquals("2", text(R.id.numText1));
        assertEquals("1", text(R.id.numText2));
        assertEquals("1", text(R.id.numText3));
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), text(R.id.dayText));
        // The month is formatted with the English locale, so it stays the same whatever locale the
        // test machine uses.
        assertEquals(new SimpleDateFormat("MMM", Locale.ENGLISH).format(new Date()), text(R.id.monthText));
        assertEquals(R.drawable.activity_login_profile_male,
                shadowOf(((ImageView) share.findViewById(R.id.portraitImg)).getDrawable()).getCreatedFromResId());
        // The background image arrives after the text figures, so it is waited for separately.
        waitFor(() -> ((ImageView) share.findViewById(R.id.bgImg)).getDrawable() != null);

        choose(R.id.wxFriendText);
        // Choosing friends saves exactly one screenshot, closes the choice dialog and then starts
        // an activity in the package checked below.
        assertEquals(1, screenshots().length);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // handed to WeChat, which is not installed here
        assertEquals("com.tencent.mm", shadowOf(share).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void toMomentsOffersAShareWordToChangeAndCopy() {
        openShare();
        AlertDialog choice = choose(R.id.wxCircleText);
        // The Moments choice opens a second dialog, so the test waits until the latest dialog is
        // no longer the choice dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != choice);
        AlertDialog words = ShadowAlertDialog.getLatestAlertDialog();
        TextView word = words.getWindow().findViewById(R.id.wordText);
        String first = word.getText().toString();
        // No screenshot is taken while the share-word dialog is only showing.
        assertEquals(0, screenshots().length);

        // The change button is pressed on every poll until the word differs. This covers both a
        // change that lands later and one that happens to pick the same word again.
        waitFor(() -> {
            words.getWindow().findViewById(R.id.changeLayout).performClick();
            return !word.getText().toString().equals(first);
        });
        // Copy puts the current word on the clipboard, closes the dialog and only then saves the
        // screenshot. That is why the count has moved from 0 to 1.
        words.getWindow().findViewById(R.id.copyText).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(word.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotEquals(first, word.getText().toString());
        assertFalse(words.isShowing());
        assertEquals(1, screenshots().length);
    }
}
