/*
 * Gathers helpers for a component that updates a separately stored APK: decrypting RSA-protected
 * data, AES-encrypting payloads, describing the device, and locating and inspecting the local APK.
 * The device description and device ID come from system properties, a reflected tablet flag, the
 * Wi-Fi MAC or the telephony device ID, which are hashed by SHA1. The getLocalApk* methods read
 * the shared preferences held in sUpdateSharedPreferences, so that field must be assigned before
 * they are called. Update info is cached in the default shared preferences together with a
 * millisecond timestamp that decides whether a later read still returns it.
 */
package com.xiaomi.gamecenter.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.wali.basetool.utils.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class UpdaterUtils {

	/**
	 * Chunk size for RSA decryption; each block of ciphertext is decrypted on its own with this
	 * many bytes.
	 */
	private static final int MAX_DECRYPT_BLOCK = 128;
	public static final String KEY_ALGORITHM = "RSA";
	public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCJWq9Sbn7TstkJfJrv6C4RspQFGDkHucIbc44dUBGuwOkzPz8oyZ4eKCD8R9knwcMqBjKUZa37bsC6v+N5fmSrSR5l/MH8tcvyqgAi9ahpoA83V6aq9GARUzAKkH0mTfrhqgGZqKdz2y9X5/XLE/sjCnkDb26wLL2LjQlL3dBNNQIDAQAB";
    /**
     * Shared state for the APK lookup methods; its "updated" flag picks which APK file is read,
     * and its "version" string names the downloaded file.
     */
    public static SharedPreferences sUpdateSharedPreferences;
    public static SharedPreferences.Editor sUpdateSharedPreferencesEditor;
    /**
     * Cache for getDeviceAgent; it is built once and then reused for the life of the process.
     */
    private static String UserAgent = "";

    public static byte[] decryptByPublicKey(byte[] encryptedData) throws Exception {

        // The embedded key is Base64 X.509 data, turned into an RSA public key by the two steps
        // below.
        byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);

        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        int inputLen = encryptedData.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        int i = 0;
        byte[] cache;
        // Splits the input into 128-byte blocks and decrypts each with its own doFinal, then joins
        // the plaintexts; for 300 bytes the blocks are 128, 128 and 44. Empty input skips the loop
        // and returns an empty array.
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                cache = cipher.doFinal(encryptedData, offSet, MAX_DECRYPT_BLOCK);
            } else {
                cache = cipher.doFinal(encryptedData, offSet, inputLen - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            // Offset is recomputed from the block count rather than incremented, so it always
            // lands on a multiple of 128.
            offSet = i * MAX_DECRYPT_BLOCK;
        }
        byte[] decryptedData = out.toByteArray();
        out.close();

        return decryptedData;
    }

    public static byte[] Encrypt(String pInput, String pKey) throws Exception {
        // String.getBytes uses the platform default charset, so the key must be 16 bytes in that
        // charset.
        return Encrypt(pInput.getBytes(), pKey.getBytes());
    }

    public static byte[] Encrypt(byte[] pInput, byte[] pKey) throws Exception {
        // The null and length checks throw inside the try, so they also reach the caller wrapped
        // in the general AES error with the original as cause.
        try {
            if (pKey == null) {
                throw new Exception("Key为空null");
            }
            if (pKey.length != 16) {
                throw new Exception("Key长度不是16位");
            }
            SecretKeySpec keySpec = new SecretKeySpec(pKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // ECB with PKCS5 padding always adds 1 to 16 bytes, so a 20-byte input gives 32 bytes
            // and a 16-byte input also gives 32.
            return cipher.doFinal(pInput);
        } catch (Exception ex) {
            throw new Exception("AES加密错误", ex);
        }
    }

    public static String getDeviceAgent(Context context) {
        // An empty cache means the string has not been built yet; once built it is never rebuilt.
        if (TextUtils.isEmpty(UserAgent)) {
            UserAgent = new StringBuffer()
                    .append(getSystemProperties("ro.product.manufacturer"))
                    .append("|").append(MiUtils.getDeviceName()).append("|")
                    .append(getOSVersion()).append("|")
                    .append(getSystemProperties("ro.build.display.id"))
                    .append("|")
                    .append(getSystemProperties("ro.build.version.sdk"))
                    .append("|").append(getSystemProperties("ro.product.device"))
                    .toString();
        }
        return UserAgent;
    }

    private static boolean isStableVersion() {
        // Stable requires a "user" build whose incremental version does not match the development
        // pattern.
        return "user".equals(Build.TYPE) && !isDevelopmentVersion();
    }

    private static boolean isDevelopmentVersion() {
        try {
            String systemVersion = Build.VERSION.INCREMENTAL;
            if (!TextUtils.isEmpty(systemVersion)
                    && systemVersion.matches("\\d+.\\d+.\\d+(-internal)?")) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static String getOSVersion() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getSystemProperties("ro.build.version.release"));
        buffer.append("_");
        // The checks run in a fixed order, so an alpha build reports "alpha" even when it would
        // also match develop or stable; the result has the form release_channel_incremental.
        if (isAlphaBuild()) {
            buffer.append("alpha");
        } else if (isDevelopmentVersion()) {
            buffer.append("develop");
        } else if (isStableVersion()) {
            buffer.append("stable");
        } else {
            buffer.append("na");
        }

        buffer.append("_").append(Build.VERSION.INCREMENTAL);
        return buffer.toString();
    }

    private static boolean isAlphaBuild() {
        try {
            // 如果"ro.product.mod_device"字段以"_alpha"结尾，则肯定是alpha版
            String modDevice = getSystemProperties("ro.product.mod_device");
            // getSystemProperties returns "empty" rather than null, so this check always gets a
            // string to test.
            return modDevice.endsWith("_alpha");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String getSystemProperties(String key) {
        try {
            // SystemProperties is not public API, so it is reached by reflection; any failure,
            // including a missing class or method, falls through to "empty".
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            String value = (String) clazz.getMethod("get", String.class).invoke(null, key);
            // Null or whitespace-only values are reported as "empty", so callers see one marker
            // for both missing and blank properties.
            if ((value != null) && (TextUtils.getTrimmedLength(value) > 0)) {
                return value;
            } else {
                return "empty";
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "empty";
    }

    public static String getLocalApkVersionName(Context context, String pService) {
        String versionName = "-1";
        try {
            File apkfile;
            // When "updated" is true, the downloaded APK in files/apk is read; otherwise the copy
            // under the private MiGameOAuthSDK directory is read.
            if (sUpdateSharedPreferences.getBoolean("updated", false)) {
                apkfile = new File(getApkPath(context));
            } else {
                apkfile = new File(getAssetApkPath(context));
            }
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkfile.toString(), PackageManager.GET_ACTIVITIES);
            // getPackageArchiveInfo returns null for a missing or unparsable file; the resulting
            // exception is caught and "-1" is returned.
            versionName = info.versionName;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getLocalApkVersion(Context context, String pService) {
        int version = 0;
        try {
            File apkfile;
            if (sUpdateSharedPreferences.getBoolean("updated", false)) {
                apkfile = new File(getApkPath(context));
            } else {
                apkfile = new File(getAssetApkPath(context));
            }
            PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkfile.toString(), PackageManager.GET_ACTIVITIES);
            // Any failure, including an unset preferences field or an unreadable archive, leaves
            // the version at 0.
            version = info.versionCode;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return version;
    }

    public static String getLocalApkMD5(Context context, String pService) {
        String md5 = "";
        try {
            File apkfile;
            if (sUpdateSharedPreferences.getBoolean("updated", false)) {
                apkfile = new File(getApkPath(context));
            } else {
                apkfile = new File(getAssetApkPath(context));
            }
            // On failure the result stays an empty string.
            md5 = MD5.getFileMD5(apkfile.getAbsolutePath());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return md5;
    }

    public static String getNewDeviceId(Context context) {
        String newDeviceId;
        // On tablets the ID comes from the Wi-Fi MAC; otherwise it comes from the telephony device
        // ID, and both are shortened to 16 characters by SHA1. An unavailable source gives an
        // empty string.
        if (isPad()) {
            String macAddressNew = getMacAddressNew(context);
            if (!TextUtils.isEmpty(macAddressNew)) {
                newDeviceId = SHA1(macAddressNew);
            } else {
                newDeviceId = "";
            }

        } else {
            newDeviceId = getSha1DeviceID(context);
        }
        return newDeviceId;
    }

    private static String getMacAddressNew(Context context) {
        String macAddress = null;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            if (wifiInfo != null) {
                macAddress = wifiInfo.getMacAddress();
                if (macAddress != null) {
                    return macAddress;
                }
            }
        }
        // Returns null when there is no Wi-Fi service or no connection info.
        return macAddress;
    }

    public static boolean isPad() {
        try {
            Class<?> clazz = Class.forName("miui.os.Build");
            Field isTablet = clazz.getField("IS_TABLET");
            // Reads a static Boolean field by reflection; a missing class or field, or any other
            // exception, results in false.
            return (Boolean) isTablet.get(clazz);
        } catch (Exception e) {
        }
        return false;
    }

    private static String getSha1DeviceID(Context context) {
        String deviceID = "";
        try {
            // If this call throws, the catch leaves deviceID as the initial empty string.
            deviceID = getDeviceID(context);
            if (!TextUtils.isEmpty(deviceID)) {
                deviceID = SHA1(deviceID);
            } else {
                deviceID = "";
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return deviceID;
    }

    public static String SHA1(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            byte[] result = digest.digest(str.getBytes());
            // A 20-byte SHA-1 digest Base64-encodes to 28 characters, so the substring always has
            // enough length; only the first 16 URL-safe characters are kept.
            String back = Base64.encodeToString(result, Base64.URL_SAFE);
            return back.substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String getDeviceID(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static boolean saveUpdateInfo(Context context, String str) {
        if (context != null && !TextUtils.isEmpty(str)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("mi_game_sdk_msg", str);
            // The timestamp is stored in milliseconds and is what getLocalUpdateInfo uses to
            // decide expiry.
            editor.putLong("mi_game_sdk_msg_ts", System.currentTimeMillis());
            // commit writes synchronously, so a following getLocalUpdateInfo sees the new value.
            editor.commit();
            return true;
        }
        return false;
    }

    public static String getLocalUpdateInfo(Context context) {
        if (context == null) {
            return null;
        }
        String str;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        long cacheTS = preferences.getLong("mi_game_sdk_msg_ts", 0);
        // The age is in milliseconds, so data older than 21600 ms is dropped: saved at T, a read
        // at T+20000 returns it and a read at T+30000 returns null. A missing timestamp defaults
        // to 0, so the data is always treated as expired.
        if (System.currentTimeMillis() - cacheTS > 21600L) {
            str = null;
        } else {
            str = preferences.getString("mi_game_sdk_msg", null);
        }
        return str;
    }

    public static String getAssetApkPath(Context context) {
        // getDir creates the directory if needed; the APK is always expected at MiGameOAuthSDK.apk
        // inside it.
        File fileDir = context.getDir("MiGameOAuthSDK", Context.MODE_PRIVATE);
        File apkPath = new File(fileDir.getAbsolutePath() + "/MiGameOAuthSDK.apk");
        return apkPath.getAbsolutePath();
    }

    private static String getApkPath(Context context) {
        // With no stored version the name becomes ".apk"; the apk directory itself is not created
        // here.
        String coreVersion = sUpdateSharedPreferences.getString("version", "");
        File fileDir = new File(context.getApplicationContext().getFilesDir().getAbsolutePath() + "/apk/");
        File apkPath = new File(fileDir.getAbsolutePath() + "/" + coreVersion + ".apk");
        return apkPath.getAbsolutePath();
    }
}
