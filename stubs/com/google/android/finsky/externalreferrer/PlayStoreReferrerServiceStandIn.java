package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

/**
 * Stand-in for the Play Store's install referrer service, which is not rebuilt here: answers every
 * request with the referrer details it was handed.
 */
public class PlayStoreReferrerServiceStandIn extends IGetInstallReferrerService.Stub {

    private final Bundle details;

    public PlayStoreReferrerServiceStandIn(Bundle details) {
        this.details = details;
    }

    @Override
    public Bundle c(Bundle request) {
        return details;
    }
}
