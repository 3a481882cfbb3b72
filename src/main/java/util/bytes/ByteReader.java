/*
 * Supplies bytes one per call from some source.
 */
package util.bytes;

public interface ByteReader {
    byte readByte();
}
