package puzzle;

import com.aldatro.video.ui.template.model.Puzzle;
import com.aldatro.video.ui.template.model.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The collage layouts offered for puzzle videos. A layout is a 9x9 grid [row][column] of cells
 * given as fractions of the canvas; unused entries have no area.
 */
public final class PuzzleLayouts {
    public static final int GRID = 9;
    private static final PuzzleLayouts INSTANCE = new PuzzleLayouts();

    private PuzzleLayouts() {
    }

    public static PuzzleLayouts getInstance() {
        return INSTANCE;
    }

    private static Rect[][] empty() {
        Rect[][] rects = new Rect[GRID][GRID];
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                rects[i][j] = new Rect(0, 0, 0, 0);
            }
        }
        return rects;
    }

    /** Rows x columns of equal cells (each at most 9). */
    public Rect[][] getLayout(int rows, int columns) {
        rows = Math.max(1, Math.min(GRID, rows));
        columns = Math.max(1, Math.min(GRID, columns));
        Rect[][] rects = empty();
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                rects[i][j] = new Rect((float) j / columns, (float) i / rows, 1f / columns, 1f / rows);
            }
        }
        return rects;
    }

    /** The preset layouts: even grids, then one large cell beside or above smaller ones. */
    public List<Rect[][]> getTemplates() {
        List<Rect[][]> templates = new ArrayList<>();
        int[][] grids = {{1, 2}, {2, 1}, {1, 3}, {3, 1}, {2, 2}, {2, 3}, {3, 2}, {3, 3}};
        for (int[] grid : grids) {
            templates.add(getLayout(grid[0], grid[1]));
        }
        // large left, two stacked on the right
        Rect[][] rects = empty();
        rects[0][0] = new Rect(0, 0, 0.5f, 1);
        rects[0][1] = new Rect(0.5f, 0, 0.5f, 0.5f);
        rects[1][1] = new Rect(0.5f, 0.5f, 0.5f, 0.5f);
        templates.add(rects);
        // large top, two side by side below
        rects = empty();
        rects[0][0] = new Rect(0, 0, 1, 0.5f);
        rects[1][0] = new Rect(0, 0.5f, 0.5f, 0.5f);
        rects[1][1] = new Rect(0.5f, 0.5f, 0.5f, 0.5f);
        templates.add(rects);
        // large left, three stacked on the right
        rects = empty();
        rects[0][0] = new Rect(0, 0, 2f / 3, 1);
        rects[0][1] = new Rect(2f / 3, 0, 1f / 3, 1f / 3);
        rects[1][1] = new Rect(2f / 3, 1f / 3, 1f / 3, 1f / 3);
        rects[2][1] = new Rect(2f / 3, 2f / 3, 1f / 3, 1f / 3);
        templates.add(rects);
        // large top, three side by side below
        rects = empty();
        rects[0][0] = new Rect(0, 0, 1, 2f / 3);
        rects[1][0] = new Rect(0, 2f / 3, 1f / 3, 1f / 3);
        rects[1][1] = new Rect(1f / 3, 2f / 3, 1f / 3, 1f / 3);
        rects[1][2] = new Rect(2f / 3, 2f / 3, 1f / 3, 1f / 3);
        templates.add(rects);
        return templates;
    }

    /** The single full cell as a puzzle grid, shown until a composition's own grid is set. */
    public Puzzle.PuzzleRect[][] getRects() {
        Rect[][] layout = getLayout(1, 1);
        Puzzle.PuzzleRect[][] rects = new Puzzle.PuzzleRect[GRID][GRID];
        for (int i = 0; i < GRID; i++) {
            for (int j = 0; j < GRID; j++) {
                Rect r = layout[i][j];
                rects[i][j] = new Puzzle.PuzzleRect(r.x, r.y, r.width, r.height);
            }
        }
        return rects;
    }
}
