/*
 * Empty final utility class with no members.
 */
package com.aldatro.video.widget;

public final class WidgetUtils {
}
