// Stand-in for the Croppy crop library (renamed to com.elvalia.croppylib, not served): the crop screen.
// Apply writes the framed part of the image to the destination as JPEG (a file: destination's folder
// made first) and answers RESULT_OK with crop_filePath and the frame as fractions (crop_x, crop_y,
// crop_width, crop_height; no rotation or flip); Cancel answers RESULT_CANCELED.
package com.elvalia.croppylib;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elvalia.croppylib.cropview.CropView;
import com.elvalia.croppylib.main.CropRequest;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes its request from the static pending field that Croppy.start fills, decodes the whole
 * source into one bitmap and lets CropView set the frame. With no request it finishes at once, so
 * the caller sees RESULT_CANCELED, Android's default result. An unreadable image leaves only
 * Cancel enabled.
 */
public class CroppyActivity extends Activity {
    static CropRequest pending;
    private CropRequest request;
    private Bitmap source;
    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        request = pending;
        if (request == null) {
            finish();
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(request.sourceUri)) {
            source = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            source = null;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        LinearLayout bar = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        Button apply = new Button(this);
        apply.setText("Apply");
        apply.setEnabled(source != null);
        apply.setOnClickListener(v -> apply());
        bar.addView(cancel);
        bar.addView(apply);
        layout.addView(bar);
        cropView = new CropView(this);
        cropView.setBitmap(source);
        layout.addView(cropView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    private void apply() {
        RectF f = cropView.getCropFraction();
        int x = Math.round(f.left * source.getWidth());
        int y = Math.round(f.top * source.getHeight());
        int w = Math.max(1, Math.min(source.getWidth() - x, Math.round(f.width() * source.getWidth())));
        int h = Math.max(1, Math.min(source.getHeight() - y, Math.round(f.height() * source.getHeight())));
        Bitmap cropped = Bitmap.createBitmap(source, x, y, w, h);
        Uri destination = request.destinationUri;
        if ("file".equals(destination.getScheme())) {
            new File(destination.getPath()).getParentFile().mkdirs();
        }
        try (OutputStream out = getContentResolver().openOutputStream(destination)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent data = new Intent();
        data.putExtra("crop_filePath", "file".equals(destination.getScheme()) ? destination.getPath() : destination.toString());
        data.putExtra("crop_x", f.left);
        data.putExtra("crop_y", f.top);
        data.putExtra("crop_width", f.width());
        data.putExtra("crop_height", f.height());
        data.putExtra("crop_rotation", 0f);
        data.putExtra("crop_flip_X", false);
        data.putExtra("crop_flip_Y", false);
        setResult(RESULT_OK, data);
        finish();
    }
}
