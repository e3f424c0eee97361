/*
 * Tests UpdaterUtils under Robolectric: building the device agent and device ID, AES encryption
 * and its key checks, public-key decryption of foreign data, the local update-info cache, and
 * reading the version and MD5 of the local SDK APK. The APK tests set sUpdateSharedPreferences
 * first, because those calls read it. They then copy a sample APK from the test resources to the
 * path being checked.
 */
package com.xiaomi.gamecenter.sdk.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class UpdaterUtilsTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void deviceAgentJoinsSixFields() {
        // Limit -1 keeps trailing empty fields, so the count stays six even when the last values
        // are empty.
        String[] fields = UpdaterUtils.getDeviceAgent(context).split("\\|", -1);

        assertEquals(6, fields.length);
        assertEquals(UpdaterUtils.getSystemProperties("ro.product.manufacturer"), fields[0]);
        assertEquals(Build.MODEL, fields[1]);
        // A property that does not exist comes back as the literal string empty, not as null or an
        // empty string.
        assertEquals("empty", UpdaterUtils.getSystemProperties("ro.no.such.property"));
    }

    @Test
    public void newDeviceIdIsSha1OfImeiOnlyWithPermission() {
        ShadowTelephonyManager telephony = shadowOf(context.getSystemService(TelephonyManager.class));
        telephony.setDeviceId("abc");
        // With the permission off, the ID is empty even though an IMEI is set.
        telephony.setReadPhoneStatePermission(false);
        assertEquals("", UpdaterUtils.getNewDeviceId(context));

        telephony.setReadPhoneStatePermission(true);
        // This is a pinned 16-character value derived from IMEI abc once the permission is
        // granted.
        assertEquals("qZk-NkcGgWq6PiVx", UpdaterUtils.getNewDeviceId(context));
    }

    @Test
    public void encryptDecryptsWithSameKey() throws Exception {
        // Decrypting with AES/ECB/PKCS5Padding and the same raw 16 key bytes shows that Encrypt
        // uses that transformation.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));

        assertArrayEquals("hello".getBytes(), cipher.doFinal(UpdaterUtils.Encrypt("hello", "0123456789abcdef")));
    }

    @Test
    public void encryptRejectsBadKeys() {
        // The key checks throw inside Encrypt and come out wrapped, so the message is read from
        // the cause. The two cases are a 5-character key and a null key on the byte[] overload.
        assertEquals("Key长度不是16位",
                assertThrows(Exception.class, () -> UpdaterUtils.Encrypt("hello", "short")).getCause().getMessage());
        assertEquals("Key为空null",
                assertThrows(Exception.class, () -> UpdaterUtils.Encrypt("hello".getBytes(), null)).getCause().getMessage());
    }

    @Test
    public void decryptByPublicKeyRejectsDataOfOtherKey() {
        // 128 zero bytes were not made by the matching private key, so decryption must throw.
        assertThrows(Exception.class, () -> UpdaterUtils.decryptByPublicKey(new byte[128]));
    }

    @Test
    public void localApkReadsAssetApk() throws Exception {
        UpdaterUtils.sUpdateSharedPreferences = context.getSharedPreferences("update", Context.MODE_PRIVATE);
        copySampleApk(UpdaterUtils.getAssetApkPath(context));

        // With no updated flag the asset APK is read, giving version code 451, name 4.5.1 and its
        // file MD5.
        assertEquals(451, UpdaterUtils.getLocalApkVersion(context, null));
        assertEquals("4.5.1", UpdaterUtils.getLocalApkVersionName(context, null));
        assertEquals("02b73fc9c1c90b985c8876a607db7276", UpdaterUtils.getLocalApkMD5(context, null));
    }

    @Test
    public void localApkReadsUpdatedApkOrNone() throws Exception {
        UpdaterUtils.sUpdateSharedPreferences = context.getSharedPreferences("update", Context.MODE_PRIVATE);
        // Marking updated with version 7 points the lookups at files/apk/7.apk; while that file is
        // absent they give 0, -1 and an empty MD5.
        UpdaterUtils.sUpdateSharedPreferences.edit().putBoolean("updated", true).putString("version", "7").commit();
        assertEquals(0, UpdaterUtils.getLocalApkVersion(context, null));
        assertEquals("-1", UpdaterUtils.getLocalApkVersionName(context, null));
        assertEquals("", UpdaterUtils.getLocalApkMD5(context, null));

        // Once the APK exists at that path, the same values as in the asset case come back.
        copySampleApk(context.getFilesDir() + "/apk/7.apk");
        assertEquals(451, UpdaterUtils.getLocalApkVersion(context, null));
        assertEquals("4.5.1", UpdaterUtils.getLocalApkVersionName(context, null));
        assertEquals("02b73fc9c1c90b985c8876a607db7276", UpdaterUtils.getLocalApkMD5(context, null));
    }

    @Test
    public void updateInfoIsCachedUntilStale() {
        // An empty string is refused and reported as false.
        assertEquals(false, UpdaterUtils.saveUpdateInfo(context, ""));
        UpdaterUtils.saveUpdateInfo(context, "msg");
        assertEquals("msg", UpdaterUtils.getLocalUpdateInfo(context));

        // Backdating the stored timestamp by 86400000 ms, which is 24 hours, makes the cached info
        // stale, so null is returned.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("mi_game_sdk_msg_ts", System.currentTimeMillis() - 86400000L).commit();
        assertNull(UpdaterUtils.getLocalUpdateInfo(context));
    }

    /**
     * Creates any missing parent folders first; Files.copy fails if the file already exists.
     */
    private void copySampleApk(String path) throws Exception {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (InputStream apk = getClass().getResourceAsStream("/MiGameOAuthSDK.apk")) {
            Files.copy(apk, file.toPath());
        }
    }
}
