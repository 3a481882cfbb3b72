/*
 * Sets the contract between text layout and rendering. A provider turns a TextLayout (lines of
 * text runs, an output size and timing numbers) into a RenderRequest that carries the lines, a
 * size and an IntMapper from an input texture id to an output texture id. Callers call layout
 * once, then call the request's mapper with a texture for each frame they render. TextRun holds
 * the transform and alpha of each run, and AnimatedLayout adds start and end positions. All the
 * classes are mutable holders with public or package fields and no validation.
 */
package app.transition;

import android.graphics.RectF;
import android.util.Size;

import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import java.util.ArrayList;
import java.util.List;

public interface LayoutProvider {
    RenderRequest layout(TextLayout layout);

    /**
     * The constructor sets only lines, size, width and height, so the other fields stay zero or
     * null until a caller assigns them.
     */
    class TextLayout {
        public List<TextLine> lines;
        public Size size;
        public float width;
        public float height;
        public double startTime = 0;
        public double endTime = 0;
        public int maxWidth;
        public int maxHeight;
        public float progress;
        public int spacing;
        public int gravity;
        public int rows;
        public int columns;
        public String fontName;
        public int lineCount;
        public List<LayoutFrame> frames;

        public TextLayout(List<TextLine> lines, Size size, float width, float height) {
            this.lines = lines;
            this.size = size;
            this.width = width;
            this.height = height;
        }

        /**
         * Returns three frames that share the same text and size object, with progress 0.35, 0.65
         * and 1.0 for indices 0, 1 and 2.
         */
        public static List<LayoutFrame> createFrames(String text, com.aldatro.video.ui.template.model.Size size) {
            List<LayoutFrame> frames = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                LayoutFrame frame = new LayoutFrame(text, size);
                frame.progress = i == 0 ? 0.35f : (i == 1 ? 0.65f : 1.0f);
                frames.add(frame);
            }
            return frames;
        }

        /**
         * Uses float division, so a zero height gives Infinity or NaN and does not throw; width 3
         * and height 2 give 1.5. PagRenderer uses this value as the playback progress when no loop
         * length is set.
         */
        public float aspectRatio() {
            return width / height;
        }

        /**
         * Flattens the runs of every line into a new list, in line order; the run objects
         * themselves go into that list, not copies.
         */
        public List<TextRun> collectRuns() {
            List<TextRun> runs = new ArrayList<>();
            for (TextLine line : lines) {
                runs.addAll(line.runs);
            }
            return runs;
        }

        /**
         * A new frame has full progress 1.0, the color string white and zero offset; its bounds
         * stay null until assigned.
         */
        static public class LayoutFrame {
            public String text;
            public float progress = 1.0f;
            public RectF bounds;
            public String color = "#ffffff";
            public float offset = 0;
            public com.aldatro.video.ui.template.model.Size size;

            public LayoutFrame(String t, com.aldatro.video.ui.template.model.Size s) {
                text = t;
                size = s;
            }
        }
    }


    /**
     * Maps an input texture id to an output texture id; EffectRenderer and PagRenderer supply it
     * as a lambda that renders a frame.
     */
    interface IntMapper {
        int map(int inTexture);
    }

    /**
     * lines and size are package-private and read from outside through the getters. mapper stays
     * null until a provider assigns it. The transform defaults to no change: scale 1, zero
     * translation, rotation 0 and an anchor at the origin.
     */
    class RenderRequest {
        List<TextLine> lines;
        Size size;
        public IntMapper mapper;
        public List<TextLayout.LayoutFrame> frames;
        public float scale = 1.0f;
        public Point translation = new Point(0, 0);
        public float rotation = 0;
        public Point anchor = new Point(0, 0);

        public RenderRequest(List<TextLine> lines, Size size) {
            this.lines = lines;
            this.size = size;
        }

        public Size getSize() {
            return size;
        }

        public List<TextLine> getLines() {
            return lines;
        }

        public IntMapper getMapper() {
            return mapper;
        }

    }

    class TextLine {
        public List<TextRun> runs = new ArrayList<>();

        public List<TextRun> getRuns() {
            return runs;
        }
    }

    /**
     * A new run has scale 1 on both axes, full alpha and an offset at the origin; bounds stay null
     * until setBounds.
     */
    class TextRun {
        public String text;
        public Rect bounds;
        public float xScale = 1.0f;
        public float yScale = 1.0f;
        public float rotation;
        public Point offset = new Point(0, 0);
        public float alpha = 1.0f;
        public VideoTextEntity.StringToken token;

        public TextRun(String s) {
            text = s;
        }

        public float getAlpha() {
            return alpha;
        }

        public Point getOffset() {
            return offset;
        }

        public Rect getBounds() {
            return bounds;
        }

        public float getRotation() {
            return rotation;
        }

        public float getXScale() {
            return xScale;
        }

        public float getYScale() {
            return yScale;
        }

        /**
         * Delegates to String.hashCode, so runs with equal text give equal values; a null text
         * throws NullPointerException.
         */
        public int textHashCode() {
            return text.hashCode();
        }

        public void setBounds(Rect bounds) {
            this.bounds = bounds;
        }

        @Override
        public String toString() {
            return "TextRun{" +
                    "rect=" + bounds +
                    ", xScale=" + xScale +
                    ", yScale=" + yScale +
                    ", rotation=" + rotation +
                    ", offset=" + offset +
                    ", alpha=" + alpha +
                    '}';
        }
    }

    class AnimatedLayout extends TextLayout {
        public float startX;
        public float startY;
        public float endX;
        public float endY;
        public float alpha = 1.0f;
        public boolean reversed = false;

        public AnimatedLayout(List<TextLine> lines, Size size, float startX, float startY) {
            // startX and startY go into the parent's width and height, so aspectRatio on this
            // layout returns startX divided by startY.
            super(lines, size, startX, startY);
        }
    }


}
