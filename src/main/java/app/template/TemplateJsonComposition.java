/*
 * Builds a template composition from the composition.json file in an edit directory and serializes
 * it back. It extends the base model with several text groups, a TTS id, an optional rect and an
 * auto-resource flag. The constructor reads the file, hands the object to parse, derives
 * customRatio from the preview size and then sorts. parse and toJson mirror each other, so the
 * added fields survive a round trip. The asset-rebinding and refresh overrides are empty, so the
 * superclass versions of those methods never run for this type.
 */
package app.template;

import android.util.Size;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.aldatro.video.ui.template.model.ModelUtils;
import com.aldatro.video.ui.template.model.Rect;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.ui.template.model.VideoTextEntity;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.file.FileUtil;
import log.Logger;

public class TemplateJsonComposition extends TemplateMediaAssetsComposition {
    private final String logTag = TemplateJsonComposition.class.getName();
    public List<List<VideoTextEntity>> textGroups = new ArrayList<>(); // 支持多套文案编辑
    public String ttsId;
    public boolean autoResource = false;
    /**
     * Stays null unless a "rect" key is parsed; toJson leaves the key out while it is null.
     */
    public Rect rect = null;

    public TemplateJsonComposition(String editDir) {
        try {
            customRatio = 0;
            uuid = UUID.randomUUID().toString();
            editorDirectory = editDir;
            // When the file is absent the constructor stops here, leaving customRatio at 0 and
            // skipping both the 9:16 default and sort.
            if (!new File(FileUtil.joinPaths(editDir, "composition.json")).exists()) return;
            JsonElement j;
            try (JsonReader reader = new JsonReader(new FileReader(FileUtil.joinPaths(editDir, "composition.json")))) {
                j = new JsonParser().parse(reader);
            }
            JsonObject js = j.getAsJsonObject();
            // The model may be nested under a "super" key; if it is not, the root object is parsed
            // directly.
            if (js.has("super")) {
                parse(js.get("super").getAsJsonObject());
            } else {
                parse(j.getAsJsonObject());
            }
            if (js.has("previewBaseSize")) {
                Size size = ModelUtils.parse(js.get("previewBaseSize").getAsJsonArray());
                // The preview size sets the ratio when no positive ratio was parsed or when the
                // size differs from templateEditBaseSize. For example, 1080x1920 gives 0.5625.
                if (customRatio <= 0 || !size.equals(templateEditBaseSize)) {
                    customRatio = (double) size.getWidth() / size.getHeight();
                }
                if (templateEditBaseSize == null) {
                    templateEditBaseSize = size;
                }
            }
            // Falls back to 9:16 (0.5625) when nothing produced a positive ratio.
            if (customRatio <= 0) {
                customRatio = 9.0 / 16;
            }
            sort();
        } catch (Exception e) {
            Logger.log(logTag, e.getMessage());
        }
    }

    /**
     * Empty override, so the superclass's rebinding logic does not run here.
     */
    @Override
    public void rebindAllRelativeAssetTme() {

    }

    @Override
    public void parse(JsonObject jsonObject) {
        super.parse(jsonObject);
        // textGroups is replaced as a whole only when the key exists. Each inner JSON array
        // becomes one list of entities, in the same order.
        if (jsonObject.has("textGroup")) {
            JsonArray jsonArray = jsonObject.get("textGroup").getAsJsonArray();
            List<List<VideoTextEntity>> groups = new ArrayList<>();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonArray array = jsonArray.get(i).getAsJsonArray();
                List<VideoTextEntity> textEntities = new ArrayList<>();
                for (int j = 0; j < array.size(); j++) {
                    VideoTextEntity entity = new VideoTextEntity(array.get(j).getAsJsonObject(), false);
                    textEntities.add(entity);
                }
                groups.add(textEntities);
            }
            textGroups = groups;
        }
        if (jsonObject.has("ttsId")) {
            ttsId = ModelUtils.getString(jsonObject.get("ttsId"), null);
        }
        if (jsonObject.has("rect")) {
            rect = ModelUtils.parseR(jsonObject.get("rect").getAsJsonArray(), null);
        }
        // Unlike ttsId and rect, this field is reassigned on every parse, with false passed as the
        // fallback when "isAutoResource" is missing.
        autoResource = ModelUtils.getBool(jsonObject.get("isAutoResource"), false);
    }

    @Override
    public JsonElement toJson() {
        JsonObject object = super.toJson().getAsJsonObject();
        JsonArray jsonArray = new JsonArray();
        for (List<VideoTextEntity> entities : textGroups) {
            JsonArray array = new JsonArray();
            for (VideoTextEntity entity : entities) {
                array.add(entity.toJson());
            }
            jsonArray.add(array);
        }
        // textGroup is always written, as an empty array when there are no groups, while ttsId and
        // rect are omitted when null.
        object.add("textGroup", jsonArray);
        if (ttsId != null) object.addProperty("ttsId", ttsId);
        if (rect != null) {
            object.add("rect", ModelUtils.toJsonArray(rect));
        }
        object.addProperty("isAutoResource", autoResource);
        return object;
    }

    @Override
    public void refreshAllBindAsset() {

    }

    @Override
    public void refreshAllRelativeAssetTime() {

    }
}
