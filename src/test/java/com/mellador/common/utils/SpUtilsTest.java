/*
 * Exercises SpUtils's two stores. Plain keys go to the app's private SharedPreferences, named
 * after the package. Real-name keys go to ra.log, in a folder named after the package under public
 * Downloads, as one Base64 line of JSON. Each test reads the stores directly to show where a key
 * landed, and the tests rely on starting with no stored values.
 */
package com.mellador.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpUtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so each SpUtils call finds an application context.
        AppContextProvider.init(app);
        // Robolectric's media provider can't insert ra.log, so ra.log takes the legacy branch.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
    }

    private File raLog() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // This is the path the tests expect SpUtils to write: Downloads, then a folder named after
        // the package, then ra.log.
        return new File(new File(downloads, app.getPackageName()), "ra.log");
    }

    private SharedPreferences preferences() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void plainKeysRoundTripThroughPreferences() {
        SpUtils.putString2(SpUtils.configCache, "{\"a\":1}");
        SpUtils.putBoolean2(SpUtils.firstPlay, true);
        SpUtils.putLong2(SpUtils.walletInstall, 42L);
        SpUtils.putFloat2(SpUtils.plansCache, 1.5f);
        SpUtils.putInt2(SpUtils.userNonageStatus, 3);

        assertEquals("{\"a\":1}", SpUtils.getString2(SpUtils.configCache, ""));
        assertTrue(SpUtils.getBoolean2(SpUtils.firstPlay, false));
        assertEquals(42L, SpUtils.getLong2(SpUtils.walletInstall, 0));
        assertEquals(1.5f, SpUtils.getFloat2(SpUtils.plansCache, 0f), 0f);
        assertEquals(3, SpUtils.getInt2(SpUtils.userNonageStatus, 0));
        // Reading the preferences file directly confirms that the plain key was stored there under
        // its own name.
        assertEquals(42L, preferences().getLong(SpUtils.walletInstall, 0));
    }

    @Test
    public void lastUpdateTimeIsZeroUntilSet() {
        // A last update time that was never stored reads as zero.
        assertEquals(0L, SpUtils.getLastUpdateTime());
        SpUtils.setLastUpdateTime(1700000000000L);
        assertEquals(1700000000000L, SpUtils.getLastUpdateTime());
    }

    @Test
    public void realNameKeysAreKeptInRaLog() throws Exception {
        SpUtils.putLong2(SpUtils.countTimeDaily, 600L);
        SpUtils.putString2(SpUtils.authUserName, "Li Lei");

        List<String> lines = Files.readAllLines(raLog().toPath());
        // After two puts there is still one line, so each put rewrites the whole JSON instead of
        // appending.
        assertEquals(1, lines.size());
        // The line is Base64 of UTF-8 JSON whose keys are RealNameAuth's field names.
        JSONObject json = new JSONObject(new String(Base64.getDecoder().decode(lines.get(0)), StandardCharsets.UTF_8));
        assertEquals(600L, json.getLong("countTimeDaily"));
        assertEquals("Li Lei", json.getString("authUserName"));
        // Real-name keys must never also appear in SharedPreferences.
        assertFalse(preferences().contains(SpUtils.countTimeDaily));
        assertFalse(preferences().contains(SpUtils.authUserName));
        assertEquals(600L, SpUtils.getLong2(SpUtils.countTimeDaily, 0));
        assertEquals("Li Lei", SpUtils.getString2(SpUtils.authUserName, ""));
    }

    @Test
    public void realNameKeysReadDefaultsOnAFreshDevice() {
        // For real-name keys the caller's default is ignored: a fresh RealNameAuth gives 0 and
        // false, so 5 and true are not returned.
        assertEquals(0L, SpUtils.getLong2(SpUtils.countTimeDaily, 5));
        assertFalse(SpUtils.getBoolean2(SpUtils.userIdentified, true));
    }

    @Test
    public void raLogThatIsNotJsonReadsAsDefaults() throws Exception {
        raLog().getParentFile().mkdirs();
        // The file holds valid Base64 around text that is not JSON, so the parse fails and reads
        // must fall back to RealNameAuth's defaults.
        Files.write(raLog().toPath(), Base64.getEncoder().encode("not json".getBytes(StandardCharsets.UTF_8)));
        assertEquals(0L, SpUtils.getLong2(SpUtils.countTimeTotal, 5));
        // walletRechargeMonthly also reads through ra.log: the result is RealNameAuth's 0, not the
        // caller's 5f.
        assertEquals(0f, SpUtils.getFloat2(SpUtils.walletRechargeMonthly, 5f), 0f);
    }
}
