package com.aldatro.video.ui.template.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an int that holds the shape drawn by the doodle shape tool.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface ImageShapeType {
}
