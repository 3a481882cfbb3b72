package util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Leaves the app for its system settings page. JFTBaseActivity calls it from the dialog it shows
 * when the user refused a permission for good, so the permission can be granted there.
 */
public class LogoutHelper {

    public static void logout(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
