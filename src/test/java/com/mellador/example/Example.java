/*
 * Runs the SDK's utilities end to end as a host app would and prints their results: server time
 * through a local DateServer, a few stored settings, then analytics events whose log lines go to
 * standard output.
 */
package com.mellador.example;

import cdn.DateServer;

import com.mellador.common.utils.AppContextProvider;
import com.mellador.common.utils.ServerTimeUtils;
import com.mellador.common.utils.SpUtils;
import com.mellador.common.utils.ThinkingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host app: run it with `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        // Sending Robolectric's log to standard output makes the analytics SDK's lines visible.
        ShadowLog.stream = System.out;
        // This runs first, as in the tests, so the utilities below have an application context.
        AppContextProvider.init(RuntimeEnvironment.getApplication());
        DateServer dateServer = new DateServer();
        dateServer.start();
        System.out.println("fetchDateString: " + ServerTimeUtils.fetchDateString());
        System.out.println("fetchDateMillis: " + ServerTimeUtils.fetchDateMillis());
        System.out.println("fetchFormattedDate: " + ServerTimeUtils.fetchFormattedDate());
        System.out.println("fetchFormattedDateAsync: " + ServerTimeUtils.fetchFormattedDateAsync());
        // Stopping the server leaves the routing in place, so any later time fetch in this JVM
        // would fail.
        dateServer.stop();

        SpUtils.putString2(SpUtils.privacyKey, "agreed");
        SpUtils.putBoolean2(SpUtils.firstPlay, false);
        SpUtils.putInt2(SpUtils.userNonageStatus, 1);
        SpUtils.setLastUpdateTime(System.currentTimeMillis());
        System.out.println("privacy: " + SpUtils.getString2(SpUtils.privacyKey, "")
                + ", firstPlay: " + SpUtils.getBoolean2(SpUtils.firstPlay, true)
                + ", nonageStatus: " + SpUtils.getInt2(SpUtils.userNonageStatus, 0)
                + ", lastUpdateTime: " + SpUtils.getLastUpdateTime());

        // init runs before track here; any track call made earlier would be held until init.
        ThinkingHelper.getInstance().init(RuntimeEnvironment.getApplication(), "example-app-id", "https://analytics.example");
        ThinkingHelper.getInstance().track("level_up", "{\"level\":2}");
        // userAddKey becomes a user_add call with coins added, not a tracked event.
        ThinkingHelper.getInstance().track(ThinkingHelper.userAddKey, "{\"coins\":10}");
        // After init this prints the UUID stored by StatSdk.
        System.out.println("distinctId: " + ThinkingHelper.getInstance().getDistinctId());
    }
}
