package com.reyun.solar.engine.referrer;

/**
 * The Google Play install referrer details.
 */
public class GoogleReferrerInfo {
    public String installReferrer;
    public long referrerClickTimestampSeconds;
    public long installBeginTimestampSeconds;
    public long referrerClickTimestampServerSeconds;
    public long installBeginTimestampServerSeconds;
    public String installVersion;
    public boolean googlePlayInstantParam;
}
