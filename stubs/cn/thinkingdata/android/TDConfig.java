/*
 * Stand-in for the analytics SDK's configuration (the real SDK is not served by the package
 * registries): only what ThinkingHelper calls. See README, "Stand-ins".
 */
package cn.thinkingdata.android;

import android.content.Context;

import java.util.TimeZone;

public class TDConfig {
    final String appId;
    final String serverUrl;
    TimeZone defaultTimeZone = TimeZone.getDefault();

    private TDConfig(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        // This stub ignores the context and builds a new config on every call, whereas the real
        // SDK keeps one config per app id.
        return new TDConfig(appId, serverUrl);
    }

    public void setDefaultTimeZone(TimeZone timeZone) {
        defaultTimeZone = timeZone;
    }
}
