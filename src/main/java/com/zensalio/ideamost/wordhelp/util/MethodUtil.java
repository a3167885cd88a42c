package com.zensalio.ideamost.wordhelp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * Small helpers: request token, preferences, permissions, device id, HTTP GET and unique names.
 */
public class MethodUtil {
    private static final String preferencesName = "wordhelp";

    /**
     * Puts the request's token fields: the time in ms and an MD5 of device id + time.
     */
    public void addToken(Context context, Map<String, Object> paramsMap) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest((getDeviceID(context) + timestamp).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder token = new StringBuilder();
        for (byte b : digest) {
            token.append(String.format("%02x", b));
        }
        paramsMap.put("timestamp", timestamp);
        paramsMap.put("token", token.toString());
    }

    /**
     * Returns the stored int, or -1 when none is stored.
     */
    public int getSharedPreferencesParamInt(Context context, String key) {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getInt(key, -1);
    }

    public void setSharedPreferencesParam(Context context, String key, int value) {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    /**
     * Returns the stored text, or null when none (or null) is stored.
     */
    public String getSharedPreferencesParam(Context context, String key) {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * A null value is stored as null: the key is removed and reads give null again.
     */
    public void setSharedPreferencesParam(Context context, String key, String value) {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * Removes the permissions already granted from the list, so it holds the ones to request.
     */
    public void checkPermission(Activity activity, List<String> permissionList) {
        Iterator<String> iterator = permissionList.iterator();
        while (iterator.hasNext()) {
            if (ContextCompat.checkSelfPermission(activity, iterator.next()) == PackageManager.PERMISSION_GRANTED) {
                iterator.remove();
            }
        }
    }

    /**
     * True when every permission of the list was granted in this answer to request requestCode.
     */
    public boolean isPermission(Activity activity, List<String> permissionList, String[] permissions, int[] grantResults, int requestCode) {
        int granted = 0;
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permissionList.contains(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted++;
            }
        }
        return granted >= permissionList.size();
    }

    public String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Blocking HTTP GET; returns the body, or throws when the request fails.
     */
    public String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        try (InputStream inputStream = connection.getInputStream()) {
            return new Scanner(inputStream, "UTF-8").useDelimiter("\\A").next();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A unique file-name stem.
     */
    public String getUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
