/*
 * Drives the launcher and checks which screen it opens next. A fresh install goes to the login
 * screen, reports one activation to the server and stores that in shared preferences. A stored
 * phone login goes to the main screen, the profile screen or the login screen, depending on the
 * account behind it. A denied storage permission leaves the launcher where it is.
 */
package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zensalio.ideamost.wordhelp.activity.IndexActivity;
import com.zensalio.ideamost.wordhelp.activity.LoginActivity;
import com.zensalio.ideamost.wordhelp.activity.LoginProfileActivity;
import com.zensalio.ideamost.wordhelp.activity.MainActivity;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.MethodUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.User;

/** The launcher: permission, first-start activation, automatic phone login or the login screen. */
public class IndexActivityTest extends AppTestSupport {

    /**
     * Builds a new launcher, waits for the Intent of the screen it starts, then waits until it
     * finishes, so each call is one complete start.
     */
    private Intent launch() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        Intent next = waitForNext(index);
        waitFor(index::isFinishing);
        return next;
    }

    @Test
    public void withNothingStoredOpensLoginAndReportsActivationOnce() {
        Intent next = launch();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, server.activations.size());
        assertEquals(1, new MethodUtil().getSharedPreferencesParamInt(app, "isAddAppActivation"));

        // The second launch finds isAddAppActivation already set to 1, so the server still counts
        // a single activation.
        launch();
        assertEquals(1, server.activations.size());
    }

    @Test
    public void storedPhoneLoginLogsInByItself() {
        User known = server.newUser("13800000001");
        known.name = "小明";
        server.newUser("13800000002");
        MethodUtil util = new MethodUtil();
        // loginType holds the phone-login marker from ApplicationAttrs; only the stored loginTel
        // changes between the three launches below.
        util.setSharedPreferencesParam(app, "loginType", ApplicationAttrs.getInstance().getLoginTel());

        util.setSharedPreferencesParam(app, "loginTel", "13800000001");
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals("小明", ApplicationAttrs.getInstance().getUserInfo().getName());

        util.setSharedPreferencesParam(app, "loginTel", "13800000002");
        // The second account was given no name, so the launcher sends it to the profile screen and
        // the signed-in user's name stays null.
        assertEquals(LoginProfileActivity.class.getName(), launch().getComponent().getClassName());
        assertNull(ApplicationAttrs.getInstance().getUserInfo().getName());

        // a stored number of an account that is gone falls back to the login screen
        util.setSharedPreferencesParam(app, "loginTel", "13800000009");
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void deniedStoragePermissionKeepsTheLaunchScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(index).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission prompt as a started activity with this action;
        // reading it here leaves the later null check to cover only what follows the denial.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(index).getNextStartedActivity().getAction());
        // Delivers the refusal directly, as the system would after the user declines the prompt.
        index.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(index).getNextStartedActivity());
        assertFalse(index.isFinishing());
        assertTrue(server.activations.isEmpty());
    }
}
