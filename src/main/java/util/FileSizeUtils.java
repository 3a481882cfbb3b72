/*
 * Measures a file or a whole directory tree in bytes and converts the total to B, KB, MB or GB, or
 * formats a byte count as short text. getSize picks getDirectorySize or getFileSize.
 * getDirectorySize recurses into sub-directories and adds getFileSize for each file, and
 * convertSize then divides by the unit.
 */
package util;

import android.icu.text.DecimalFormat;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;

import log.Logger;

public class FileSizeUtils {
	private static final String TAG = "FileSizeUtils";

	
	/**
	 * @param sizeType 返回的单位：1 为 B，2 为 KB，3 为 MB，4 为 GB，其他值返回 0
	 * @return 指定格式的大小
	 */
	private static double convertSize(long len,int sizeType){
        double result = 0;
        switch(sizeType){
        case 1:
        	result = new BigDecimal(len).doubleValue(); 
        	break;
        case 2:
            result = new BigDecimal(len).doubleValue() / 1024;
            break;
        case 3:
             // Units are powers of 1024: for example 3145728 bytes with sizeType 3 gives 3145728 /
             // 1048576 = 3.0.
             result = new BigDecimal(len).doubleValue() / (1024 * 1024); 
             break;
        case 4:
             result = new BigDecimal(len).doubleValue() / (1024 * 1024 * 1024);
             break;
        }
        return result;
	}
	
	
	/**
	 * @param dirPath 将要计算的文件的路径
	 * @param sizeType 返回的单位：1 为 B，2 为 KB，3 为 MB，4 为 GB
	 * @return 文件大小
	 */
	public static double getSize(String dirPath, int sizeType){
		File file = new File(dirPath);
		long r = 0l;
		try{
			// Any exception while walking the tree is logged and r stays 0, so a failure reads as
			// an empty file.
			r = file.isDirectory() ? getDirectorySize(file) : getFileSize(file);
		}catch(Exception e){
			Logger.error(TAG, e);
		}
		return convertSize(r, sizeType);
	}

	public static String formatSize(long size){
		// Two decimals are always printed: 1536 bytes gives 1536 / 1024 = 1.5 and is shown as
		// 1.50KB.
		DecimalFormat df = new DecimalFormat("#.00");
		// Zero returns 0B directly without going through the pattern.
		if(size == 0)
			return "0B";
	    return size < 1024
	    		? df.format(size) + "B"
	    		:size < 1048576
	    			? df.format(size / (double)1024) + "KB"
	    			:size < 1073741824
	    				? df.format(size / 1048576.0) + "MB"
	    				:df.format(size / 1073741824.0) + "GB";
	}
	
	/**
	 * @param file 将要计算的目录
	 * @return 目录中所有文件的大小之和
	 */
	private static long getDirectorySize(File file) throws Exception {
		long dirSize = 0;
        File[] files = file.listFiles();        
        for(int i = 0; i < files.length; i ++){
           if(files[i].isDirectory()){
               dirSize += getDirectorySize(files[i]);
           }else{   
               dirSize += getFileSize(files[i]);   
           }   
        }
        return dirSize;
   }
	
	// 文件不存在时会创建空文件并返回 0
	private static long getFileSize(File file) throws Exception {
		long size = 0;
		if (file.exists()) {
			try (FileInputStream fis = new FileInputStream(file)) {
				// The length comes from the stream's channel, so the contents are never read.
				size = fis.getChannel().size();
			}
		} else {
			file.createNewFile();
		}
        return size;
	}
}
