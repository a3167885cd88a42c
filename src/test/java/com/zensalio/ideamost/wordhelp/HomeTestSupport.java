package com.zensalio.ideamost.wordhelp;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.zensalio.ideamost.wordhelp.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.User;

/** The signed-in user's main screen as the launcher opens it, with the home tab loaded. */
public abstract class HomeTestSupport extends AppTestSupport {
    protected MainActivity main;
    protected User user;

    /** Signs in, marks the given word ids practised once on the server and opens the main screen. */
    protected void home(String tel, String... practised) {
        signIn(tel);
        synchronized (server) {
            user = server.userByTel(tel);
            for (String id : practised) {
                user.practiceNum.put(id, 1);
            }
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !text(main, R.id.numText1).isEmpty() && !text(main, R.id.numLearnedText).isEmpty());
    }

    protected static boolean animated(ImageView view) {
        return view.getDrawable() instanceof AnimationDrawable && ((AnimationDrawable) view.getDrawable()).isRunning();
    }

    /** Lets Robolectric's player "play" the server's audio file for the given time. */
    protected static void audio(String path, int ms) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8090/upload/" + path),
                new ShadowMediaPlayer.MediaInfo(ms, 0));
    }
}
