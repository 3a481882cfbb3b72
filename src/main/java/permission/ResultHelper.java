package permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The permission request waiting for the user's answer. The base activity calls dispatchResult
 * when the answer (or a return from another screen) arrives; the callback then gets the granted
 * and the denied permissions.
 */
public class ResultHelper {
    private static final int REQUEST_CODE = 1025;
    private static ResultHelper current;

    private final Activity activity;
    private final String[] permissions;
    private final PermissionCallback callback;

    private ResultHelper(Activity activity, String[] permissions, PermissionCallback callback) {
        this.activity = activity;
        this.permissions = permissions;
        this.callback = callback;
    }

    public static ResultHelper current() {
        return current;
    }

    public static void start(Activity activity, String[] permissions, PermissionCallback callback) {
        ResultHelper helper = new ResultHelper(activity, permissions, callback);
        if (PermissionRequest.isGranted(activity, permissions)) {
            helper.dispatchResult();
            return;
        }
        current = helper;
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    public void dispatchResult() {
        if (current == this) {
            current = null;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean never = false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
                never |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (callback == null) {
            return;
        }
        if (!granted.isEmpty() || denied.isEmpty()) {
            callback.onPermissionGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.onPermissionDenied(denied, never);
        }
    }
}
