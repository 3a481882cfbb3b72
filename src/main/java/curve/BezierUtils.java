package curve;

/**
 * Speed curve maths. Between two points the engine draws a cubic bezier whose control points lie
 * a third of the way along at the end points' speeds, so x grows linearly with the curve
 * parameter.
 */
public final class BezierUtils {
    private BezierUtils() {
    }

    /**
     * The speed at position x on the segment from start to end; NaN when both share one position.
     */
    public static double solveT(float x, SpeedPoint start, SpeedPoint end) {
        double t = (x - start.controlPoint) / (double) (end.controlPoint - start.controlPoint);
        double u = 1 - t;
        return start.value * (u * u * u + 3 * u * u * t) + end.value * (3 * u * t * t + t * t * t);
    }

    public static float toFloat(double value) {
        return (float) value;
    }
}
