/*
 * Checks ServerTimeUtils against a local DateServer. While the server runs, every fetch must give
 * a time within five seconds of the device clock. Once the server is stopped, the fetches fall
 * back either to device time or to an empty string.
 */
package com.mellador.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cdn.DateServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeUtilsTest {

    private static void assertNearNow(long millis) {
        // Five seconds leaves room for the local round trip between the fetch and this check.
        assertTrue("server time " + millis, Math.abs(System.currentTimeMillis() - millis) < 5000);
    }

    private static long parse(String formatted) throws Exception {
        // The pattern is parsed in the default time zone, so formatted dates are read as local
        // time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(formatted).getTime();
    }

    @Test
    public void eachFetchGivesTheServerTime() throws Exception {
        DateServer server = new DateServer();
        server.start();
        try {
            assertNearNow(ServerTimeUtils.fetchDateMillis());
            assertNearNow(parse(ServerTimeUtils.fetchFormattedDate()));
            assertNearNow(parse(ServerTimeUtils.fetchFormattedDateAsync()));
            // fetchDateString is expected to return the raw date.json body, whose time field holds
            // milliseconds.
            assertNearNow(new JSONObject(ServerTimeUtils.fetchDateString()).getLong("time"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedFetchGivesTheDeviceTimeOrEmpty() throws Exception {
        DateServer server = new DateServer();
        server.start();
        // Starting and then stopping leaves the routing installed but pointing at a port that no
        // longer listens, so every fetch fails.
        server.stop();
        assertNearNow(ServerTimeUtils.fetchDateMillis());
        assertEquals("", ServerTimeUtils.fetchFormattedDate());
        // Only the async formatted fetch falls back to a device-time date; the plain formatted
        // fetch gives an empty string.
        assertNearNow(parse(ServerTimeUtils.fetchFormattedDateAsync()));
        assertEquals("", ServerTimeUtils.fetchDateString());
    }
}
