/*
 * Models a sticker described by a source url, thumbnail, frame rate, emoji flag and a uri relative
 * to an editor directory, read from JSON or filled by copyProperty. parseToGifMetadata and
 * gifAbsPath find the sticker's files by trying locations in turn: the url itself, the
 * editor-relative uri, a download folder named by a hash of the url, and a stickers folder inside
 * the editor directory. GifMetadata gathers the frame images of one folder, extracting them from a
 * gif when none exist, and orders them by the digits in their names. It then serves a GL texture
 * for a playback time. The current texture id and path stay cached in the instance until cleanup
 * deletes the texture.
 */
package com.aldatro.video.ui.template.model;

import android.opengl.GLES20;
import android.text.TextUtils;

import model.JsonModel;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.google.gson.stream.JsonReader;

import app.file.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import log.Logger;

import util.GifFrameExtractor;
import util.HashUtils;
import util.KeyboardUtils;

import files.FileNameUtils;

import util2.StringUtils;

/**
 * 表情
 */
public class Sticker extends JsonModel<Sticker> {

    /**
     * Subfolder of the editor directory that holds built-in sticker folders; it is also the prefix
     * of the uri derived in the JSON constructor.
     */
    public static final String STICKER_FOLDER = "stickers";

    private static final String TAG = Sticker.class.getSimpleName();

    // 一般为gif文件，但也支持png，jpg；
    // 当其值为以 /var 打头时，说明url实际指向一个目录路径，表情就是该目录下的所有图片文件；
    public String url = "";

    public String thumbnail = "";

    // 帧率，json 中缺省为 15
    public int fps = 0;

    // 是否为emoji符号
    public boolean isEmoji = false;

    // 相对于编辑目录的路径
    public String uri = "";

    public Sticker() {
    }

    /**
     * Missing keys fall back to defaults; fps defaults to 15 here, while the no-arg constructor
     * leaves it 0.
     */
    public Sticker(JsonObject data) {
        url = ModelUtils.getString(data.get("url"), "");
        uri = ModelUtils.getString(data.get("uri"), "");
        thumbnail = ModelUtils.getString(data.get("thumbnail"), "");
        fps = ModelUtils.getInt(data.get("fps"), 15);
        isEmoji = ModelUtils.getBool(data.get("isEmoji"), false);

        // A "/var" url with no uri gets one derived from the hash of its last path segment, so
        // "/var/a/b/smile.gif" becomes "stickers/" plus the hash of "smile.gif".
        if (TextUtils.isEmpty(uri) && url.startsWith("/var")) {
            uri = STICKER_FOLDER + "/" + HashUtils.hash(url.substring(url.lastIndexOf("/") + 1));
        }
    }

    /**
     * 获取表情的帧数据；url 为单张图片时只含该图片，否则依次查找本地配置、下载、容器内置目录
     */
    public GifMetadata parseToGifMetadata(String editorDirectory) {
        // A url that is already an ordinary image yields metadata with that one frame and no
        // folder, so no pag lookup or duration config applies.
        if (FileUtil.isCommonImageFile(url)) {
            GifMetadata gifMetadata = new GifMetadata();
            gifMetadata.frames.add(url);
            return gifMetadata;
        }
        // 本地配置体
        if (!TextUtils.isEmpty(editorDirectory) && !TextUtils.isEmpty(uri) && new File(editorDirectory + File.separator + uri).exists()) {
            GifMetadata gifMetadata = new GifMetadata(editorDirectory + File.separator + uri, fps);
            gifMetadata.setPagUriIfNeed();
            return gifMetadata;
        }

        // 下载
        String gifDir = FileUtil.getMovieUnzipDownloadDir() + HashUtils.hash(url);
        File file = new File(gifDir);
        if (file.exists()) {
            GifMetadata gifMetadata = new GifMetadata(gifDir, fps);
            gifMetadata.setPagUriIfNeed();
            return gifMetadata;
        }

        // 容器内置
        String localDir = FileUtil.joinPaths(editorDirectory, STICKER_FOLDER, HashUtils.hash(url));
        File localStickerDir = new File(localDir);
        if (localStickerDir.exists()) {
            return new GifMetadata(localDir, fps);
        }
        // No location exists, so callers must handle a null result.
        return null;
    }

