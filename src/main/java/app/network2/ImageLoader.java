package app.network2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Shows an image from a URL or a file path in an ImageView through Glide, with a placeholder
 * while it loads and an image for a failed load.
 */
public class ImageLoader {

    public static void load(Context context, ImageView imageView, String path, int placeholder) {
        load(context, imageView, path, placeholder, placeholder);
    }

    public static void load(Context context, View imageView, String path, int placeholder, int error) {
        if (context == null || imageView == null) {
            return;
        }
        Glide.with(context).load(path).placeholder(placeholder).error(error).into((ImageView) imageView);
    }

    public static void loadImage(Context context, ImageView imageView, String path, int placeholder) {
        load(context, imageView, path, placeholder, placeholder);
    }

    /** Plays an animated GIF. */
    public static void loadGif(Context context, View imageView, String path, int placeholder) {
        if (context == null || imageView == null) {
            return;
        }
        Glide.with(context).asGif().load(path).placeholder(placeholder).error(placeholder).into((ImageView) imageView);
    }
}
