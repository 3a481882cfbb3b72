package com.aldatro.video.ui.edit.puzzle;

import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Size;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.Puzzle;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import media.MediaFileUtils;
import puzzle.PuzzleLayouts;
import util.KeyboardUtils;

/**
 * The collage logic of the puzzle editors.
 * <p>
 * A collage composition holds a Puzzle: a 9x9 grid [row][column] of cells given as fractions of
 * the canvas (unused entries have no area). The media of a cell are layers built for the main
 * picture (buildForMain) whose index is the cell's place in the grid, row * 9 + column; the layers
 * of one cell play one after another in showingTime order. The main track holds one blank clip
 * that lasts as long as the collage plays: the longest cell when the cells play together
 * (PlayerMode.normal), all cells one after another in grid order (PlayerMode.order).
 * <p>
 * A layer is placed on its cell: its box is the cell, its centre the cell's centre, and its source
 * is cropped to the cell's shape so that it fills the cell. Moving and zooming move and shrink
 * that crop inside the source, so the picture always covers the cell.
 * <p>
 * The video puzzle editor registers its composition with initComposition; the lookups by cell
 * (findLayerComposition, isFixed) and by layer alone (getPuzzleRect) read it until release.
 */
public class PuzzleUtils {
    private static final int GRID = PuzzleLayouts.GRID;
    /** Seconds the blank main clip lasts while no cell has media, and an image lasts in a cell. */
    private static final double DEFAULT_DURATION = 3.0;
    /** The smallest cell side, as a fraction of the canvas, that dragging a cell edge leaves. */
    private static final float MIN_CELL = 0.1f;
    /** The smallest crop zooming in leaves, as a part of the largest crop of the cell's shape. */
    private static final float MIN_ZOOM = 0.1f;
    private static final float EPSILON = 0.001f;

    private static TemplateMediaAssetsComposition current;

    /**
     * A new collage draft in a new editor folder, with the given layout (fractions of the canvas)
     * as its grid and no media yet.
     */
    public static TemplateMediaAssetsComposition createComposition(JFTBaseActivity activity, Rect[][] rects) {
        TemplateMediaAssetsComposition composition = new TemplateMediaAssetsComposition(MediaFileUtils.ensureTempDir(""));
        PuzzleRectGrid grid = new PuzzleRectGrid();
        if (rects != null) {
            for (int i = 0; i < rects.length && i < GRID; i++) {
                for (int j = 0; rects[i] != null && j < rects[i].length && j < GRID; j++) {
                    Rect r = rects[i][j];
                    if (r != null) {
                        grid.cells[i][j] = new Puzzle.PuzzleRect(r.x, r.y, r.width, r.height);
                    }
                }
            }
        }
        Puzzle puzzle = new Puzzle();
        puzzle.setTempViewRect(grid.cells);
        composition.setPuzzle(puzzle);
        return composition;
    }

    /**
     * Makes the composition the collage being edited: a missing puzzle becomes the single full
     * cell, the grid is completed to 9x9, an empty main track gets the blank clip, and the cells'
     * times are laid out.
     */
    public static void initComposition(TemplateMediaAssetsComposition composition) {
        current = composition;
        if (composition == null) {
            return;
        }
        Puzzle puzzle = composition.getPuzzle();
        if (puzzle == null) {
            puzzle = new Puzzle();
            puzzle.setTempViewRect(PuzzleLayouts.getInstance().getRects());
            composition.setPuzzle(puzzle);
        } else {
            PuzzleRectGrid grid = new PuzzleRectGrid();
            Puzzle.PuzzleRect[][] cells = puzzle.getTempViewRect();
            for (int i = 0; i < cells.length && i < GRID; i++) {
                for (int j = 0; cells[i] != null && j < cells[i].length && j < GRID; j++) {
                    if (cells[i][j] != null) {
                        grid.cells[i][j] = cells[i][j];
                    }
                }
            }
            puzzle.setTempViewRect(grid.cells);
        }
        if (composition.getAssets().isEmpty()) {
            String blank = KeyboardUtils.getBlankImagePath(JFTBaseApplication.instance);
            composition.getAssets().add(new MediaAsset(blank, new TimeRange(0, DEFAULT_DURATION), composition.editorDirectory));
        }
        updatePuzzle(composition);
    }

