/*
 * Forwards content-change notifications to an IdentifierClient, tagged with the client type and
 * key given at construction. The null Handler passed to super means onChange is not posted to any
 * particular looper. When the client is null, only an error is logged.
 */
package device.identifier;

import android.database.ContentObserver;
import android.util.Log;

public class IdentifierObserver extends ContentObserver {
    private int clientType;
    private String key;
    private IdentifierClient client;

    public IdentifierObserver(IdentifierClient client, int clientType, String key) {
        super(null);
        this.client = client;
        this.clientType = clientType;
        this.key = key;
    }

    @Override
    public void onChange(boolean selfChange) {
        IdentifierClient identifierClient = client;
        if (identifierClient != null) {
            identifierClient.notifyChange(this.clientType, this.key);
        } else {
            Log.e("VMS_IDLG_SDK_Observer", "mIdentifierIdClient is null");
        }
    }
}