    /**
     * url 本身为 gif 文件时直接返回，否则在表情目录中查找 gif 文件
     */
    public String gifAbsPath(String editorDirectory) {
        String folderOrAbs = "";
        // Only an existing file with a gif extension, compared ignoring case, is returned
        // directly.
        if (new File(url).exists() && StringUtils.equalsIgnoreCase(FileNameUtils.getExtension(url), "gif")) {
            return url;
        }

        // 本地配置体
        if (!TextUtils.isEmpty(editorDirectory) && !TextUtils.isEmpty(uri) && new File(editorDirectory + File.separator + uri).exists()) {
            folderOrAbs = editorDirectory + File.separator + uri;
        }

        // 下载
        String gifDir = FileUtil.getMovieUnzipDownloadDir() + HashUtils.hash(url);
        if (new File(gifDir).exists()) {
            folderOrAbs = gifDir;
        } else {
            // 容器内置
            String localDir = FileUtil.joinPaths(editorDirectory, STICKER_FOLDER, HashUtils.hash(url));
            if (new File(localDir).exists()) {
                folderOrAbs = localDir;
            }
        }

        File[] frameFiles = new File(folderOrAbs).listFiles();
        // When no folder matched, folderOrAbs is still empty and the listing yields nothing to
        // search, so the result is "".
        if (frameFiles == null) {
            return "";
        }

        // The first gif in listing order is returned; File.listFiles gives no ordering guarantee.
        for (File frameFile : frameFiles) {
            String fullPath = frameFile.getAbsolutePath();
            if (FileUtil.isGif(fullPath)) {
                return fullPath;
            }
        }
        return "";
    }

    @Override
    public void copyProperty(Sticker copy) {
        if (copy == null) {
            return;
        }
        copy.url = url;
        copy.thumbnail = thumbnail;
        copy.fps = fps;
        copy.isEmoji = isEmoji;
        copy.uri = uri;
    }

    @Override
    public JsonElement toJson() {
        // Gson serializes the instance fields by reflection and skips static constants such as
        // TAG.
        return (JsonObject) new Gson().toJsonTree(this);
    }

    /**
     * An inner class, so every instance keeps a reference to the Sticker that created it.
     */
    public class GifMetadata {
        public List<String> frames = new ArrayList<>();
        private boolean hasPag;
        private String pagUri;
        private String foldFile = "";
        private android.util.Size imageSize;
        /**
         * -1 means no texture was ever loaded, and 0 means cleanup deleted it; getImageTexture
         * reuses the cached texture only while this is positive.
         */
        private int textureId = -1;

        private String texturePath = "";

        /**
         * 0 means unknown; getFrameDuration then looks for a config file.
         */
        private float frameDuration = 0.0F;

        public GifMetadata() {
        }

        /**
         * @param dir 该路径下包含了该gif进行同一分帧预处理后图片；
         */
        public GifMetadata(String dir, int fps) {
            // foldFile is kept even when dir is not a directory, so later pag and config lookups
            // still try that path.
            foldFile = dir;

            File folderFile = new File(dir);
            if (!folderFile.isDirectory()) {
                return;
            }

            File[] frameFiles = folderFile.listFiles();
            if (frameFiles == null) {
                return;
            }

            String sticker = null;
            // Image files become frames, while only the last gif seen in the listing is kept as a
            // fallback source.
            for (File frameFile : frameFiles) {
                String fullPath = frameFile.getAbsolutePath();
                if (FileUtil.isCommonImageFile(fullPath)) {
                    frames.add(fullPath);
                } else if (FileUtil.isGif(fullPath)) {
                    sticker = fullPath;
                }
            }

            // A gif is split into images inside dir only when the folder held no ready-made
            // frames.
            if (frames.isEmpty() && StringUtils.isNotEmpty(sticker)) {
                frames.addAll(GifFrameExtractor.extractFrames(sticker, dir, 1));
            }

            sort();
            if (fps > 0) {
                // Duration is 1 / fps seconds, floored at 0.05s. For example, fps 10 gives 0.1 and
                // fps 25 gives 0.04, which is raised to 0.05. fps 0 or less leaves it 0.
                this.frameDuration = (float) Math.max(0.05, 1.0 / fps);
            }
        }

