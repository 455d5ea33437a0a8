/*
 * Enum of device platforms, with ANDROID as its only constant.
 */
package com.zenvobex.android.model;

public enum UserDevice {
    ANDROID
}
