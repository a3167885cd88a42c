/*
 * Tests the account settings screen. It checks what the screen shows for the stub user, and that
 * each change reaches both the server's User record and the app's local user info. Those changes
 * cover sex, birthday, textbook, nickname, the SMS-checked password and phone changes, QQ and
 * WeChat binding, the portrait upload and logout. openSettings signs in, builds the activity
 * through a controller that later tests pause, resume or recreate, and waits for the textbook
 * list. verify runs the SMS check shared by the password and phone settings.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;

import com.tencent.tauth.Tencent;
import com.zensalio.ideamost.wordhelp.activity.LoginActivity;
import com.zensalio.ideamost.wordhelp.activity.MainUserActivity;
import com.zensalio.ideamost.wordhelp.activity.MainUserNickActivity;
import com.zensalio.ideamost.wordhelp.activity.MainUserPasswordActivity;
import com.zensalio.ideamost.wordhelp.activity.MainUserTelActivity;
import com.zensalio.ideamost.wordhelp.activity.MainUserVerifyActivity;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.MethodUtil;
import com.zensalio.ideamost.wordhelp.weidget.SelectorDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.User;

/** Account settings: what they show, the changes saved on the server, QQ/WeChat, portrait, logout. */
public class MainUserActivityTest extends AppTestSupport {

    /**
     * Every test signs in with this number.
     */
    private static final String TEL = "13800000061";
    /**
     * Kept so tests can pause, resume or recreate the same screen and see it reload.
     */
    private ActivityController<MainUserActivity> controller;
    private MainUserActivity screen;
    /**
     * The server's record of the signed-in user, compared against after each change.
     */
    private User user;

    /** The signed-in user's settings, once the textbook list has arrived. */
    private void openSettings() {
        signIn(TEL);
        user = server.userByTel(TEL);
        controller = Robolectric.buildActivity(MainUserActivity.class).setup();
        screen = controller.get();
        // Waits for the latest dialog to close, which it does once the textbook list has arrived.
        // The call assumes setup has shown a dialog.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private void toast(int id) {
        String text = app.getString(id);
        // Waits until the last toast equals the text of the given string resource.
        waitFor(() -> text.equals(lastToast()));
    }

    private void confirmDialog() {
        // Presses confirm on whatever dialog is newest.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmText).performClick();
    }

    /** Verifies the phone by SMS on the screen the setting opened; returns the screen it leads to. */
    private Intent verify(int layout) {
        screen.findViewById(layout).performClick();
        MainUserVerifyActivity verify = open(waitForNext(screen));
        assertEquals(TEL, text(verify, R.id.telEdit));
        verify.findViewById(R.id.codeText).performClick();
        waitFor(() -> server.smsCode(TEL) != null);
        // First types a code sure to differ from the one sent (111111 when the real code is
        // 000000, otherwise 000000) and expects the failure toast. It then types the real code,
        // after which the check screen finishes and starts the next one.
        type(verify, R.id.codeEdit, server.smsCode(TEL).equals("000000") ? "111111" : "000000");
        verify.findViewById(R.id.btnText).performClick();
        toast(R.string.activityMainUserVerifyFailed);
        type(verify, R.id.codeEdit, server.smsCode(TEL));
        verify.findViewById(R.id.btnText).performClick();
        Intent next = waitForNext(verify);
        assertTrue(verify.isFinishing());
        return next;
    }

    @Test
    public void showsTheAccount() {
        openSettings();
        assertEquals("小明", text(screen, R.id.nickText));
        assertEquals(app.getString(R.string.appMale), text(screen, R.id.sexText));
        assertEquals("2012-05-01", text(screen, R.id.birthText));
        assertEquals("人教版PEP 三年级上册", text(screen, R.id.textbookText));
        assertEquals(TEL, text(screen, R.id.telText));
        // Neither QQ nor WeChat is bound, so both rows offer binding.
        assertEquals(app.getString(R.string.activityMainUserBinding), text(screen, R.id.qqText));
        assertEquals(app.getString(R.string.activityMainUserBinding), text(screen, R.id.weiXinText));
    }

