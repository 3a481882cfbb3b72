/*
 * Describes a filter applied to video: its id, name, local LUT path, intensity, remote package
 * address and the folder it occupies once copied into a draft. The JSON constructor reads each key
 * only when present, fills an empty remote address from a fixed table keyed by id, and passes the
 * result through ModelUtils.replaceWithCDN; toJson writes all six fields back. moveToComposition
 * copies a LUT folder's files into the composition and records the relative folder in uri, while
 * getCubeFile, getLutImgUrl and getLutShader locate files inside such a folder.
 */
package com.aldatro.video.ui.template.model;

import android.text.TextUtils;

import model.JsonModel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;

import log.Logger;
import app.file.FileUtil;

public class VideoFilter extends JsonModel<VideoFilter> {
    private static final String TAG = "VideoFilter";

    /**
     * Subfolder of a composition that receives copied filter files; moveToComposition builds uri
     * from it.
     */
    public static final String FILTER_FOLDER = "filters";

    public String id = "";
    public String name = "";
    public String lut = "";//本地资源uri
    public Float intensity = 0.0f;
    public String remoteFilterUrl = "";//远程滤镜url
    public String uri = "";//copy到草稿后的文件夹名称

    public VideoFilter() {
    }

    /**
     * Returns the first entry whose lowercased name ends in cube, so "Look.CUBE" matches;
     * listFiles gives no defined order, so with several such files any of them may be returned.
     * Null when the folder cannot be listed or nothing matches.
     */
    public File getCubeFile(String folder) {
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return null;
        }
        for (File file : files) {
            if (file.getName().toLowerCase().endsWith("cube")) {
                return file;
            }
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public Float getIntensity() {
        return intensity;
    }

    public String getLut() {
        return lut;
    }

    /**
     * Joins a fixed file name onto the given folder; nothing checks that the file exists.
     */
    public String getLutImgUrl(String folder) {
        return folder + File.separator + "shader.png";
    }

    public String getLutShader(String folder) {
        return folder + File.separator + "new_shader.glsl";
    }

    public String getName() {
        return name;
    }

    public String getRemoteFilterUrl() {
        return remoteFilterUrl;
    }

    /**
     * Looks up a remote package for a built-in filter id; the id is trimmed and lowercased first,
     * so " Mono " hits the mono case. Unknown ids give an empty string, leaving the filter without
     * a remote address.
     */
    public String getRemoteFilterUrlById(String id) {
        String des = "";
        switch (id.trim().toLowerCase()){
            case "chunguang":
                des = "http://assets.example/filter/ios/1e5f6fb2-8975-417c-89e3-1c455391f6cc.zip";
                break;
            case "xiari":
                des = "http://assets.example/filter/ios/fc808927-ca72-48a3-9113-444b84487665.zip";
                break;
            case "1970":

                des = "http://assets.example/original/1625818470200_49a32060.zip";
                break;
            case "1980":

                des = "http://assets.example/original/1625818173733_13f10a53.zip";
                break;
            case "niupizhi":
                des = "http://assets.example/filter/ios/fd33950a-093b-45a0-8932-4e3e95da3718.zip";
                break;
            case "guoqijuan":
                des = "http://assets.example/filter/ios/cd2b07e7-b116-46c1-8739-183da3407437.zip";
                break;
            case "zhongxia":
                des = "http://assets.example/filter/ios/ca73657c-9862-47ad-876f-b4316b1b8687.zip";
                break;
            case "qingxi":
                des = "http://assets.example/original/1625321340037_5fabed79.zip";
                break;
            case "mono":
                des = "http://assets.example/filter/ios/0eac0294-a5ab-41db-baae-6f445c1b05c5.zip";
                break;
            case "noir":
                des = "http://assets.example/filter/ios/29e622af-b769-4d77-a803-914a9f8ae8b8.zip";
                break;
            case "degula":
                des = "http://assets.example/filter/ios/13b32e76-1ee2-4c7a-b7b1-52507ede2d84.zip";
                break;
            case "keda":
                des = "http://assets.example/filter/ios/8f985dae-6ac3-4720-9c8e-17fa61dc08d7.zip";
                break;
            case "jiangzhehu":
                des = "http://assets.example/filter/ios/02b81457-b823-46bc-9d95-82b28acdd2f4.zip";
                break;
            case "muse":
                des = "http://assets.example/filter/ios/f4737531-4104-433b-a38c-e6222284559d.zip";
                break;
            case "jingdu":
                des = "http://assets.example/original/1625321911531_510b0b8a.zip";
                break;
            case "zhegnqibo":
                des = "http://assets.example/filter/ios/3fe2c387-747e-4674-95b0-5a2f6dd9884c.zip";
                break;
            case "yuantu":
                des = "http://assets.example/filter/ios/676d3e51-a97d-4395-a3d5-2c45c5c5fb4e.zip";
                break;
            case "meishi1":
                des = "http://assets.example/filter/ios/ca78f215-cb75-422e-9c86-e67290310f80.zip";
                break;
            case "meishi2":
                des = "http://assets.example/filter/ios/0a3edefa-d218-4918-a7ce-4aedb31e6f63.zip";
                break;
            case "meishi3":
                des = "http://assets.example/filter/ios/1c990449-5ea9-4c68-9ac7-48593aa4db6b.zip";
                break;
            case "meishi4":
                des = "http://assets.example/filter/ios/d80d9c37-6aea-44c1-99a9-7737e0d86762.zip";
                break;
            case "meishi5":
                des = "http://assets.example/filter/ios/0d653400-9aee-4812-9069-702edb5cb223.zip";
                break;
            case "wushan":
                des = "http://assets.example/filter/ios/a3ca0510-77e7-4505-bc2a-a1734212a472.zip";
                break;
            case "gudu":
                des = "http://assets.example/filter/ios/0aba3d9f-249c-45ee-ac7e-92f197877f0a.zip";
                break;
            case "juguang":
                des = "http://assets.example/filter/ios/ed0a9de3-cb97-4bab-b79e-9469651bd934.zip";
                break;
            case "huji":
                des = "http://assets.example/filter/ios/49e00c3a-da55-433d-9e7f-c11da9813cd9.zip";
                break;
            case "blues":
                des = "http://assets.example/filter/ios/41c0c967-65e7-442d-873d-caaa3be2ba59.zip";
                break;
            case "tonal":
                des = "http://assets.example/filter/ios/13927093-8df3-4554-8ec5-131dcbc3bdcf.zip";
                break;
            default:
                break;
        }
        return des;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Usable when either a remote address or a copied folder is set; a lut path alone does not
     * count.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(remoteFilterUrl) || !TextUtils.isEmpty(uri);
    }

    // 将滤镜文件存储到草稿目录
    public void moveToComposition(String compositionPath, String lut) {
        // Works from the lut parameter, not the lut field, and does nothing unless both paths are
        // non-empty. The target is the filters folder joined with the file key of lut; when uri
        // already equals it the files are treated as already copied. uri is updated before
        // copying, so it changes even when lut is not a directory.
        if (TextUtils.isEmpty(compositionPath) || TextUtils.isEmpty(lut)) {
            return;
        }
        try {
            File lutFile = new File(lut);
            String relativeLut = FileUtil.joinPaths(FILTER_FOLDER, FileUtil.getFileKey(lut));
            if (relativeLut.equals(uri)) {
                return;
            }
            uri = relativeLut;
            if (lutFile.exists() && lutFile.isDirectory()) {
                File[] lutFiles = lutFile.listFiles();
                if (lutFiles == null) {
                    return;
                }
                // Only the direct entries of the LUT folder are copied, each to the same name
                // under compositionPath/relativeLut.
                for (File destFile : lutFiles) {
                    String destFilePath = FileUtil.joinPaths(compositionPath + File.separator + relativeLut, destFile.getName());
                    FileUtil.copyFile(destFile.getAbsolutePath(), destFilePath);
                }
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so callers cannot tell whether the copy
            // completed.
            Logger.logException(TAG, e);
        }
    }

    @Override
    public JsonElement toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("id", id);
        object.addProperty("name", name);
        object.addProperty("lut", lut);
        object.addProperty("intensity", intensity);
        object.addProperty("remoteFilterUrl", remoteFilterUrl);
        object.addProperty("uri", uri);
        return object;
    }

    /**
     * Copies all six fields by assignment; a null destination is ignored.
     */
    @Override
    public void copyProperty(VideoFilter destination) {
        if (destination == null) {
            return;
        }
        destination.id = id;
        destination.name = name;
        destination.lut = lut;
        destination.intensity = intensity;
        destination.remoteFilterUrl = remoteFilterUrl;
        destination.uri = uri;
    }

    /**
     * Keys absent from the JSON keep the field defaults: empty strings and an intensity of 0.
     */
    public VideoFilter(JsonObject jsonObject) {
        if (jsonObject.has("id")) {
            this.id = ModelUtils.getString(jsonObject.get("id"), "");
        }
        if (jsonObject.has("name")) {
            this.name = ModelUtils.getString(jsonObject.get("name"), "");
        }
        if (jsonObject.has("lut")) {
            this.lut = ModelUtils.getString(jsonObject.get("lut"), "");
        }
        if (jsonObject.has("intensity")) {
            this.intensity = ModelUtils.getFloat(jsonObject.get("intensity"), 0.0f);
        }
        if (jsonObject.has("remoteFilterUrl")) {
            this.remoteFilterUrl = ModelUtils.getString(jsonObject.get("remoteFilterUrl"), "");
        }
        //兼容id远程滤镜设置
        if (TextUtils.isEmpty(this.remoteFilterUrl)) {
            this.remoteFilterUrl = getRemoteFilterUrlById(this.id);
        }
        if (jsonObject.has("uri")) {
            this.uri = ModelUtils.getString(jsonObject.get("uri"), "");
        }
        // Applied last, so it covers both an address read from JSON and one taken from the id
        // table.
        this.remoteFilterUrl = ModelUtils.replaceWithCDN(remoteFilterUrl);
    }
}
