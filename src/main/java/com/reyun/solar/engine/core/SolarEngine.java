package com.reyun.solar.engine.core;

import android.content.Context;

import com.reyun.solar.engine.identifier.gaid.GaidManager;
import com.reyun.solar.engine.referrer.InstallReferrerManager;
import com.reyun.solar.engine.utils.AmaZonManager;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineLogger;

/**
 * The SDK's entry point.
 */
public class SolarEngine {

    private static volatile SolarEngine instance;

    private final DependencyManager dependencyManager = new DependencyManager();
    // Made with the instance, so a GAID set before init is kept for it.
    private final GaidManager gaidManager = new GaidManager();
    private volatile Context context;
    private volatile SolarEngineConfig config = new SolarEngineConfig();

    public static SolarEngine getInstance() {
        if (instance == null) {
            synchronized (SolarEngine.class) {
                if (instance == null) {
                    instance = new SolarEngine();
                }
            }
        }
        return instance;
    }

    /**
     * Starts the SDK: opens storage, then collects the GAID, the Amazon ID and the install
     * referrers. Each collection releases its dependency in the DependencyManager when done.
     */
    public void init(Context context, SolarEngineConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
        SolarEngineLogger.setDebug(config.logEnabled);
        SharedPreferenceManager.getInstance().init(this.context);
        gaidManager.init(this.context);
        AmaZonManager.getInstance().init(this.context);
        InstallReferrerManager.getInstance().init(this.context);
    }

    /**
     * Device IDs may be collected and reported unless the app marks a GDPR area, COPPA or a kids
     * app.
     */
    public boolean isCanReportIDs() {
        return !(config.isGDPRArea || config.isCoppaEnabled || config.isKidsAppEnabled);
    }

    public DependencyManager getDependencyManager() {
        return dependencyManager;
    }

    public GaidManager getGaidManager() {
        return gaidManager;
    }

    public Context getContext() {
        return context;
    }

    public SolarEngineConfig getConfig() {
        return config;
    }
}
