package permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runtime permission request through a headless fragment:
 * PermissionRequest.with(activity).permissions(...).request(callback).
 */
public class PermissionRequest {
    private static final String FRAGMENT_TAG = "permission.PermissionRequest";

    private final FragmentActivity activity;
    private String[] permissions = new String[0];

    private PermissionRequest(FragmentActivity activity) {
        this.activity = activity;
    }

    public static PermissionRequest with(FragmentActivity activity) {
        return new PermissionRequest(activity);
    }

    public static boolean isGranted(Context context, String... permissions) {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public PermissionRequest permissions(String... permissions) {
        this.permissions = permissions == null ? new String[0] : permissions;
        return this;
    }

    public void request(PermissionCallback callback) {
        if (isGranted(activity, permissions) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (callback != null) {
                callback.onPermissionGranted(Arrays.asList(permissions), true);
            }
            return;
        }
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        activity.getSupportFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /** Asks once when attached, reports, then removes itself. */
    public static class RequestFragment extends Fragment {
        private static final int REQUEST_CODE = 0x5E7;
        String[] permissions;
        PermissionCallback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) {
                // recreated by the system without its request: nothing to ask
                getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            super.onRequestPermissionsResult(requestCode, names, results);
            if (requestCode != REQUEST_CODE) {
                return;
            }
            List<String> granted = new ArrayList<>();
            List<String> denied = new ArrayList<>();
            boolean never = false;
            for (int i = 0; i < names.length; i++) {
                if (i < results.length && results[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(names[i]);
                } else {
                    denied.add(names[i]);
                    if (!shouldShowRequestPermissionRationale(names[i])) {
                        never = true;
                    }
                }
            }
            if (callback != null) {
                if (!granted.isEmpty()) {
                    callback.onPermissionGranted(granted, denied.isEmpty());
                }
                if (!denied.isEmpty()) {
                    callback.onPermissionDenied(denied, never);
                }
            }
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
