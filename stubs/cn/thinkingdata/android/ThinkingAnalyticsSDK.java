/*
 * Stand-in for the analytics SDK (the real SDK is not served by the package registries): only
 * what ThinkingHelper calls. It sends nothing anywhere; while the track log is on, each call
 * writes one log line (tag "ThinkingAnalytics") with the distinct id, the event, its properties
 * and its time in the config's default time zone. See README, "Stand-ins".
 */
package cn.thinkingdata.android;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ThinkingAnalyticsSDK {
    public enum AutoTrackEventType {APP_INSTALL, APP_START, APP_END}

    private static final String TAG = "ThinkingAnalytics";
    private static final Map<String, ThinkingAnalyticsSDK> instances = new HashMap<>();
    private static boolean trackLog;

    private final TDConfig config;
    private final String anonymousId = UUID.randomUUID().toString();
    /**
     * The stub merges user properties in memory only to log the result; the real SDK sends each
     * user call to its server and keeps no merged copy.
     */
    private final JSONObject userProperties = new JSONObject();
    private String accountId;

    private ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
    }

    public static synchronized ThinkingAnalyticsSDK sharedInstance(TDConfig config) {
        ThinkingAnalyticsSDK instance = instances.get(config.appId);
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(config);
            instances.put(config.appId, instance);
        }
        return instance;
    }

    public static ThinkingAnalyticsSDK sharedInstance(Context context, String appId, String serverUrl) {
        return sharedInstance(TDConfig.getInstance(context, appId, serverUrl));
    }

    public static void enableTrackLog(boolean enable) {
        trackLog = enable;
    }

    public void enableAutoTrack(List<AutoTrackEventType> types) {
        // The stub only logs the requested types, while the real SDK starts tracking those
        // lifecycle events.
        log("enableAutoTrack", null, types.toString());
    }

    public void login(String accountId) {
        this.accountId = accountId;
        log("login", null, null);
    }

    public String getDistinctId() {
        // In this stub login replaces the distinct id, unlike the real SDK, where login sets a
        // separate account id and the distinct id stays unchanged.
        return accountId != null ? accountId : anonymousId;
    }

    public void track(String event, JSONObject properties) {
        log("track", event, String.valueOf(properties));
    }

    public void user_set(JSONObject properties) {
        updateUser("user_set", properties);
    }

    public void user_setOnce(JSONObject properties) {
        updateUser("user_setOnce", properties);
    }

    public void user_add(JSONObject properties) {
        updateUser("user_add", properties);
    }

    private synchronized void updateUser(String call, JSONObject properties) {
        if (properties != null) {
            Iterator<String> keys = properties.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    if (call.equals("user_add")) {
                        userProperties.put(key, userProperties.optDouble(key, 0) + properties.getDouble(key));
                    } else if (call.equals("user_set") || !userProperties.has(key)) {
                        userProperties.put(key, properties.get(key));
                    }
                } catch (JSONException e) {
                    Log.w(TAG, call + ": " + key + " is not a number");
                }
            }
        }
        log(call, null, String.valueOf(properties) + " userProperties=" + userProperties);
    }

    private void log(String call, String event, String properties) {
        if (!trackLog) {
            return;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        format.setTimeZone(config.defaultTimeZone);
        Log.i(TAG, call + " distinctId=" + getDistinctId() + " event=" + event
                + " properties=" + properties + " time=" + format.format(new Date()));
    }
}
