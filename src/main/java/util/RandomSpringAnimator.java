package util;

/**
 * The identity colour matrix (4x5, row-major), the starting values of a user colour filter.
 */
public class RandomSpringAnimator {
    public static final float[] values = {
            1, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, 0
    };
}
