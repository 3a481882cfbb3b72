package permission;

import java.util.List;

/**
 * Answer to a PermissionRequest.
 */
public interface PermissionCallback {

    /** The granted permissions; all is true when every requested permission was granted. */
    void onPermissionGranted(List<String> permissions, boolean all);

    /** The denied permissions; never is true when the user chose not to be asked again. */
    void onPermissionDenied(List<String> permissions, boolean never);
}
