/*
 * Draws one layer asset as a bar on the sub-track timeline with a small preview image. bindModel
 * places the bar from the layer's showing time and its asset's duration. It then loads the asset
 * image with Glide into the ImageView that getCenterView created.
 */
package com.aldatro.video.ui.edit.view.subtrack;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.utils.ScreenUtils;

import app.editor2.EffectThumbResolver;
import app.editor2.EditorItemType;

import display.DensityUtils;

public class LayerSubToolItemView<T extends LayerAssetComposition> extends SubToolItemView<LayerAssetComposition> {


    private ImageView imageView;

    public LayerSubToolItemView(Context context, LayerAssetComposition item) {
        super(context, item);
    }

    /**
     * Without a model or an asset nothing changes; otherwise each call starts a fresh Glide load.
     */
    @Override
    public void bindModel() {
        if (model != null) {
            if (model.asset != null) {
                //长度为图片asset的长度
                spanStart = model.getShowingTimeL();
                // spanEnd keeps the full asset duration even when spanStart is negative; only the
                // drawn width is trimmed.
                spanEnd = spanStart + model.asset.range.getDurationL();
                setLeftSpaceWidth(ScreenUtils.scaleToInt(spanStart, getContext()));
                // A negative spanStart is added to the duration so the part before zero is dropped. For
                // example, spanStart = -1 s with a 3 s asset gives a width for 2 s.
                setCenterWidth(ScreenUtils.scaleToInt(model.asset.range.getDurationL() + (spanStart > 0 ? 0 : spanStart), getContext()));
                // The load is asynchronous; the result goes to whichever imageView exists when it
                // arrives, and it is dropped if getCenterView has not run yet.
                Glide.with(getContext()).asBitmap().load(model.asset.getRealPath()).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (imageView != null) {
                            imageView.setImageBitmap(resource);
                        }
                    }
                });
            }
        }
    }

    @Override
    public View getCenterView() {
        LinearLayout centerView = new LinearLayout(getContext());
        centerView.setBackgroundResource( EffectThumbResolver. Companion.getUnselectedThumbRes(EditorItemType.STICK));
        int pad = DensityUtils.dpToPx(getContext(), 10);
        centerView.setPadding(pad, 0, 0, 0);

        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(getContext(), 28), LinearLayout.LayoutParams.MATCH_PARENT);
        // The image is 28 dp wide, and its top and bottom margins are a fifth of the 10 dp
        // padding; for example, a 20 px pad gives 4 px margins.
        imgParams.topMargin = imgParams.bottomMargin = pad / 5;
        centerView.addView(imageView, imgParams);
        return centerView;
    }
}
