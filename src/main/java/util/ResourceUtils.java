/*
 * Looks up a drawable resource id by name through reflection on R.drawable. It logs and returns -1
 * when no such field exists or it can't be read.
 */
package util;

import com.aldatro.video.R;

import java.lang.reflect.Field;

import log.Logger;

public class ResourceUtils {

	private static final String TAG = "ResourceUtils";
	public static int getResourceId(String resName){
		Class<?> resClass = R.drawable.class;
		try {
			Field field = resClass.getDeclaredField(resName);
			return field.getInt(field.getName());
		} catch (NoSuchFieldException e) {
			Logger.error(TAG, e);
		} catch (IllegalAccessException e) {
			Logger.error(TAG, e);
		}
		return -1;
	}
}
