/*
 * Static shortcuts that ask the IdentifierClient instance for a context whether identifiers are
 * supported, and for the OAID.
 */
package device.identifier;

import android.content.Context;

public class IdentifierUtils {
    public static boolean isSupported(Context context) {
        return IdentifierClient.getInstance(context).isSupported();
    }

    public static String getOaid(Context context) {
        return IdentifierClient.getInstance(context).getOaid();
    }
}
