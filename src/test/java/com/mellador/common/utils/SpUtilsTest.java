package com.mellador.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpUtilsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextProvider.init(app);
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
        assertEquals(42L, preferences().getLong(SpUtils.walletInstall, 0));
    }

    @Test
    public void lastUpdateTimeIsZeroUntilSet() {
        assertEquals(0L, SpUtils.getLastUpdateTime());
        SpUtils.setLastUpdateTime(1700000000000L);
        assertEquals(1700000000000L, SpUtils.getLastUpdateTime());
    }
}
