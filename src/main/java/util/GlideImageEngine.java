/*
 * Gives the picture selector library's ImageEngine Glide-based image loading through a single
 * shared instance. Folder covers are decoded as bitmaps and shown with rounded corners. Grid items
 * get the library's placeholder, and plain loads go straight into the view. The preview load
 * decodes a bitmap and shows it in the ImageView or, for images MediaUtils reports as long, in a
 * SubsamplingScaleImageView with zoom and pan. It switches the visibility of the two views and
 * reports loading state through the optional callback.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;

public class GlideImageEngine implements ImageEngine {
    /**
     * Created on the first getInstance call; the constructor is private, so it is made only inside
     * this class.
     */
    private static GlideImageEngine instance = null;

    private GlideImageEngine() {
        
    }

    /**
     * The first check skips the lock once the engine exists, and the second, inside the lock,
     * makes two threads racing on the first call create only one engine.
     */
    public static GlideImageEngine getInstance(){
        if (instance == null){
            synchronized (GlideImageEngine.class){
                if (instance == null)
                    instance = new GlideImageEngine();
            }
        }
        return instance;
    }

    @Override
    public void loadFolderImage(@NonNull Context context, @NonNull String url, @NonNull ImageView view) {
        Glide.with(context).asBitmap().load(url)
                .apply(new RequestOptions().placeholder(com.luck.picture.lib.R.drawable.picture_image_placeholder)).into(new BitmapImageViewTarget(view) {
            @Override
            protected void setResource(Bitmap resource) {
                // The target sets a RoundedBitmapDrawable built from the decoded bitmap rather
                // than the bitmap itself, which gives folder covers rounded corners; 8f is the
                // corner radius in pixels.
                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                circularBitmapDrawable.setCornerRadius(8f);
                view.setImageDrawable(circularBitmapDrawable);
            }
        });
    }

    @Override
    public void loadGridImage(@NonNull Context context, @NonNull String url, @NonNull ImageView view) {
        // Shows the library's placeholder while loading, with no rounding.
        Glide.with(context).load(url)
                .apply(new RequestOptions().placeholder(com.luck.picture.lib.R.drawable.picture_image_placeholder)).into(view);
    }

    @Override
    public void loadImage(@NonNull Context context, @NonNull String url, @NonNull ImageView view) {
        // Uses no placeholder or request options, so Glide's defaults apply.
        Glide.with(context).load(url).into(view);
    }

    @Override
    public void loadImage(@NonNull Context context, @NonNull String url,
                          @NonNull ImageView imageView, SubsamplingScaleImageView longImageView,
                          OnImageCompleteCallback callback) {
        // Loaded as a Bitmap so that its width and height are known before choosing which of the
        // two views shows it.
        Glide.with(context).asBitmap()
                .load(url)
                .into(new ImageViewTarget<Bitmap>(imageView) {
                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
                        // Calls the parent first so ImageViewTarget can apply the placeholder
                        // before the callback shows the loading indicator.
                        super.onLoadStarted(placeholder);
                        if (callback != null) {
                            callback.onShowLoading();
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        if (callback != null) {
                            callback.onHideLoading();
                        }
                    }

                    @Override
                    protected void setResource(@Nullable Bitmap resource) {
                        // Loading is hidden on every call, even for a null resource, before the
                        // views are switched.
                        if (callback != null) {
                            callback.onHideLoading();
                        }
                        if (resource != null) {
                            // MediaUtils.isLongImg decides from the bitmap's width and height;
                            // exactly one of the two views is left visible.
                            boolean eqLongImage = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                            longImageView.setVisibility(eqLongImage ? View.VISIBLE : View.GONE);
                            imageView.setVisibility(eqLongImage ? View.GONE : View.VISIBLE);
                            // 加载长图
                            if (eqLongImage) {
                                longImageView.setQuickScaleEnabled(true);
                                longImageView.setZoomEnabled(true);
                                longImageView.setPanEnabled(true);
                                // Double tap zooms in 100 ms around the centre, and the smallest
                                // scale is the one that fills the view by center crop.
                                longImageView.setDoubleTapZoomDuration(100);
                                longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                                longImageView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
                                // The bitmap is passed together with an explicit ImageViewState of
                                // scale 0, centre (0, 0) and orientation 0.
                                longImageView.setImage(ImageSource.bitmap(resource),
                                        new ImageViewState(0, new PointF(0, 0), 0));
                            } else {
                                // 普通图片
                                imageView.setImageBitmap(resource);
                            }
                        }
                    }
                });
    }
}
