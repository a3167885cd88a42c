/*
 * Robolectric tests for the profile screen that follows a first SMS login, run against a stub
 * server. `openProfile` logs in through `MainLoginService` and stores the returned user in
 * `ApplicationAttrs`. It then builds `LoginProfileActivity` and keeps its controller and screen in
 * the two fields, so it must run before `text` or `chooseBirthday`. The tests fill the fields,
 * answer the camera and crop requests with `takePortrait`, press save, and then read back what the
 * stub server's `User` record holds.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensalio.ideamost.wordhelp.activity.LoginProfileActivity;
import com.zensalio.ideamost.wordhelp.activity.MainActivity;
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.service.MainLoginService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.weidget.SelectorDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import stubserver.User;

/** The profile a new user fills in after the first login. */
public class LoginProfileActivityTest extends AppTestSupport {

    /** A 1x1 PNG, what the camera and the crop app write. */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * Chooses "photo" in the portrait dialog and answers as the camera and the crop app would:
     * each writes the picture where the app's request asked for it and returns RESULT_OK.
     */
    static void takePortrait(Activity a) throws Exception {
        // Taps "photo" in the portrait dialog, so the caller must already have tapped the portrait
        // image to open that dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.photoText).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told where to write through `EXTRA_OUTPUT`, and `file` turns that URI into
        // a real file that the fake camera writes to.
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(file(a, shot).toPath(), PNG);
        // The result carries no data because the picture already sits at the output URI.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(a).getNextStartedActivity();
        // The crop request has to take the camera's shot as its input.
        assertEquals(shot, crop.getData());
        // the crop app may write only to a URI the app grants it
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Both the clip data item and the write-grant flag are checked, because the grant applies
        // only to URIs carried in the intent's data or clip data.
        assertEquals(output, crop.getClipData().getItemAt(0).getUri());
        assertTrue((crop.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Files.write(file(a, output).toPath(), PNG);
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
    }

    /** The file the app's FileProvider (res/xml/file_paths) names by the URI's first path segment. */
    private static File file(Activity a, Uri uri) {
        // The first path segment names the provider root: "files" maps to the app's external files
        // folder, and any other root maps to external storage.
        String root = uri.getPathSegments().get(0);
        File dir = root.equals("files") ? a.getExternalFilesDir(null) : Environment.getExternalStorageDirectory();
        // The 2 skips the leading slash and the slash after the root. For the path
        // "/files/Pictures/a.png" the root "files" has length 5, so the substring starts at 7 and
        // gives "Pictures/a.png".
        return new File(dir, uri.getPath().substring(root.length() + 2));
    }

    /**
     * Kept so a test can recreate the activity; `screen` must then be replaced with the new
     * instance.
     */
    private ActivityController<LoginProfileActivity> controller;
    private LoginProfileActivity screen;

    /** A first SMS login of a new number, then the profile screen it leads to. */
    private User openProfile(String tel) {
        User user = server.newUser(tel);
        Map<String, Object> params = new HashMap<>();
        params.put("tel", tel);
        // Logs in with only the number and stores the reply's "user" object before the screen is
        // built. `aRefusedTextbookListOnlyToasts` shows that the screen's requests depend on this
        // stored user.
        ApplicationAttrs.getInstance().setUserInfo(new MainLoginService().doPost(app, "/data/login/login", params).getObject("user", UserInfo.class));
        // `setup` runs the activity through create, start and resume.
        controller = Robolectric.buildActivity(LoginProfileActivity.class).setup();
        screen = controller.get();
        return user;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void chooseBirthday() {
        // `DatePicker` months are zero-based, so `updateDate(2011, 2, 7)` shows as 2011-03-07.
        screen.findViewById(R.id.birthText).performClick();
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datePicker)).updateDate(2011, 2, 7);
    }

    @Test
    public void filledProfileIsSavedAndOpensTheMainScreen() throws Exception {
        User user = openProfile("13800000041");
        // turned, the screen keeps the folder it asked the camera to write to
        screen = controller.recreate().get();
        // The textbook text fills in only once the server's list arrives. Its default is the book
        // the server later saves as "101".
        waitFor(() -> text(R.id.textbookText).equals("人教版PEP 三年级上册"));
        ((EditText) screen.findViewById(R.id.nickEdit)).setText(" 小丽 ");
        screen.findViewById(R.id.femaleText).performClick();
        chooseBirthday();
        assertEquals("2011-03-07", text(R.id.birthText));
        screen.findViewById(R.id.portraitImg).performClick();
        takePortrait(screen);
        waitFor(() -> ((ImageView) screen.findViewById(R.id.portraitImg)).getDrawable() != null);

        screen.findViewById(R.id.btnText).performClick();
        // Saving opens the main screen, and only then are the server fields checked.
        assertEquals(MainActivity.class.getName(), waitForNext(screen).getComponent().getClassName());
        assertEquals("小丽", user.name);
        assertEquals(2, user.sex);
        assertEquals("2011-03-07", user.birthday);
        assertEquals("101", user.nowBookID);
        // The upload stored under the user's new portrait key holds the exact bytes the crop app
        // wrote.
        assertArrayEquals(PNG, server.uploads.get(user.headPortrait));
        assertEquals(user.headPortrait, ApplicationAttrs.getInstance().getUserInfo().getHeadPortrait());
    }

    @Test
    public void aRefusedTextbookListOnlyToasts() {
        // not signed in, so the server refuses the list
        ApplicationAttrs.getInstance().setUserInfo(new UserInfo());
        screen = Robolectric.buildActivity(LoginProfileActivity.class).setup().get();
        // The refused list leaves only the failure toast.
        waitFor(() -> app.getString(R.string.appToastFailed).equals(lastToast()));
    }

    @Test
    public void saveAsksForNicknameBirthdayAndTextbook() {
        // The stub server's state is changed under its lock.
        synchronized (server) {
            // With no textbooks, the screen has nothing to preselect, so the third check fails.
            server.textBooks.clear();
        }
        User user = openProfile("13800000042");
        // Waits for the loading dialog to close before tapping save.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.btnText).performClick();
        // The checks run in order (nickname, then birthday, then textbook), and each toast appears
        // only once the earlier fields pass.
        assertEquals(app.getString(R.string.activityLoginProfileNick), lastToast());
        ((EditText) screen.findViewById(R.id.nickEdit)).setText("小丽");
        screen.findViewById(R.id.btnText).performClick();
        assertEquals(app.getString(R.string.activityLoginProfileBirthHint), lastToast());
        chooseBirthday();
        screen.findViewById(R.id.btnText).performClick();
        assertEquals(app.getString(R.string.activityLoginProfileTextbookHint), lastToast());
        // No failed check reaches the server, so the name stays unset.
        assertNull(user.name);
    }

    @Test
    public void selectorSexAndAlbumChangeWhatIsSaved() {
        User user = openProfile("13800000043");
        waitFor(() -> !text(R.id.textbookText).isEmpty());
        screen.findViewById(R.id.textbookText).performClick();
        SelectorDialog selector = (SelectorDialog) ShadowDialog.getLatestDialog();
        // Picks the second textbook and its second grade, which shows as "外研版 四年级下册" and is saved
        // as "202".
        selector.setSelectedIndex(1, 1, -1);
        selector.findViewById(R.id.confirmText).performClick();
        assertEquals("外研版 四年级下册", text(R.id.textbookText));
        screen.findViewById(R.id.femaleImg).performClick();
        // The last tap wins, so the saved sex is 1, not 2.
        screen.findViewById(R.id.maleImg).performClick();

        // an album pick goes to the crop request; a cancelled crop leaves no portrait
        screen.findViewById(R.id.portraitImg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.albumText).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked image's URI becomes the crop input without any file being written.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        assertEquals(picked, crop.getData());
        // A cancelled crop sets no picture, so the save sends no portrait and `headPortrait` stays
        // null.
        shadowOf(screen).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertNull(((ImageView) screen.findViewById(R.id.portraitImg)).getDrawable());

        ((EditText) screen.findViewById(R.id.nickEdit)).setText("小强");
        chooseBirthday();
        screen.findViewById(R.id.btnText).performClick();
        waitForNext(screen);
        assertEquals("202", user.nowBookID);
        assertEquals(1, user.sex);
        assertNull(user.headPortrait);
    }
}
