package com.aldatro.video.model;

/**
 * The categories of the face-magic screen; same shape as the photo movie categories.
 */
public class MagicCategoryBean extends PhotoMovieCategoryBean {
}
