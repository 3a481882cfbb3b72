/*
 * Accepts one byte per call, passed as an int.
 */
package util.bytes;

public interface ByteWriter {
    void writeByte(int i);
}
