package com.aldatro.video.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import androidx.annotation.StringDef;

/**
 * The names of the video adjust parameters.
 */
@Retention(RetentionPolicy.SOURCE)
@StringDef({"brightness", "contrast", "exposure", "gamma", "blur", "fade", "particle", "saturation",
        "shappen", "vignetting", "beauty", "vibrance", "luminance"})
public @interface ParamsType {
}
