/*
 * Keeps the quick-cut editor's list of clip segments on top of the shared template composition.
 * parse and toJson store the clips under the "audioTexts" key, copyProperty gives a copy its own
 * duplicated segments, and the directory constructor rebuilds the whole object from
 * composition.json in that directory, working out the preview aspect ratio as it goes. The three
 * rebind and refresh overrides have empty bodies.
 */
package com.aldatro.video.ui.quickshear;

import android.util.Size;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.aldatro.video.ui.template.model.ModelUtils;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.file.FileUtil;
import log.Logger;

public class QuickShearComposition extends TemplateMediaAssetsComposition {
    private final String tag = QuickShearComposition.class.getName();
    /**
     * Stored in JSON under "audioTexts", not "clips".
     */
    public List<QuickShearActivity.QuickShearSegment> clips = new ArrayList<>();

    public QuickShearComposition() {
        super();
    }

    @Override
    public void rebindAllRelativeAssetTme() {

    }

    @Override
    public void refreshAllBindAsset() {

    }

    @Override
    public void refreshAllRelativeAssetTime() {

    }
    @Override
    public TemplateMediaAssetsComposition newEmpty() {
        // Gives the base class a blank object of this subtype to copy into.
        return new QuickShearComposition();
    }

    @Override
    public void copyProperty(TemplateMediaAssetsComposition newaet) {
        super.copyProperty(newaet);

        if (newaet instanceof QuickShearComposition) {
            QuickShearComposition newComposition = (QuickShearComposition) newaet;

            // Each segment is copied through copyTo into a new object, so edits to the copy's
            // clips do not touch this composition's list items.
            List<QuickShearActivity.QuickShearSegment> newCaptionSegments = new ArrayList<>();
            for (QuickShearActivity.QuickShearSegment audioText : clips) {
                QuickShearActivity.QuickShearSegment newAudioTex = new QuickShearActivity.QuickShearSegment();
                audioText.copyTo(newAudioTex);
                newCaptionSegments.add(newAudioTex);
            }
            newComposition.clips = newCaptionSegments;
        }
    }
    @Override
    public void parse(JsonObject jsonObject) {
        super.parse(jsonObject);

        // When the key is absent the existing clips list is left unchanged rather than cleared.
        if (jsonObject.has("audioTexts")) {

            JsonArray audioArray = jsonObject.get("audioTexts").getAsJsonArray();

            List<QuickShearActivity.QuickShearSegment> clip = new ArrayList<>();

            for (int i = 0; i < audioArray.size(); i++) {
                clip.add(new QuickShearActivity.QuickShearSegment(audioArray.get(i).getAsJsonObject()));
            }

            // The list is swapped in only after every entry parsed, so a bad entry throws before
            // clips is modified.
            clips = clip;
        }
    }

    @Override
    public JsonElement toJson() {

        // Starts from the base class JSON so the shared fields and the clips end up in one object.
        JsonObject resultObj = super.toJson().getAsJsonObject();

        JsonArray clipsObj = new JsonArray();

        for (QuickShearActivity.QuickShearSegment a : clips) {
            clipsObj.add(a.toJson());
        }

        resultObj.add("audioTexts", clipsObj);

        return resultObj;
    }

    public QuickShearComposition(String editorDirectory) {
        try {
            // Starts at 0 so the ratio checks below treat it as unset.
            customRatio = 0;
            uuid = UUID.randomUUID().toString();
            this.editorDirectory = editorDirectory;

            String jsonFilePath = FileUtil.joinPaths(editorDirectory, "composition.json");
            if (!new File(jsonFilePath).exists()) {
                // With no saved file the object stays empty and customRatio remains 0; the 9/16
                // default further down is skipped.
                return;
            }

            JsonParser parser = new JsonParser();

            JsonElement res;
            try (JsonReader reader = new JsonReader(new FileReader(FileUtil.joinPaths(editorDirectory, "composition.json")))) {
                res = parser.parse(reader);
            }
            JsonObject result = res.getAsJsonObject();
            parse(res.getAsJsonObject());

            if (result.has("previewBaseSize")) {

                Size size = ModelUtils.parse(result.get("previewBaseSize").getAsJsonArray());

                // The ratio is taken from the saved size when still unset after parse or when the
                // size differs from templateEditBaseSize; for 1080x1920 it becomes 1080/1920 =
                // 0.5625.
                if (customRatio <= 0 || !size.equals(templateEditBaseSize)) {
                    customRatio = (double) size.getWidth() / size.getHeight();
                }
                if (templateEditBaseSize == null) {
                    templateEditBaseSize = size;
                }
            }

            // Fallback when parse and previewBaseSize left no ratio, giving 0.5625 portrait.
            if (customRatio <= 0) {
                customRatio = 9.0 / 16.0;
            }

            sort();
        } catch (Exception e) {
            Logger.error(tag, e.getMessage());
        }

    }
}
