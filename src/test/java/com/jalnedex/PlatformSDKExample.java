/*
 * Runs under Robolectric as a single test that plays both the game and the SDK updater, printing
 * each result to standard output rather than asserting it. It first creates PlatformSDK and queues
 * two payments, then drains the main looper so they run. Next it grants phone-state permission and
 * sets an IMEI before reading device IDs, encrypts a sample, and round-trips update info. Last it
 * sets the update preferences and copies the sample APK into place, an order the local-APK calls
 * depend on.
 */
package com.jalnedex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.xiaomi.gamecenter.sdk.utils.UpdaterUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

//示例：在 Robolectric（代替 Android）下扮演游戏和SDK更新器，调用本项目的每项功能
@RunWith(RobolectricTestRunner.class)
public class PlatformSDKExample {

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output to the console so the pay log lines appear next to the
        // printed results.
        ShadowLog.stream = System.out;
        Application context = RuntimeEnvironment.getApplication();

        //游戏：创建 PlatformSDK，发起两笔支付，主线程处理消息
        new PlatformSDK(context);
        PlatformSDK.payPlatform("order-1", "金币", "coins=100", 600, 1);
        PlatformSDK.payPlatform("order-2", "钻石", "gems=10", 1200, 2);
        // Payments are handed to a main-thread handler; under Robolectric the queued messages run
        // only when the main looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();

        //设备：授予权限并设置IMEI
        ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        // Without this permission getNewDeviceId returns an empty string, as UpdaterUtilsTest
        // checks, so the grant must come before the call.
        telephony.setReadPhoneStatePermission(true);
        telephony.setDeviceId("860000000000001");
        System.out.println("deviceAgent: " + UpdaterUtils.getDeviceAgent(context));
        System.out.println("newDeviceId: " + UpdaterUtils.getNewDeviceId(context));
        // The key must be exactly 16 characters or Encrypt throws; NO_WRAP keeps the Base64 text
        // on one line.
        System.out.println("Encrypt: " + Base64.encodeToString(
                UpdaterUtils.Encrypt("hello xiaomi", "0123456789abcdef"), Base64.NO_WRAP));

        // getLocalUpdateInfo returns the saved info only while its stored timestamp is less than a
        // day old.
        UpdaterUtils.saveUpdateInfo(context, "{\"version\":\"4.5.1\"}");
        System.out.println("localUpdateInfo: " + UpdaterUtils.getLocalUpdateInfo(context));

        //SDK更新器：设置偏好，放入示例APK
        UpdaterUtils.sUpdateSharedPreferences = context.getSharedPreferences("update", Context.MODE_PRIVATE);
        try (InputStream apk = getClass().getResourceAsStream("/MiGameOAuthSDK.apk")) {
            // Files.copy throws if the target already exists, and apk is null if the resource is
            // not on the test classpath.
            Files.copy(apk, new File(UpdaterUtils.getAssetApkPath(context)).toPath());
        }
        // With the sample APK these print 451, 4.5.1 and its file MD5, as UpdaterUtilsTest
        // expects.
        System.out.println("localApkVersion: " + UpdaterUtils.getLocalApkVersion(context, null));
        System.out.println("localApkVersionName: " + UpdaterUtils.getLocalApkVersionName(context, null));
        System.out.println("localApkMD5: " + UpdaterUtils.getLocalApkMD5(context, null));
    }
}
