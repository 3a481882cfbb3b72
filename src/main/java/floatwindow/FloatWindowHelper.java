package floatwindow;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import com.aldatro.video.model.WordsBean;
import com.aldatro.video.ui.teleprompter.FloatWordManager;

/**
 * Shows teleprompter words in a floating window over other apps. Without the overlay permission
 * the system settings page is opened first (result 10012); with the camera flag the camera is
 * opened under the words (result 10022).
 */
public class FloatWindowHelper {
    public static final int REQUEST_OVERLAY = 10012;
    public static final int REQUEST_CAMERA = 10022;

    private static FloatWindowHelper instance;
    private final FloatWordManager manager;
    private WordsBean.WordItem shownItem;

    private FloatWindowHelper(Application application) {
        manager = new FloatWordManager(application);
    }

    public static synchronized FloatWindowHelper getInstance(Application application) {
        if (instance == null) {
            instance = new FloatWindowHelper(application);
        }
        return instance;
    }

    /** True when the given words are the ones in the floating window. */
    public boolean isShowing(WordsBean.WordItem item) {
        return shownItem != null && item != null
                && (shownItem == item || (!TextUtils.isEmpty(item.id) && item.id.equals(shownItem.id)));
    }

    /** Shows the words, asking for the overlay permission first when it is missing. */
    public void showWords(Activity activity, WordsBean.WordItem item, boolean openCamera) {
        if (Settings.canDrawOverlays(activity)) {
            showOverlay(activity, item, openCamera);
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, REQUEST_OVERLAY);
        } catch (ActivityNotFoundException ignored) {
            // No settings page to grant the permission on this device.
        }
    }

    /** Puts the words in the floating window and, with the camera flag, opens the camera. */
    public void showOverlay(Activity activity, WordsBean.WordItem item, boolean openCamera) {
        if (item == null) {
            return;
        }
        shownItem = item;
        manager.show(item);
        if (openCamera) {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            try {
                activity.startActivityForResult(intent, REQUEST_CAMERA);
            } catch (ActivityNotFoundException ignored) {
                // No camera app: the words stay on screen alone.
            }
        }
    }

    /** Back from the camera: the words window stays, rebound to the item. */
    public void showAfterResult(Activity activity, WordsBean.WordItem item) {
        if (item == null) {
            return;
        }
        shownItem = item;
        manager.bindWord(item);
    }
}
