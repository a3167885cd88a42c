/*
 * Shared steps for the review and level tests, built on AppTestSupport. signInAndLearn signs a
 * fixed user in and marks the first N words of LEVEL as practised by posting straight to the
 * server's save action. openHome and openOverview then bring up the home screen and the review
 * overview, each waiting until text loaded from the server appears; the controllers are kept in
 * the home and overview fields. openReview opens one review mode, reusing an overview an earlier
 * call left. type, answer, key and find drive the screen's own keyboard by finding clickable
 * TextViews whose text equals the key label.
 */
package com.zensalio.ideamost.wordhelp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zensalio.ideamost.wordhelp.activity.MainActivity;
import com.zensalio.ideamost.wordhelp.activity.MainReviewActivity;
import com.zensalio.ideamost.wordhelp.service.MainService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import stubserver.User;

/** Steps the review and level tests share: a user who learned words, the home tab, the review keyboard. */
public abstract class ReviewTestSupport extends AppTestSupport {
    /**
     * Word ids are built as LEVEL + "0" + index. This gives seven-character ids only for indexes 1
     * to 9.
     */
    protected static final String LEVEL = "10101";
    protected User user;
    protected ActivityController<MainActivity> home;
    protected ActivityController<MainReviewActivity> overview;

    /** Signs in and practises the level's first words through the action MainStartActivity posts. */
    protected void signInAndLearn(int words) {
        signIn("13900000001");
        user = server.userByTel("13900000001");
        JSONArray ids = new JSONArray();
        for (int i = 1; i <= words; i++) {
            // For i = 1 this adds "1010101", and for i = 2 it adds "1010102".
            ids.add(LEVEL + "0" + i);
        }
        // The id list is sent as one JSON array string, not as repeated parameters.
        post("/data/user/saveUserPracticeWord", "levelID", LEVEL, "userPracticeWordIDList", ids.toJSONString());
    }

    /**
     * keysAndValues alternates key and value. Keys must be Strings or the cast throws. An odd
     * count throws ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its
     * last value.
     */
    protected JSONObject post(String action, Object... keysAndValues) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return new MainService().doPost(app, action, params);
    }

    /** The home tab once the current level's details have arrived. */
    protected MainActivity openHome() {
        // setup() runs the activity through create, start and resume before the wait begins.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        TextView numLearnedText = home.get().findViewById(R.id.numLearnedText);
        // numLearnedText stays empty until the current level's details arrive, so non-empty text
        // is the sign that loading is done.
        waitFor(() -> numLearnedText.getText().length() > 0);
        return home.get();
    }

    /** The review overview as the home tab's review button opens it, with its counts loaded. */
    protected MainReviewActivity openOverview() {
        MainActivity main = openHome();
        ProgressBar progressBar = main.findViewById(R.id.progressBar);
        // The progress bar counts learned words, so this wait only succeeds once at least one word
        // has been practised, for example through signInAndLearn.
        waitFor(() -> progressBar.getProgress() > 0);
        main.findViewById(R.id.reviewImg).performClick();
        // The overview is built from the started intent by hand, not through open, so its
        // controller can be kept in the overview field for openReview to reuse.
        overview = Robolectric.buildActivity(MainReviewActivity.class, waitForNext(main)).setup();
        TextView listenTotalText = overview.get().findViewById(R.id.listenTotalText);
        waitFor(() -> listenTotalText.getText().length() > 0);
        return overview.get();
    }

    /** Opens a review from the overview's mode row and waits for its first word (or its dialog). */
    protected <T extends Activity> T openReview(int modeLayoutId) {
        // The first call opens the overview; later calls in the same test click on the one already
        // open.
        MainReviewActivity reviews = overview == null ? openOverview() : overview.get();
        reviews.findViewById(modeLayoutId).performClick();
        return open(waitForNext(reviews));
    }

    protected static void waitForWord(Activity review, String position) {
        TextView otherText = review.findViewById(R.id.otherText);
        // Waits for an exact text match, so position must be written exactly as the screen shows
        // it.
        waitFor(() -> otherText.getText().toString().equals(position));
    }

    /** Types on the screen's own keyboard as a user would; digits and quotes come from the number pad. */
    protected static void type(Activity a, String text) {
        // Spaces press the "space" key. Any non-letter switches to the number pad, presses its key
        // and switches back. For an upper-case letter, upImg is pressed first and the key is then
        // found by the upper-case label. For example, "A1" gives upImg, "A", enterNum, "1",
        // returnkey.
        for (char c : text.toCharArray()) {
            String label = String.valueOf(c);
            if (c == ' ') {
                key(a, "space");
            } else if (!Character.isLetter(c)) {
                a.findViewById(R.id.enterNum).performClick();
                key(a, label);
                a.findViewById(R.id.returnkey).performClick();
            } else {
                if (Character.isUpperCase(c)) {
                    a.findViewById(R.id.upImg).performClick();
                }
                key(a, label);
            }
        }
    }

    protected static void answer(Activity a, String text) {
        type(a, text);
        // enterImg submits whatever was typed.
        a.findViewById(R.id.enterImg).performClick();
    }

    private static void key(Activity a, String label) {
        // The search is limited to mainLayout, and a missing key fails the test with the label
        // named.
        View key = find(a.findViewById(R.id.mainLayout), label);
        if (key == null) {
            throw new AssertionError("no key " + label);
        }
        key.performClick();
    }

    private static View find(View v, String label) {
        // Only TextViews with a click listener count, so a plain label with the same text is
        // skipped. The search is depth-first and returns the first match in child order.
        if (v instanceof TextView && v.hasOnClickListeners() && ((TextView) v).getText().toString().equals(label)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
