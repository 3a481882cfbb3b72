package app.outanimation;

import app.transition.LayoutProvider.TextLayout;

/**
 * Out animations play an in animation backwards: the layout they hand on keeps everything but
 * the time, which counts down from the duration (layout.height) to 0.
 */
final class Reversed {
    private Reversed() {
    }

    static TextLayout of(TextLayout layout) {
        TextLayout reversed = new TextLayout(layout.lines, layout.size, layout.height - layout.width, layout.height);
        reversed.startTime = layout.startTime;
        reversed.endTime = layout.endTime;
        reversed.maxWidth = layout.maxWidth;
        reversed.maxHeight = layout.maxHeight;
        reversed.progress = layout.progress;
        reversed.spacing = layout.spacing;
        reversed.gravity = layout.gravity;
        reversed.rows = layout.rows;
        reversed.columns = layout.columns;
        reversed.fontName = layout.fontName;
        reversed.lineCount = layout.lineCount;
        reversed.frames = layout.frames;
        return reversed;
    }
}
