/*
 * Builds an image-frame effect description from an unpacked effect directory, which may use one of
 * two layouts. In the first, a GeneralEffect folder holds generalEffect.json and a texture image
 * folder. In the second, a config.json sits beside an images folder. Both paths read a blend mode,
 * collect the image paths, sort them and return the result. The config layout also reads fps and
 * loop. The method returns null when neither layout's JSON file can be opened or the general
 * layout fails to parse.
 */
package app.editor2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.aldatro.video.ui.template.model.ModelUtils;
import com.aldatro.video.ui.template.model.RemoteEffects;

import com.google.gson.stream.JsonReader;
import log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class EffectInfoLoader {
    private static final String TAG = "EffectInfoLoader";

    public static RemoteEffects.ImageFrameInfo loadImageFrameInfo(String path) {
        // Declared outside the try so the finally block can close whichever JSON file was opened,
        // whatever the return path.
        JsonReader jsonReader = null;
        RemoteEffects.ImageFrameInfo imageInfo;
        try {
            // The GeneralEffect folder takes precedence, so a directory holding both layouts is
            // read as the general layout and its config.json is ignored.
            if (new File(path + File.separator + "GeneralEffect").exists()) {
                jsonReader = new JsonReader(new FileReader(path + "/GeneralEffect/generalEffect.json"));
                JsonObject parent = new JsonParser().parse(jsonReader).getAsJsonObject();
                imageInfo = new RemoteEffects.ImageFrameInfo();
                try {
                    if (parent.has("effect")) {
                        // Only the first entry of the "effect" array is read, and it must contain
                        // an fUniforms array; if it is absent, the exception is caught below and
                        // the method returns null.
                        JsonObject effect = parent.get("effect").getAsJsonArray().get(0).getAsJsonObject();
                        JsonArray fUniforms = effect.get("fUniforms").getAsJsonArray();
                        for (int i = 0; i < fUniforms.size(); i++) {
                            JsonObject fData = fUniforms.get(i).getAsJsonObject();
                            String name = ModelUtils.getString(fData.get("name"), "");
                            // If several uniforms are named blendMode, each one overwrites the
                            // blend, so the last one wins.
                            if (name.equals("blendMode")) {
                                int blend = ModelUtils.getInt(fData.get("data").getAsJsonArray().get(0), 0);
                                imageInfo.setBlend(blend);
                                // Values of 1000 and above are shifted down by 1000, so 1003
                                // becomes 3, while 3 stays 3.
                                if (blend >= 1000) {
                                    imageInfo.setBlend(imageInfo.getBlend() - 1000);
                                }
                            }
                        }
                    }
                    // 添加图片资源
                    File pathFile = new File(path + File.separator + "GeneralEffect/resource1/texture");
                    if (pathFile.exists()) {
                        File[] pics = pathFile.listFiles();
                        if (pics != null) {
                            for (File pic : pics) {
                                String fileName = pic.getName();
                                // Names starting with a dot are hidden files and are not treated
                                // as frames.
                                if (fileName.startsWith(".")) {
                                    continue;
                                }
                                imageInfo.getImages().add(pic.getPath());
                            }
                        }
                    }
                    // Sorting happens only after every path is added, because the order returned
                    // by listFiles is not defined.
                    imageInfo.sort();
                    return imageInfo;
                } catch (Exception e) {
                    // The failure is logged under the RemoteEffects class name and control falls
                    // through to the final return null.
                    Logger.log(RemoteEffects.class.getName(), e.getMessage());
                }
            } else {
                // Without either layout's JSON file, the method returns null before any file is
                // opened.
                if (!new File(path + "/config.json").exists()) {
                    return null;
                }
                jsonReader = new JsonReader(new FileReader(path + "/config.json"));
                JsonObject root = new JsonParser().parse(jsonReader).getAsJsonObject();
                imageInfo = new RemoteEffects.ImageFrameInfo();
                imageInfo.setBlend(ModelUtils.getInt(root.get("blendMode"), 0));
                if (imageInfo.getBlend() >= 1000) {
                    imageInfo.setBlend(imageInfo.getBlend() - 1000);
                }
                // Defaults apply when a key is absent: 15 fps and looping on.
                imageInfo.setFps(ModelUtils.getInt(root.get("fps"), 15));
                imageInfo.setLoop(ModelUtils.getBool(root.get("loop"), true));
                File dir = new File(path + File.separator + "images");
                if (dir.exists()) {
                    File[] pics = dir.listFiles();
                    if (pics != null) {
                        for (File pic : pics) {
                            String fileName = pic.getName();
                            if (fileName.startsWith(".")) {
                                continue;
                            }
                            imageInfo.getImages().add(pic.getPath());
                        }
                    }
                }

                imageInfo.sort();
                return imageInfo;
            }
        } catch (FileNotFoundException e) {
            // A JSON file that vanished between the existence check and opening is logged, and
            // null is returned.
            Logger.logException(TAG, e);
        } finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }
}
