/*
 * Stand-in for the shared common library (no registry serves it): press and release of the
 * push-to-talk button.
 */
package com.technorides.common.activity;

public interface ButtonBrodcastController {
    void onStartPressBroadcast();

    void onEndPressBroadcast();
}
