package com.reyun.solar.engine.identifier.gaid;

/**
 * One fetched GAID and how it was fetched.
 */
public class GaidInfo {
    public String gaid;
    public boolean isGaidLimit;
    // "open" when ad tracking is limited, "close" when not.
    public String isGaidLimitDesc;
    public long allDuration;
    public long currentTimeDuration;
    public int getTimes;
    // "1": Google Play services directly; "2": AdvertisingIdClient.
    public String getType;
}
