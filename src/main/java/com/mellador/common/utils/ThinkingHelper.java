/*
 * Wraps the ThinkingAnalytics SDK as a lazily created singleton and queues events until the SDK is
 * initialized. init builds the SDK instance with a GMT+08:00 default zone and auto-tracking of
 * install, start and end. track logs in on demand with the id from StatSdk. Once the SDK exists,
 * track replays the queued events in arrival order and then sends the current one; before that, it
 * adds the event to pendingEvents. dispatchEvent parses the JSON text and sends it as a user
 * property call or as a plain event, chosen by the event name. No locking is done on the fields.
 */
package com.mellador.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.thinkingdata.android.TDConfig;
import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.mellador.stat.StatSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ThinkingHelper {
    private final static String TAG = "ThinkingAnalyticsHelper";

    /**
     * eventKey and jsonStrKey are the map keys of each queued event. The three user_* names are
     * event names that dispatchEvent sends as user property calls instead of track.
     */
    public static final String eventKey = "event";
    public static final String jsonStrKey = "jsonStr";
    public static final String userSetKey = "user_set";
    public static final String userSetOnceKey = "user_setOnce";
    public static final String userAddKey = "user_add";

    /**
     * Set only after sdk.login has run and never reset, so login is retried on each track until it
     * succeeds.
     */
    private boolean loggedIn;

    private ThinkingAnalyticsSDK sdk;

    private String distinctId;

    /**
     * Null until an event arrives before init, and set back to null after the queue is replayed.
     */
    private List<Map<String, String>> pendingEvents;

    /**
     * The JVM creates INSTANCE on the first getInstance call, during class initialization, which
     * makes creation thread-safe without locking.
     */
    private static class InstanceHolder{
        private static final ThinkingHelper INSTANCE = new ThinkingHelper();
    }

    public static ThinkingHelper getInstance(){
        return InstanceHolder.INSTANCE;
    }

    private ThinkingHelper(){

    }

    /**
     * sdk becomes non-null only when init gets past sharedInstance(config).
     */
    private boolean isInitialized() {
        boolean initialized = sdk != null;
        if (!initialized) {
            LogUtils.log(TAG, "place check ThinkingAnalytics  init is called");
        }
        return initialized;
    }

    public void init(Context context, String appId, String serverUrl) {
        try {
            // 检查ThinkingAnalytics SDK 是否存在
            Class.forName("cn.thinkingdata.android.ThinkingAnalyticsSDK");
            TDConfig config = TDConfig.getInstance(context, appId, serverUrl);
            // 设置默认时区
            config.setDefaultTimeZone(TimeZone.getTimeZone("GMT+08:00"));
            sdk = ThinkingAnalyticsSDK.sharedInstance(config);
            List<ThinkingAnalyticsSDK.AutoTrackEventType> list = new ArrayList<>();
            list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
            list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
            list.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
            sdk.enableAutoTrack(list);
            // The instance returned here is not kept; sdk stays the one built from config.
            ThinkingAnalyticsSDK.sharedInstance(context, appId, serverUrl);
            ThinkingAnalyticsSDK.enableTrackLog(true);
            Log.d(TAG,"调用ThinkingAnalytics初始化成功");
        } catch (Exception exception) {
            LogUtils.log(TAG, "数数" + " 初始化失败: " + exception.getMessage());
        }
    }
    public void login() {

        // Fills distinctId from StatSdk.getUuid() when empty, then logs in once the SDK is
        // initialized. While getUuid stays empty, loggedIn never becomes true.
        if (TextUtils.isEmpty(distinctId)) {
            distinctId = StatSdk.getUuid();
        }
        if (!TextUtils.isEmpty(distinctId) && isInitialized()) {
            sdk.login(distinctId);
            loggedIn = true;
        }
    }

    public void track(String event, String jsonStr) {
        if (!loggedIn) {
            login();
        }

        // Queued events go first, so the SDK receives every event in the order track was called.
        if (isInitialized()) {
            // 如果有缓存的事件，先执行
            if (pendingEvents != null) {
                for (Map<String, String> msg : pendingEvents) {
                    dispatchEvent(msg.get(eventKey), msg.get(jsonStrKey));
                }
                pendingEvents.clear();
                pendingEvents = null;
            }

            // 处理当前事件
            dispatchEvent(event, jsonStr);

        } else {
            if (pendingEvents == null) {
                pendingEvents = new ArrayList<>();
            }
            Map<String, String> map = new HashMap<>();
            map.put(eventKey, event);
            map.put(jsonStrKey, jsonStr);
            pendingEvents.add(map);
        }
    }

    public String getDistinctId() {
        if (!isInitialized()) {
            return "";
        }
        return sdk.getDistinctId();
    }

    private void dispatchEvent(String event, String jsonStr) {
        JSONObject json = null;
        // Empty text, the literal "null" and unparsable JSON all leave json as null, and null is
        // what the SDK call receives.
        if (!TextUtils.isEmpty(jsonStr) && !"null".equals(jsonStr.trim())) {
            try {
                json = new JSONObject(jsonStr);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        // The switch throws NullPointerException on a null event name. Any name other than the
        // three user_* keys is sent as an ordinary tracked event.
        switch (event) {
            case userAddKey:
                sdk.user_add(json);
                break;
            case userSetKey:
                sdk.user_set(json);
                break;
            case userSetOnceKey:
                sdk.user_setOnce(json);
                break;
            default:
                sdk.track(event, json);
                break;
        }
    }
}
