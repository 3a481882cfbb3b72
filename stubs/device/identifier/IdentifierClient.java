package device.identifier;

import android.content.Context;

/*
 * Stand-in for the phone maker's device identifier (OAID) service client. The host here has no
 * such service, so it answers as a phone without it: not supported, no OAID.
 */
public class IdentifierClient {
    private static IdentifierClient instance;

    private IdentifierClient() {
    }

    public static synchronized IdentifierClient getInstance(Context context) {
        if (instance == null) {
            instance = new IdentifierClient();
        }
        return instance;
    }

    public boolean isSupported() {
        return false;
    }

    public String getOaid() {
        return null;
    }

    /** An identifier of the given type changed: without the service there is nothing to reread. */
    public void notifyChange(int type, String key) {
    }
}
