/*
 * Declares an empty final class with no fields or methods of its own.
 */
package com.aldatro.video.widget;

public final class EmptyWidgetHolderTwo {
}
