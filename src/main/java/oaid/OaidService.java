package oaid;

import com.reyun.solar.engine.utils.SharedPreferenceManager;

/**
 * Holds the OAID that the app hands over, in memory and in storage.
 */
public class OaidService {

    private static final OaidService INSTANCE = new OaidService();

    public volatile String oaid;

    public static OaidService getInstance() {
        return INSTANCE;
    }

    public void setOaid(String oaid) {
        this.oaid = oaid;
        SharedPreferenceManager.getInstance().putString("oaid", oaid);
    }
}
