package com.aldatro.video.ui.template.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an int that holds a draft's composition type (the type a draft is saved and filtered
 * under, e.g. 2 for a puzzle).
 */
@Retention(RetentionPolicy.SOURCE)
public @interface CompositionType {
}