    /** Forgets the collage registered by initComposition. */
    public static void release() {
        current = null;
    }

    /**
     * Lays out the times of every cell's layers (see the class comment) and fits the blank main
     * clip to the collage's length. True when anything moved, so the timeline must be rebuilt.
     * Does nothing without a puzzle.
     */
    public static boolean updatePuzzle(TemplateMediaAssetsComposition composition) {
        if (composition == null || composition.getPuzzle() == null) {
            return false;
        }
        boolean order = composition.getPuzzle().getPlayOrder() == MediaAssetsComposition.PlayerMode.order;
        boolean changed = false;
        double start = 0;
        double total = 0;
        for (List<LayerAssetComposition> cell : cellLayers(composition).values()) {
            double time = order ? start : 0;
            for (LayerAssetComposition layer : cell) {
                if (Math.abs(layer.showingTime - time) > 1E-6) {
                    layer.showingTime = time;
                    changed = true;
                }
                time += duration(layer);
            }
            double cellDuration = time - (order ? start : 0);
            start += cellDuration;
            total = order ? start : Math.max(total, cellDuration);
        }
        if (total <= 0) {
            total = DEFAULT_DURATION;
        }
        if (!composition.getAssets().isEmpty()) {
            MediaAsset main = composition.getAssets().get(0);
            double rangeDuration = total * main.getSpeed();
            if (Math.abs(main.range.duration - rangeDuration) > 1E-6) {
                main.range.duration = rangeDuration;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Sets the play order (a MediaAssetsComposition.PlayerMode) and lays the times out again.
     * True when the order was another one.
     */
    public static boolean isModeChanged(TemplateMediaAssetsComposition composition, @MediaAssetsComposition.PlayerMode int mode) {
        if (composition == null || composition.getPuzzle() == null || composition.getPuzzle().getPlayOrder() == mode) {
            return false;
        }
        composition.getPuzzle().setPlayOrder(mode);
        updatePuzzle(composition);
        return true;
    }

    /**
     * After the in point (trimOut false) or the out point (trimOut true) of the layer's asset
     * changed: the layers that follow it in its cell, and in play order the later cells, move to
     * the new length.
     */
    public static void applyTrim(TemplateMediaAssetsComposition composition, LayerAssetComposition layer, boolean trimOut) {
        if (composition == null || layer == null) {
            return;
        }
        if (composition.getPuzzle() == null) {
            updateLayers(findLayers(composition, layer));
        } else {
            updatePuzzle(composition);
        }
    }

    /**
     * Fits every cell's layers to their cells again, after the canvas ratio changed the cells'
     * shapes.
     */
    public static void refreshPuzzle(TemplateMediaAssetsComposition composition) {
        if (composition == null || composition.getPuzzle() == null) {
            return;
        }
        for (Map.Entry<Integer, List<LayerAssetComposition>> cell : cellLayers(composition).entrySet()) {
            Puzzle.PuzzleRect rect = cellRect(composition.getPuzzle(), cell.getKey());
            if (rect == null) {
                continue;
            }
            for (LayerAssetComposition layer : cell.getValue()) {
                fitToCell(composition, layer, rect);
            }
        }
    }

    /**
     * The layers that are edited together with the given one: for a cell layer all layers of its
     * cell, in play order; any other layer alone. Null without a layer.
     */
    public static List<LayerAssetComposition> findLayers(TemplateMediaAssetsComposition composition, LayerAssetComposition layer) {
        if (layer == null) {
            return null;
        }
        if (!layer.buildForMain) {
            List<LayerAssetComposition> single = new ArrayList<>();
            single.add(layer);
            return single;
        }
        return findLayers(composition, layer.index);
    }

    /**
     * The layers of the cell with the given index, in play order; null when the cell has none.
     */
    public static List<LayerAssetComposition> findLayers(TemplateMediaAssetsComposition composition, int index) {
        if (composition == null || index < 0) {
            return null;
        }
        List<LayerAssetComposition> layers = cellLayers(composition).get(index);
        return layers == null || layers.isEmpty() ? null : layers;
    }

    /** The first layer of the cell with the given index, or null. */
    public static LayerAssetComposition findLayer(TemplateMediaAssetsComposition composition, int index) {
        List<LayerAssetComposition> layers = findLayers(composition, index);
        return layers == null ? null : layers.get(0);
    }

    /** The first layer of the collage cell that is rect, or null. */
    public static LayerAssetComposition findLayerComposition(Puzzle.PuzzleRect rect) {
        if (current == null || current.getPuzzle() == null) {
            return null;
        }
        return findLayer(current, cellIndex(current.getPuzzle(), rect));
    }

    /** Whether the collage cell that is rect holds media (such cells show no add button). */
    public static boolean isFixed(Puzzle.PuzzleRect rect) {
        return findLayerComposition(rect) != null;
    }

    /**
     * How many media may be picked for an empty cell: one for each empty cell, as the media after
     * the first fill the other empty cells (see replaceCellMedia).
     */
    public static int getSelectableCount(TemplateMediaAssetsComposition composition) {
        return composition == null || composition.getPuzzle() == null ? 1 : Math.max(1, emptyCells(composition, -1).size());
    }

    /**
     * The cell a layer is placed on: the collage's own cell object when the layer belongs to the
     * registered collage, else the layer's box. Null without a layer.
     */
    public static Puzzle.PuzzleRect getPuzzleRect(LayerAssetComposition layer) {
        if (layer == null) {
            return null;
        }
        if (layer.buildForMain && current != null && current.getPuzzle() != null && current.getLayers().contains(layer)) {
            Puzzle.PuzzleRect rect = cellRect(current.getPuzzle(), layer.index);
            if (rect != null) {
                return rect;
            }
        }
        return layerBox(layer);
    }

    /** The layer's box: its size around its asset's centre. */
    private static Puzzle.PuzzleRect layerBox(LayerAssetComposition layer) {
        Point center = layer.asset == null ? new Point(0.5, 0.5) : layer.asset.metadata.center;
        Point size = layer.size == null ? new Point(1, 1) : layer.size;
        return new Puzzle.PuzzleRect(center.x - size.x / 2, center.y - size.y / 2, size.x, size.y);
    }

    /**
     * Adds the medium as the last layer of the cell rect (the whole canvas for null) and lays the
     * times out again. Without a puzzle the layer gets an index of its own. Null when the medium
     * has no file or rect is no cell of the puzzle.
     */
    public static LayerAssetComposition addMedia(TemplateMediaAssetsComposition composition, LocalMedia media, Puzzle.PuzzleRect rect) {
        if (composition == null || media == null) {
            return null;
        }
        if (rect == null) {
            rect = new Puzzle.PuzzleRect(0, 0, 1, 1);
        }
        int index;
        if (composition.getPuzzle() != null) {
            index = cellIndex(composition.getPuzzle(), rect);
            if (index < 0) {
                return null;
            }
        } else {
            index = 0;
            for (LayerAssetComposition layer : composition.getLayers()) {
                index = Math.max(index, layer.index + 1);
            }
        }
        List<LayerAssetComposition> cell = findLayers(composition, index);
        LayerAssetComposition last = cell == null ? null : cell.get(cell.size() - 1);
        LayerAssetComposition layer = createLayer(composition, media, index, rect);
        if (layer != null) {
            layer.showingTime = last == null ? 0 : last.showingTime + duration(last);
            updatePuzzle(composition);
        }
        return layer;
    }

    /**
     * The picked media fill the cell rect, in place of what it held, and then the other empty
     * cells in grid order, one medium each.
     */
    public static void replaceCellMedia(TemplateMediaAssetsComposition composition, List<LocalMedia> medias, Puzzle.PuzzleRect rect) {
        if (composition == null || composition.getPuzzle() == null || medias == null || medias.isEmpty()) {
            return;
        }
        int index = cellIndex(composition.getPuzzle(), rect);
        if (index < 0) {
            return;
        }
        List<LayerAssetComposition> old = findLayers(composition, index);
        if (old != null) {
            composition.getLayers().removeAll(old);
        }
        List<Integer> cells = emptyCells(composition, index);
        cells.add(0, index);
        for (int i = 0, next = 0; i < medias.size() && next < cells.size(); i++) {
            int cell = cells.get(next);
            if (createLayer(composition, medias.get(i), cell, cellRect(composition.getPuzzle(), cell)) != null) {
                next++;
            }
        }
        updatePuzzle(composition);
    }

    /**
     * Swaps the media of two cells, each fitted to its new cell. True when anything moved.
     */
    public static boolean swapCells(TemplateMediaAssetsComposition composition, PuzzleView.PuzzleCell first, PuzzleView.PuzzleCell second) {
        if (composition == null || composition.getPuzzle() == null || first == null || second == null) {
            return false;
        }
        int a = cellIndex(composition.getPuzzle(), first.rect);
        int b = cellIndex(composition.getPuzzle(), second.rect);
        if (a < 0 || b < 0 || a == b) {
            return false;
        }
        List<LayerAssetComposition> inA = findLayers(composition, a);
        List<LayerAssetComposition> inB = findLayers(composition, b);
        if (inA == null && inB == null) {
            return false;
        }
        if (inA != null) {
            for (LayerAssetComposition layer : inA) {
                layer.index = b;
                fitToCell(composition, layer, cellRect(composition.getPuzzle(), b));
            }
        }
        if (inB != null) {
            for (LayerAssetComposition layer : inB) {
                layer.index = a;
                fitToCell(composition, layer, cellRect(composition.getPuzzle(), a));
            }
        }
        updatePuzzle(composition);
        return true;
    }

    /**
     * Closes the gaps between the given layers of one cell: each starts where the one before it
     * ends, from the earliest start.
     */
    public static void updateLayers(List<LayerAssetComposition> layers) {
        if (layers == null || layers.isEmpty()) {
            return;
        }
        List<LayerAssetComposition> sorted = new ArrayList<>(layers);
        sorted.sort(Comparator.comparingDouble(layer -> layer.showingTime));
        double time = sorted.get(0).showingTime;
        for (LayerAssetComposition layer : sorted) {
            layer.showingTime = time;
            time += duration(layer);
        }
    }

    /**
     * Drags edges of the layer's cell by the pixel changes of the adjust frame: left holds the
     * width change, top the height change, right and bottom the shift of x and y, on the preview
     * canvas. Cells sharing a moved edge follow it; no cell gets narrower than MIN_CELL. Changes
     * the cell once per cell (for its first layer) and fits every layer of the changed cells.
     */
    public static void updateLayerRect(TemplateMediaAssetsComposition composition, LayerAssetComposition layer, RectF change) {
        if (composition == null || layer == null || change == null || composition.getPuzzle() == null) {
            return;
        }
        Size canvas = composition.getVideoPreviewSize();
        Puzzle.PuzzleRect cell = cellRect(composition.getPuzzle(), layer.index);
        if (canvas == null || canvas.getWidth() <= 0 || canvas.getHeight() <= 0 || cell == null) {
            return;
        }
        if (findLayer(composition, layer.index) == layer) {
            float dx = change.right / canvas.getWidth();
            float dy = change.bottom / canvas.getHeight();
            float dw = change.left / canvas.getWidth();
            float dh = change.top / canvas.getHeight();
            Puzzle.PuzzleRect[][] grid = composition.getPuzzle().getTempViewRect();
            if (dx != 0) {
                moveEdge(grid, cell, true, cell.x(), cell.x() + dx);
            }
            if (dx + dw != 0) {
                moveEdge(grid, cell, true, cell.x() + cell.width(), cell.x() + cell.width() + dx + dw);
            }
            cell = cellRect(composition.getPuzzle(), layer.index);
            if (dy != 0) {
                moveEdge(grid, cell, false, cell.y(), cell.y() + dy);
            }
            if (dy + dh != 0) {
                moveEdge(grid, cell, false, cell.y() + cell.height(), cell.y() + cell.height() + dy + dh);
            }
            refreshChangedCells(composition);
        } else {
            fitToCell(composition, layer, cell);
        }
    }

    /**
     * Moves the picture in its cell by dx and dy (fractions of the canvas): the crop moves the
     * other way inside the source, as far as the source reaches.
     */
    public static void applyLayerOffset(TemplateMediaAssetsComposition composition, LayerAssetComposition layer, float dx, float dy) {
        if (layer == null || layer.asset == null || layer.size == null || layer.size.x <= 0 || layer.size.y <= 0) {
            return;
        }
        MediaAsset.Metadata metadata = layer.asset.metadata;
        Rect crop = cropOf(composition, layer);
        if (metadata.flipX) {
            dx = -dx;
        }
        if (metadata.flipY) {
            dy = -dy;
        }
        crop.x = clamp(crop.x - dx / layer.size.x * crop.width, 0, 1 - crop.width);
        crop.y = clamp(crop.y - dy / layer.size.y * crop.height, 0, 1 - crop.height);
        metadata.croppedRect = crop;
    }

    /**
     * Zooms the picture in its cell by scale (the crop shrinks around its centre, down to MIN_ZOOM
     * of the largest crop and up to it) and turns it by degrees.
     */
    public static void applyLayerTransform(TemplateMediaAssetsComposition composition, LayerAssetComposition layer, float scale, float degrees) {
        if (layer == null || layer.asset == null || scale <= 0) {
            return;
        }
        MediaAsset.Metadata metadata = layer.asset.metadata;
        Rect crop = cropOf(composition, layer);
        Rect largest = coverCrop(layer.asset, cellAspect(composition, getPuzzleRect(layer)));
        float zoom = clamp(crop.width / scale / largest.width, MIN_ZOOM, 1);
        Point center = crop.center();
        crop.width = largest.width * zoom;
        crop.height = largest.height * zoom;
        crop.x = clamp(center.x - crop.width / 2, 0, 1 - crop.width);
        crop.y = clamp(center.y - crop.height / 2, 0, 1 - crop.height);
        metadata.croppedRect = crop;
        metadata.rotation += (float) Math.toRadians(degrees);
    }

    // ---- cells ----

    /** The layers built for the cells, by cell index, each cell's in play order. */
    private static Map<Integer, List<LayerAssetComposition>> cellLayers(TemplateMediaAssetsComposition composition) {
        Map<Integer, List<LayerAssetComposition>> cells = new TreeMap<>();
        for (LayerAssetComposition layer : composition.getLayers()) {
            if (layer.buildForMain && layer.index >= 0) {
                cells.computeIfAbsent(layer.index, key -> new ArrayList<>()).add(layer);
            }
        }
        for (List<LayerAssetComposition> cell : cells.values()) {
            cell.sort(Comparator.comparingDouble(layer -> layer.showingTime));
        }
        return cells;
    }

    /** The index of the cell that is rect (or, failing that, equals it), or -1. */
    private static int cellIndex(Puzzle puzzle, Puzzle.PuzzleRect rect) {
        if (rect == null) {
            return -1;
        }
        Puzzle.PuzzleRect[][] grid = puzzle.getTempViewRect();
        int equal = -1;
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; grid[i] != null && j < grid[i].length; j++) {
                Puzzle.PuzzleRect cell = grid[i][j];
                if (cell == rect) {
                    return i * GRID + j;
                }
                if (equal < 0 && cell != null && cell.width() * cell.height() != 0 && same(cell, rect)) {
                    equal = i * GRID + j;
                }
            }
        }
        return equal;
    }

    /** The cell with the given index, or null when there is none with an area. */
    private static Puzzle.PuzzleRect cellRect(Puzzle puzzle, int index) {
        Puzzle.PuzzleRect[][] grid = puzzle.getTempViewRect();
        int i = index / GRID;
        int j = index % GRID;
        if (index < 0 || i >= grid.length || grid[i] == null || j >= grid[i].length) {
            return null;
        }
        Puzzle.PuzzleRect rect = grid[i][j];
        return rect == null || rect.width() * rect.height() == 0 ? null : rect;
    }

    /** The indices of the cells with an area and no media, but skip, in grid order. */
    private static List<Integer> emptyCells(TemplateMediaAssetsComposition composition, int skip) {
        Map<Integer, List<LayerAssetComposition>> layers = cellLayers(composition);
        List<Integer> cells = new ArrayList<>();
        for (int index = 0; index < GRID * GRID; index++) {
            if (index != skip && !layers.containsKey(index) && cellRect(composition.getPuzzle(), index) != null) {
                cells.add(index);
            }
        }
        return cells;
    }

    /**
     * Moves one edge line of the grid from "from" to "to" (x for vertical edges, else y): the
     * cell's edge and the edges of the cells that meet on that line, joined across it to the cell.
     * The line keeps MIN_CELL from the cells' far edges; edges on the canvas border stay.
     */
    private static void moveEdge(Puzzle.PuzzleRect[][] grid, Puzzle.PuzzleRect cell, boolean vertical, float from, float to) {
        if (from < EPSILON || from > 1 - EPSILON) {
            return;
        }
        // The cells with an edge on the line, as {row, column, 1 when it ends there else 0}.
        List<int[]> onLine = new ArrayList<>();
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; grid[i] != null && j < grid[i].length; j++) {
                Puzzle.PuzzleRect r = grid[i][j];
                if (r == null || r.width() * r.height() == 0) {
                    continue;
                }
                if (Math.abs(start(r, vertical) + size(r, vertical) - from) < EPSILON) {
                    onLine.add(new int[]{i, j, 1});
                } else if (Math.abs(start(r, vertical) - from) < EPSILON) {
                    onLine.add(new int[]{i, j, 0});
                }
            }
        }
        // The part of the line the moving edge covers grows over every cell that overlaps it.
        float spanStart = start(cell, !vertical);
        float spanEnd = spanStart + size(cell, !vertical);
        List<int[]> moving = new ArrayList<>();
        boolean grown = true;
        while (grown) {
            grown = false;
            for (int[] at : onLine) {
                Puzzle.PuzzleRect r = grid[at[0]][at[1]];
                float crossStart = start(r, !vertical);
                float crossEnd = crossStart + size(r, !vertical);
                if (!moving.contains(at) && crossEnd > spanStart + EPSILON && crossStart < spanEnd - EPSILON) {
                    moving.add(at);
                    spanStart = Math.min(spanStart, crossStart);
                    spanEnd = Math.max(spanEnd, crossEnd);
                    grown = true;
                }
            }
        }
        float min = 0;
        float max = 1;
        for (int[] at : moving) {
            Puzzle.PuzzleRect r = grid[at[0]][at[1]];
            if (at[2] == 1) {
                min = Math.max(min, start(r, vertical) + MIN_CELL);
            } else {
                max = Math.min(max, start(r, vertical) + size(r, vertical) - MIN_CELL);
            }
        }
        to = clamp(to, min, max);
        for (int[] at : moving) {
            Puzzle.PuzzleRect r = grid[at[0]][at[1]];
            float edgeStart = at[2] == 1 ? start(r, vertical) : to;
            float edgeEnd = at[2] == 1 ? to : start(r, vertical) + size(r, vertical);
            grid[at[0]][at[1]] = vertical
                    ? new Puzzle.PuzzleRect(edgeStart, r.y(), edgeEnd - edgeStart, r.height())
                    : new Puzzle.PuzzleRect(r.x(), edgeStart, r.width(), edgeEnd - edgeStart);
        }
    }

    private static float start(Puzzle.PuzzleRect rect, boolean horizontalAxis) {
        return horizontalAxis ? rect.x() : rect.y();
    }

    private static float size(Puzzle.PuzzleRect rect, boolean horizontalAxis) {
        return horizontalAxis ? rect.width() : rect.height();
    }

    /** Fits the layers whose box no longer matches their cell. */
    private static void refreshChangedCells(TemplateMediaAssetsComposition composition) {
        for (Map.Entry<Integer, List<LayerAssetComposition>> cell : cellLayers(composition).entrySet()) {
            Puzzle.PuzzleRect rect = cellRect(composition.getPuzzle(), cell.getKey());
            if (rect == null) {
                continue;
            }
            for (LayerAssetComposition layer : cell.getValue()) {
                if (!same(rect, layerBox(layer))) {
                    fitToCell(composition, layer, rect);
                }
            }
        }
    }

    // ---- layers ----

    /**
     * A new cell layer for the medium, fitted to rect and put below the layers that are not built
     * for cells, so stickers and overlays stay on top. Null when the medium has no file.
     */
    private static LayerAssetComposition createLayer(TemplateMediaAssetsComposition composition, LocalMedia media, int index, Puzzle.PuzzleRect rect) {
        String path = media.getLocalPath();
        if (TextUtils.isEmpty(path)) {
            path = media.getRealPath();
        }
        if (TextUtils.isEmpty(path) || rect == null) {
            return null;
        }
        // LocalMedia reports milliseconds; images have none and show for the default time.
        double seconds = media.getDuration() > 0 ? media.getDuration() / 1000.0 : DEFAULT_DURATION;
        MediaAsset asset = new MediaAsset(path, new TimeRange(0, seconds), composition.editorDirectory, MediaAsset.AssetType.Asset);
        if (!TextUtils.isEmpty(media.getRealPath())) {
            asset.setOriginPath(media.getRealPath());
        }
        if (asset.getMediaType() != MediaAsset.MediaType.VIDEO) {
            asset.range.duration = DEFAULT_DURATION;
        }
        LayerAssetComposition layer = new LayerAssetComposition(asset, false);
        layer.buildForMain = true;
        layer.index = index;
        fitToCell(composition, layer, rect);
        List<LayerAssetComposition> layers = composition.getLayers();
        int position = 0;
        while (position < layers.size() && layers.get(position).buildForMain) {
            position++;
        }
        layers.add(position, layer);
        return layer;
    }

    /** Places the layer on the cell, keeping the centre of its crop when it has one. */
    private static void fitToCell(TemplateMediaAssetsComposition composition, LayerAssetComposition layer, Puzzle.PuzzleRect cell) {
        if (cell == null) {
            return;
        }
        layer.size = new Point(cell.width(), cell.height());
        if (layer.asset == null) {
            return;
        }
        MediaAsset.Metadata metadata = layer.asset.metadata;
        metadata.center = new Point(cell.x() + cell.width() / 2, cell.y() + cell.height() / 2);
        metadata.setScale(1f);
        Rect crop = coverCrop(layer.asset, cellAspect(composition, cell));
        if (metadata.croppedRect != null) {
            Point center = metadata.croppedRect.center();
            crop.x = clamp(center.x - crop.width / 2, 0, 1 - crop.width);
            crop.y = clamp(center.y - crop.height / 2, 0, 1 - crop.height);
        }
        metadata.croppedRect = crop;
    }

    /** The layer's crop, a copy; the largest crop of its cell's shape when it has none. */
    private static Rect cropOf(TemplateMediaAssetsComposition composition, LayerAssetComposition layer) {
        Rect crop = new Rect();
        if (layer.asset.metadata.croppedRect != null) {
            layer.asset.metadata.croppedRect.copyProperty(crop);
            return crop;
        }
        return coverCrop(layer.asset, cellAspect(composition, getPuzzleRect(layer)));
    }

    /** The largest centred part of the source (fractions of it) with the given width : height. */
    private static Rect coverCrop(MediaAsset asset, double aspect) {
        Size source = asset.getDimension();
        if (source == null || source.getWidth() <= 0 || source.getHeight() <= 0 || aspect <= 0) {
            return new Rect();
        }
        double sourceAspect = source.getWidth() / (double) source.getHeight();
        float width = 1;
        float height = 1;
        if (sourceAspect > aspect) {
            width = (float) (aspect / sourceAspect);
        } else {
            height = (float) (sourceAspect / aspect);
        }
        return new Rect((1 - width) / 2, (1 - height) / 2, width, height);
    }

    /** Width : height of the cell in canvas pixels. */
    private static double cellAspect(TemplateMediaAssetsComposition composition, Puzzle.PuzzleRect cell) {
        if (cell == null || cell.height() <= 0) {
            return 0;
        }
        double ratio = 0.5625;
        Size canvas = composition == null ? null : composition.getVideoPreviewSize();
        if (canvas != null && canvas.getWidth() > 0 && canvas.getHeight() > 0) {
            ratio = canvas.getWidth() / (double) canvas.getHeight();
        } else if (composition != null && composition.customRatio > 0.0001) {
            ratio = composition.customRatio;
        }
        return cell.width() / cell.height() * ratio;
    }

    /** Seconds the layer lasts on the timeline. */
    private static double duration(LayerAssetComposition layer) {
        return layer.asset == null ? 0 : layer.asset.getCompositedTime();
    }

    private static boolean same(Puzzle.PuzzleRect a, Puzzle.PuzzleRect b) {
        return a != null && b != null && Math.abs(a.x() - b.x()) < EPSILON && Math.abs(a.y() - b.y()) < EPSILON
                && Math.abs(a.width() - b.width()) < EPSILON && Math.abs(a.height() - b.height()) < EPSILON;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /** A 9x9 grid of cells without area, to be filled. */
    private static class PuzzleRectGrid {
        final Puzzle.PuzzleRect[][] cells = new Puzzle.PuzzleRect[GRID][GRID];

        PuzzleRectGrid() {
            for (int i = 0; i < GRID; i++) {
                for (int j = 0; j < GRID; j++) {
                    cells[i][j] = new Puzzle.PuzzleRect(0, 0, 0, 0);
                }
            }
        }
    }
}
