/*
 * Static Android helpers for client identity strings, Wi-Fi connectivity, recursive deletion and
 * URL signing. The device ID is created once and then read back from the "miku_qos" shared
 * preferences. The ConnectivityManager is cached in a static field on first use, so both persist
 * across calls. Several failures print a stack trace and return an empty string or null.
 */
package com.qiniu.miku.delivery.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final public class SystemUtils {
    private static ConnectivityManager connectivityManager;

    public static String getPlatformName() {
        return "Android_" + Build.VERSION.RELEASE;
    }

    /**
     * Joins the package name and version name with a colon, for example "com.example.app:1.2", and
     * leaves the version empty when none is set.
     */
    public static String getUserAgent(final Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.packageName + ":" + (packageInfo.versionName == null ? "" : packageInfo.versionName);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getDeviceName() {
        final String model = Build.MODEL.trim();

        String manufacturer = Build.MANUFACTURER.trim();
        if (TextUtils.isEmpty(manufacturer)) {
            manufacturer = Build.BRAND.trim();
        }

        final String string = manufacturer + " " + model;
        final StringBuilder builder = new StringBuilder();
        for (int index = 0, length = string.length(); index < length; index++) {
            final char c = string.charAt(index);
            // Keeps only printable ASCII, then turns spaces into underscores, so "Maker Phone 7"
            // becomes "Maker_Phone_7".
            if (c > 31 && c < 127) {
                builder.append(c);
            }
        }

        return builder.toString().replace(" ", "_");
    }

    public static String getDeviceId(final Context context) {
        final String deviceIdKey = "DEVICE_ID";
        final SharedPreferences sharedPreferences = context.getSharedPreferences("miku_qos", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        final String deviceId = sharedPreferences.getString(deviceIdKey, null);

        if (deviceId == null) {
            // A new ID is the current epoch milliseconds followed by a random number from 0 to
            // 998. It is saved with apply, which writes asynchronously.
            final String id = System.currentTimeMillis() + "" + new Random().nextInt(999);
            editor.putString(deviceIdKey, id);
            editor.apply();
            return id;
        }

        return deviceId;
    }

    public static String sanitize(final String source) {
        if (source == null) {
            return "";
        }

        // Removes double quotes and newlines and turns commas into dots, so the result contains no
        // commas.
        return source.replace("\"", "").replace(",", ".").replace("\n", "");
    }

    @SuppressLint("MissingPermission")
    public static boolean isNetworkAvailable(final Context context) {
        // The manager comes from the first context passed in and is reused afterwards.
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        final boolean permissionNetworkState = context.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        final NetworkInfo info = permissionNetworkState ? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) : null;
        // Without ACCESS_NETWORK_STATE, the network is reported as available. With that
        // permission, the result is true only when Wi-Fi info exists and is connected, so mobile
        // data alone gives false.
        return !permissionNetworkState || info != null && info.isConnected();
    }

    public static void deleteRecursively(final String pathName) {
        final File file = new File(pathName);
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            // Children are deleted before their directory, because File.delete does not remove a
            // non-empty directory.
            for (final String child : file.list()) {
                deleteRecursively(file.getAbsolutePath() + File.separator + child);
            }
        }

        file.delete();
    }

    /**
     * Signs the URL's path and query with HMAC-SHA1 under secretKey, encodes the signature as
     * URL-safe Base64 without wrapping, and returns "QApp accessKey:signature". A malformed URL
     * gives null.
     */
    public static String createAuthorization(final String urlString, final String accessKey, final String secretKey) {
        final String NEWLINE = "\n";
        String resource;
        final String line;
        try {
            final URL url = new URL(urlString);
            if (url.getQuery() == null) {
                resource = url.getPath() + NEWLINE;
            } else {
                resource = url.getPath() + "?" + url.getQuery() + NEWLINE;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
        byte[] signature;
        try {
            final SecretKeySpec keySpec = new SecretKeySpec(secretKey.getBytes(), "HmacSHA1");
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(keySpec);
            signature = mac.doFinal(resource.getBytes());
        } catch (final Exception ignored) {
            signature = null;
        }
        try {
            // If signing failed, signature is null, so encoding throws and null is returned.
            line = Base64.encodeToString(signature, Base64.URL_SAFE | Base64.NO_WRAP);
            return "QApp " + accessKey + ":" + line;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the SHA-1 of the string's default-charset bytes as URL-safe Base64 without padding,
     * so the 20 digest bytes become 27 characters.
     */
    public static String sha1Base64(final String data) {
        byte[] sha1 = null;
        try {
            final MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(data.getBytes());
            sha1 = md.digest();
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(sha1, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Ignores null, and logs an IOException from close through MikuLog instead of rethrowing it.
     */
    public static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (final IOException e) {
            MikuLog.error("Utils", "close io resource error : " + e);
        }
    }

}
