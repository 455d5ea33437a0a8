/*
 * Stand-in for the shared common library (no registry serves it): plays a file with MediaPlayer
 * and runs a callback once when playback ends or fails.
 */
package com.technorides.common.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class AudioPlayerWithCallback {
    private static final String TAG = "AudioPlayer";
    private final Context mContext;

    public AudioPlayerWithCallback(Context context) {
        mContext = context;
    }

    public void play(String path, final Runnable onDone) {
        final MediaPlayer player = new MediaPlayer();
        final boolean[] done = new boolean[1];
        final Runnable finish = new Runnable() {
            @Override
            public void run() {
                if (done[0]) return;
                done[0] = true;
                player.release();
                onDone.run();
            }
        };
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish.run();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "playback error " + what + "/" + extra);
                finish.run();
                return true;
            }
        });
        try {
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            Log.e(TAG, "cannot play " + path, e);
            finish.run();
        }
    }
}
