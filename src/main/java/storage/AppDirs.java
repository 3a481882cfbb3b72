package storage;

import com.aldatro.video.base.JFTBaseApplication;

/**
 * The app's root storage directory: its private files directory.
 */
public final class AppDirs {
    public static final String rootDir = JFTBaseApplication.instance.getFilesDir().getPath();

    private AppDirs() {
    }
}
