package easing;

/**
 * Easing curves of the text animations. Every curve takes a progress t, clamped to 0..1, and
 * returns the eased progress (0 at 0 and 1 at 1). Reached as Interpolators.Companion or
 * Interpolators.holder, which are the same object.
 */
public final class Interpolators {
    public static final Companion Companion = new Companion();
    public static final Companion holder = Companion;

    private Interpolators() {
    }

    public static final class Companion {
        private Companion() {
        }

        private static float clamp(float t) {
            return Math.max(0f, Math.min(1f, t));
        }

        /** Quadratic ease-in: t². */
        public float easeIn(float t) {
            t = clamp(t);
            return t * t;
        }

        /** Quadratic ease-out: 1 - (1 - t)². */
        public float easeOut(float t) {
            t = clamp(t);
            return 1f - (1f - t) * (1f - t);
        }

        /** Quadratic ease-in for the first half, ease-out for the second. */
        public float easeInOut(float t) {
            t = clamp(t);
            return t < 0.5f ? 2f * t * t : 1f - 2f * (1f - t) * (1f - t);
        }

        /** Quartic ease-out: 1 - (1 - t)⁴. */
        public float easeOutQuart(float t) {
            t = clamp(t);
            float u = 1f - t;
            return 1f - u * u * u * u;
        }

        /** Ease-out that overshoots 1 by about 10% before settling. */
        public float easeOutBack(float t) {
            t = clamp(t);
            float c1 = 1.70158f;
            float c3 = c1 + 1f;
            float u = t - 1f;
            return 1f + c3 * u * u * u + c1 * u * u;
        }

        /**
         * CSS-style cubic bezier through (0,0), (x1,y1), (x2,y2), (1,1) with controlPoints
         * {x1, y1, x2, y2}: finds the curve parameter whose x is t, and returns the y there.
         */
        public float bezier(float t, float[] controlPoints) {
            t = clamp(t);
            float x1 = controlPoints[0];
            float y1 = controlPoints[1];
            float x2 = controlPoints[2];
            float y2 = controlPoints[3];
            // x(s) is monotonic for x1, x2 in 0..1, so bisection finds s.
            float low = 0f;
            float high = 1f;
            float s = t;
            for (int i = 0; i < 30; i++) {
                s = (low + high) / 2f;
                float x = cubic(s, x1, x2);
                if (Math.abs(x - t) < 1e-5f) {
                    break;
                }
                if (x < t) {
                    low = s;
                } else {
                    high = s;
                }
            }
            return cubic(s, y1, y2);
        }

        private static float cubic(float s, float p1, float p2) {
            float u = 1f - s;
            return 3f * u * u * s * p1 + 3f * u * s * s * p2 + s * s * s;
        }
    }
}
