/*
 * Tests QQ login on `LoginActivity` and the number-binding screen it can lead to. `qqAnswers`
 * builds a fresh login screen in the `login` field, taps QQ, checks the intent sent to the QQ SDK,
 * and returns a result whose response is a JSON object holding only the openid. An openid the
 * server does not know leads to `LoginTelActivity` with `setType` "1" and the openid as extras.
 * There a code request followed by a code entry binds the number and logs in. A known openid goes
 * straight to the main screen.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.connect.common.Constants;
import com.tencent.tauth.Tencent;
import com.zensalio.ideamost.wordhelp.activity.LoginActivity;
import com.zensalio.ideamost.wordhelp.activity.LoginProfileActivity;
import com.zensalio.ideamost.wordhelp.activity.LoginTelActivity;
import com.zensalio.ideamost.wordhelp.activity.MainActivity;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** QQ login: the QQ stand-in's answer, then LoginTelActivity binding a number for an unknown account. */
public class LoginTelActivityTest extends AppTestSupport {

    private LoginActivity login;

    /** Taps QQ on the login screen and hands back what the QQ app answers. */
    private void qqAnswers(int result, String openid) {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.qqImg).performClick();
        Intent qq = shadowOf(login).getNextStartedActivity();
        assertEquals(Tencent.ACTION_LOGIN, qq.getAction());
        // The QQ intent must have been started for a result under the SDK's login request code.
        assertEquals(Constants.REQUEST_LOGIN, shadowOf(login).getNextStartedActivityForResult().requestCode);
        shadowOf(login).receiveResult(qq, result, new Intent().putExtra(Tencent.EXTRA_RESPONSE, "{\"openid\":\"" + openid + "\"}"));
    }

    /** Asks for a code on the binding screen; the reply's toast ends the wait. */
    private void sendCode(LoginTelActivity screen, String tel, String toast) {
        type(screen, R.id.telEdit, tel);
        screen.findViewById(R.id.codeText).performClick();
        // A send finishes only when its toast appears, which is the success toast or one of the
        // refusals.
        waitFor(() -> toast.equals(lastToast()));
    }

    @Test
    public void unknownQqAccountBindsANumberAndLogsIn() {
        qqAnswers(Activity.RESULT_OK, "QQ-1");
        Intent telIntent = waitForNext(login);
        assertEquals("1", telIntent.getStringExtra("setType"));
        assertEquals("QQ-1", telIntent.getStringExtra("qqOpenid"));
        LoginTelActivity screen = open(telIntent);
        sendCode(screen, "13800000031", app.getString(R.string.activityLoginCodeOk));
        // The stub server reports the code it sent for the number, so the test can enter the real
        // code.
        type(screen, R.id.codeEdit, server.smsCode("13800000031"));
        screen.findViewById(R.id.btnText).performClick();

        assertEquals(LoginProfileActivity.class.getName(), waitForNext(screen).getComponent().getClassName());
        assertEquals("QQ-1", server.userByTel("13800000031").qqOpenid);
        // Result code 1 is handed back to the login screen by hand, and that result is what makes
        // the login screen finish.
        assertEquals(1, shadowOf(screen).getResultCode());
        shadowOf(login).receiveResult(telIntent, shadowOf(screen).getResultCode(), null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void boundQqAccountOpensTheMainScreen() {
        // An account with a name and an already bound openid, so the QQ answer logs in without
        // binding.
        server.newUser("13800000032").name = "小刚";
        server.userByTel("13800000032").qqOpenid = "QQ-2";
        qqAnswers(Activity.RESULT_OK, "QQ-2");
        assertEquals(MainActivity.class.getName(), waitForNext(login).getComponent().getClassName());
        assertEquals("小刚", ApplicationAttrs.getInstance().getUserInfo().getName());
        waitFor(login::isFinishing);
    }

    @Test
    public void cancelledOrFailedQqAnswersOnlyToast() {
        // A cancelled answer toasts "cancel", and `RESULT_FIRST_USER` is treated as a failure.
        qqAnswers(Activity.RESULT_CANCELED, "QQ-3");
        assertEquals(app.getString(R.string.activityLoginCancel), lastToast());
        qqAnswers(Activity.RESULT_FIRST_USER, "QQ-3");
        assertEquals(app.getString(R.string.activityLoginFailed), lastToast());
        // Neither answer starts a screen or opens a server session.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(server.sessions.isEmpty());
    }

    @Test
    public void leavingWhileTheBindingWaitsCrashesNothing() {
        Intent bind = new Intent(app, LoginTelActivity.class).putExtra("setType", "1").putExtra("operateType", "1").putExtra("qqOpenid", "QQ-5");
        ActivityController<LoginTelActivity> codeScreen = Robolectric.buildActivity(LoginTelActivity.class, bind).setup();
        type(codeScreen.get(), R.id.telEdit, "13800000035");
        // First the code request and then the login request is left pending while its screen goes
        // away. The test has no assertions, so it passes as long as nothing throws.
        leaveWhileWaiting(codeScreen, () -> codeScreen.get().findViewById(R.id.codeText).performClick());
        ActivityController<LoginTelActivity> loginTelScreen = Robolectric.buildActivity(LoginTelActivity.class, bind).setup();
        sendCode(loginTelScreen.get(), "13800000036", app.getString(R.string.activityLoginCodeOk));
        type(loginTelScreen.get(), R.id.codeEdit, server.smsCode("13800000036"));
        leaveWhileWaiting(loginTelScreen, () -> loginTelScreen.get().findViewById(R.id.btnText).performClick());
    }

    @Test
    public void bindingScreenRefusesBadNumbersAndCodes() {
        server.newUser("13800000033").qqOpenid = "QQ-OTHER";
        LoginTelActivity screen = open(new Intent(app, LoginTelActivity.class).putExtra("setType", "1")
                .putExtra("operateType", "1").putExtra("qqOpenid", "QQ-4"));
        // Ten digits fail the local number check before any request is sent.
        sendCode(screen, "1380000003", app.getString(R.string.activityLoginTelCheck));
        // The server's own refusal text is shown for a number already bound to another QQ account,
        // and no code is sent.
        sendCode(screen, "13800000033", "该手机号已绑定QQ");
        assertNull(server.smsCode("13800000033"));

        sendCode(screen, "13800000034", app.getString(R.string.activityLoginCodeOk));
        String code = server.smsCode("13800000034");
        // A four-digit code fails the local code check.
        type(screen, R.id.codeEdit, "1234");
        screen.findViewById(R.id.btnText).performClick();
        assertEquals(app.getString(R.string.activityLoginCodeCheck), lastToast());
        // Picks a six-digit code that surely differs from the one sent, so the server refuses it.
        type(screen, R.id.codeEdit, code.equals("000000") ? "111111" : "000000");
        screen.findViewById(R.id.btnText).performClick();
        waitFor(() -> app.getString(R.string.activityLoginTelBtnFailed).equals(lastToast()));
        // The refused login creates no user and leaves the screen open.
        assertNull(server.userByTel("13800000034"));
        assertFalse(screen.isFinishing());
    }
}
