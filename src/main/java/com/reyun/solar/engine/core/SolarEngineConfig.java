package com.reyun.solar.engine.core;

/**
 * What the app hands to SolarEngine.init.
 */
public class SolarEngineConfig {

    private String fbAppID;
    boolean logEnabled;
    // Privacy flags: any of them stops device IDs from being collected or reported.
    boolean isGDPRArea;
    boolean isCoppaEnabled;
    boolean isKidsAppEnabled;

    public String getFbAppID() {
        return fbAppID;
    }

    public void setFbAppID(String fbAppID) {
        this.fbAppID = fbAppID;
    }

    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    public void setGDPRArea(boolean isGDPRArea) {
        this.isGDPRArea = isGDPRArea;
    }

    public void setCoppaEnabled(boolean isCoppaEnabled) {
        this.isCoppaEnabled = isCoppaEnabled;
    }

    public void setKidsAppEnabled(boolean isKidsAppEnabled) {
        this.isKidsAppEnabled = isKidsAppEnabled;
    }
}
