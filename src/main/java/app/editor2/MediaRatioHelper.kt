/*
 * Labels a media file by its width-to-height ratio.
 */
package app.editor2

import android.util.Size
import com.luck.picture.lib.tools.MediaUtils
import app.file.FileUtil
import util.KeyboardUtils

class MediaRatioHelper {
    companion object{
        fun getAspectLabel(filePath: String): String {
            var dW = 720
            var dH = 1280
            var outMax = Size(dW, dH)
            if(FileUtil.isImageFile(filePath)) {
                outMax = KeyboardUtils.getImageSize(filePath)
            } else {
                outMax = MediaUtils.getVideoSizeForUrl(filePath).let {
                    Size(it[0], it[1])
                }
            }
            val ratio = outMax.width.toFloat() / outMax.height.toFloat()
            // A ratio below 0.5625 (e.g. 1080/2160 = 0.5) gives V_9_18, below 0.75 (e.g. 720/1080
            // ≈ 0.667) gives v720p, and anything else, landscape included, gives v1080p.
            return if (ratio < 1 && ratio < 0.5625f) {
                "V_9_18"
            } else if (ratio < 1 && ratio < 0.75f) {
                "v720p"
            } else {
                "v1080p"
            }
        }
    }
}
