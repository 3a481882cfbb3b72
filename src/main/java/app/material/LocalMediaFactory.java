/*
 * Builds picture-library LocalMedia entries from two kinds of remote video result items. It marks
 * them as material and fills in the path, size, preview, MIME type, local file and duration. Both
 * builders call setMimeTypeFromName, using the item's explicit type or, failing that, the URL's
 * extension. They then ask FileUtil whether a local copy exists for that path and type. An empty
 * real path means no local copy was found.
 */
package app.material;

import android.text.TextUtils;

import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.tools.DateUtils;
import com.aldatro.video.model.MaterialVideoBean;
import com.aldatro.video.model.VideoSearchBean;

import app.file.FileUtil;

import java.io.File;
import java.net.URLDecoder;
import java.util.Random;

public class LocalMediaFactory {

    public static LocalMedia fromMaterial(MaterialVideoBean.Item item) throws Exception {
        LocalMedia localMedia = new LocalMedia();
        // Current milliseconds plus a random 0–9999, so entries built in the same millisecond
        // usually get different ids, though a clash can still happen.
        localMedia.setId(System.currentTimeMillis() + new Random().nextInt(10000));
        // The URL is stored decoded, and the local-file lookup below uses this decoded path.
        localMedia.setPath(URLDecoder.decode(item.url, "utf-8"));
        localMedia.setWidth(item.width);
        localMedia.setMaterial(true);
        localMedia.setHeight(item.height);
        if (!TextUtils.isEmpty(item.thumbnail)) {
            localMedia.setPreViewUrl(item.thumbnail);
        }
        // An explicit type wins; only when it is empty is the extension taken from the URL through
        // FileUtil.
        if (TextUtils.isEmpty(item.type)) {
            setMimeTypeFromName(localMedia, FileUtil.getFileExtension(item.url));
        } else {
            setMimeTypeFromName(localMedia, item.type);
        }
        // Must run after the MIME type is set, because the lookup uses it; if no type matched,
        // getMimeType holds whatever the LocalMedia already had.
        File file = FileUtil.getMaterialFile(localMedia.getPath(), localMedia.getMimeType());
        if (file == null) {
            localMedia.setRealPath("");
        } else {
            localMedia.setRealPath(file.getAbsolutePath());
        }
        // Duration is multiplied by 1000 and truncated to a long, e.g. 2.5 becomes 2500.
        localMedia.setDuration((long) (item.duration * 1000.0F));
        return localMedia;
    }

    /**
     * Same steps as fromMaterial, except that previewURL is used when thumbnail is empty and the
     * id's time comes from DateUtils.
     */
    public static LocalMedia fromSearch(VideoSearchBean.Item item) throws Exception {
        LocalMedia localMedia = new LocalMedia();
        localMedia.setId(DateUtils.getCurrentTimeMillis() + new Random().nextInt(10000));
        localMedia.setPath(URLDecoder.decode(item.url, "utf-8"));
        localMedia.setWidth(item.width);
        localMedia.setMaterial(true);
        localMedia.setHeight(item.height);
        if (!TextUtils.isEmpty(item.thumbnail)) {
            localMedia.setPreViewUrl(item.thumbnail);
        } else if (!TextUtils.isEmpty(item.previewURL)) {
            localMedia.setPreViewUrl(item.previewURL);
        }
        if (TextUtils.isEmpty(item.type)) {
            setMimeTypeFromName(localMedia, FileUtil.getFileExtension(item.url));
        } else {
            setMimeTypeFromName(localMedia, item.type);
        }
        File file = FileUtil.getMaterialFile(localMedia.getPath(), localMedia.getMimeType());
        if (file == null) {
            localMedia.setRealPath("");
        } else {
            localMedia.setRealPath(file.getAbsolutePath());
        }
        localMedia.setDuration((long) (item.duration * 1000.0F));
        return localMedia;
    }

    /**
     * Takes the text after the last dot; with no dot, lastIndexOf gives -1, so the whole string is
     * tested. For example, "video/mp4" still ends with mp4 and maps to MP4. Checks run in order
     * with endsWith, so "jpeg" and "jpg" both give JPEG, and a suffix matching none leaves the
     * MIME type unchanged.
     */
    public static void setMimeTypeFromName(LocalMedia media, String fileName) {
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (suffix.endsWith("mp4")) {
            media.setMimeType(PictureMimeType.ofMP4());
        } else if (suffix.endsWith("3gp")) {
            media.setMimeType(PictureMimeType.of3GP());
        } else if (suffix.endsWith("mpeg")) {
            media.setMimeType(PictureMimeType.ofMPEG());
        } else if (suffix.endsWith("avi")) {
            media.setMimeType(PictureMimeType.ofAVI());
        } else if (suffix.endsWith("png")) {
            media.setMimeType(PictureMimeType.ofPNG());
        } else if (suffix.endsWith("jpeg") || suffix.endsWith("jpg")) {
            media.setMimeType(PictureMimeType.ofJPEG());
        } else if (suffix.endsWith("gif")) {
            media.setMimeType(PictureMimeType.ofGIF());
        } else if (suffix.endsWith("bmp")) {
            media.setMimeType(PictureMimeType.ofBMP());
        } else if (suffix.endsWith("webp")) {
            media.setMimeType(PictureMimeType.ofWEBP());
        }
    }
}
