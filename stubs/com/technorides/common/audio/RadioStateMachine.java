/*
 * Stand-in for the shared common library (no registry serves it): the radio's state (idle,
 * recording, uploading, playing), observable; the mic may record unless audio is playing.
 */
package com.technorides.common.audio;

import java.util.Observable;

public class RadioStateMachine extends Observable {
    public enum State { IDLE, RECORDING, UPLOADING, PLAYING }

    private volatile State mState = State.IDLE;
    private RadioController mController;

    public State getState() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
        setChanged();
        notifyObservers(state);
    }

    public boolean isRecordingEnabled() {
        return mState != State.PLAYING;
    }

    public void setController(RadioController controller) {
        mController = controller;
    }

    public RadioController getController() {
        return mController;
    }
}
