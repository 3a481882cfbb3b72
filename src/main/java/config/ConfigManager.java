package config;

import android.util.Size;

import com.aldatro.video.model.PuzzleImgModel;
import com.aldatro.video.ui.template.model.Point;

import java.util.List;

/**
 * The picture collage being edited: its layout model (the puzzle config, set when the collage is
 * put on the timeline, with the preview size its fractions refer to) and the shape the user has
 * tapped. A tap inside a shape selects it; a new asset selection or a tap elsewhere clears it.
 */
public class ConfigManager {
    private static ConfigManager instance;

    private PuzzleImgModel puzzleConfig;
    private Size previewSize;
    private PuzzleImgModel.ShapeMode shapeMode;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /** A new collage (or null when an editor starts) drops the selected shape. */
    public void setPuzzleConfig(PuzzleImgModel config, Size previewSize) {
        if (config != puzzleConfig) {
            shapeMode = null;
        }
        this.puzzleConfig = config;
        this.previewSize = previewSize;
    }

    public PuzzleImgModel getPuzzleConfig() {
        return puzzleConfig;
    }

    public PuzzleImgModel getPuzzleModel() {
        return puzzleConfig;
    }

    public PuzzleImgModel getConfig() {
        return puzzleConfig;
    }

    public PuzzleImgModel.ShapeMode getShapeMode() {
        return shapeMode;
    }

    public PuzzleImgModel.ShapeMode getSelectedShape() {
        return shapeMode;
    }

    public PuzzleImgModel.ShapeMode getSelectedShapeMode() {
        return shapeMode;
    }

    public void setShapeMode(PuzzleImgModel.ShapeMode shapeMode) {
        this.shapeMode = shapeMode;
    }

    public void setCurrentAsset(PuzzleImgModel.ShapeMode shapeMode) {
        this.shapeMode = shapeMode;
    }

    /**
     * Whether the point (in preview pixels) lies inside a shape of the collage; the topmost shape
     * hit becomes the selected one.
     */
    public boolean isInShape(Point point) {
        if (puzzleConfig == null || previewSize == null || point == null) {
            return false;
        }
        List<PuzzleImgModel.ShapeMode> shapes = puzzleConfig.getShapeModes();
        for (int i = shapes.size() - 1; i >= 0; i--) {
            PuzzleImgModel.ShapeMode shape = shapes.get(i);
            if (shape.getPath() != null && contains(shape.getPath().getPoints(), point)) {
                shapeMode = shape;
                return true;
            }
        }
        return false;
    }

    // Even-odd ray casting over the outline, with its fractions scaled to the preview size.
    private boolean contains(List<Point> outline, Point point) {
        float width = previewSize.getWidth();
        float height = previewSize.getHeight();
        boolean inside = false;
        for (int i = 0, j = outline.size() - 1; i < outline.size(); j = i++) {
            float xi = outline.get(i).x * width, yi = outline.get(i).y * height;
            float xj = outline.get(j).x * width, yj = outline.get(j).y * height;
            if ((yi > point.y) != (yj > point.y)
                    && point.x < (xj - xi) * (point.y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }
}
