/*
 * Drives a new ThinkingHelper in each test and checks what it did through the analytics SDK's log
 * lines. The tests show that the first event carries StatSdk's UUID as distinct id. They also show
 * that events tracked before init are held and sent in order afterwards, that the user_set,
 * user_setOnce and user_add keys become user-property calls, and that unparsable properties still
 * send the event with null.
 */
package com.mellador.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mellador.stat.StatSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ThinkingHelperTest {
    private Application app;
    private ThinkingHelper helper;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContextProvider.init(app);
        // The private constructor is called through reflection, so each test has its own helper
        // and queued events or ids never carry over from the shared instance.
        Constructor<ThinkingHelper> constructor = ThinkingHelper.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        helper = constructor.newInstance();
    }

    /** What the analytics stand-in logged for one kind of call. */
    private static List<String> logged(String call) {
        // The trailing space keeps one call name from also matching a longer one.
        return ShadowLog.getLogsForTag("ThinkingAnalytics").stream()
                .map(item -> item.msg)
                .filter(msg -> msg.startsWith(call + " "))
                .collect(Collectors.toList());
    }

    @Test
    public void initFirstSendsTheFirstEventLoggedIn() {
        // Before init the helper reports an empty distinct id, not the SDK's anonymous one.
        assertEquals("", helper.getDistinctId());
        helper.init(app, "init-first", "https://analytics.example");
        helper.track("enter_game", "{\"server\":1}");

        String uuid = StatSdk.getUuid();
        assertEquals(uuid, helper.getDistinctId());
        String line = logged("track").get(0);
        // The distinct id equals StatSdk's UUID, which the SDK here reports only after login, so
        // init must log in with that UUID.
        assertTrue(line, line.startsWith("track distinctId=" + uuid + " event=enter_game properties={\"server\":1}"));
        // A +0800 offset means init sets the config's default time zone to one eight hours ahead
        // of UTC.
        assertTrue(line, line.endsWith("+0800"));
    }

    @Test
    public void eventsBeforeInitAreSentInOrderAfterIt() {
        helper.track("first", null);
        helper.track("second", null);
        // Nothing reaches the SDK before init, so first and second must be held and then sent
        // ahead of third.
        assertTrue(logged("track").isEmpty());

        helper.init(app, "track-first", "https://analytics.example");
        helper.track("third", null);

        List<String> lines = logged("track");
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).contains(" event=first "));
        assertTrue(lines.get(1).contains(" event=second "));
        assertTrue(lines.get(2).contains(" event=third "));
    }

    @Test
    public void userEventsUpdateUserProperties() {
        helper.init(app, "user-properties", "https://analytics.example");
        helper.track(ThinkingHelper.userSetKey, "{\"name\":\"Han\",\"level\":1}");
        helper.track(ThinkingHelper.userSetOnceKey, "{\"name\":\"Mei\",\"vip\":true}");
        helper.track(ThinkingHelper.userAddKey, "{\"level\":2}");

        assertTrue(logged("track").isEmpty());
        String line = logged("user_add").get(0);
        // user_set gives name Han and level 1, user_setOnce keeps Han and adds vip true, and
        // user_add makes level 1 + 2 = 3.
        assertTrue(line, line.contains("userProperties={\"name\":\"Han\",\"level\":3,\"vip\":true}"));
    }

    @Test
    public void badPropertiesStillSendTheEvent() {
        helper.init(app, "bad-properties", "https://analytics.example");
        helper.track("malformed", "{level:");
        helper.track("empty", "");
        helper.track("null", " null ");

        List<String> lines = logged("track");
        assertEquals(3, lines.size());
        for (String line : lines) {
            // Malformed JSON, an empty string and a padded literal null all become null
            // properties, yet each event is still tracked.
            assertTrue(line, line.contains(" properties=null "));
        }
    }
}
