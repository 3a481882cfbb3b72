package bsdiff;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Android / Java bsdiff patch tool class.
 */
public class BsPatch {

	/**
	 * Applies a patch to the old data and writes the patched data to newFile.
	 * 
	 * @return 1 on success, 2 if patchFile is null, 3 if oldFile is null,
	 *         4 if newFile is null
	 * @throws IOException
	 */
	public static int patchFile(InputStream oldFile, InputStream patchFile,
			File newFile) throws IOException {
		// Checked in this order, so a null old stream returns 3 even when the other arguments are
		// also null. Both inputs are read fully into memory and are not closed here.
		if (oldFile == null) return 3;
		if (newFile == null) return 4;
		if (patchFile == null) return 2;	
		byte[] oldBytes = StreamUtils.readAllBytes(oldFile);// 获取原文件的byte[]
		byte[] patchBytes = StreamUtils.readAllBytes(patchFile);// 获取差分文件的byte[]		
		byte[] newBytes = applyPatch(oldBytes, oldBytes.length, patchBytes,
				patchBytes.length, 0);
		// write data into new file	
		FileOutputStream fos = new FileOutputStream(newFile);
		try {
			fos.write(newBytes);			
		} finally {
	 		fos.close();
		}
		return 1;
	}

	/**
	 * Applies the patch bytes to the old bytes and returns the new bytes.
	 * 
	 * @throws IOException if the patch does not fit the data
	 */
	public static byte[] applyPatch(byte[] oldBytes, int oldsize,
			byte[] patchBytes, int patchsize, int offset)
			throws IOException {
		byte[] newBytes = null;
		// read header		
		DataInputStream patchIn = new DataInputStream(new ByteArrayInputStream(
				patchBytes, 0, patchsize));		
		// The 32-byte header holds an 8-byte type, which is not checked, followed by three
		// big-endian longs: control length, diff length and new size.
		patchIn.skip(8);// file type in HEADER
		long ctrlLen = patchIn.readLong();// 读取第一段Block
		long dataLen = patchIn.readLong();// 读取第二段Block
		long newLen = patchIn.readLong();// 读取第三段Block 新文件的长度
		patchIn.close();
		// Both sections must fit after the header, and the new size must fit in a Java array.
		if (ctrlLen < 0 || dataLen < 0 || newLen < 0
				|| newLen > Integer.MAX_VALUE
				|| ctrlLen > patchsize - 32L
				|| dataLen > patchsize - 32L - ctrlLen)
			throw new IOException("Corrupt by wrong patch file.");
		int newsize = (int) newLen;
		
		// 使用GzipInputStream解压缩field section block三个段
		InputStream patchFile = new ByteArrayInputStream(patchBytes, 0,
				patchsize);
		// Each section is its own gzip stream. The control section starts at 32, diff at
		// 32+ctrlLen and extra at 32+ctrlLen+dataLen; with lengths 100 and 200 these are 32, 132
		// and 332.
		patchFile.skip(32);// header block length 前32个字节为HEADER
		DataInputStream cpfIn = new DataInputStream(new GZIPInputStream(patchFile));// 控制部分

		patchFile = new ByteArrayInputStream(patchBytes, 0, patchsize);
		patchFile.skip(32 + ctrlLen);
		GZIPInputStream dpfIn = new GZIPInputStream(patchFile);// 对比部分
		
		patchFile = new ByteArrayInputStream(patchBytes, 0, patchsize);
		patchFile.skip(32 + ctrlLen + dataLen);
		GZIPInputStream epfIn = new GZIPInputStream(patchFile);// 新文件部分

		// apply patch to generate a new byte[]
		newBytes = new byte[newsize];
		int oldpos = 0;//表示旧文件当前的读写偏移量
		int newpos = 0;//表示新文件的读写偏移量
		int[] ctrl = new int[3];
		// Each triple copies ctrl[0] diff bytes and adds the old bytes to them (byte overflow
		// wraps), copies ctrl[1] extra bytes, then moves the old position by ctrl[2]. ctrl[2] may
		// be negative. Running out of control data throws EOFException.
		while (newpos < newsize) {
			for (int i = 0; i <= 2; i++) {
				ctrl[i] = cpfIn.readInt();
			}// 读取控制快的三个数据

			if (ctrl[0] < 0 || ctrl[1] < 0 || ctrl[0] > newsize - newpos)
				throw new IOException("Corrupt by wrong patch file.");
			
			//读取ctrl[0]个字节到新文件数组，然后与对应位置的旧文件的字节相加
			if (!StreamUtils.readFully(dpfIn, newBytes, newpos, ctrl[0]))
				throw new IOException("Corrupt by wrong patch file.");
			for (int i = 0; i < ctrl[0]; i++) {
				// Old positions outside 0..oldsize add nothing, so the diff byte is kept as read.
				if ((oldpos + i >= 0) && (oldpos + i < oldsize)) {
					newBytes[newpos + i] += oldBytes[oldpos + i];
				}
			}
			newpos += ctrl[0];//新文件的指针前移ctrl[0]个位置
			oldpos += ctrl[0];//旧文件的指针前移ctrl[0]个位置

			if (ctrl[1] > newsize - newpos)
				throw new IOException("Corrupt by wrong patch file.");
			
			//读取ctrl[1]个字节到新文件数组
			if (!StreamUtils.readFully(epfIn, newBytes, newpos, ctrl[1]))
				throw new IOException("Corrupt by wrong patch file.");
			
			newpos += ctrl[1];//新文件的指针前移ctrl[1]个位置
			oldpos += ctrl[2];//旧文件的指针前移ctrl[2]个位置
		}

		// close streams
		cpfIn.close();
		dpfIn.close();
		epfIn.close();

		return newBytes;
	}

}
