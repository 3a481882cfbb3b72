/*
 * Describes a downloadable effect by name, download url, local uri, snapshot and kind,
 * round-tripped through a Gson object. It also reads the effect's unpacked folder on disk to drive
 * rendering. getImageFrameInfo turns a config.json or GeneralEffect layout into an ImageFrameInfo,
 * which maps frame times to image files and caches one GL texture at a time. getShaders builds
 * ShaderInfo entries from config.json or, failing that, from shader files in the folder.
 * getVideoBlendType and getAlphaVideo read the same folder for video effects; getAlphaVideo picks
 * a WxH subfolder by aspect ratio.
 */
package com.aldatro.video.ui.template.model;

import android.opengl.GLES20;
import android.text.TextUtils;

import model.JsonModel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldatro.video.base.JFTBaseApplication;

import app.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import log.Logger;

import util.HashUtils;
import util.KeyboardUtils;

import files.FileNameUtils;

public class RemoteEffects extends JsonModel<RemoteEffects> {
    private final static String TAG = RemoteEffects.class.getSimpleName();

    public static boolean testMode() {
        return false;
    }

    /**
     * Kind of effect, keyed by the string form of the integer stored under "type" in JSON.
     */
    public enum Type {
        image("1"),
        video("2"),
        shader("3"),
        frame("4");

        final public String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * Linear lookup by code; an unknown code, such as the "0" produced when "type" is missing,
         * yields null rather than a default.
         */
        static Type from(String value) {
            Type[] types = Type.values();
            for (Type type : types) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }


    /**
     * Frame animation state: image paths in play order, blend and playback settings, and a cache
     * of the GL texture for the most recent frame, keyed by its path.
     */
    public static class ImageFrameInfo {
        private List<String> images = new ArrayList<>();
        /**
         * The GeneralEffect layout of getImageFrameInfo keeps fps 15 and loop false from here, and
         * keeps blend 21 unless it finds a blendMode uniform.
         */
        private int blend = 21;
        private int fps = 15;
        private boolean loop = false;

        private String textureImagePath = "";

        private int textureId = -1;
        private android.util.Size imageSize;

        public int getBlend() {
            return blend;
        }

        public int getFps() {
            return fps;
        }

        public android.util.Size getImageSize() {
            ensureSize();
            return imageSize;
        }

        /**
         * Picks the frame as (frameTimeUS / frameTimeUSScale) modulo the image count, so playback
         * wraps whatever loop says: 2,000,000 us at a scale of 66,666 is frame 30, which is index
         * 10 of 20 images. The texture is reloaded only when the path changes or no positive id is
         * cached, and the old id is passed to KeyboardUtils.loadTexture along with the path.
         */
        public int getImageTexture(long frameTimeUS, long frameTimeUSScale) {
            ensureSize();
            int index = (int) (frameTimeUS / frameTimeUSScale) % images.size();
            String path = images.get(index);
            if (textureImagePath.equals(path) && textureId > 0) {
                return textureId;
            }
            textureId = KeyboardUtils.loadTexture(path, textureId);
            textureImagePath = path;
            return textureId;
        }

        public List<String> getImages() {
            return images;
        }

        public boolean isLoop() {
            return loop;
        }

        public void setBlend(int blend) {
            this.blend = blend;
        }

        public void setFps(int fps) {
            this.fps = fps;
        }

        public void setImages(List<String> images) {
            this.images = images;
        }

        public void setLoop(boolean loop) {
            this.loop = loop;
        }

        /**
         * Orders paths by the number formed from all digits in the file name, so frame_2.png comes
         * before frame_10.png and a1b2.png counts as 12. Names without digits, or with too many
         * digits for an int, count as 0. Equal keys keep their order because Collections.sort is
         * stable.
         */
        public void sort() {
            Collections.sort(images, new Comparator<String>() {
                int extractInt(String s) {
                    try {
                        String json = new File(s).getName();
                        String num = json.replaceAll("\\D", "");
                        return num.isEmpty() ? 0 : Integer.parseInt(num);
                    } catch (Exception e) {
                        Logger.logException(TAG, e);
                    }
                    return 0;
                }

                @Override
                public int compare(String o1, String o2) {
                    return extractInt(o1) - extractInt(o2);
                }
            });
        }


        /**
         * Measures the first image once and reuses the result, so the image list must not be empty
         * when the size or a texture is requested.
         */
        private void ensureSize() {
            if (imageSize == null) {
                imageSize = KeyboardUtils.getImageSize(images.get(0));
            }
        }

        /**
         * Deletes the cached texture through GLES20, which needs the GL context that created it to
         * be current on the calling thread.
         */
        public void cleanup() {
            if (textureId > 0) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = 0;
            }

        }

    }

