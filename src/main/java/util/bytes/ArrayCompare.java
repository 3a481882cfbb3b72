/*
 * Compares arrays by length first, then element by element, returning at the first difference. The
 * element rule varies by method: Comparable order, signed ints, or unsigned bytes, shorts and
 * ints.
 */
package util.bytes;

public final class ArrayCompare {
    /**
     * Not lexicographic: a shorter array is always smaller, so {9} sorts before {1, 2}. For equal
     * lengths it returns the first non-zero compareTo result unchanged, which may be any int, not
     * just -1 or 1. A null element throws NullPointerException.
     */
    public static <T extends Comparable<T>> int compareObjectArrays(T[] left, T[] right) {
        int leftLength = left.length;
        int rightLength = right.length;
        if (leftLength < rightLength) {
            return -1;
        }
        if (leftLength > rightLength) {
            return 1;
        }
        for (int i = 0; i < leftLength; i++) {
            int cmp = left[i].compareTo(right[i]);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    public static int compareIntArrays(int[] left, int[] right) {
        int leftLength = left.length;
        int rightLength = right.length;
        if (leftLength < rightLength) {
            return -1;
        }
        if (leftLength > rightLength) {
            return 1;
        }
        for (int i = 0; i < leftLength; i++) {
            int cmp = compareInts(left[i], right[i]);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    public static int compareByteArrays(byte[] left, byte[] right) {
        int leftLength = left.length;
        int rightLength = right.length;
        if (leftLength < rightLength) {
            return -1;
        }
        if (leftLength > rightLength) {
            return 1;
        }
        for (int i = 0; i < leftLength; i++) {
            int cmp = compareUnsignedBytes(left[i], right[i]);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    public static int compareUnsignedIntArrays(int[] left, int[] right) {
        int leftLength = left.length;
        int rightLength = right.length;
        if (leftLength < rightLength) {
            return -1;
        }
        if (leftLength > rightLength) {
            return 1;
        }
        for (int i = 0; i < leftLength; i++) {
            int cmp = compareUnsignedInts(left[i], right[i]);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    /**
     * Treats shorts as unsigned, unlike compareIntArrays, which keeps ints signed.
     */
    public static int compareShortArrays(short[] left, short[] right) {
        int leftLength = left.length;
        int rightLength = right.length;
        if (leftLength < rightLength) {
            return -1;
        }
        if (leftLength > rightLength) {
            return 1;
        }
        for (int i = 0; i < leftLength; i++) {
            int cmp = compareUnsignedShorts(left[i], right[i]);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }

    public static int compareInts(int l, int r) {
        if (l == r) {
            return 0;
        }
        return l < r ? -1 : 1;
    }

    public static int compareUnsignedBytes(byte l, byte r) {
        if (l == r) {
            return 0;
        }
        // Masking with 255 reads the byte as unsigned: (byte) -1 becomes 255, so
        // compareUnsignedBytes(-1, 1) returns 1 where a signed comparison would give -1.
        return (((int) l) & 255) < (((int) r) & 255) ? -1 : 1;
    }

    public static int compareUnsignedInts(int l, int r) {
        if (l == r) {
            return 0;
        }
        // Widening to long before masking keeps the top bit as a value: -1 becomes 4294967295,
        // which is greater than any non-negative int.
        return (((long) l) & 4294967295L) < (((long) r) & 4294967295L) ? -1 : 1;
    }

    public static int compareUnsignedShorts(short l, short r) {
        if (l == r) {
            return 0;
        }
        // Masking with 65535 maps (short) -1 to 65535, the largest unsigned short.
        return (((int) l) & 65535) < (((int) r) & 65535) ? -1 : 1;
    }
}
