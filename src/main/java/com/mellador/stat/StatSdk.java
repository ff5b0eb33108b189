/*
 * Gives each installation a stable random id, stored under STAT_UUID in SpUtils's string store.
 */
package com.mellador.stat;

import android.text.TextUtils;

import com.mellador.common.utils.SpUtils;

import java.util.UUID;

public class StatSdk {
    private static final String uuidKey = "STAT_UUID";

    /**
     * The device's id: a random UUID made on the first call and kept through SpUtils.
     */
    public static synchronized String getUuid() {
        String uuid = SpUtils.getString2(uuidKey, "");
        // A stored empty value counts as missing and is replaced, and synchronized stops two first
        // calls from making different ids.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SpUtils.putString2(uuidKey, uuid);
        }
        return uuid;
    }
}
