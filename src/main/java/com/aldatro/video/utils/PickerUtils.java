package com.aldatro.video.utils;

import android.app.Activity;

import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

/**
 * Picker for replacing a clip: one image or a video at least as long as the clip.
 */
public class PickerUtils {

    public static void openReplacePicker(Activity activity, long durationUs, OnResultCallbackListener<LocalMedia> listener) {
        ScreenUtils.openAllPickerWithLimitPermission(activity, durationUs, listener);
    }
}