    /**
     * One shader pass: the shader file, PNG images paired with it, input source ids and float
     * parameters, all filled directly by getShaders.
     */
    public static class ShaderInfo {
        private final List<String> shaderImages = new ArrayList<>();
        private String shaderPath = "";
        private final List<String> sources = new ArrayList<>();
        private final List<Float> parameters = new ArrayList<>();
        public String id = "";

        public ShaderInfo() {
        }

        public ShaderInfo(String shaderPath) {
            this.shaderPath = shaderPath;
        }

        public List<String> getShaderImages() {
            return shaderImages;
        }

        public String getShaderPath() {
            return shaderPath;
        }

        public List<String> getSources() {
            return sources;
        }

        public void setShaderPath(String shaderPath) {
            this.shaderPath = shaderPath;
        }

        /**
         * The source id "0" marks use of the original input, while any listed source at all counts
         * as depending on another source.
         */
        public boolean dependOriginalSource() {
            return sources.contains("0");
        }

        public boolean dependOtherSource() {
            return !sources.isEmpty();
        }
    }

    public String name = "";
    public String url = "";
    public String uri = "";

    public String snapshot = "";
    public Type type = Type.image;

    /**
     * Missing fields fall back to empty strings. The url is passed through
     * ModelUtils.replaceWithCDN after reading, and type becomes null when the integer has no
     * matching Type.
     */
    public RemoteEffects(JsonObject json) {
        name = ModelUtils.getString(json.get("name"), "");
        url = ModelUtils.getString(json.get("url"), "");
        uri = ModelUtils.getString(json.get("uri"), "");
        snapshot = ModelUtils.getString(json.get("snapshot"), "");
        type = Type.from(String.valueOf(ModelUtils.getInt(json.get("type"), 0)));
        url = ModelUtils.replaceWithCDN(url);
    }

    public RemoteEffects() {
    }

    /**
     * Picks the "WxH" subfolder whose aspect ratio is closest to the given ratio.
     */
    public static String getFolder(String specDirPath, double ratio) {

        // Scans subfolders whose names split on "x" into exactly two numbers and keeps the one
        // whose width / height is nearest ratio. For 9x16, 16x9 and 1x1 with ratio 1.7, the ratios
        // are 0.5625, 1.78 and 1.0, so 16x9 wins. Ties keep the earlier folder in listing order.
        File fileFolder = new File(specDirPath);
        if (fileFolder.exists()) {
            File[] files = fileFolder.listFiles();
            // r = 0 means no candidate yet, so the first parsed folder is taken unconditionally.
            float r = 0;
            String folderName = "";
            for (File file : files) {
                if (file.isDirectory() && file.getName().contains("x")) {
                    String[] arr = file.getName().split("x");
                    if (arr.length == 2) {
                        try {
                            float ratio_ = Float.parseFloat(arr[0]) / Float.parseFloat(arr[1]);

                            if (r == 0) {
                                folderName = file.getName();
                                r = ratio_;
                            } else {
                                if (Math.abs(r - ratio) > Math.abs(ratio_ - ratio)) {
                                    r = ratio_;
                                    folderName = file.getName();
                                }
                            }
                        } catch (Exception ignored) {
                            // A single folder name such as "axb" that fails to parse ends the
                            // whole search with null, even if a match was already found.
                            return null;
                        }
                    }
                }
            }

            if (!TextUtils.isEmpty(folderName)) {
                return folderName;
            }
        }

        return null;
    }