    @Test
    public void sexBirthdayAndTextbookAreSaved() {
        openSettings();
        screen.findViewById(R.id.sexLayout).performClick();
        SelectorDialog selector = (SelectorDialog) ShadowDialog.getLatestDialog();
        // Picks the second entry, female, which is sex 2 both on the server and in the local user
        // info.
        selector.setSelectedIndex(1, -1, -1);
        selector.findViewById(R.id.confirmText).performClick();
        waitFor(() -> user.sex == 2 && ApplicationAttrs.getInstance().getUserInfo().getSex() == 2);
        assertEquals(app.getString(R.string.appFemale), text(screen, R.id.sexText));

        screen.findViewById(R.id.birthLayout).performClick();
        DatePicker picker = ShadowDialog.getLatestDialog().findViewById(R.id.datePicker);
        // scrolling only the year, once or more, keeps the picker open
        picker.updateDate(2013, 4, 1);
        picker.updateDate(2014, 4, 1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // DatePicker months are zero-based, so month 5 here is June. This call changes the month
        // and day, and the new date is saved as "2014-06-09".
        picker.updateDate(2014, 5, 9);
        waitFor(() -> "2014-06-09".equals(ApplicationAttrs.getInstance().getUserInfo().getBirthday()));
        assertEquals("2014-06-09", user.birthday);
        assertEquals("2014-06-09", text(screen, R.id.birthText));

        screen.findViewById(R.id.textbookLayout).performClick();
        selector = (SelectorDialog) ShadowDialog.getLatestDialog();
        // Selects the second book source's first entry, book 201. The server makes it the current
        // book and adds it to the shelf.
        selector.setSelectedIndex(1, 0, -1);
        selector.findViewById(R.id.confirmText).performClick();
        waitFor(() -> "201".equals(ApplicationAttrs.getInstance().getUserInfo().getNowBookID()));
        assertEquals("外研版 四年级上册", text(screen, R.id.textbookText));
        assertEquals("201", user.nowBookID);
        assertTrue(user.shelf.containsKey("201"));
    }

    @Test
    public void nicknameIsChanged() {
        openSettings();
        screen.findViewById(R.id.nickLayout).performClick();
        MainUserNickActivity nick = open(waitForNext(screen));
        assertEquals("小明", text(nick, R.id.editText));
        // A blank nickname is refused with a toast and is not saved.
        type(nick, R.id.editText, " ");
        nick.findViewById(R.id.otherText).performClick();
        assertEquals(app.getString(R.string.activityLoginProfileNick), lastToast());
        type(nick, R.id.editText, "大明");
        nick.findViewById(R.id.otherText).performClick();
        waitFor(nick::isFinishing);
        assertEquals("大明", user.name);
        // Resuming the settings reloads them, so the new nickname appears.
        controller.pause().resume();
        assertEquals("大明", text(screen, R.id.nickText));
    }

    @Test
    public void passwordSetAfterSmsCheckIsStoredOnTheServer() {
        openSettings();
        MainUserPasswordActivity password = open(verify(R.id.passwordLayout));
        type(password, R.id.passwordEdit, "mima123");
        // Mismatched entries toast the differ message and save nothing. The matching pair is then
        // stored as its SHA-256 hex digest.
        type(password, R.id.passwordAgainEdit, "mima12");
        password.findViewById(R.id.otherText).performClick();
        assertEquals(app.getString(R.string.activityMainUserPasswordDiffer), lastToast());
        type(password, R.id.passwordAgainEdit, "mima123");
        password.findViewById(R.id.otherText).performClick();
        waitFor(password::isFinishing);
        assertEquals(StubServer.hex("SHA-256", "mima123"), user.passwordHash);
    }

    @Test
    public void phoneNumberIsChanged() {
        // This number already belongs to another account, so asking for its code only toasts and
        // no SMS is sent.
        server.newUser("13800000062");
        openSettings();
        MainUserTelActivity tel = open(verify(R.id.telLayout));
        type(tel, R.id.editText, "13800000062");
        tel.findViewById(R.id.codeText).performClick();
        toast(R.string.activityMainUserTelChangeCheck);
        assertNull(server.smsCode("13800000062"));

        type(tel, R.id.editText, "13800000063");
        tel.findViewById(R.id.codeText).performClick();
        toast(R.string.activityLoginCodeOk);
        type(tel, R.id.codeEdit, server.smsCode("13800000063"));
        tel.findViewById(R.id.otherText).performClick();
        waitFor(tel::isFinishing);
        assertEquals("13800000063", user.tel);
        // The new number reaches both the server and the stored login number preference.
        assertEquals("13800000063", new MethodUtil().getSharedPreferencesParam(app, "loginTel"));
        controller.pause().resume();
        assertEquals("13800000063", text(screen, R.id.telText));
    }

    @Test
    public void qqIsBoundThroughTheQqAnswerAndUnboundAfterConfirming() {
        openSettings();
        screen.findViewById(R.id.qqLayout).performClick();
        Intent qq = shadowOf(screen).getNextStartedActivity();
        // The QQ login result arrives as the activity result, with the openid in Tencent's
        // response extra. Binding stores it on the server, and the row changes to unbinding.
        shadowOf(screen).receiveResult(qq, Activity.RESULT_OK, new Intent().putExtra(Tencent.EXTRA_RESPONSE, "{\"openid\":\"QQ-61\"}"));
        waitFor(() -> app.getString(R.string.activityMainUserUnbinding).equals(text(screen, R.id.qqText)));
        assertEquals("QQ-61", user.qqOpenid);

        screen.findViewById(R.id.qqLayout).performClick();
        // Unbinding asks for confirmation first, then clears the openid on the server.
        confirmDialog();
        waitFor(() -> app.getString(R.string.activityMainUserBinding).equals(text(screen, R.id.qqText)));
        assertNull(user.qqOpenid);

        screen.findViewById(R.id.qqLayout).performClick();
        Intent again = shadowOf(screen).getNextStartedActivity();
        // A third bind result is delivered through leaveWhileWaiting, with the screen taken
        // through the test controller while the answer is pending.
        leaveWhileWaiting(controller, () -> shadowOf(screen).receiveResult(again, Activity.RESULT_OK, new Intent().putExtra(Tencent.EXTRA_RESPONSE, "{\"openid\":\"QQ-61\"}")));
    }

    @Test
    public void refusedBindingsAndSettingsThatNeedAPhone() {
        // Another account already holds QQ-64, so binding it is refused with a toast and this
        // user's openid stays null.
        server.newUser("13800000064").qqOpenid = "QQ-64";
        openSettings();
        screen.findViewById(R.id.qqLayout).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(Tencent.EXTRA_RESPONSE, "{\"openid\":\"QQ-64\"}"));
        toast(R.string.activityMainUserBindinged);
        assertNull(user.qqOpenid);

        screen.findViewById(R.id.weiXinLayout).performClick();
        // WeChat is not installed in the test environment, so the row only toasts and starts
        // nothing.
        assertEquals(app.getString(R.string.appWeiXinPayInstall), lastToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // an account without a phone may neither unbind nor set a password; the phone is bound directly
        ApplicationAttrs.getInstance().getUserInfo().setTel(null);
        ApplicationAttrs.getInstance().getUserInfo().setQqOpenid("QQ-61");
        screen.findViewById(R.id.qqLayout).performClick();
        confirmDialog();
        assertEquals(app.getString(R.string.activityMainUserUnbindingTel), lastToast());
        screen.findViewById(R.id.passwordLayout).performClick();
        assertEquals(app.getString(R.string.activityMainUserPasswordTel), lastToast());
        screen.findViewById(R.id.telLayout).performClick();
        assertEquals(MainUserTelActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void portraitFromTheCameraIsUploaded() throws Exception {
        openSettings();
        // turned, the screen keeps the folder it asked the camera to write to
        screen = controller.recreate().get();
        screen.findViewById(R.id.portraitLayout).performClick();
        LoginProfileActivityTest.takePortrait(screen);
        waitFor(() -> user.headPortrait != null);
        // The uploaded bytes equal the test PNG, and the local user info ends up with the same
        // portrait path as the server.
        assertArrayEquals(LoginProfileActivityTest.PNG, server.uploads.get(user.headPortrait));
        waitFor(() -> user.headPortrait.equals(ApplicationAttrs.getInstance().getUserInfo().getHeadPortrait()));
    }

    @Test
    public void logoutClearsTheStoredLoginAndOpensLogin() {
        openSettings();
        screen.findViewById(R.id.exitText).performClick();
        confirmDialog();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Logging out resets the stored login type to -1, removes the stored number and the local
        // user info, opens login and finishes this screen.
        assertEquals(-1, new MethodUtil().getSharedPreferencesParamInt(app, "loginType"));
        assertNull(new MethodUtil().getSharedPreferencesParam(app, "loginTel"));
        assertNull(ApplicationAttrs.getInstance().getUserInfo());
        assertTrue(screen.isFinishing());
    }
}
