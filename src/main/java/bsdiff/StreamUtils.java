package bsdiff;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Android / Java Stream Utilities.
 */
public class StreamUtils {
	/**
	 * read everything from a stream
	 * 
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] readAllBytes(InputStream is) throws IOException {
		// Reads until end of stream and does not close the stream.
		ByteArrayOutputStream outputSteam = new ByteArrayOutputStream();
		byte[] block = new byte[8192]; // 8K at a time
		int len;
		while ((len = is.read(block, 0, 8192)) != -1) {
			outputSteam.write(block, 0, len);
		}
		block = outputSteam.toByteArray();
		return block;
	}

	/**
	 * Reads length bytes from in into dst starting at offset.
	 *
	 * @return true if length bytes are read, false on eof
	 */
	public static final boolean readFully(InputStream in, byte[] dst, int offset, int length)
			throws IOException {
		int totalRead = 0;
		// read may return fewer bytes than asked for, so it loops. A zero length returns true at
		// once.
		while (totalRead < length) {
			int bytesRead = in.read(dst, offset + totalRead, length - totalRead);
			if (bytesRead < 0) {
				return false;
			}
			totalRead += bytesRead;
		}
		return true;
	}
}
