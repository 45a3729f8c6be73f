package j4;

import org.json.JSONObject;

/**
 * Receives the outcome of a Meta install referrer fetch.
 */
public interface b_2 {

    void onGetMetaInstallReferrerFailed(String err);

    void onGetMetaInstallReferrerSuccesses(JSONObject response);
}
