package toast;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.aldatro.video.base.JFTBaseApplication;

/**
 * Short toasts over the application context, from any thread: off the main thread the toast is
 * posted to it.
 */
public class ToastUtils {

    public static void show(String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(JFTBaseApplication.instance, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> show(message));
        }
    }
}
