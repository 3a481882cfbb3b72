package permission;

import java.util.List;

/**
 * Result of a PermissionRequest.
 */
public interface PermissionCallback {
    /** all: every requested permission was granted. */
    void onPermissionGranted(List<String> permissions, boolean all);

    /** never: at least one was denied with "don't ask again", so only the settings can grant it. */
    void onPermissionDenied(List<String> permissions, boolean never);
}
