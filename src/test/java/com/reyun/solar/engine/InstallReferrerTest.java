package com.reyun.solar.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.katana.provider.MetaInstallReferrerProviderStandIn;
import com.google.android.finsky.externalreferrer.PlayStoreReferrerServiceStandIn;
import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.core.SolarEngineConfig;
import com.reyun.solar.engine.referrer.InstallReferrerManager;
import com.reyun.solar.engine.utils.SharedPreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;

public class InstallReferrerTest extends SolarEngineTestBase {

    private static final String META_AUTHORITY = "com.facebook.katana.provider.InstallReferrerProvider";

    /**
     * Not cached in a field, so after a test clears InstallReferrerManager.referrerManager each
     * call gets whatever getInstance returns then.
     */
    private static InstallReferrerManager referrers() {
        return InstallReferrerManager.getInstance();
    }

    private void installPlayStore(Bundle details) {
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        playStore.setLongVersionCode(80837300);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(playStore);
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action).setComponent(service), service, new PlayStoreReferrerServiceStandIn(details));
    }

    private void addMetaRow(String appId) {
        Robolectric.setupContentProvider(MetaInstallReferrerProviderStandIn.class, META_AUTHORITY);
        ContentValues row = new ContentValues();
        row.put("install_referrer", "meta-referrer");
        row.put("is_ct", 1);
        row.put("actual_timestamp", 1700000000L);
        // These are the values metaReferrerIsFetchedAtStart expects back: install_referrer
        // "meta-referrer", is_ct 1 and actual_timestamp 1700000000.
        app.getContentResolver().insert(Uri.parse("content://" + META_AUTHORITY + "/" + appId), row);
    }

    private static SolarEngineConfig configWithFbAppId(String fbAppId) {
        SolarEngineConfig config = new SolarEngineConfig();
        config.setFbAppID(fbAppId);
        return config;
    }

    @Test
    public void googlePlayReferrerIsFetchedAtStart() {
        Bundle details = new Bundle();
        details.putString("install_referrer", "utm_source=test");
        details.putLong("referrer_click_timestamp_seconds", 11L);
        details.putLong("install_begin_timestamp_seconds", 12L);
        details.putLong("referrer_click_timestamp_server_seconds", 13L);
        details.putLong("install_begin_timestamp_server_seconds", 14L);
        details.putString("install_version", "1.2.3");
        details.putBoolean("google_play_instant", true);
        installPlayStore(details);
        SolarEngine.getInstance().init(app, new SolarEngineConfig());
        // The instant flag is the last value stored.
        await(() -> referrers().getGPInstantParam());
        awaitReady("google_install_referrer");

        assertEquals("utm_source=test", referrers().getGPInstallReferrer());
        assertEquals(11L, referrers().getGPReferrerClickTimestampSeconds());
        assertEquals(12L, referrers().getGPInstallBeginTimestampSeconds());
        assertEquals(13L, referrers().getGPReferrerClickTimestampServerSeconds());
        assertEquals(14L, referrers().getGPInstallBeginTimestampServerSeconds());
        assertEquals("1.2.3", referrers().getGPInstallVersion());
        // Clearing the singleton field and reading again shows that the values outlive the manager
        // instance and are not held only in its fields.
        InstallReferrerManager.referrerManager = null;
        assertEquals("utm_source=test", referrers().getGPInstallReferrer());
        assertEquals(14L, referrers().getGPInstallBeginTimestampServerSeconds());
    }

    @Test
    public void googlePlayReferrerFailsWithoutPlayStore() {
        // No Play Store is installed, so the bind cannot resolve. The dependency must still be
        // released, or awaitReady would fail after its 20-second limit, and the getters then fall
        // back to an empty string, 0 and false.
        SolarEngine.getInstance().init(app, new SolarEngineConfig());
        awaitReady("google_install_referrer");

        assertEquals("", referrers().getGPInstallReferrer());
        assertEquals(0L, referrers().getGPReferrerClickTimestampSeconds());
        assertEquals("", referrers().getGPInstallVersion());
        assertFalse(referrers().getGPInstantParam());
    }

    @Test
    public void metaReferrerIsFetchedAtStart() throws Exception {
        addMetaRow("fb-app");
        SolarEngine.getInstance().init(app, configWithFbAppId("fb-app"));
        await(() -> referrers().getMetaInstallReferrer() != null);
        awaitReady("meta_install_referrer");

        JSONObject referrer = referrers().getMetaInstallReferrer();
        assertEquals("meta-referrer", referrer.getString("install_referrer"));
        assertEquals(1, referrer.getInt("is_ct"));
        assertEquals(1700000000L, referrer.getLong("actual_timestamp"));
        // The same JSON text is also stored under the meta_install_referrer preference key.
        assertEquals(referrer.toString(),
                SharedPreferenceManager.getInstance().getString("meta_install_referrer", null));
    }

    @Test
    public void metaReferrerIsNotAskedWithoutFbAppId() {
        addMetaRow("fb-app");
        // No Facebook app ID is configured, so the Meta dependency is already released right after
        // init (isReady does not wait), and nothing is read even though a matching row exists.
        SolarEngine.getInstance().init(app, new SolarEngineConfig());

        assertTrue(isReady("meta_install_referrer"));
        assertNull(referrers().getMetaInstallReferrer());
    }

    @Test
    public void metaReferrerFailsWithoutProviderOrRow() {
        SolarEngine.getInstance().init(app, configWithFbAppId("fb-app"));
        awaitReady("meta_install_referrer");
        assertNull(referrers().getMetaInstallReferrer());

        // The @After and @Before steps run by hand here, so the first init's fetches finish and
        // the second init starts from fresh singletons. The provider is then registered, but its
        // only row belongs to another app ID.
        awaitFetches();
        resetSingletons();
        addMetaRow("other-app");
        SolarEngine.getInstance().init(app, configWithFbAppId("fb-app"));
        awaitReady("meta_install_referrer");
        assertNull(referrers().getMetaInstallReferrer());
    }
}
