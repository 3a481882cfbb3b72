/*
 * Reads whole files into memory as bytes or as text, with optional progress reporting. readBytes
 * and readStringFromPath both end in readBytesWithProgress, which copies the file through a 512 KB
 * buffer into a byte array. readString then decodes that array with the given charset, or the
 * platform default when none is given. exists, checkFile and isValidFile are checks that accept
 * null on a File or a path.
 */
package util;

import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import log.Logger;

public final class FileUtils {

	private static final String TAG = "FileUtils";

	/**
	 * Used both as the BufferedInputStream size and as the read chunk size: 512 * 1024 = 524288
	 * bytes.
	 */
	private static int bufferSize = 512 * 1024;

	public interface ProgressListener {
		void onProgress(double progress);
	}
	public static byte[] readBytes(File file) {
		return readBytesWithProgress(file, null);
	}



	/**
	 * Returns null when the file is missing or reading fails; errors are logged, not thrown.
	 */
	public static byte[] readBytesWithProgress(File file, ProgressListener progressListener) {
		if(!exists(file))
			return null;
		InputStream in = null;
		ByteArrayOutputStream bos = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file), bufferSize);
			try {
				bos = new ByteArrayOutputStream();
				byte[] buffer = new byte[bufferSize];
				int len;
				if(progressListener == null){
					while ((len = in.read(buffer, 0, bufferSize)) != -1) {
						bos.write(buffer, 0, len);
					}
	            }else{
	            	// Progress is the bytes read so far divided by the stream's available() count
	            	// taken before the first read. The listener always gets 0.0 first.
	            	double fileLen = in.available();
					int total = 0;
					progressListener.onProgress(0.0);
					while ((len = in.read(buffer, 0, bufferSize)) != -1) {
						bos.write(buffer, 0, len);
						total += len;
						progressListener.onProgress(total / fileLen);
					}
	            }
				return bos.toByteArray();
			} catch (IOException e) {
				Logger.error(TAG, e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					Logger.error(TAG, e);
				}
				try {
					if(bos != null){
						bos.close();
					}
				} catch (IOException e) {
					Logger.error(TAG, e);
				}
			}
		} catch (FileNotFoundException e) {
			Logger.error(TAG, e);
		}
		return null;
	}
	
	/**
	 * Returns null when the file can't be read, and an empty string when charsetName isn't a
	 * supported charset.
	 */
	public static String readString(File file, String charsetName){
		byte[] data = readBytes(file);
		if(data == null)
			return null;
		else if(TextUtils.isEmpty(charsetName))
			return new String(data);
		else
			try {
				return new String(data, charsetName);
			} catch (UnsupportedEncodingException e) {
				Logger.error(TAG, e);
			}
		return "";
	}

	public static boolean exists(File file) {
		return file != null && file.exists();
	}

	/**
	 * True for an existing regular file.
	 */
	public static boolean checkFile(File file) {
		return exists(file) && file.isFile();
	}

	public static boolean isValidFile(String path) {
		return !TextUtils.isEmpty(path) && checkFile(new File(path));
	}

	public static String readStringFromPath(String path){
		return readString(new File(path), null);
	}
	
}
