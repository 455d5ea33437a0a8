/*
 * Stand-in for the shared common library (no registry serves it): records the mic with
 * MediaRecorder to a new file in the cache dir. The file is created before recording, so it
 * exists even when the device (or its Robolectric shadow) writes nothing; device failures are
 * logged.
 */
package com.technorides.common.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class SpeechRecorder {
    private static final String TAG = "SpeechRecorder";
    private final Context mContext;
    private final String mPrefix;
    private MediaRecorder mRecorder;
    private File mFile;

    public SpeechRecorder(Context context, String namePrefix) {
        mContext = context;
        mPrefix = namePrefix;
    }

    public void start() {
        release();
        try {
            mFile = File.createTempFile(mPrefix + "_", ".3gp", mContext.getCacheDir());
        } catch (IOException e) {
            Log.e(TAG, "cannot create recording file", e);
            mFile = null;
            return;
        }
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mFile.getAbsolutePath());
            mRecorder.prepare();
            mRecorder.start();
        } catch (Exception e) {
            Log.e(TAG, "cannot start recording", e);
        }
    }

    /** Stops recording; returns the recorded file, or null when none was started. */
    public File stop() {
        File file = mFile;
        mFile = null;
        release();
        return file;
    }

    public void cancel() {
        File file = stop();
        if (file != null) file.delete();
    }

    private void release() {
        if (mRecorder == null) return;
        try {
            mRecorder.stop();
        } catch (Exception e) {
            Log.e(TAG, "cannot stop recording", e);
        }
        mRecorder.release();
        mRecorder = null;
    }
}
