/*
 * Stand-in for the shared common library (no registry serves it): drives the radio. Records
 * through SpeechRecorder, sends a stopped recording through the AudioBroadcaster prepared for it,
 * and plays the queued incoming files one at a time while not recording.
 */
package com.technorides.common.audio;

import java.io.File;
import java.util.Queue;

import com.technorides.common.audio.RadioStateMachine.State;

public class RadioController {
    public interface UploadListener {
        void onSuccess();

        void onError();
    }

    private final RadioStateMachine mMachine;
    private final SpeechRecorder mRecorder;
    private final AudioPlayerWithCallback mPlayer;
    private final Queue<String> mPlayQueue;
    private AudioBroadcaster mBroadcaster;
    private UploadListener mListener;

    public RadioController(RadioStateMachine machine, SpeechRecorder recorder,
            AudioPlayerWithCallback player, Queue<String> playQueue) {
        mMachine = machine;
        mRecorder = recorder;
        mPlayer = player;
        mPlayQueue = playQueue;
    }

    public void startRecording() {
        if (mMachine.getState() != State.IDLE) return;
        mBroadcaster = null;
        mListener = null;
        mRecorder.start();
        mMachine.setState(State.RECORDING);
    }

    /** Sends the current recording once it is stopped. */
    public void prepareForUpload(AudioBroadcaster broadcaster, UploadListener listener) {
        if (mMachine.getState() != State.RECORDING) {
            throw new IllegalStateException("Nothing is being recorded");
        }
        mBroadcaster = broadcaster;
        mListener = listener;
    }

    public void stopRecording() {
        if (mMachine.getState() != State.RECORDING) return;
        File file = mRecorder.stop();
        AudioBroadcaster broadcaster = mBroadcaster;
        UploadListener listener = mListener;
        mBroadcaster = null;
        mListener = null;
        if (broadcaster != null) {
            mMachine.setState(State.UPLOADING);
            boolean sent = file != null && broadcaster.send(file);
            if (listener != null) {
                if (sent) listener.onSuccess();
                else listener.onError();
            }
        }
        if (file != null) file.delete();
        mMachine.setState(State.IDLE);
        play();
    }

    public void cancelRecording() {
        if (mMachine.getState() != State.RECORDING) return;
        mRecorder.cancel();
        mBroadcaster = null;
        mListener = null;
        mMachine.setState(State.IDLE);
        play();
    }

    /** Plays the next queued file, then the following ones, unless the radio is busy. */
    public void play() {
        if (mMachine.getState() != State.IDLE) return;
        String path = mPlayQueue.poll();
        if (path == null) return;
        mMachine.setState(State.PLAYING);
        mPlayer.play(path, new Runnable() {
            @Override
            public void run() {
                mMachine.setState(State.IDLE);
                play();
            }
        });
    }
}