        /**
         * 按照帧中数字排序
         */
        public void sort() {
            // Frames are ordered by the digits in their file names joined together: "f_2.png"
            // gives 2 and "f_10.png" gives 10, so 2 comes first; "a1b2.png" gives 12. Names
            // without digits, or digit runs too long to parse, count as 0. Collections.sort is
            // stable, so such ties keep the listing order. Both keys are non-negative, so the
            // subtraction cannot overflow.
            Collections.sort(frames, new Comparator<String>() {
                int extractInt(String frame) {
                    int num = 0;
                    try {
                        String numStr = new File(frame).getName().replaceAll("\\D", "");
                        num = (numStr.isEmpty()) ? 0 : Integer.parseInt(numStr);
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                    return num;
                }

                @Override
                public int compare(String frame1, String frame2) {
                    return extractInt(frame1) - extractInt(frame2);
                }
            });
        }

        public void cleanup() {
            // Only a loaded texture is deleted; resetting the id to 0 makes the next
            // getImageTexture load again.
            if (textureId > 0) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = 0;
            }
        }

        public float getFrameDuration() {
            // A positive value, whether from the fps constructor or an earlier config read, is
            // returned without touching the disk.
            if (frameDuration > 0) {
                return frameDuration;
            }
            File file = new File(FileUtil.joinPaths(foldFile, "config.json"));
            if (file.exists()) {
                JsonReader reader = null;
                try {
                    reader = new JsonReader(new FileReader(file.getPath()));
                } catch (FileNotFoundException e) {
                    Logger.error(TAG, e);
                }
                if (reader != null) {
                    try {
                        // Parse errors here are not caught; the finally block only makes sure the
                        // reader is closed.
                        JsonObject configJson = new JsonParser().parse(reader).getAsJsonObject();
                        this.frameDuration = ModelUtils.getFloat(configJson.get("frameDuration"), 0);
                    } finally {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            Logger.error(TAG, e);
                        }
                    }
                }
            }
            // The 0.1s fallback is not cached, so later calls read config.json again.
            if (this.frameDuration == 0) {
                return 0.1f;
            }

            return frameDuration;
        }

        public android.util.Size getImageSize() {
            ensureSize();
            return imageSize;
        }

        public int getImageTexture(long timeUs, long frameDurationUs) {
            ensureSize();
            // The frame index wraps around the frame list: with frameDurationUs 100000 and 5
            // frames, timeUs 250000 gives index 2, and timeUs 700000 gives 7 % 5 = 2 again.
            int frameIndex = (int) (timeUs / frameDurationUs) % frames.size();
            String targetPath = frames.get(frameIndex);
            // Repeated calls within the same frame return the cached texture without reloading the
            // file.
            if (targetPath.equals(texturePath) && textureId > 0) {
                return textureId;
            }

            // The previous texture id is passed to the loader together with the new path, and the
            // returned id is cached.
            textureId = KeyboardUtils.loadTexture(targetPath, textureId);
            texturePath = targetPath;

            return textureId;
        }

        public String getPagUri() {
            return pagUri;
        }

        public boolean isHasPag() {
            return hasPag;
        }

        public void setPagUri(String pagUri) {
            hasPag = true;
            this.pagUri = pagUri;
        }

        private void setPagUriIfNeed() {
            if (TextUtils.isEmpty(foldFile)) {
                return;
            }
            File folderFile = new File(foldFile);
            File[] frameFiles = folderFile.listFiles();
            if (frameFiles == null) {
                return;
            }
            for (File frameFile : frameFiles) {
                String fullPath = frameFile.getAbsolutePath();
                // The match is a plain suffix test on "pag", with no dot required; only the first
                // hit in listing order is used.
                if (fullPath.endsWith("pag")) {
                    setPagUri(fullPath);
                    break;
                }
            }
        }

        private void ensureSize() {
            if (this.imageSize == null) {
                // The size is read once from the first frame and reused for every frame.
                imageSize = KeyboardUtils.getImageSize(frames.get(0));
            }
        }
    }
}
