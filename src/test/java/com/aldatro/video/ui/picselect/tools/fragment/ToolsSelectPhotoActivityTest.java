package com.aldatro.video.ui.picselect.tools.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.aldatro.video.ui.editor.tools.ToolsEmoCreateActivity;
import com.aldatro.video.ui.fragments.home.ToolsHomeDriver;
import com.douchuangzuo.ttcreate.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * M3: a meme from one's own photos. The photo picker is opened the way the template and create
 * screens open it (route, request 10091); the phone's gallery holds one photo the test made.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsSelectPhotoActivityTest {
    static File photo;

    /** The phone's media store, holding one red PNG. */
    public static class MediaStoreWithOnePhoto extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
            // One page of rows: as in SQLite, a negative offset counts as 0.
            Matcher offset = Pattern.compile("offset (-?\\d+)").matcher(queryArgs == null ? "" : queryArgs.getString(ContentResolver.QUERY_ARG_SQL_LIMIT, ""));
            if (offset.find() && Integer.parseInt(offset.group(1)) > 0) {
                return new MatrixCursor(projection);
            }
            return query(uri, projection, null, null, null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] columns = new String[projection.length];
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String name = projection[i].replaceAll("(?i).* AS ", "");
                columns[i] = name;
                switch (name) {
                    case "_id": row[i] = 1L; break;
                    case "_data": row[i] = photo.getPath(); break;
                    case "mime_type": row[i] = "image/png"; break;
                    case "width": case "height": row[i] = 64; break;
                    case "_size": row[i] = photo.length(); break;
                    case "bucket_id": row[i] = 7L; break;
                    case "bucket_display_name": row[i] = "Camera"; break;
                    case "_display_name": row[i] = photo.getName(); break;
                    case "count": row[i] = 1; break;
                    default: row[i] = 0;
                }
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "red.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.RED);
            bitmap.setPixel(0, 0, Color.BLUE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(MediaStoreWithOnePhoto.class, "media");
    }

    @After
    public void tearDown() {
        ARouter.getInstance().destroy();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static Intent nextStarted() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ToolsSelectPhotoActivity openPickerAndPickThePhoto() throws Exception {
        ARouter.getInstance().build("/ui/tools/activity_tools_select_photo").navigation();
        ToolsSelectPhotoActivity picker = Robolectric.buildActivity(ToolsSelectPhotoActivity.class, nextStarted()).setup().visible().get();
        RecyclerView grid = picker.findViewById(R.id.rv_items);
        waitFor(() -> grid.getChildCount() > 0);
        // The page registers for the picks half a second after it opens.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, grid.getAdapter().getItemCount());
        ToolsHomeDriver.click(grid.getChildAt(0));
        return picker;
    }

    @Test
    public void pickedPhotoIsDrawnOnTheCreateCanvas() throws Exception {
        ToolsSelectPhotoActivity picker = openPickerAndPickThePhoto();
        ToolsHomeDriver.assertLabelsRead(picker.getWindow().getDecorView());
        ToolsHomeDriver.click(picker.findViewById(R.id.tv_start_create));
        Intent create = nextStarted();
        assertEquals(ToolsEmoCreateActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(photo.getPath(), create.getStringArrayListExtra("type_emo_edit_file").get(0));

        ToolsEmoCreateActivity editor = Robolectric.buildActivity(ToolsEmoCreateActivity.class, create).setup().visible().get();
        View canvas = editor.findViewById(R.id.toolsEditView);
        Bitmap shown = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            canvas.draw(new Canvas(shown));
            return shown.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2) == Color.RED;
        });
        assertEquals(Color.RED, shown.getPixel(canvas.getWidth() / 2, canvas.getHeight() / 2));
        ToolsHomeDriver.assertLabelsRead(editor.getWindow().getDecorView());
    }

    /** Confirming hands the picked paths back to the caller under result 10091. */
    @Test
    public void confirmReturnsThePickedPaths() throws Exception {
        ToolsSelectPhotoActivity picker = openPickerAndPickThePhoto();
        ToolsHomeDriver.click(picker.findViewById(R.id.fl_sure));
        assertTrue(picker.isFinishing());
        assertEquals(10091, shadowOf(picker).getResultCode());
        ArrayList<String> paths = shadowOf(picker).getResultIntent().getStringArrayListExtra("filePaths");
        assertNotNull(paths);
        assertEquals(photo.getPath(), paths.get(0));
    }
}
