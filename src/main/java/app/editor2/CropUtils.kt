/*
 * Opens the Croppy manual crop screen for a local image file, writing the result to a given path
 * or to a shared cache file.
 */
package app.editor2

import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import com.douchuangzuo.ttcreate.R
import com.elvalia.croppylib.Croppy
import com.elvalia.croppylib.main.CropRequest
import com.elvalia.croppylib.main.CroppyTheme
import app.file.FileUtil
import java.io.File

class CropUtils {
    companion object{
        /**
         * Kept in the companion, so one value is shared by all callers; this class only stores and
         * returns it.
         */
        private var currentPath = ""
        fun getCurrentPath(): String {
            return currentPath
        }

        fun setCurrentPath(currentPath: String) {
            this.currentPath = currentPath
        }
        /**
         * An empty imgPathResult sends output to cropCache.jpg in the temp download directory, so
         * crops without a path overwrite one file.
         */
        fun startCrop(context: Activity, imgPath:String, imgPathResult:String, aspectRatio: Int) {
            val src = Uri.fromFile(File(imgPath))

            val dst: Uri
            if (TextUtils.isEmpty(imgPathResult)) {
                val outputFileName = FileUtil.getTmpDownloadDir() + "/cropCache.jpg"
                dst = Uri.fromFile(File(outputFileName))
            } else {
                dst = Uri.fromFile(File(imgPathResult))
            }
            val theme = CroppyTheme(R.color.primaryColor)

            val manualCrop = CropRequest.Manual(
                src,
                dst,
                aspectRatio,
                ArrayList(),
                theme,
                false
            )

            Croppy.start(context, manualCrop)
        }


        /**
         * Differs from startCrop only in having no fallback path and in passing true instead of
         * false as the last CropRequest.Manual argument.
         */
        fun startCropToDestination(context: Activity, imgPath:String, imgPathResult:String, aspectRatio: Int) {
            val src = Uri.fromFile(File(imgPath))
            val dst = Uri.fromFile(File(imgPathResult))
            val theme = CroppyTheme(R.color.primaryColor)

            val manualCrop = CropRequest.Manual(
                src,
                dst,
                aspectRatio,
                ArrayList(),
                theme,
                true
            )

            Croppy.start(context, manualCrop)
        }
    }

}
