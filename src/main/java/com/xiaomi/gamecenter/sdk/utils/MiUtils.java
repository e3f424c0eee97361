/*
 * Gives the device name by returning the Build.MODEL string unchanged.
 */
package com.xiaomi.gamecenter.sdk.utils;

import android.os.Build;

public class MiUtils {

    //设备名称
    public static String getDeviceName() {
        return Build.MODEL;
    }
}
