/*
 * Persists key-value settings in one of two places. The seven keys that isRemoteKey accepts are
 * stored as fields of a single RealNameAuth object. That object is saved as Gson JSON,
 * Base64-encoded, in a file ra.log under the public Downloads/<package name>/ folder, through
 * MediaStore on Android 10+ with scoped storage and through a plain File otherwise. Every other
 * key goes to private SharedPreferences named after the package. Each get of a routed key reloads
 * the whole file, and each put loads, changes one field and rewrites the whole object. The typed
 * put and get used for a routed key must match that field's type.
 */
package com.mellador.common.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.mellador.common.bean.RealNameAuth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class SpUtils {

    /**
     * Serializes the file reads in loadRealNameAuth and the writes in saveRealNameAuth within this
     * process.
     */
    private static Object lock = new Object();

    /**
     * Like firstPlay, userNonageStatus, walletInstall and walletFirstEnterGame, these keys are not
     * accepted by isRemoteKey, so they are stored in SharedPreferences.
     */
    public static final String privacyKey = "PRIVACY_KEY";

    public static final String plansCache = "PLANS_CACHE";

    public static final String configCache = "CONFIG_CACHE";

    public static final String requestPermission = "REQUEST_PERMISSION";
    /**
     * 是否第一次启动
     */
    public static final String firstPlay = "FIRST_PLAY";

    /**
     * 每天已玩时间
     */
    public static final String countTimeDaily = "COUNT_TIME_DAILY";

    /**
     * 累计已玩时间
     */
    public static final String countTimeTotal = "COUNT_TIME_TOTAL";

    /**
     * 存储实名信息
     */
    public static final String realNameAuthKey = "REAL_NAME_AUTH";

    /**
     * 是否已识别用户 true 已识别 false 未识别
     */
    public static final String userIdentified = "USER_IDENTIFIED";

    /**
     * 存储实名用户名
     */
    public static final String authUserName = "AUTH_USER_NAME";

    /**
     * 进入游戏提示信息
     */
    public static final String firstEnterTips = "FIRST_ENTER_TIPS";
    /**
     * 单月累计充值金额
     */
    public static final String walletRechargeMonthly = "WONDER_SDK_RECHARGE_MONTHLY";

    /**
     * 未成年玩家状态
     */
    public static final String userNonageStatus = "USER_NONAGE_STATUS";

    /**
     * 游戏安装
     */
    public static final String walletInstall = "WONDER_SDK_INSTALL";

    /**
     * 首次进入游戏
     */
    public static final String walletFirstEnterGame = "WONDER_SDK_FIRST_ENTER_GAME";

    /**
     * True for the real-name keys that getCachedValue maps; they are kept in ra.log, every other
     * key in SharedPreferences.
     */
    private static boolean isRemoteKey(String key) {
        // A switch on a String throws NullPointerException for a null key, so every public get and
        // put needs a non-null key.
        switch (key) {
            case countTimeDaily:
            case countTimeTotal:
            case realNameAuthKey:
            case userIdentified:
            case authUserName:
            case firstEnterTips:
            case walletRechargeMonthly:
                return true;
            default:
                return false;
        }
    }

    /**
     * Stores value in the RealNameAuth field that getCachedValue reads for key and saves ra.log.
     */
    private static boolean putCachedValue(String key, Object value) {
        if (!isRemoteKey(key)) {
            return false;
        }
        // Loads the stored object first so that the other fields survive the rewrite in
        // saveRealNameAuth.
        RealNameAuth realNameAuth = loadRealNameAuth();
        switch (key) {
            case countTimeDaily:
                // The value arrives boxed from the typed put methods, so the type must match the
                // field. putLong2 gives a Long and works here, while putInt2(countTimeDaily, 5)
                // boxes an Integer and this cast throws ClassCastException.
                realNameAuth.countTimeDaily = (Long) value;
                break;
            case countTimeTotal:
                realNameAuth.countTimeTotal = (Long) value;
                break;
            case realNameAuthKey:
                realNameAuth.realNameAuth = (String) value;
                break;
            case userIdentified:
                realNameAuth.userIdentified = (Boolean) value;
                break;
            case authUserName:
                realNameAuth.authUserName = (String) value;
                break;
            case firstEnterTips:
                realNameAuth.firstEntryTips = (String) value;
                break;
            case walletRechargeMonthly:
                realNameAuth.monthRecharge = (Float) value;
                break;
        }
        saveRealNameAuth(realNameAuth);
        return true;
    }

    private static SharedPreferences getPreferences() {
        // AppContextProvider must already hold a context; each call fetches the preferences file
        // named after the package, in private mode.
        String name = AppContextProvider.getContext().getPackageName();
        return AppContextProvider.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void putLong2(String key, long valueLongType) {
        if (isRemoteKey(key)) {
            putCachedValue(key, valueLongType);
        } else {
            // commit writes synchronously on the calling thread; its boolean success result is
            // ignored, as in the other put methods.
            getPreferences().edit().putLong(key, valueLongType).commit();
        }
    }

    public static void putString2(String key, String valueStringType) {
        if (isRemoteKey(key)) {
            putCachedValue(key, valueStringType);
        } else {
            getPreferences().edit().putString(key, valueStringType).commit();
        }
    }

    public static void putFloat2(String key, float valueFloatType) {
        if (isRemoteKey(key)) {
            putCachedValue(key, valueFloatType);
        } else {
            getPreferences().edit().putFloat(key, valueFloatType).commit();
        }
    }

    public static void putInt2(String key, int valueIntType) {
        if (isRemoteKey(key)) {
            putCachedValue(key, valueIntType);
        } else {
            getPreferences().edit().putInt(key, valueIntType).commit();
        }
    }

    public static void putBoolean2(String key, boolean valueBoolean) {
        if (isRemoteKey(key)) {
            putCachedValue(key, valueBoolean);
        } else {
            getPreferences().edit().putBoolean(key, valueBoolean).commit();
        }
    }

    /**
     * 从下载目录的 ra.log 中加载 RealNameAuth
     */
    private static RealNameAuth loadRealNameAuth() {
        synchronized (lock) {
            String base64 = "";
            // Android 10+ with scoped storage goes through the MediaStore Downloads collection.
            // The SDK check comes first, so isExternalStorageLegacy, an API 29 method, is only
            // called on versions that have it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                // LIKE 'ra.log%' matches any display name starting with ra.log, anywhere in
                // Downloads. When several rows match, each is read in turn and the last one read
                // wins, because base64 is overwritten.
                String selection = MediaStore.MediaColumns.DISPLAY_NAME + " like 'ra.log%'";
                Cursor cursor = AppContextProvider.getContext().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, selection, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                    if (name.startsWith("ra.log")) {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                        Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                        try {
                            InputStream inputStream = AppContextProvider.getContext().getContentResolver().openInputStream(uri);
                            BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream));
                            StringBuilder responseStrBuilder = new StringBuilder();
                            String inputStr;
                            while ((inputStr = streamReader.readLine()) != null) {
                                // Lines are joined with '\n', so the text keeps a trailing
                                // newline; the saved content is a single NO_WRAP line.
                                responseStrBuilder.append(inputStr).append('\n');
                            }
                            base64 = responseStrBuilder.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                FileInputStream is = null;
                // Reads from Downloads/<package name>/ra.log. The directory is created even on a
                // read, and the result of mkdirs is not checked.
                String strPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + AppContextProvider.getContext().getPackageName() + File.separator;
                File dir = new File(strPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String filePath = strPath + "ra.log";
                File f = new File(filePath);
                // With no file, base64 stays "" and the method falls through to a fresh
                // RealNameAuth.
                if (f.exists()) {
                    try {
                        is = new FileInputStream(f);
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(is));
                        StringBuilder responseStrBuilder = new StringBuilder();
                        String inputStr;
                        while ((inputStr = streamReader.readLine()) != null) {
                            responseStrBuilder.append(inputStr).append('\n');
                        }
                        base64 = responseStrBuilder.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (is != null) {
                                is.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(base64)) {
                // Decodes with the platform default charset, which matches json.getBytes() in
                // saveRealNameAuth.
                String raJsonString = new String(Base64.decode(base64, Base64.NO_WRAP));
                if (!TextUtils.isEmpty(raJsonString)) {
                    Gson gson = new Gson();
                    try {
                        // The inner catch turns a Gson parse Exception into a fresh RealNameAuth.
                        // The outer catch only sees Throwables that are not Exceptions, that is
                        // Errors, and for those the method returns null.
                        try {
                            return gson.fromJson(raJsonString, RealNameAuth.class);
                        } catch (Exception e) {
                            return new RealNameAuth();
                        }
                    } catch (Throwable e) {
                        return null;
                    }
                }
            }
            // Reached when no file was found or it held no text; the caller gets a RealNameAuth
            // with its default field values.
            return new RealNameAuth();
        }
    }

    /**
     * RealNameAuth 保存到下载目录的 ra.log
     */
    private static void saveRealNameAuth(RealNameAuth auth) {
        synchronized (lock) {
            // NO_WRAP writes the Base64 as one line without line breaks, and loadRealNameAuth
            // reads it back line by line.
            String json = new Gson().toJson(auth);
            String encode = Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Environment.isExternalStorageLegacy()) {
                // Uses an exact name match, unlike the prefix match in loadRealNameAuth. When
                // several rows are named ra.log, the last one in cursor order is the one written.
                String selection = MediaStore.MediaColumns.DISPLAY_NAME + " = 'ra.log'";
                Cursor cursor = AppContextProvider.getContext().getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, selection, null, null);
                Uri fileUri = null;
                while (cursor != null && cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                    if (name.equals("ra.log")) {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
                        fileUri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                    }
                }
                // When no ra.log exists yet, a new Downloads entry is created under the
                // package-named subfolder, the same folder the legacy branch uses.
                if (fileUri == null) {
                    ContentValues value = new ContentValues();
                    value.put(MediaStore.Downloads.DISPLAY_NAME, "ra.log");
                    value.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + AppContextProvider.getContext().getPackageName() + File.separator);
                    fileUri = AppContextProvider.getContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, value);
                }
                OutputStream os = null;
                try {
                    os = AppContextProvider.getContext().getContentResolver().openOutputStream(fileUri);
                    byte[] buffer = encode.getBytes();
                    // The whole encoded string goes out in one write.
                    os.write(buffer, 0, buffer.length);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // FileOutputStream without append truncates any existing ra.log before writing the
                // new content.
                FileOutputStream os = null;
                String strPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + AppContextProvider.getContext().getPackageName() + File.separator;
                File dir = new File(strPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String filePath = strPath + "ra.log";
                File f = new File(filePath);
                try {
                    os = new FileOutputStream(f);
                    byte[] buffer = encode.getBytes();
                    os.write(buffer, 0, buffer.length);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Called only for routed keys, so def is not returned; a routed key yields the stored field
     * even if it was never set.
     */
    private static Object getCachedValue(String key, Object def) {
        RealNameAuth realNameAuth = loadRealNameAuth();
        switch (key) {
            case countTimeDaily:
                return realNameAuth.countTimeDaily;
            case countTimeTotal:
                return realNameAuth.countTimeTotal;
            case realNameAuthKey:
                return realNameAuth.realNameAuth;
            case userIdentified:
                return realNameAuth.userIdentified;
            case authUserName:
                return realNameAuth.authUserName;
            case firstEnterTips:
                return realNameAuth.firstEntryTips;
            case walletRechargeMonthly:
                return realNameAuth.monthRecharge;
            default:
                return def;
        }
    }

    public static String getString2(String key, String def) {
        // 检测key 是否在远端白名单内
        if (isRemoteKey(key)) {
            return (String) getCachedValue(key, def);
        } else {
            return getPreferences().getString(key, def);
        }
    }

    public static boolean getBoolean2(String key, boolean def) {
        // 检测key 是否在远端白名单内
        if (isRemoteKey(key)) {
            // The Object is cast to Boolean and unboxed, so the field must hold a Boolean.
            // Likewise getLong2 needs a Long, getFloat2 a Float, and getInt2 on a routed key meets
            // a Long, Float, String or Boolean and throws ClassCastException.
            return (boolean) getCachedValue(key, def);
        } else {
            return getPreferences().getBoolean(key, def);
        }
    }

    public static long getLong2(String key, long def) {
        // 检测key 是否在远端白名单内
        if (isRemoteKey(key)) {
            return (long) getCachedValue(key, def);
        } else {
            return getPreferences().getLong(key, def);
        }
    }

    public static float getFloat2(String key, float def) {
        // 检测key 是否在远端白名单内
        if (isRemoteKey(key)) {
            return (float) getCachedValue(key, def);
        } else {
            return getPreferences().getFloat(key, def);
        }
    }

    public static int getInt2(String key, int def) {
        // 检测key 是否在远端白名单内
        if (isRemoteKey(key)) {
            return (int) getCachedValue(key, def);
        } else {
            return getPreferences().getInt(key, def);
        }
    }

    public static void setLastUpdateTime(long time) {
        // "lastUpdateTime" is not a routed key, so it lives in SharedPreferences;
        // getLastUpdateTime returns 0 until the first set.
        putLong2("lastUpdateTime", time);
    }

    public static long getLastUpdateTime() {
        return getLong2("lastUpdateTime", 0);
    }
}
