package curve;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The built-in speed curve presets. Index 0 is "no curve" (an empty curve string); the others are
 * curves of the video engine, given as points (position 0..1, speed factor).
 */
public final class CurvePresetLoader {
    private static final String[] TITLES = {"无", "自定义", "蒙太奇", "英雄时刻", "子弹时间", "跳接", "闪进", "闪出"};
    private static final float[][][] POINTS = {
            {},
            {{0f, 1f}, {0.25f, 1f}, {0.5f, 1f}, {0.75f, 1f}, {1f, 1f}},
            {{0f, 0.9f}, {0.3f, 3.2f}, {0.5f, 0.5f}, {0.7f, 3.2f}, {1f, 0.9f}},
            {{0f, 1.6f}, {0.3f, 3.2f}, {0.5f, 0.2f}, {0.7f, 3.2f}, {1f, 1.6f}},
            {{0f, 4f}, {0.4f, 0.4f}, {0.6f, 0.4f}, {1f, 4f}},
            {{0f, 0.5f}, {0.35f, 0.5f}, {0.5f, 8f}, {0.65f, 0.5f}, {1f, 0.5f}},
            {{0f, 1f}, {0.5f, 1f}, {0.75f, 6f}, {1f, 1f}},
            {{0f, 1f}, {0.25f, 6f}, {0.5f, 1f}, {1f, 1f}},
    };

    private CurvePresetLoader() {
    }

    public static List<ItemInfo> loadPresets(Context context) {
        List<ItemInfo> presets = new ArrayList<>();
        for (int i = 0; i < TITLES.length; i++) {
            String curve = format(POINTS[i]);
            presets.add(new ItemInfo(curve, curve, TITLES[i]));
        }
        return presets;
    }

    /**
     * "(x,y)(lx,ly)(rx,ry)" for each point, the left and right control points a third of the way
     * to the neighbours at the point's own speed.
     */
    private static String format(float[][] points) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < points.length; i++) {
            float x = points[i][0];
            float y = points[i][1];
            float left = i > 0 ? (x - points[i - 1][0]) / 3f : 0f;
            float right = i < points.length - 1 ? (points[i + 1][0] - x) / 3f : 0f;
            builder.append(String.format(Locale.US, "(%.4f,%.4f)(%.4f,%.4f)(%.4f,%.4f)", x, y, x - left, y, x + right, y));
        }
        return builder.toString();
    }
}
