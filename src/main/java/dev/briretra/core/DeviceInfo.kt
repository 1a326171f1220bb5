package dev.briretra.core

import android.os.Build

/**
 * The device fields every event carries.
 */
public object DeviceInfo {
    public val osVersion: String = Build.VERSION.RELEASE
    public val deviceModel: String = Build.MODEL
}
