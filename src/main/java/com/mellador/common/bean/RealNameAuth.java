/*
 * Plain holder whose public fields are set and read directly; the String fields start null and the
 * others start at zero or false.
 */
package com.mellador.common.bean;

/**
 * Real-name state that SpUtils keeps in ra.log as Gson JSON. Each field is boxed as the getter
 * that reads its key, with defaults for a fresh device.
 */
public class RealNameAuth {
    public Long countTimeDaily = 0L;
    public Long countTimeTotal = 0L;
    public String realNameAuth;
    public Boolean userIdentified = false;
    public String authUserName;
    public String firstEntryTips;
    public Float monthRecharge = 0f;
}
