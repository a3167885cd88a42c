/*
 * Robolectric tests of MainActivity's "my" tab. openMyTab signs in a fixed number against the
 * shared in-memory server and edits that user's record. It then builds the activity, switches tabs
 * and keeps the tab's root view. The text, click and portrait helpers read from that view, so
 * openMyTab must run first in each test. Checks cover shown texts, the portrait's source resource
 * and the intents that taps start.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalio.ideamost.wordhelp.activity.MainAboutActivity;
import com.zensalio.ideamost.wordhelp.activity.MainActivity;
import com.zensalio.ideamost.wordhelp.activity.MainGroupActivity;
import com.zensalio.ideamost.wordhelp.activity.MainUserActivity;
import com.zensalio.ideamost.wordhelp.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashSet;

/** The my tab: name, days, portrait, and the screens it opens. */
public class TabMyFragmentTest extends AppTestSupport {
    private MainActivity main;
    private View tab;

    /** Signs in as a user of the sex who learnt on one day, opens the app, taps the my tab, waits for the name. */
    private void openMyTab(int sex) {
        signIn("13800000073");
        // The server answers requests on its own thread while holding its own lock, so edits made
        // under the same lock do not interleave with a reply being built.
        synchronized (server) {
            server.userByTel("13800000073").sex = sex;
            server.userByTel("13800000073").practiceDays.put("2026-01-05", new HashSet<String>());
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tabMyLayout).performClick();
        // Clicking the tab adds its fragment as the second one next to the index tab's fragment,
        // which is why index 1 is read below.
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 2);
        tab = main.getSupportFragmentManager().getFragments().get(1).getView();
        // The nickname appears only after the user's data has arrived, so later reads of the day
        // count and the portrait see the edited record.
        waitFor(() -> "小明".equals(text(R.id.nickText)));
    }

    private String text(int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    private Intent click(int id) {
        tab.findViewById(id).performClick();
        // A tap starts the screen asynchronously, so the intent is read from the next started
        // activity rather than right after the click.
        return waitForNext(main);
    }

    private int portrait() {
        // The shadow reports which drawable resource the image was created from; an image loaded
        // from the server has no such resource and gives a different value.
        return shadowOf(((ImageView) tab.findViewById(R.id.portraitImg)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheUserAndOpensItsScreens() {
        openMyTab(1);
        // "1" matches the single practice day put in openMyTab, with no review days.
        assertEquals("1", text(R.id.dayText));
        assertEquals(R.drawable.activity_login_profile_male, portrait());
        assertEquals(MainUserActivity.class.getName(), click(R.id.modifyText).getComponent().getClassName());
        assertEquals(MainGroupActivity.class.getName(), click(R.id.groupLayout).getComponent().getClassName());

        MainAboutActivity about = open(click(R.id.aboutLayout));
        assertEquals("单词帮 v1.0.0", ((TextView) about.findViewById(R.id.nameText)).getText().toString());

        Intent privacy = click(R.id.privacyLayout);
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("隐私政策", privacy.getStringExtra("title"));
        assertEquals("http://127.0.0.1:8090/web/disclaimer", privacy.getStringExtra("url"));
    }

    @Test
    public void portraitIsTheUploadedOneElseTheDefaultForTheSex() {
        openMyTab(2);
        assertEquals(R.drawable.activity_login_profile_female, portrait());

        synchronized (server) {
            server.userByTel("13800000073").headPortrait = "group/1.png";
        }
        main.findViewById(R.id.tabIndexLayout).performClick();
        main.findViewById(R.id.tabMyLayout).performClick();
        ImageView img = tab.findViewById(R.id.portraitImg);
        // Leaving the tab and coming back makes it fetch the user again. Waiting for any drawable
        // other than the female default accepts the portrait loaded from the server's
        // "group/1.png".
        waitFor(() -> img.getDrawable() != null && portrait() != R.drawable.activity_login_profile_female);
    }

    @Test
    public void rateOpensTheStoreOrWithNoStoreSaysSo() {
        openMyTab(1);
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, so the tap takes the no-store branch and shows the toast.
        shadowOf(app).checkActivities(true);
        tab.findViewById(R.id.rateLayout).performClick();
        assertEquals("未找到应用市场", lastToast());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "store.app";
        info.activityInfo.name = "store.app.Details";
        // Registering a resolver for exactly this market URI lets the same tap now start the
        // intent instead of toasting.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, info);
        assertEquals(store.getData(), click(R.id.rateLayout).getData());
    }
}
