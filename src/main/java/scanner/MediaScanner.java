/*
 * Queries the external audio collection of the media store, newest modification first, and turns
 * each row whose file exists on disk into a MediaItem. One instance serves the process and holds
 * only the application context.
 */
package scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import scanner.model.MediaItem;

/**
 * Lists the media files that the system media store knows, skipping entries whose file is gone.
 */
public class MediaScanner {
    /**
     * volatile, so the double-checked getInstance hands other threads a fully built instance.
     */
    private static volatile MediaScanner instance;
    private final Context context;

    private MediaScanner(Context context) {
        // The application context is kept, so an activity passed in is not held by the singleton.
        this.context = context.getApplicationContext();
    }

    public static MediaScanner getInstance(Context context) {
        if (instance == null) {
            synchronized (MediaScanner.class) {
                if (instance == null) {
                    instance = new MediaScanner(context);
                }
            }
        }
        return instance;
    }

    public ArrayList<MediaItem> scan(MediaKind kind) {
        ArrayList<MediaItem> items = new ArrayList<>();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DURATION,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.DATE_MODIFIED
        };
        ContentResolver resolver = context.getContentResolver();
        // Try-with-resources closes the cursor on every path, including the early return; a null
        // cursor yields an empty list.
        try (Cursor cursor = resolver.query(uri, projection, null, null,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
            if (cursor == null) {
                return items;
            }
            while (cursor.moveToNext()) {
                // Column indexes follow the projection order: 0 name, 1 path, 2 duration, 3 size,
                // 4 date modified.
                String path = cursor.getString(1);
                // Rows with no path or a deleted file are dropped, so the list can be shorter than
                // the store's row count.
                if (path == null || !new File(path).exists()) {
                    continue;
                }
                // The store keeps milliseconds and seconds; the items carry milliseconds for both,
                // like the app's file infos (FileInfo.durationUs holds milliseconds).
                items.add(new MediaItem(cursor.getString(0), path, cursor.getLong(2),
                        cursor.getLong(3), cursor.getLong(4) * 1000L));
            }
        }
        return items;
    }
}
