/*
 * Exercises the login screen and the password screen against the in-process server: sending the
 * SMS code, checking the number and code, and the 60-second resend countdown; code login for new
 * and known numbers; password login on both screens; the WeChat button with WeChat absent; and the
 * protocol link. Most steps type into a field and click a view, then wait for a toast or for the
 * next started screen, because replies arrive on worker threads. Toasts are compared with the
 * app's string resources, so the private text helper takes a resource id, not a view id.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.zensalio.ideamost.wordhelp.activity.LoginActivity;
import com.zensalio.ideamost.wordhelp.activity.LoginPasswordActivity;
import com.zensalio.ideamost.wordhelp.activity.LoginProfileActivity;
import com.zensalio.ideamost.wordhelp.activity.MainActivity;
import com.zensalio.ideamost.wordhelp.activity.WebViewActivity;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.MethodUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The login screen: SMS code, password (also LoginPasswordActivity), WeChat absent, protocol page. */
public class LoginActivityTest extends AppTestSupport {

    /**
     * The screen under test, set by openLogin or directly; the type and click helpers read it, so
     * it must be set before they run.
     */
    private LoginActivity login;

    private LoginActivity openLogin() {
        return login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void click(int id) {
        login.findViewById(id).performClick();
    }

    /**
     * Unlike AppTestSupport.text, this returns a string resource, not the text of a view.
     */
    private String text(int id) {
        return app.getString(id);
    }

    /** Sends the code for the number and waits for the reply's toast. */
    private String sendCode(String tel) {
        type(R.id.telEdit, tel);
        click(R.id.codeText);
        // The code-sent toast marks the server's reply; only after it is the code for this number
        // held by the server.
        waitFor(() -> text(R.string.activityLoginCodeOk).equals(lastToast()));
        return server.smsCode(tel);
    }

    /** A signed-in user who sets a password as the settings do, then leaves the app. */
    private void userWithPassword(String tel, String password) {
        signIn(tel);
        Map<String, Object> params = new HashMap<>();
        params.put("password", password);
        assertEquals(0, new MainService().doPost(app, "/data/user/editUser", params).getIntValue("state"));
        // Clears only the in-memory sign-in; the stored loginTel stays, which is why the login
        // screen later shows the number already filled in.
        ApplicationAttrs.getInstance().resetApp();
    }

    @Test
    public void leavingWhileTheSmsLoginWaitsCrashesNothing() {
        // The controller is kept so that leaveWhileWaiting can pause, stop and destroy the screen
        // while the server holds back the login reply.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        login = screen.get();
        type(R.id.codeEdit, sendCode("13800000015"));
        leaveWhileWaiting(screen, () -> click(R.id.btnText));
    }

    @Test
    public void smsLoginOfANewNumberOpensTheProfile() {
        openLogin();
        String code = sendCode("13800000011");
        // Right after a successful send, the code button shows the resend text with 60 seconds
        // left.
        assertEquals(app.getString(R.string.activityLoginCodeAgain, 60), ((TextView) login.findViewById(R.id.codeText)).getText().toString());
        type(R.id.codeEdit, code);
        click(R.id.btnText);
        assertEquals(LoginProfileActivity.class.getName(), waitForNext(login).getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("13800000011", new MethodUtil().getSharedPreferencesParam(app, "loginTel"));
        // Phone login stores the same loginType marker and loginTel that the launcher uses to log
        // in on its own next time.
        assertEquals(ApplicationAttrs.getInstance().getLoginTel(), new MethodUtil().getSharedPreferencesParamInt(app, "loginType"));
        assertEquals(server.userByTel("13800000011").id, ApplicationAttrs.getInstance().getUserInfo().getId());
    }

    @Test
    public void smsLoginChecksNumberAndCodeAndCountsDown() {
        server.newUser("13800000012").name = "小红";
        openLogin();
        // Ten digits, one short of the numbers used elsewhere, are refused by both the code button
        // and the login button.
        type(R.id.telEdit, "1380000001");
        click(R.id.codeText);
        assertEquals(text(R.string.activityLoginTelCheck), lastToast());
        click(R.id.btnText);
        assertEquals(text(R.string.activityLoginTelCheck), lastToast());

        String code = sendCode("13800000012");
        TextView codeText = login.findViewById(R.id.codeText);
        assertFalse(codeText.isClickable());
        // Running the main looper 62 seconds ahead takes the 60-second countdown past its end, so
        // the button's text and clickability return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        assertEquals(text(R.string.activityLoginCodeGet), codeText.getText().toString());
        assertTrue(codeText.isClickable());

        // A five-digit code fails the screen's own check; the six-digit code that follows is
        // refused by the server instead.
        type(R.id.codeEdit, "12345");
        click(R.id.btnText);
        assertEquals(text(R.string.activityLoginCodeCheck), lastToast());
        // Picks whichever of two six-digit codes is certain to differ from the real one.
        type(R.id.codeEdit, code.equals("000000") ? "111111" : "000000");
        click(R.id.btnText);
        waitFor(() -> text(R.string.activityLoginFailed).equals(lastToast()));
        // A refused code starts no screen.
        assertNull(shadowOf(login).getNextStartedActivity());

        type(R.id.codeEdit, code);
        click(R.id.btnText);
        assertEquals(MainActivity.class.getName(), waitForNext(login).getComponent().getClassName());
        assertEquals("小红", ApplicationAttrs.getInstance().getUserInfo().getName());
    }

    @Test
    public void passwordLoginOpensTheMainScreen() {
        userWithPassword("13800000013", "mima123");
        openLogin();
        assertEquals("13800000013", ((EditText) login.findViewById(R.id.telEdit)).getText().toString());
        // Switches to password mode; logging in with an empty password gives the hint toast, and a
        // wrong one the login-failed toast after the reply.
        click(R.id.passwordText);
        click(R.id.btnText);
        assertEquals(text(R.string.activityLoginPasswordHint), lastToast());
        type(R.id.passwordEdit, "mima124");
        click(R.id.btnText);
        waitFor(() -> text(R.string.activityLoginFailed).equals(lastToast()));
        type(R.id.passwordEdit, "mima123");
        click(R.id.btnText);
        assertEquals(MainActivity.class.getName(), waitForNext(login).getComponent().getClassName());
        assertEquals("小明", ApplicationAttrs.getInstance().getUserInfo().getName());
    }

    @Test
    public void passwordScreenChecksThePassword() {
        userWithPassword("13800000014", "mima123");
        LoginPasswordActivity screen = Robolectric.buildActivity(LoginPasswordActivity.class).setup().get();
        EditText password = screen.findViewById(R.id.passwordEdit);
        screen.findViewById(R.id.btnText).performClick();
        assertEquals(text(R.string.activityLoginPasswordHint), lastToast());
        password.setText("mima999");
        screen.findViewById(R.id.btnText).performClick();
        waitFor(() -> text(R.string.activityLoginPasswordFailed).equals(lastToast()));
        password.setText("mima123");
        screen.findViewById(R.id.btnText).performClick();
        assertEquals(MainActivity.class.getName(), waitForNext(screen).getComponent().getClassName());
        assertEquals("13800000014", new MethodUtil().getSharedPreferencesParam(app, "loginTel"));

        // an account without a password, and the switch to the code login with the number typed
        screen = Robolectric.buildActivity(LoginPasswordActivity.class, new Intent().putExtra("tel", "13800000015")).setup().get();
        ((EditText) screen.findViewById(R.id.passwordEdit)).setText("mima123");
        // Here the failure is the general login-failed text, unlike the wrong-password text this
        // screen showed above.
        screen.findViewById(R.id.btnText).performClick();
        waitFor(() -> text(R.string.activityLoginFailed).equals(lastToast()));
        screen.findViewById(R.id.passwordText).performClick();
        // The switch to the code login starts at once, so no waiting is needed; the Intent is
        // parcelled before opening so the number is checked as it arrives after passing through a
        // Parcel.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000015", ((EditText) open(parcel(next)).findViewById(R.id.telEdit)).getText().toString());
    }

    @Test
    public void weChatLoginWithoutWeChatOnlyAsksToInstallIt() {
        openLogin();
        click(R.id.wxImg);
        // Only a toast asking to install WeChat appears: no screen is started, no dialog is shown
        // and the server opens no session.
        assertEquals(text(R.string.appWeiXinPayInstall), lastToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(server.sessions.isEmpty());
    }

    @Test
    public void protocolOpensTheDisclaimerPage() {
        openLogin();
        click(R.id.protocolText);
        WebViewActivity page = open(waitForNext(login));
        assertEquals(text(R.string.activityLoginProtocolTitle), ((TextView) page.findViewById(R.id.titleText)).getText().toString());
        // The page loads the app's website string with disclaimer appended.
        assertEquals(text(R.string.appWebsite) + "disclaimer", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
