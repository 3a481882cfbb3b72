package util;

import android.media.MediaScannerConnection;

import com.aldatro.video.base.JFTBaseApplication;

/**
 * Hands a saved file to the system media scanner so that the gallery and music apps list it.
 * The scan runs asynchronously; nothing is reported back.
 */
public final class MediaScanner {

    private MediaScanner() {
    }

    public static void scanFile(String path, String mimeType) {
        MediaScannerConnection.scanFile(JFTBaseApplication.instance, new String[]{path},
                new String[]{mimeType}, null);
    }
}
