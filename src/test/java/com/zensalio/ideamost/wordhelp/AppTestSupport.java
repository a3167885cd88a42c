package com.zensalio.ideamost.wordhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.zensalio.ideamost.wordhelp.model.UserInfo;
import com.zensalio.ideamost.wordhelp.service.MainLoginService;
import com.zensalio.ideamost.wordhelp.service.MainService;
import com.zensalio.ideamost.wordhelp.util.ApplicationAttrs;
import com.zensalio.ideamost.wordhelp.util.MethodUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/**
 * Common ground of the app's tests: the backend replacement runs in-process on 127.0.0.1:8090
 * for each test, the storage permission is granted as a user would, and the helpers wait for
 * replies that arrive on worker threads and open the next screen as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(8090);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // every device has an id; Robolectric's has none until one is set
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // FileProvider keeps its roots for the process; Robolectric gives each test new folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        ApplicationAttrs.getInstance().resetApp();
        server.stop();
    }

    /** Runs the main looper until the condition holds: replies come on worker threads. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 8000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("condition not reached in time");
                }
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Does the action while the server holds its replies and closes the screen as a user leaving
     * it would; then lets the replies go and waits for the worker threads, which must not throw.
     */
    protected void leaveWhileWaiting(ActivityController<?> screen, Runnable action) {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            synchronized (server) {
                action.run();
                screen.pause().stop().destroy();
            }
            joinWorkers(before);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertEquals(new ArrayList<Throwable>(), thrown);
    }

    /** Waits for the worker threads started since the snapshot; a worker may start another one. */
    protected static void joinWorkers(Set<Thread> before) {
        Set<Thread> joined = new HashSet<>(before);
        try {
            for (boolean waited = true; waited; ) {
                waited = false;
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().startsWith("Thread-") && joined.add(thread)) {
                        thread.join(8000);
                        waited = true;
                    }
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next screen the activity starts and returns its Intent, parcelled. */
    protected static Intent waitForNext(Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return parcel(next[0]);
    }

    /** The Intent as the system hands it on: its extras written to a Parcel and read back. */
    protected static Intent parcel(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    /** Starts the screen the Intent names, through its whole start-up. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T open(Intent intent) {
        assertNotNull(intent.getComponent());
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A known user with a profile (current book 101) signed in as the launcher's automatic phone
     * login does; the stored login is the one LoginActivity keeps.
     */
    protected UserInfo signIn(String tel) {
        server.newUser(tel);
        Map<String, Object> params = new HashMap<>();
        params.put("tel", tel);
        assertEquals(0, new MainLoginService().doPost(app, "/data/login/login", params).getIntValue("state"));
        params.clear();
        params.put("name", "小明");
        params.put("sex", 1);
        params.put("birthday", "2012-05-01");
        params.put("nowBookID", "101");
        params.put("nowBookType", 1);
        JSONObject reply = new MainService().doPost(app, "/data/user/editUser", params);
        assertEquals(0, reply.getIntValue("state"));
        UserInfo user = reply.getObject("user", UserInfo.class);
        ApplicationAttrs.getInstance().setUserInfo(user);
        ApplicationAttrs.getInstance().setLoginType(ApplicationAttrs.getInstance().getLoginTel());
        MethodUtil util = new MethodUtil();
        util.setSharedPreferencesParam(app, "loginType", ApplicationAttrs.getInstance().getLoginTel());
        util.setSharedPreferencesParam(app, "loginTel", tel);
        return user;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
