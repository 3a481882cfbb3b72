package permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import t2.ResultHelper;

/**
 * Asks for runtime permissions: PermissionRequest.with(activity).permissions(...).request(callback).
 */
public class PermissionRequest {
    private final Activity activity;
    private String[] permissions = new String[0];

    private PermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public static PermissionRequest with(Activity activity) {
        return new PermissionRequest(activity);
    }

    public PermissionRequest permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void request(PermissionCallback callback) {
        ResultHelper.start(activity, permissions, callback);
    }

    public static boolean isGranted(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