    /**
     * Collects PNG files beside the shader whose names start with the shader's base name, so
     * glow.shader picks up glow.png, glow_1.png and also glowing.png. Returns an empty list when
     * the parent folder is missing.
     */
    public static List<String> getShaderRelatedImages(String shaderPath) {
        List<String> images = new ArrayList<>();
        File shaderFile = new File(shaderPath);
        File parentFile = shaderFile.getParentFile();
        if (parentFile != null && parentFile.exists() && parentFile.isDirectory()) {
            String nameRoot = FileNameUtils.getBaseName(shaderFile.getName());
            File[] files = parentFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (file.isFile() && name.endsWith(".png") && name.startsWith(nameRoot)) {
                        images.add(file.getPath());
                    }
                }
            }
        }
        return images;
    }

    /**
     * Builds path/WxH/backgroundVideo.mp4 from the folder getFolder picks, without checking that
     * the file exists; returns null when no folder qualifies.
     */
    public String getAlphaVideo(String path, double ratio) {
        String ratioFolder = getFolder(path, ratio);
        if (!TextUtils.isEmpty(ratioFolder)){
            return path + File.separator + ratioFolder + File.separator + "backgroundVideo.mp4";
        }
        return null;
    }

    /**
     * A non-empty uri gives its base name; otherwise the key is "effects/" plus HashUtils.hash of
     * the url, so effects without a uri are told apart by url.
     */
    public String getCompositionUri() {
        if (!uri.isEmpty()) {
            return FileNameUtils.getBaseName(uri);
        }
        return "effects/" + HashUtils.hash(url);
    }

    /**
     * Supports two on-disk layouts, chosen by whether a GeneralEffect folder exists. Only
     * IOException is caught at this level, so JSON parse errors in either layout reach the caller.
     * Errors after parsing in the GeneralEffect branch are logged and give null.
     */
    public ImageFrameInfo getImageFrameInfo(String path) {
        try {
            if (!new File(path + File.separator + "GeneralEffect").exists()) {
                JsonObject jsonObject;
                try (com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new FileReader(path + "/config.json"))) {
                    jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                }
                ImageFrameInfo infoData = new ImageFrameInfo();

                infoData.setBlend(ModelUtils.getInt(jsonObject.get("blendMode"), 0));
                // Values of 1000 or more lose 1000, so a stored 1003 becomes blend 3.
                if (infoData.getBlend() >= 1000) {
                    infoData.setBlend(infoData.getBlend() - 1000);
                }
                infoData.setFps(ModelUtils.getInt(jsonObject.get("fps"), 15));
                // loop defaults to true here, unlike the false field default that the
                // GeneralEffect layout keeps.
                infoData.setLoop(ModelUtils.getBool(jsonObject.get("loop"), true));

                File dir = new File(path + File.separator + "images");
                if (dir.exists()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            // Hidden dot-files are skipped, and after sort the file names alone
                            // decide frame order.
                            if (!file.getName().startsWith(".")) {
                                infoData.images.add(file.getPath());
                            }
                        }
                    }
                }
                infoData.sort();
                return infoData;

            } else {
                String fullPath = path + "/GeneralEffect/generalEffect.json";
                JsonObject jsonObject;
                try (com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new FileReader(fullPath))) {
                    jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                }

                try {
                    ImageFrameInfo infoData = new ImageFrameInfo();

                    if (jsonObject.has("effect")) {
                        JsonArray effectsArray = jsonObject.get("effect").getAsJsonArray();
                        // Only the first effect's fUniforms are read, and only a uniform named
                        // blendMode changes anything, using the first value of its data array.
                        JsonObject effect = effectsArray.get(0).getAsJsonObject();

                        JsonElement uniformsV = effect.get("fUniforms");
                        JsonArray uniforms = uniformsV.getAsJsonArray();
                        for (int i = 0; i < uniforms.size(); i++) {
                            JsonObject uniform = uniforms.get(i).getAsJsonObject();
                            String name = ModelUtils.getString(uniform.get("name"), "");
                            if (name.equals("blendMode")) {
                                JsonArray data = uniform.get("data").getAsJsonArray();
                                int blend = ModelUtils.getInt(data.get(0), 0);
                                infoData.setBlend(blend);
                                if (infoData.getBlend() >= 1000) {
                                    infoData.setBlend(infoData.getBlend() - 1000);
                                }
                            }
                        }
                    }
                    // Frames come from resource1/texture under GeneralEffect, again skipping
                    // dot-files.
                    File dir = new File(path + File.separator + "GeneralEffect/resource1/texture");
                    if (dir.exists()) {
                        File[] files = dir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                if (!file.getName().startsWith(".")) {
                                    infoData.images.add(file.getPath());
                                }
                            }
                        }
                    }

                    infoData.sort();

                    return infoData;
                } catch (Exception e) {
                    Logger.error(RemoteEffects.class.getName(), e.getMessage());
                }
            }


        } catch (IOException e) {
            Logger.logException(TAG, e);
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * Prefers the shaders array in config.json and returns it as soon as it is non-empty. An empty
     * array, a missing config or an exception falls through to scanning the folder for .shader and
     * .glsl files.
     */
    public List<ShaderInfo> getShaders(String path) {
        if (testMode()) {
            FileUtil.deleteFile(path);
            KeyboardUtils.putValue(JFTBaseApplication.instance, "test_effect", path);
        }
        List<ShaderInfo> shaders = new ArrayList<>();
        File fileFolder = new File(path);

        File fileConfig = new File(FileUtil.joinPaths(path, "config.json"));
        if (fileConfig.exists()) {
            try {
                JsonObject configJson;
                try (com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new FileReader(fileConfig))) {
                    configJson = new JsonParser().parse(reader).getAsJsonObject();
                }
                JsonArray shadersJson = ModelUtils.getJsonArray(configJson.get("shaders"));
                if (!shadersJson.isEmpty()) {
                    for (int i = 0; i < shadersJson.size(); i++) {
                        JsonObject shaderJson = shadersJson.get(i).getAsJsonObject();
                        // Each uri is tried with .shader first and switched to .glsl when no
                        // .shader file exists; the .glsl path is kept without checking it.
                        ShaderInfo info = new ShaderInfo(FileUtil.joinPaths(path, ModelUtils.getString(shaderJson.get("uri"), "") + ".shader"));
                        if (!new File(info.getShaderPath()).exists()) {
                            info.setShaderPath(FileUtil.joinPaths(path, ModelUtils.getString(shaderJson.get("uri"), "") + ".glsl"));
                        }
                        // Entries without an id get a random UUID, so their ids differ between
                        // calls for the same folder.
                        info.id = ModelUtils.getString(shaderJson.get("id"), UUID.randomUUID().toString());

                        JsonArray imagesJson = ModelUtils.getJsonArray(shaderJson.get("images"));
                        for (int j = 0; j < imagesJson.size(); j++) {
                            // Image names are resolved relative to the effect folder, the same way
                            // as the shader uri.
                            info.shaderImages.add(FileUtil.joinPaths(path, ModelUtils.getString(imagesJson.get(j), "")));
                        }
                        JsonArray sourcesJson = ModelUtils.getJsonArray(shaderJson.get("sources"));
                        for (int j = 0; j < sourcesJson.size(); j++) {
                            info.sources.add(ModelUtils.getString(sourcesJson.get(j), ""));
                        }

                        JsonArray parametersJson = ModelUtils.getJsonArray(shaderJson.get("parameters"));
                        for (int j = 0; j < parametersJson.size(); j++) {
                            info.parameters.add(ModelUtils.getFloat(parametersJson.get(j), 0f));
                        }
                        shaders.add(info);
                    }
                    return shaders;
                }
            } catch (Exception e) {
                // If an entry fails midway, entries already added stay in the list and the folder
                // scan below appends more.
                Logger.logException(TAG, e);
            }
        }

        if (fileFolder.exists() && fileFolder.isDirectory()) {
            File[] files = fileFolder.listFiles();
            if (files != null) {
                for (File file : files) {
                    // Fallback: each visible .shader or .glsl file becomes a ShaderInfo whose
                    // images are the PNGs in the same folder that start with its base name; it
                    // gets no sources or parameters.
                    if (!file.isHidden() && (FileNameUtils.getExtension(file.getName()).equals("shader") || FileNameUtils.getExtension(file.getName()).equals("glsl"))) {
                        String nameRoot = FileNameUtils.getBaseName(file.getName());
                        ShaderInfo info = new ShaderInfo();
                        info.setShaderPath(file.getPath());
                        for (File file1 : files) {
                            String name = file1.getName();

                            if (file1.isFile() && name.endsWith(".png") && name.startsWith(nameRoot)) {
                                info.getShaderImages().add(file1.getPath());
                            }
                        }
                        shaders.add(info);
                    }
                }
            }
        }

        return shaders;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public Type getType() {
        return type;
    }

    public String getUri() {
        return uri;
    }

    public String getUrl() {
        return url;
    }

    /**
     * videoBlendMode wins when it is 0 (normal) or 2 (screen); any other value falls through to
     * blendMode, where 1 or 7 mean screen. Everything else, including a missing or unreadable
     * config, gives normal.
     */
    public BlendType getVideoBlendType(String path) {
        try {
            JsonObject jsonObject;
            try (com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(new FileReader(path + "/config.json"))) {
                jsonObject = new JsonParser().parse(reader).getAsJsonObject();
            }
            if (jsonObject.has("videoBlendMode")) {
                int mode = ModelUtils.getInt(jsonObject.get("videoBlendMode"), 0);
                if (mode == 0) {
                    return BlendType.normal;
                } else if (mode == 2) {
                    return BlendType.screen;
                }
            }

            if (jsonObject.has("blendMode")) {
                int mode = ModelUtils.getInt(jsonObject.get("blendMode"), 0);
                if (mode == 1 || mode == 7) {
                    return BlendType.screen;
                }
            }
        } catch (Exception e) {
            Logger.error(RemoteEffects.class.getName(), e.getMessage());
        }
        return BlendType.normal;
    }


    /**
     * Writes type as an integer, the inverse of the constructor's String.valueOf lookup.
     */
    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("name", name);
        json.addProperty("url", url);
        json.addProperty("uri", uri);
        json.addProperty("snapshot", snapshot);
        json.addProperty("type", Integer.valueOf(type.value));

        return json;
    }

    /**
     * Copies this effect's fields into the given one, sharing the Type constant; a null target is
     * ignored.
     */
    @Override
    public void copyProperty(RemoteEffects remoteEffects) {
        if (remoteEffects == null) {
            return;
        }

        remoteEffects.name = name;
        remoteEffects.url = url;
        remoteEffects.uri = uri;
        remoteEffects.snapshot = snapshot;
        remoteEffects.type = type;

    }
}
