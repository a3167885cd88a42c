package com.zensalio.ideamost.wordhelp.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.zensalio.ideamost.wordhelp.R;

/**
 * One MediaPlayer per instance, reused for every sound, so listeners set on getMediaPlayer() stay.
 * Playback failures are logged only.
 */
public class MusicPlayer {
    private static final String TAG = "MusicPlayer";

    private final MediaPlayer mediaPlayer = new MediaPlayer();

    public MusicPlayer() {
        //准备完成后播放
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Plays a server audio file; path is relative to appIpUpload.
     */
    public void playWebAudio(Context context, String path) {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context.getString(R.string.appIpUpload) + path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "playWebAudio " + path, e);
        }
    }

    public void playRawAudio(Context context, int resId) {
        try {
            mediaPlayer.reset();
            AssetFileDescriptor fd = context.getResources().openRawResourceFd(resId);
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "playRawAudio " + resId, e);
        }
    }

    public void pausePlay() {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                // Still loading: cancelled, so it does not start after the pause.
                mediaPlayer.reset();
            }
        } catch (Exception e) {
            Log.e(TAG, "pausePlay", e);
        }
    }

    /**
     * Stops and releases the player; the instance is not used afterwards.
     */
    public void stopPlay() {
        try {
            mediaPlayer.release();
        } catch (Exception e) {
            Log.e(TAG, "stopPlay", e);
        }
    }
}
