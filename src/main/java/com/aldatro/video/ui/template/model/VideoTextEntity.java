/*
 * Holds one text overlay of a video editor and the style, timing, keyframe and animation data that
 * go with it, with nested model types for decorators, colour-text styling, per-range tokens,
 * backgrounds and shadows. Each type follows the same pattern: a constructor that reads a
 * JsonObject, toJson that writes the matching keys, and copyProperty that fills an existing
 * target. Setters compare against the current value and clear isValid only on a real change, so a
 * renderer can rebuild layout only when needed. At play time, getPlayKeyframeInfo interpolates
 * keyframes for a given time, and createAnimator turns the stored animation type ids into animator
 * objects for the in, loop or out window. parseTextTemplate and parseColorText adapt template data
 * after loading, rewriting relative paths and scaling spacing values.
 */
package com.aldatro.video.ui.template.model;

import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Range;

import display.DensityUtils;

import app.model.BaseCopyableModel;
import model.JsonModel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.ui.edit.data.AnimCategoryType;
import com.aldatro.video.ui.edit.data.AnimHelper;
import com.aldatro.video.ui.edit.data.AnimType;


import app.editor2.TextStyleUtil;
import app.editor2.EditorCleaner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import util.KeyboardUtils;

import util2.StringUtils;

import app.file.FileUtil;

import app.transition.LayoutProvider;

import log.Logger;

import app.animation.RiseFadeEffect;
import app.animation.SequentialTransformer;
import app.animation.FadeInAnimator;
import app.animation.WordByWordAnimator;
import app.animation.DisolveInAnimator;
import app.animation.FadeSlideTransformer;
import app.animation.FlyInAnimator;
import app.animation.FolderInAnimator;
import app.animation.SpiralFlyInEffect;
import app.animation.SpreadHorizontalTransformer;
import app.animation.StaticTextEffect;
import app.animation.WordByWord2Animator;
import app.animation.WordByWord3Animator;
import app.animation.FilmOpenAnimator;
import app.animation.SpringAnimator;
import app.animation.ScaleFadeTransformer;
import app.animation.RotateBackTransformer;
import app.animation.SpinShrinkTransformer;
import app.animation.StretchHorizontalTransformer;
import app.animation.ShiftUpTransformer;
import app.animation.AnimationStarter;
import app.animation.StretchVerticalTransformer;
import app.animation.EraseDownAnimator;
import app.animation.KaraokeColorEffect;
import app.animation.BlurInAnimator;
import app.animation.FaultyPrinterAnimator;
import app.animation.FlyDownAnimator;
import app.animation.WordByWord4Animator;
import app.animation.PenGestureEffect;
import app.animation.GestureSlideEffect;
import app.animation.GestureLineEffect;
import app.animation.ShuffledFlyInEffect;
import app.animation.StaggeredLayoutTransformer;

import app.outanimation.DisolveOutAnimator;
import app.outanimation.FadeOutAnimator;
import app.outanimation.FilmOutAnimator;
import app.outanimation.FlyOutAnimator;
import app.outanimation.MaskOutAnimator;
import app.outanimation.RandomSpringOutAnimator;
import app.outanimation.RotationOutAnimator;
import app.outanimation.SlideEaseOutAnimator;
import app.outanimation.SlideRightOutAnimator;
import app.outanimation.SlideUp2OutAnimator;
import app.outanimation.SlideUpOutAnimator;
import app.outanimation.SlingshotOutAnimator;
import app.outanimation.WordRotationOutAnimator;
import app.outanimation.WordByWordSpringOutAnimator;

import app.loopanimation.HeatBeatAnimator;
import app.loopanimation.WaveAnimator;
import app.loopanimation.CyclicWordScaleAnimator;
import app.loopanimation.JumpAnimator;
import app.loopanimation.WaggleAnimator;
import app.loopanimation.SwingAnimator;
import app.loopanimation.ClockAnimator;
import app.loopanimation.WiperAnimator;
import app.loopanimation.BulletAnimator;
import app.loopanimation.RockAnimator;
import app.loopanimation.LyricAnimator;
import app.loopanimation.Lyric2Animator;
import app.loopanimation.ByteDanceAnimator;

/**
 * Extends BaseCopyableModel, so copies go through copyProperty into an existing target instead of
 * through a copy constructor; the JSON constructor and toJson must agree on key names, including
 * the "stokeAlpha" spelling, or saved projects lose values on reload.
 */
public class VideoTextEntity extends BaseCopyableModel<VideoTextEntity> {
    private static final String TAG = VideoTextEntity.class.getSimpleName();

    /**
     * How a decorator animation is played over the text's time span; the string value is what is
     * written to and read from JSON.
     */
    public enum PagPlayMode {
        /**
         * 只播放一次
         */
        once("once"),
        /**
         * 循环
         */
        loop("loop"),
        /**
         * 拉伸
         */
        stretch("stretch");

        PagPlayMode(String value) {
            this.value = value;
        }

        public final String value;

        /**
         * Matches on the stored string, so an empty, null or unknown value, including data written
         * before this key existed, falls back to once instead of failing.
         */
        static PagPlayMode from(String value) {
            for (PagPlayMode v : PagPlayMode.values()) {
                if (v.value.equals(value)) return v;
            }
            return once;
        }
    }

    /**
     * Per-word image decoration read from a template: a list of image URIs plus an optional
     * placement rect.
     */
    public static class EachWordImage extends JsonModel<EachWordImage> {
        public List<String> imageUris;
        public Rect rect;
        private static final float scale = 1.5f;

        /**
         * Both keys are optional; a missing key leaves that field null, and toJson then omits it,
         * so the object round-trips without gaining keys.
         */
        public EachWordImage(JsonObject js) {
            super();
            if (js.has("imageUris")) {
                imageUris = new Gson().fromJson(ModelUtils.getJsonArray(js.getAsJsonArray("imageUris")).toString(), new TypeToken<List<String>>() {
                }.getType());
            }
            if (js.has("rect")) {
                rect = new Rect(js.get("rect"));
            }
        }

        @Override
        public JsonElement toJson() {
            JsonObject o = new JsonObject();
            // rect is written only when it is set.
            if (rect != null) {
                o.add("rect", rect.toJson());
            }
            if (imageUris != null) {
                JsonArray array = new JsonArray();
                for (String s : imageUris) {
                    array.add(s);
                }
                o.add("imageUris", array);
            }
            return o;
        }

        /**
         * The imageUris list itself is shared with the target, not duplicated, so changing its
         * elements through either object shows in both; parseTextTemplate edits it in place. The
         * rect is copied into the target's own instance, created when missing.
         */
        @Override
        public void copyProperty(EachWordImage copyEntity) {
            super.copyProperty(copyEntity);
            if (copyEntity == null) return;
            copyEntity.imageUris = imageUris;
            if (rect != null) {
                if (copyEntity.rect == null) {
                    copyEntity.rect = new Rect();
                }
                rect.copyProperty(copyEntity.rect);
            }
        }
    }

    /**
     * Background image decoration: an image URI, relative to the template folder until
     * parseTextTemplate resolves it, and the rect in that image where the text sits.
     */
    public static class BackgroundImage extends JsonModel<BackgroundImage> {
        public String imageUri;
        public Rect rect;

        /**
         * imageUri gets "" as its default, so callers test it with TextUtils.isEmpty rather than
         * for null; rect stays null when absent.
         */
        public BackgroundImage(JsonObject js) {
            super();
            if (js.has("rect")) {
                rect = new Rect(js.get("rect"));
            }
            imageUri = ModelUtils.getString(js.get("imageUri"), "");
        }

        @Override
        public JsonElement toJson() {
            JsonObject o = new JsonObject();
            if (rect != null) {
                o.add("rect", rect.toJson());
            }
            o.addProperty("imageUri", imageUri);
            return o;
        }

        /**
         * A null source rect leaves whatever rect the target already had; a non-null one is copied
         * field by field into the target's rect.
         */
        @Override
        public void copyProperty(BackgroundImage copyEntity) {
            super.copyProperty(copyEntity);
            if (copyEntity == null) return;
            copyEntity.imageUri = imageUri;
            if (rect != null) {
                if (copyEntity.rect == null) {
                    copyEntity.rect = new Rect();
                }
                rect.copyProperty(copyEntity.rect);
            }
        }


    }

    /**
     * Describes a decoration layered on the text, either image based (each-word or background
     * images) or an animation file at pagUri whose editable text slots are listed in
     * pagCustomTexts; the entity's colour and stroke setters push their values into pagFillColor
     * and pagStroke.
     */
    public static class TextDecorator extends JsonModel<TextDecorator> {
        public EachWordImage eachWordImage;
        public BackgroundImage backgroundImage;
        public String pagFillColor;
        public String pagUri;
        public ColorTextConfig.Stroke pagStroke;
        public List<PagTextInfo> pagCustomTexts;
        public boolean pagReplaceAll = false;
        public float pagBaseFontSize;
        public int pagDefaultEditIndex = -1;
        public PagPlayMode pagPlayMode = PagPlayMode.once;
        /**
         * Defaults to the pair (0, 1) and is kept when the JSON value cannot be read as a
         * two-number array.
         */
        public Point pagLoopRange = new Point(0, 1);
        public PagTextInfo focusedPagText;

        /**
         * Returns defaultValue when no slot has that index, so callers can fall back to the
         * entity's own text.
         */
        public String getCustomStringByIndex(int index, String defaultValue) {
            PagTextInfo r = getPageTextInfoByIndex(index);
            return r == null ? defaultValue : r.text;
        }

        /**
         * Linear search by the slot's index field, not by list position; pagCustomTexts must be
         * non-null here because it is iterated directly. With duplicate indexes the first match
         * wins.
         */
        public PagTextInfo getPageTextInfoByIndex(int index) {
            for (PagTextInfo v : pagCustomTexts) {
                if (v.index == index) return v;
            }
            return null;
        }

        public TextDecorator() {
        }

        /**
         * Creates the stroke lazily so that the setters below can be called on a decorator loaded
         * without a pagStroke key.
         */
        private void ensureStroke() {
            if (pagStroke == null) {
                pagStroke = new ColorTextConfig.Stroke();
            }
        }

        public void setStrokeColor(String strokeColor) {
            ensureStroke();
            pagStroke.color = strokeColor;
        }

        public void setStrokeWidth(float width) {
            ensureStroke();
            pagStroke.width = width;
        }

        /**
         * Reads a decorator saved by toJson or supplied by a template; legacy and current key
         * forms are both accepted, and every optional key that is absent leaves its field at the
         * declared default.
         */
        public TextDecorator(JsonObject js) {
            super();
            pagUri = ModelUtils.getString(js.get("pagUri"), "");
            pagDefaultEditIndex = ModelUtils.getInt(js.get("pagDefaultEditIndex"), -1);
            pagReplaceAll = ModelUtils.getBool(js.get("pagReplaceAll"), false);
            if (js.has("eachWordImage")) {
                eachWordImage = new EachWordImage(js.get("eachWordImage").getAsJsonObject());
            }
            if (js.has("backgroundImage")) {
                backgroundImage = new BackgroundImage(js.get("backgroundImage").getAsJsonObject());
            }
            if (js.has("pagCustomTexts")) {
                // 可能是数组，也可能是序列化后的字符串
                JsonArray array = null;
                Gson gson = new Gson();
                // toJson writes pagCustomTexts as one JSON string, while templates may give a real
                // array; both forms end in the same JsonArray, and an empty string leaves
                // pagCustomTexts null.
                if (js.get("pagCustomTexts").isJsonArray()) {
                    array = ModelUtils.getJsonArray(js.getAsJsonArray("pagCustomTexts"));
                } else {
                    String s = js.get("pagCustomTexts").getAsString();
                    if (!TextUtils.isEmpty(s)) {
                        array = gson.fromJson(s, JsonArray.class);
                    }
                }
                if (array != null) {
                    pagCustomTexts = new ArrayList<>();
                    for (int i = 0; i < array.size(); i++) {
                        pagCustomTexts.add(new PagTextInfo(array.get(i).getAsJsonObject()));
                    }
                }
            }
            // The fill colour is stored as a colour object with a "color" key; parseColor gives
            // "#ffffffff" when that key is missing.
            if (js.has("pagFillColor")) {
                pagFillColor = VideoTextEntity.parseColor(js.get("pagFillColor").getAsJsonObject());
            }
            if (js.has("pagStroke")) {
                pagStroke = new ColorTextConfig.Stroke(js.get("pagStroke").getAsJsonObject());
            }
            pagBaseFontSize = ModelUtils.getFloat(js.get("pagBaseFontSize"), 0);
            // pagPlayMode is set from the string key first, and the older boolean "pagLoop" below
            // overrides it when present: true maps to loop and false to once.
            pagPlayMode = PagPlayMode.from(ModelUtils.getString(js.get("pagPlayMode"), ""));
            // Any failure here, such as a non-array value or fewer than two entries, is logged and
            // the default range is kept rather than failing the whole decorator.
            if (js.has("pagLoopRange")) {
                try {
                    JsonArray array = js.get("pagLoopRange").getAsJsonArray();
                    pagLoopRange = new Point(array.get(0).getAsDouble(), array.get(1).getAsDouble());
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
            if (js.has("pagLoop")) {
                pagPlayMode = ModelUtils.getBool(js.get("pagLoop"), false) ? PagPlayMode.loop : PagPlayMode.once;
            }
        }

        /**
         * Writes pagCustomTexts through Gson reflection as a single string, not as a nested array;
         * the reading constructor accepts that form, but the PagTextInfo(JsonObject) constructor
         * it feeds reads only text, index, fontName and fontUrl.
         */
        @Override
        public JsonElement toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("pagUri", pagUri);
            o.addProperty("pagReplaceAll", pagReplaceAll);
            o.addProperty("pagDefaultEditIndex", pagDefaultEditIndex);
            if (eachWordImage != null) {
                o.add("eachWordImage", eachWordImage.toJson());
            }
            if (backgroundImage != null) {
                o.add("backgroundImage", backgroundImage.toJson());
            }
            // Stored as a string so the slots travel as one opaque value; the constructor's
            // isJsonArray branch handles the other shape.
            if (pagCustomTexts != null) {
                o.addProperty("pagCustomTexts", new Gson().toJson(pagCustomTexts));
            }

            // An empty or null fill colour writes no key, so a reload leaves pagFillColor null
            // instead of "".
            if (StringUtils.isNotEmpty(pagFillColor)) {
                o.add("pagFillColor", toColorJson(pagFillColor));

            }
            if (pagStroke != null) {
                o.add("pagStroke", pagStroke.toJson());
            }
            // pagPlayMode and pagLoopRange are always written, so a reload never relies on the
            // legacy pagLoop key.
            o.addProperty("pagPlayMode", pagPlayMode.value);
            o.add("pagLoopRange", ModelUtils.toJsonArray(pagLoopRange));
            o.addProperty("pagBaseFontSize", pagBaseFontSize);
            return o;
        }

        /**
         * eachWordImage and backgroundImage are copied into the target's objects, which are
         * created when missing. pagLoopRange is shared; pagStroke is
         * duplicated through a JSON round trip.
         */
        @Override
        public void copyProperty(TextDecorator copyEntity) {
            super.copyProperty(copyEntity);
            if (copyEntity == null) return;
            copyEntity.pagUri = pagUri;
            copyEntity.pagReplaceAll = pagReplaceAll;
            if (eachWordImage != null) {
                if (copyEntity.eachWordImage == null) {
                    copyEntity.eachWordImage = new EachWordImage(new JsonObject());
                }
                eachWordImage.copyProperty(copyEntity.eachWordImage);
            }
            if (backgroundImage != null) {
                if (copyEntity.backgroundImage == null) {
                    copyEntity.backgroundImage = new BackgroundImage(new JsonObject());
                }
                backgroundImage.copyProperty(copyEntity.backgroundImage);
            }
            // Each text slot is duplicated into a fresh PagTextInfo, so editing slot text on the
            // copy never changes the source; bounds are not copied by PagTextInfo.copyProperty.
            if (pagCustomTexts != null) {
                copyEntity.pagCustomTexts = new ArrayList<>();
                for (PagTextInfo t : pagCustomTexts) {
                    PagTextInfo anotherT = new PagTextInfo();
                    t.copyProperty(anotherT);
                    copyEntity.pagCustomTexts.add(anotherT);
                }
            }
            copyEntity.pagDefaultEditIndex = pagDefaultEditIndex;
            copyEntity.pagFillColor = pagFillColor;
            if (pagStroke != null) {
                copyEntity.pagStroke = new ColorTextConfig.Stroke(pagStroke.toJson().getAsJsonObject());
            }
            copyEntity.pagBaseFontSize = pagBaseFontSize;
            copyEntity.pagPlayMode = pagPlayMode;
            copyEntity.pagLoopRange = pagLoopRange;
        }

        /**
         * Joins the non-blank slot texts with "/", for example slots "Hello", "" and "World" give
         * "Hello/World"; the trailing separator is trimmed, and a null or empty list gives "".
         */
        public String desc() {
            if (pagCustomTexts == null || pagCustomTexts.isEmpty()) return "";
            String t = "";
            for (int i = 0; i < pagCustomTexts.size(); i++) {
                if (StringUtils.hasText(pagCustomTexts.get(i).text)) {
                    t += pagCustomTexts.get(i).text + "/";
                }
            }
            if (t.endsWith("/")) {
                t = t.substring(0, t.length() - 1);
            }
            return t;
        }
    }

    /**
     * Layered colour-text styling: strokes, a fill image or gradient, extra offset text layers,
     * shadows, per-character colours and gradients. Each list is saved as a JSON string produced
     * by Gson, not as a nested JSON value.
     */
    public static class ColorTextConfig extends JsonModel<ColorTextConfig> {
        public List<Stroke> mStrokes = new ArrayList<>();
        public FillContent mFillContent = new FillContent();
        public List<TextLayer> mMultiTextLayers = new ArrayList<>();
        public List<Shadow> mShadows = new ArrayList<>();
        public List<Color> mCharColors = new ArrayList<>();
        public List<ColorGradient> mColorGradients = new ArrayList<>();

        public ColorTextConfig() {

        }

        /**
         * Every key holds a serialised JSON string; it is parsed once to check its shape (array or
         * object) and then decoded by type through Gson reflection, so the nested types' own
         * JsonObject constructors are not used here. A missing or empty key leaves the default
         * empty list or FillContent.
         */
        public ColorTextConfig(JsonObject js) {
            super();
            if (js.has("mStrokes")) {
                String s = js.get("mStrokes").getAsString();
                if (!TextUtils.isEmpty(s)) {
                    Gson gson = new Gson();
                    mStrokes = gson.fromJson(gson.fromJson(s, JsonArray.class).toString(), new TypeToken<List<Stroke>>() {
                    }.getType());
                }
            }
            if (js.has("mFillContent")) {
                String s = js.get("mFillContent").getAsString();
                if (!TextUtils.isEmpty(s)) {
                    Gson gson = new Gson();
                    mFillContent = gson.fromJson(gson.fromJson(s, JsonObject.class).toString(), FillContent.class);
                }
            }

            if (js.has("mMultiTextLayers")) {
                String s = js.get("mMultiTextLayers").getAsString();
                if (!TextUtils.isEmpty(s)) {
                    Gson gson = new Gson();
                    mMultiTextLayers = gson.fromJson(gson.fromJson(s, JsonArray.class).toString(), new TypeToken<List<TextLayer>>() {
                    }.getType());
                }

            }
            if (js.has("mShadows")) {
                String s = js.get("mShadows").getAsString();
                if (!TextUtils.isEmpty(s)) {
                    Gson gson = new Gson();
                    mShadows = gson.fromJson(gson.fromJson(s, JsonArray.class).toString(), new TypeToken<List<Shadow>>() {
                    }.getType());
                }
            }

            if (js.has("mCharColors")) {
                String s = js.get("mCharColors").getAsString();
                if (!TextUtils.isEmpty(s)) {
                    Gson gson = new Gson();
                    mCharColors = gson.fromJson(gson.fromJson(s, JsonArray.class).toString(), new TypeToken<List<Color>>() {
                    }.getType());
                }

            }
            if (js.has("mColorGradients")) {
                String s = js.get("mColorGradients").getAsString();
                if (!TextUtils.isEmpty(s)) {
                    Gson gson = new Gson();
                    mColorGradients = gson.fromJson(gson.fromJson(s, JsonArray.class).toString(), new TypeToken<List<ColorGradient>>() {
                    }.getType());
                }
            }
        }

        /**
         * Mirrors the constructor: each field becomes a string property holding Gson output, so
         * the constructor's getAsString reads every key back; writing real arrays here would break
         * that read.
         */
        @Override
        public JsonElement toJson() {
            JsonObject object = new JsonObject();
            Gson gson = new Gson();
            object.addProperty("mStrokes", gson.toJson(mStrokes));
            object.addProperty("mFillContent", gson.toJson(mFillContent));
            object.addProperty("mMultiTextLayers", gson.toJson(mMultiTextLayers));
            object.addProperty("mShadows", gson.toJson(mShadows));
            object.addProperty("mCharColors", gson.toJson(mCharColors));
            object.addProperty("mColorGradients", gson.toJson(mColorGradients));
            return object;
        }

        /**
         * Copies into the target's existing lists and fill content, which the field initialisers
         * always create, so the target must not have had them set to null.
         */
        @Override
        public void copyProperty(ColorTextConfig copyEntity) {
            super.copyProperty(copyEntity);
            if (copyEntity == null) return;
            KeyboardUtils.copyList(copyEntity.mStrokes, mStrokes, Stroke.class);
            mFillContent.copyProperty(copyEntity.mFillContent);
            KeyboardUtils.copyList(copyEntity.mMultiTextLayers, mMultiTextLayers, TextLayer.class);
            KeyboardUtils.copyList(copyEntity.mShadows, mShadows, Shadow.class);
            KeyboardUtils.copyList(copyEntity.mCharColors, mCharColors, Color.class);
            KeyboardUtils.copyList(copyEntity.mColorGradients, mColorGradients, ColorGradient.class);
        }

        /**
         * One outline layer of coloured text; offsets move the outline relative to the glyphs, and
         * the decorator and entity also use this type for their single stroke.
         */
        public static class Stroke extends JsonModel<Stroke> {
            public float width = 0;
            public String color = "";
            public int alpha = 255;
            public double offsetX = 0;
            public double offsetY = 0;

            public Stroke() {
            }

            /**
             * alpha is read with 0 as its default, while a new Stroke starts at 255, so a stroke
             * saved without alpha loads fully transparent rather than opaque.
             */
            public Stroke(JsonObject js) {
                super();
                width = ModelUtils.getFloat(js.get("width"), 0);
                color = ModelUtils.getString(js.get("color"), "");
                alpha = ModelUtils.getInt(js.get("alpha"), 0);
                offsetX = ModelUtils.getDouble(js.get("offsetX"), 0);
                offsetY = ModelUtils.getDouble(js.get("offsetY"), 0);
            }

            @Override
            public JsonElement toJson() {
                JsonObject o = new JsonObject();
                o.addProperty("width", width);
                o.addProperty("color", color);
                o.addProperty("alpha", alpha);
                o.addProperty("offsetX", offsetX);
                o.addProperty("offsetY", offsetY);
                return o;
            }

            @Override
            public void copyProperty(Stroke copyEntity) {
                if (copyEntity == null) return;
                copyEntity.color = color;
                copyEntity.width = width;
                copyEntity.alpha = alpha;
                copyEntity.offsetX = offsetX;
                copyEntity.offsetY = offsetY;
            }
        }


        /**
         * Colour list for a gradient fill; the JSON constructor expects "colors" to be an array,
         * while toJson writes it as a Gson string.
         */
        public static class FillGradient extends JsonModel<FillGradient> {
            public List<String> colors = new ArrayList<>();

            public FillGradient() {

            }

            /**
             * getAsJsonArray on a missing key returns null, so "colors" is expected to be present
             * whenever this constructor is used.
             */
            public FillGradient(JsonObject js) {
                super();
                colors = new Gson().fromJson(ModelUtils.getJsonArray(js.getAsJsonArray("colors")).toString(), new TypeToken<List<String>>() {
                }.getType());
            }

            @Override
            public JsonElement toJson() {
                JsonObject object = new JsonObject();
                object.addProperty("colors", new Gson().toJson(colors));
                return object;
            }

            /**
             * Replaces the target's colours in place rather than sharing the list, so later edits
             * to either list stay separate.
             */
            @Override
            public void copyProperty(FillGradient copyEntity) {
                if (copyEntity == null) return;
                copyEntity.colors.clear();
                copyEntity.colors.addAll(colors);
            }
        }

        /**
         * A gradient made of linear stops, each just a colour; JSON and copying follow the same
         * pattern as FillGradient.
         */
        public static class ColorGradient extends JsonModel<ColorGradient> {

            public List<LinearGradient> linearGradient = new ArrayList<>();


            @Override
            public JsonElement toJson() {
                JsonObject object = new JsonObject();
                object.addProperty("linearGradient", new Gson().toJson(linearGradient));
                return object;
            }

            public ColorGradient() {

            }

            /**
             * Expects "linearGradient" as a real array, unlike toJson, which writes it as a
             * string.
             */
            public ColorGradient(JsonObject js) {
                super();
                linearGradient = new Gson().fromJson(ModelUtils.getJsonArray(js.getAsJsonArray("linearGradient")).toString(), new TypeToken<List<LinearGradient>>() {
                }.getType());
            }

            @Override
            public void copyProperty(ColorGradient copyEntity) {
                if (copyEntity == null) return;
                KeyboardUtils.copyList(copyEntity.linearGradient, linearGradient, LinearGradient.class);
            }
        }

        public static class LinearGradient extends JsonModel<LinearGradient> {
            public String color = "";

            public LinearGradient() {

            }

            @Override
            public JsonElement toJson() {
                JsonObject object = new JsonObject();
                object.addProperty("color", color);
                return object;
            }

            public LinearGradient(JsonObject js) {
                super();
                color = ModelUtils.getString(js.get("color"), "");
            }

            @Override
            public void copyProperty(LinearGradient copyEntity) {
                if (copyEntity == null) return;
                copyEntity.color = color;
            }
        }

        /**
         * A drop shadow layer drawn behind coloured text; offsets are in the same units as the
         * stroke offsets.
         */
        public static class Shadow extends JsonModel<Shadow> {
            public String color = "";
            public int alpha = 255;
            public float offsetX = 0.0f;
            public float offsetY = 0.0f;

            /**
             * Places the shadow along a fixed diagonal: offsetX is the cosine of the constant
             * angle times the distance, and offsetY copies it, so a distance of 10 gives about
             * 7.07 for both. The config's opacity, blur and angle are not used, and alpha keeps
             * its default of 255.
             */
            public Shadow(ShadowConfig shadowConfig) {
                color = shadowConfig.color;
                double angle = 0.7853981633974483d;
                offsetX = (float) (Math.cos(angle) * shadowConfig.distance);
                offsetY = offsetX;
            }

            public Shadow() {
            }

            /**
             * As with Stroke, a missing alpha becomes 0 here, not the 255 a new Shadow starts
             * with.
             */
            public Shadow(JsonObject js) {
                super();
                color = ModelUtils.getString(js.get("color"), "");
                alpha = ModelUtils.getInt(js.get("alpha"), 0);
                offsetX = ModelUtils.getFloat(js.get("offsetX"), 0);
                offsetY = ModelUtils.getFloat(js.get("offsetY"), 0);
            }

            @Override
            public JsonElement toJson() {
                JsonObject o = new JsonObject();
                o.addProperty("color", color);
                o.addProperty("alpha", alpha);
                o.addProperty("offsetX", offsetX);
                o.addProperty("offsetY", offsetY);
                return o;
            }

            @Override
            public void copyProperty(Shadow copyEntity) {
                if (copyEntity == null) return;
                copyEntity.color = color;
                copyEntity.alpha = alpha;
                copyEntity.offsetX = offsetX;
                copyEntity.offsetY = offsetY;
            }
        }

        /**
         * Fill of the text body: an image path, or a colour gradient when the image is empty;
         * fillGradients is never null on a new object.
         */
        public static class FillContent extends JsonModel<FillContent> {
            public String fillImage = "";
            public FillGradient fillGradients = new FillGradient();

            public FillContent() {

            }

            public FillContent(JsonObject js) {
                super();
                fillImage = ModelUtils.getString(js.get("fillImage"), "");
                if (js.has("fillGradients")) {
                    fillGradients = new FillGradient(js.get("fillGradients").getAsJsonObject());
                }
            }

            /**
             * Writes fillGradients as an object with a real "colors" array, the shape
             * FillGradient(JsonObject) reads, unlike FillGradient.toJson, which writes a string.
             */
            @Override
            public JsonElement toJson() {
                JsonObject object = new JsonObject();
                object.addProperty("fillImage", fillImage);
                JsonObject gradients = new JsonObject();
                gradients.add("colors", new Gson().toJsonTree(fillGradients.colors));
                object.add("fillGradients", gradients);
                return object;
            }

            /**
             * Copies into the target's existing fillGradients, so the target's gradient must be
             * non-null, which the field initialiser ensures for new objects.
             */
            @Override
            public void copyProperty(FillContent copyEntity) {
                super.copyProperty(copyEntity);
                if (copyEntity == null) return;
                copyEntity.fillImage = fillImage;
                fillGradients.copyProperty(copyEntity.fillGradients);
            }
        }

        /**
         * An extra copy of the text drawn in another colour at an offset, giving stacked or 3D
         * looks.
         */
        public static class TextLayer extends JsonModel<TextLayer> {
            public String color = "";
            public int alpha = 255;
            public double offsetX = 0;
            public double offsetY = 0;

            public TextLayer() {

            }

            public TextLayer(JsonObject js) {
                super();
                color = ModelUtils.getString(js.get("color"), "");
                alpha = ModelUtils.getInt(js.get("alpha"), 0);
                offsetX = ModelUtils.getDouble(js.get("offsetX"), 0);
                offsetY = ModelUtils.getDouble(js.get("offsetY"), 0);
            }

            @Override
            public JsonElement toJson() {
                JsonObject o = new JsonObject();
                o.addProperty("color", color);
                o.addProperty("alpha", alpha);
                o.addProperty("offsetX", offsetX);
                o.addProperty("offsetY", offsetY);
                return o;
            }

            @Override
            public void copyProperty(TextLayer copyEntity) {
                if (copyEntity == null) return;
                copyEntity.color = color;
                copyEntity.alpha = alpha;
                copyEntity.offsetX = offsetX;
                copyEntity.offsetY = offsetY;
            }
        }

        /**
         * A single colour entry, used for per-character colours in order.
         */
        public static class Color extends JsonModel<Color> {
            public String color = "";

            public Color() {

            }

            public Color(JsonObject js) {
                super();
                color = ModelUtils.getString(js.get("color"), "");
            }

            @Override
            public JsonElement toJson() {
                JsonObject o = new JsonObject();
                o.addProperty("color", color);
                return o;
            }

            @Override
            public void copyProperty(Color copyEntity) {
                if (copyEntity == null) return;
                copyEntity.color = color;
            }
        }
    }

    /**
     * One editable text slot inside a decorator animation file; index identifies the slot and may
     * not match the slot's list position.
     */
    public static class PagTextInfo extends JsonModel<PagTextInfo> {
        public String text;
        public String fontName;
        public String fontUrl;
        public int index;
        /**
         * Filled at runtime and neither read from JSON nor copied by copyProperty.
         */
        public RectF bounds;

        /**
         * Missing keys become "" or 0, so a slot without an index takes index 0 and can collide
         * with a real slot 0 in getPageTextInfoByIndex.
         */
        public PagTextInfo(JsonObject js) {
            super();
            text = ModelUtils.getString(js.get("text"), "");
            index = ModelUtils.getInt(js.get("index"), 0);
            fontName = ModelUtils.getString(js.get("fontName"), "");
            fontUrl = ModelUtils.getString(js.get("fontUrl"), "");
        }

        @Override
        public JsonElement toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("index", index);
            o.addProperty("text", text);
            o.addProperty("fontName", fontName);
            o.addProperty("fontUrl", fontUrl);
            return o;
        }

        public PagTextInfo() {

        }

        @Override
        public void copyProperty(PagTextInfo copyEntity) {
            if (copyEntity == null) return;
            copyEntity.text = text;
            copyEntity.index = index;
            copyEntity.fontName = fontName;
            copyEntity.fontUrl = fontUrl;
        }
    }


    /**
     * A styled span of the text from start to end; null colour fields and a null stroke mean the
     * span uses the entity's own style.
     */
    public static class StringToken extends JsonModel<StringToken> {
        public String color;
        public String text;
        public float fontScale = 1;
        public String textBackgroundColor;
        public int start;
        public int end;
        public boolean isItalic = false;
        public Stroke stroke;
        public boolean isCustom = false;
        /**
         * isCustom and isSelected are neither written to JSON, compared by isEqual, nor copied by
         * copyProperty, so they only live on the object that set them.
         */
        public boolean isSelected = false;

        /**
         * Range bounds are unboxed, so the range must hold non-null values.
         */
        public StringToken(String text, Range<Integer> range) {
            this.text = text;
            this.start = range.getLower();
            this.end = range.getUpper();
        }

        /**
         * Field-by-field comparison of text, range and style; fontScale is compared with ==, so
         * 1.0 and 0.99999 count as different. Both tokens must be non-null.
         */
        public static boolean isEqual(StringToken a, StringToken b) {
            return Objects.equals(a.text, b.text)
                    && a.start == b.start
                    && a.end == b.end
                    && Objects.equals(a.color, b.color)
                    && a.fontScale == b.fontScale
                    && Objects.equals(a.textBackgroundColor, b.textBackgroundColor)
                    && Stroke.isEqual(a.stroke, b.stroke)
                    && a.isItalic == b.isItalic;
        }

        /**
         * Builds a blank token and fills it through copyProperty, giving an independent token
         * whose stroke is duplicated too.
         */
        public StringToken copy() {
            StringToken newTok = new StringToken("", new Range<>(0, 0));
            copyProperty(newTok);
            return newTok;
        }

        public Range<Integer> getRange() {
            return new Range<>(start, end);
        }

        /**
         * True when any style differs from the defaults that reset restores, for example only
         * fontScale 1.2 already makes it true.
         */
        public boolean isChanged() {
            return color != null || fontScale != 1f || textBackgroundColor != null
                    || stroke != null || isItalic;
        }

        public void reset() {
            color = null;
            fontScale = 1.0f;
            textBackgroundColor = null;
            stroke = null;
            isItalic = false;
        }

        /**
         * Accepts a plain "textColor" string or the older "colorSwatch" object; textColor wins
         * when both exist, and neither leaves color null.
         */
        public StringToken(JsonObject js) {
            super();
            text = ModelUtils.getString(js.get("text"), "");
            if (js.has("textColor")) {
                color = ModelUtils.getString(js.get("textColor"), "#ffffff");
            } else if (js.has("colorSwatch")) {
                color = VideoTextEntity.parseColor(js.get("colorSwatch").getAsJsonObject());
            }
            // A range with two or more entries uses the first two; with one entry end becomes 0;
            // an empty array gives 0 to 0; without the key, start and end keep 0.
            if (js.has("range")) {
                JsonArray range = js.get("range").getAsJsonArray();
                if (range.size() > 1) {
                    this.start = range.get(0).getAsInt();
                    this.end = range.get(1).getAsInt();
                } else if (range.size() > 0) {
                    this.start = range.get(0).getAsInt();
                    this.end = 0;
                } else {
                    this.start = 0;
                    this.end = 0;
                }
            }
            // The same precedence as the text colour applies to the background: a plain string
            // first, then a swatch object.
            fontScale = ModelUtils.getFloat(js.get("fontScale"), 1.0f);
            if (js.has("textBackgroundColor")) {
                textBackgroundColor = ModelUtils.getString(js.get("textBackgroundColor"), "#ffffff");
            } else if (js.has("textBackgroundColorSwatch")) {
                textBackgroundColor = VideoTextEntity.parseColor(js.get("textBackgroundColorSwatch").getAsJsonObject());
            }
            isItalic = ModelUtils.getBool(js.get("italic"), false);
            if (js.has("stroke")) {
                stroke = new Stroke(js.get("stroke").getAsJsonObject());
            }
        }

        /**
         * Colour keys are written only when non-empty, so a token without its own colour reloads
         * with color null and isChanged keeps reporting it unstyled.
         */
        @Override
        public JsonElement toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("text", text);
            o.add("range", ModelUtils.toJsonArray(getRange()));
            if (color != null && !color.isEmpty()) {
                o.addProperty("textColor", color);
            }
            o.addProperty("fontScale", fontScale);

            if (textBackgroundColor != null && !textBackgroundColor.isEmpty()) {
                o.addProperty("textBackgroundColor", textBackgroundColor);
            }
            o.addProperty("italic", isItalic);
            if (stroke != null) {
                o.add("stroke", stroke.toJson());
            }
            return o;
        }

        /**
         * The stroke is duplicated so the two tokens can be restyled independently; other fields
         * are strings and primitives.
         */
        @Override
        public void copyProperty(StringToken copyEntity) {
            super.copyProperty(copyEntity);
            if (copyEntity == null) return;
            copyEntity.text = text;
            copyEntity.start = start;
            copyEntity.end = end;
            copyEntity.fontScale = fontScale;
            copyEntity.color = color;
            copyEntity.textBackgroundColor = textBackgroundColor;
            copyEntity.isItalic = isItalic;
            copyEntity.stroke = stroke == null ? null : stroke.copy();
        }

        /**
         * Outline for a token; unlike ColorTextConfig.Stroke, alpha is 0 to 1 and the JSON key for
         * it is "strokeAlpha".
         */
        public static class Stroke extends JsonModel<Stroke> {
            public String strokeColor = "";
            public float strokeWidth = 0.1f;
            public float alpha = 1.0f;

            public Stroke() {
            }

            /**
             * Treats two null strokes as equal and a null against a non-null as different, then
             * compares colour, width and alpha.
             */
            public static boolean isEqual(Stroke a, Stroke b) {
                if (a == b) return true;
                if (a == null || b == null) return false;
                return Objects.equals(a.strokeColor, b.strokeColor)
                        && a.strokeWidth == b.strokeWidth && a.alpha == b.alpha;
            }

            public Stroke copy() {
                Stroke newStroke = new Stroke();
                copyProperty(newStroke);
                return newStroke;
            }

            /**
             * Defaults match the field initialisers, so a stroke saved with missing keys reloads
             * equal to a new Stroke.
             */
            public Stroke(JsonObject js) {
                super();
                strokeWidth = ModelUtils.getFloat(js.get("strokeWidth"), 0.1f);
                strokeColor = ModelUtils.getString(js.get("strokeColor"), "");
                alpha = ModelUtils.getFloat(js.get("strokeAlpha"), 1f);
            }

            @Override
            public JsonElement toJson() {
                JsonObject o = new JsonObject();
                o.addProperty("strokeColor", strokeColor);
                o.addProperty("strokeWidth", strokeWidth);
                o.addProperty("strokeAlpha", alpha);
                return o;
            }

            @Override
            public void copyProperty(Stroke copyEntity) {
                super.copyProperty(copyEntity);
                if (copyEntity == null) return;
                copyEntity.strokeWidth = strokeWidth;
                copyEntity.strokeColor = strokeColor;
                copyEntity.alpha = alpha;
            }
        }

    }

    /**
     * Holds the image path used by the byteDance loop animation.
     */
    public static class ByteDanceItem extends JsonModel<ByteDanceItem> {
        public String imagePath;

        public ByteDanceItem(String imagePath) {
            this.imagePath = imagePath;
        }

        public ByteDanceItem(JsonObject js) {
            super();
            imagePath = ModelUtils.getString(js.get("imagePath"), "");
        }

        @Override
        public JsonElement toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("imagePath", imagePath);
            return o;
        }

        @Override
        public void copyProperty(ByteDanceItem copyEntity) {
            super.copyProperty(copyEntity);
            if (copyEntity == null) return;
            copyEntity.imagePath = imagePath;
        }
    }

    /**
     * Placement of a background image behind the text: width and height are the image size, and
     * the cgRect fields are the area inside it that the text occupies.
     */
    public static class BackgroundConfig extends JsonModel<BackgroundConfig> {
        public int width;
        public int height;
        public int cgRectWidth;
        public int cgRectHeight;
        public int cgRectX;
        public int cgRectY;
        public String fileName = "";

        public BackgroundConfig() {

        }

        /**
         * Uses the whole image as the text area, so a 400 by 200 image gives a cgRect of 0, 0,
         * 400, 200.
         */
        public BackgroundConfig(int w, int h) {
            cgRectWidth = w;
            cgRectHeight = h;
            width = w;
            height = h;
            cgRectX = 0;
            cgRectY = 0;
        }

        public BackgroundConfig(JsonObject js) {
            super();
            width = ModelUtils.getInt(js.get("width"), 0);
            fileName = ModelUtils.getString(js.get("fileName"), "");
            height = ModelUtils.getInt(js.get("height"), 0);
            cgRectX = ModelUtils.getInt(js.get("cgRectX"), 0);
            cgRectY = ModelUtils.getInt(js.get("cgRectY"), 0);
            cgRectWidth = ModelUtils.getInt(js.get("cgRectWidth"), 0);
            cgRectHeight = ModelUtils.getInt(js.get("cgRectHeight"), 0);
        }

        @Override
        public JsonElement toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("width", width);
            o.addProperty("height", height);
            o.addProperty("cgRectX", cgRectX);
            o.addProperty("cgRectY", cgRectY);
            o.addProperty("cgRectWidth", cgRectWidth);
            o.addProperty("cgRectHeight", cgRectHeight);
            o.addProperty("fileName", fileName);
            return o;
        }

        @Override
        public void copyProperty(BackgroundConfig copyEntity) {
            if (copyEntity == null) return;
            copyEntity.fileName = fileName;
            copyEntity.width = width;
            copyEntity.height = height;
            copyEntity.cgRectX = cgRectX;
            copyEntity.cgRectY = cgRectY;
            copyEntity.cgRectWidth = cgRectWidth;
            copyEntity.cgRectHeight = cgRectHeight;
        }

        /**
         * Compares all seven fields, so setBackgroundConfig can skip clearing isValid when an
         * equal config is set; hashCode uses the same fields so the two stay consistent.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;

            if (obj == null || getClass() != obj.getClass()) return false;
            BackgroundConfig that = (BackgroundConfig) obj;
            return width == that.width &&
                    height == that.height &&
                    cgRectX == that.cgRectX &&
                    cgRectY == that.cgRectY &&
                    cgRectWidth == that.cgRectWidth &&
                    cgRectHeight == that.cgRectHeight &&
                    Objects.equals(fileName, that.fileName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(fileName, width, height, cgRectX, cgRectY, cgRectWidth, cgRectHeight);
        }

        @Override
        public String toString() {
            return "BackgroundConfig{" +
                    "fileName='" + fileName + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    ", cgRectX=" + cgRectX +
                    ", cgRectY=" + cgRectY +
                    ", cgRectWidth=" + cgRectWidth +
                    ", cgRectHeight=" + cgRectHeight +

                    '}';
        }
    }

    /**
     * Animation choice for the text: type ids for the in and out slots (loop types reuse
     * animationType), their durations in seconds, optional shader lists and animation file URIs
     * for each phase, and ids from a remote catalogue.
     */
    public static class VideoTextAnimation extends JsonModel<VideoTextAnimation> {
        public double animationDuration = 1.0;
        public double outAnimationDuration = 1.0;
        public double loopDuration = 1.0;
        public int animationType = AnimType.none.getId();
        public int outAnimationType = AnimType.none.getId();
        public List<String> incomingShaderUris;
        public List<String> outgoingShaderUris;
        public List<String> loopShaderUris;
        public String incomingPagUri;
        public String outgoingPagUri;
        public String loopPagUri;
        public Size animationEdgeScale = new Size(0, 0);
        public String remoteInId;//入场id
        public String remoteOutId;//出场id
        public String remoteLoopId;//循环id
        public String karaokeColor = "";
        public ByteDanceItem byteDance;

        public VideoTextAnimation() {
        }

        /**
         * Shader lists are read only when present and stay null otherwise; toJson then omits them,
         * keeping the null or empty difference across a round trip.
         */
        public VideoTextAnimation(JsonObject js) {
            super();
            if (js.has("incomingShaderUris")) {
                incomingShaderUris = new Gson().fromJson(ModelUtils.getJsonArray(js.getAsJsonArray("incomingShaderUris")).toString(), new TypeToken<List<String>>() {
                }.getType());
            }
            if (js.has("outgoingShaderUris")) {
                outgoingShaderUris = new Gson().fromJson(ModelUtils.getJsonArray(js.getAsJsonArray("outgoingShaderUris")).toString(), new TypeToken<List<String>>() {
                }.getType());
            }
            if (js.has("loopShaderUris")) {
                loopShaderUris = new Gson().fromJson(ModelUtils.getJsonArray(js.getAsJsonArray("loopShaderUris")).toString(), new TypeToken<List<String>>() {
                }.getType());
            }
            // A duration of zero or below, or a missing one, becomes 1 second, so later divisions
            // by these durations never see zero from loaded data.
            this.animationDuration = ModelUtils.getDouble(js.get("animationDuration"), 1);
            if (animationDuration <= 0) {
                this.animationDuration = 1;
            }
            this.loopDuration = ModelUtils.getDouble(js.get("loopDuration"), 1);
            if (loopDuration <= 0) {
                this.loopDuration = 1;
            }
            this.outAnimationDuration = ModelUtils.getDouble(js.get("outAnimationDuration"), 1);
            if (outAnimationDuration <= 0) {
                this.outAnimationDuration = 1;
            }
            this.incomingPagUri = ModelUtils.getString(js.get("incomingPagUri"), "");
            this.outgoingPagUri = ModelUtils.getString(js.get("outgoingPagUri"), "");
            this.loopPagUri = ModelUtils.getString(js.get("loopPagUri"), "");
            // Missing type ids are read as 10000, a literal default rather than
            // AnimType.none.getId(), which the no-argument constructor uses.
            this.animationType = ModelUtils.getInt(js.get("animationType"), 10000);
            this.outAnimationType = ModelUtils.getInt(js.get("outAnimationType"), 10000);
            this.remoteInId = ModelUtils.getString(js.get("remoteInId"),"");
            this.remoteOutId = ModelUtils.getString(js.get("remoteOutId"),"");
            this.remoteLoopId = ModelUtils.getString(js.get("remoteLoopId"),"");
            // An absent edge scale is reset to 0 by 0, so the field is never null after loading.
            if (js.has("animationEdgeScale")) {
                this.animationEdgeScale = new Size(js.get("animationEdgeScale").getAsJsonArray());
            } else {
                this.animationEdgeScale = new Size(0, 0);
            }
            this.karaokeColor = ModelUtils.getString(js.get("karaokeColor"), "");
            if (js.has("byteDance")) {
                this.byteDance = new ByteDanceItem(js.get("byteDance").getAsJsonObject());
            }
        }

        /**
         * Clears the in phase; the shader list becomes an immutable empty list, so callers must
         * replace it rather than add to it.
         */
        public void resetIncoming() {
            incomingShaderUris = Collections.emptyList();
            incomingPagUri = "";
            remoteInId = "";
            animationType = AnimType.none.getId();
        }

        /**
         * Loop animations are stored in animationType, the same slot as the in phase, so clearing
         * the loop also clears any in animation.
         */
        public void resetLooping() {
            remoteLoopId = "";
            loopShaderUris = Collections.emptyList();
            loopPagUri = "";
            animationType = AnimType.none.getId();
        }

        public void resetOutgoing() {
            outgoingShaderUris = Collections.emptyList();
            outgoingPagUri = "";
            remoteOutId="";
            outAnimationType = AnimType.none.getId();
        }

        /**
         * Durations, URIs, ids and types are always written; shader lists, byteDance and the edge
         * scale only when non-null.
         */
        @Override
        public JsonElement toJson() {
            JsonObject o = new JsonObject();
            if (incomingShaderUris != null) {
                JsonArray array = new JsonArray();
                for (String s : incomingShaderUris) {
                    array.add(s);
                }
                o.add("incomingShaderUris", array);
            }
            if (outgoingShaderUris != null) {
                JsonArray array = new JsonArray();
                for (String s : outgoingShaderUris) {
                    array.add(s);
                }
                o.add("outgoingShaderUris", array);
            }
            if (loopShaderUris != null) {
                JsonArray array = new JsonArray();
                for (String s : loopShaderUris) {
                    array.add(s);
                }
                o.add("loopShaderUris", array);
            }
            o.addProperty("animationDuration", animationDuration);
            o.addProperty("outAnimationDuration", outAnimationDuration);
            o.addProperty("loopDuration", loopDuration);
            o.addProperty("incomingPagUri", incomingPagUri);
            o.addProperty("outgoingPagUri", outgoingPagUri);
            o.addProperty("loopPagUri", loopPagUri);
            o.addProperty("remoteInId", remoteInId);
            o.addProperty("remoteOutId", remoteOutId);
            o.addProperty("remoteLoopId",remoteLoopId);
            o.addProperty("animationType", animationType);
            o.addProperty("outAnimationType", outAnimationType);
            if (byteDance != null) {
                o.add("byteDance", byteDance.toJson());
            }
            if (animationEdgeScale != null) {
                o.add("animationEdgeScale", ModelUtils.toJsonArray(animationEdgeScale));
            }
            o.addProperty("karaokeColor", karaokeColor);
            return o;
        }

        /**
         * Copies into a new default animation, so the copy owns its own shader lists and edge
         * scale.
         */
        public VideoTextAnimation copy() {
            VideoTextAnimation copy = new VideoTextAnimation();
            copyProperty(copy);
            return copy;
        }

        /**
         * byteDance is copied into the target's item, created when missing. An exception is logged and
         * leaves the target partly copied.
         */
        @Override
        public void copyProperty(VideoTextAnimation copyEntity) {
            if (copyEntity == null) return;
            try {
                // Each shader list is duplicated into a new ArrayList, so path rewriting in
                // parseTextTemplate on one entity never reaches its copies; a null source list
                // leaves the target's list untouched.
                if (incomingShaderUris != null) {
                    copyEntity.incomingShaderUris = new ArrayList<>();
                    copyEntity.incomingShaderUris.addAll(incomingShaderUris);
                }
                if (outgoingShaderUris != null) {
                    copyEntity.outgoingShaderUris = new ArrayList<>();
                    copyEntity.outgoingShaderUris.addAll(outgoingShaderUris);
                }
                if (loopShaderUris != null) {
                    copyEntity.loopShaderUris = new ArrayList<>();
                    copyEntity.loopShaderUris.addAll(loopShaderUris);
                }
                copyEntity.animationType = animationType;
                copyEntity.animationDuration = animationDuration;
                copyEntity.outAnimationType = outAnimationType;
                copyEntity.outAnimationDuration = outAnimationDuration;
                copyEntity.loopDuration = loopDuration;
                copyEntity.incomingPagUri = incomingPagUri;
                copyEntity.outgoingPagUri = outgoingPagUri;
                copyEntity.loopPagUri = loopPagUri;
                copyEntity.remoteLoopId = remoteLoopId;
                copyEntity.remoteOutId = remoteOutId;
                copyEntity.remoteInId = remoteInId;
                if (animationEdgeScale != null) {
                    copyEntity.animationEdgeScale = new Size(animationEdgeScale.w, animationEdgeScale.h);
                }
                copyEntity.karaokeColor = karaokeColor;
                if (byteDance != null) {
                    if (copyEntity.byteDance == null) {
                        copyEntity.byteDance = new ByteDanceItem(byteDance.imagePath);
                    }
                    byteDance.copyProperty(copyEntity.byteDance);
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
    }


    /**
     * Font size in pixels used when JSON has no fontSize.
     */
    public static final int DEFAULT_FONT_SIZE = 32;
    public static final float MIN_FONT_SIZE_IN_PERCENT = 0;//最小的文字大小，不能小于0
    public static final float MAX_FONT_SIZE_IN_PERCENT = 1.f;//最大的文字大小，不能大于1
    /**
     * Not final, so code elsewhere may change the default share of display width that new entities
     * start with.
     */
    public static float DEFAULT_FONT_SIZE_IN_PERCENT = 0.04f;//默认的文字占比大小


    /**
     * Each new entity gets a random id; copyProperty overwrites the target's id so a copy keeps
     * the source id.
     */
    public String id = UUID.randomUUID().toString();
    public String srcTag = "";
    private JsonArray tokensJson;
    /**
     * Set to the construction time by the two lightweight constructors; the JSON constructor
     * leaves it 0.
     */
    public long lastUpdateTime = 0;
    private String text = "";//文字
    private String font = "";//字体
    private String fontName = ""; //字体名称
    @Deprecated private String fontPath = ""; //字体文件路径
    private String color = "#ffffff";
    private String backgroundColor = "";
    private BackgroundConfig backgroundConfig = new BackgroundConfig();//设置文字背景
    private String textBgImageName = "";//文字背景名字
    private float fontSize = (float) DEFAULT_FONT_SIZE;   //字体大小
    /**
     * With the default 0.04 on a 1080 pixel wide display the text is about 43 pixels tall.
     */
    private float fontSizeInPercent = DEFAULT_FONT_SIZE_IN_PERCENT;//字体大小和显示宽度的比例(0～1)
    /**
     * Centre of the text as fractions of the display, so (0.5, 0.5) is the middle of the frame.
     */
    private Point position = new Point(0.5, 0.5);                       //相对位置（中心点）
    private float textSpace = 0f;                                       //字间距
    private float lineSpace = 1f;                                       //行距
    private float textAlpha = 1f;                                     //文字透明度 0～1
    private ShadowConfig shadowConfig = new ShadowConfig();
    public String imageName = "";                                    //素材图片名字

    public boolean replaceable = false;                             //是否可替换
    public List<LayoutProvider.TextLine> textLines = new ArrayList<>();
    public float[] textLineHeights = new float[0];
    public boolean isLanguageTrans = false;//是否是语言转化
    public boolean isAutoReg = false;//是否是自动识别的文字
    public ColorTextConfig mColorTextConfig = null;
    private List<StringToken> tokens = new ArrayList<>();

    /**
     * Cleared by every setter that changes something visible; whatever draws the text is expected
     * to set it back after rebuilding.
     */
    public boolean isValid = false;

    /**
     * Final, so it is always non-null; copying fills the target's list instead of replacing it.
     */
    private final List<WordsKeyframe> keyframes = new ArrayList<>();
    private double start;// IN point, or show time
    private double end;// OUT point, or hide time
    private float angle;// 旋转角度，弧度值
    private boolean italic; // 斜体
    private int alignment;                                              // 文字对齐模式
    private ColorTextConfig.Stroke stroke; // 文字描边
    public TextDecorator textDecorator;
    public VideoTextAnimation animation;
    private TextMask textMask;// 遮罩
    public MediaAssetsComposition.RelatedAssetMetadata relatedAssetMetadata;//关联素材
    public Size fixedSize;// 固定大小
    private float strokeAlpha = 1.0f;

    /**
     * Returns a new Point so the caller can change it without moving the text.
     */
    public Point copyPosition() {
        return new Point(position.x, position.y);
    }

    /**
     * Copies this entity into an existing target, including its id. Position, shadow and
     * background settings are copied into the target's own objects, which must therefore be
     * non-null; decorator, animation and colour config are created on the target when missing.
     */
    @Override
    public void copyProperty(VideoTextEntity copyEntity) {
        super.copyProperty(copyEntity);
        if (copyEntity == null) return;
        copyEntity.id = id;
        copyEntity.srcTag = srcTag;
        copyEntity.text = text;
        copyEntity.font = font;
        copyEntity.color = color;
        copyEntity.backgroundColor = backgroundColor;
        copyEntity.textBgImageName = textBgImageName;
        copyEntity.fontName = fontName;
        copyEntity.fontPath = fontPath;
        position.copyProperty(copyEntity.position);
        copyEntity.start = start;
        copyEntity.textSpace = textSpace;
        copyEntity.lineSpace = lineSpace;
        copyEntity.textAlpha = textAlpha;
        copyEntity.end = end;
        copyEntity.fontSize = fontSize;
        copyEntity.fontSizeInPercent = fontSizeInPercent;
        // When this entity has no stroke, the target keeps any stroke it already had instead of
        // being cleared.
        if (stroke != null) {
            copyEntity.stroke = new ColorTextConfig.Stroke(stroke.toJson().getAsJsonObject());
        }
        copyEntity.strokeOutColor = strokeOutColor;
        copyEntity.imageName = imageName;
        copyEntity.strokeAlpha = strokeAlpha;
        copyEntity.angle = angle;
        copyEntity.italic = italic;
        copyEntity.alignment = alignment;
        // A null mask clears the target's mask; otherwise the mask is rebuilt from JSON when the
        // target has none, or copied into the target's existing mask.
        if (textMask == null) {
            copyEntity.textMask = null;
        } else if (copyEntity.textMask == null) {
            copyEntity.textMask = new TextMask(textMask.toJson().getAsJsonObject());
        } else {
            textMask.copyProperty(copyEntity.textMask);
        }
        if (textDecorator != null) {
            if (copyEntity.textDecorator == null) {
                copyEntity.textDecorator = new TextDecorator();
            }
            textDecorator.copyProperty(copyEntity.textDecorator);
        }
        if (animation != null) {
            if (copyEntity.animation == null) {
                copyEntity.animation = new VideoTextAnimation();
            }
            animation.copyProperty(copyEntity.animation);
        }
        // Copies into the target's existing shadowConfig, so a target whose shadowConfig was set
        // to null cannot receive one here.
        if (shadowConfig != null) {
            shadowConfig.copyProperty(copyEntity.shadowConfig);
        }
        if (mColorTextConfig != null) {
            if (copyEntity.mColorTextConfig == null) {
                copyEntity.mColorTextConfig = new ColorTextConfig();
            }
            mColorTextConfig.copyProperty(copyEntity.mColorTextConfig);
        }
        backgroundConfig.copyProperty(copyEntity.backgroundConfig);
        KeyboardUtils.copyList(copyEntity.keyframes, keyframes, WordsKeyframe.class);
        // Tokens are deep-copied and set through setTokens, which also clears the target's isValid
        // so the copy relayouts its styled spans.
        List<StringToken> tokenList = new ArrayList<>();
        for (StringToken item : tokens) {
            tokenList.add(item.copy());
        }
        copyEntity.setTokens(tokenList);

        // The related asset metadata and fixed size objects are shared with the target, not
        // duplicated.
        copyEntity.relatedAssetMetadata = relatedAssetMetadata;
        copyEntity.fixedSize = fixedSize;
    }

    public VideoTextEntity() {
        super();
        lastUpdateTime = System.currentTimeMillis();
    }

    public VideoTextEntity(String id) {
        this.id = id;
        lastUpdateTime = System.currentTimeMillis();
    }

    public TextMask getTextMask() {
        return textMask;
    }

    public void setTextMask(TextMask textMask) {
        this.textMask = textMask;
    }


    /**
     * Builds the keyframe that matches the entity's static values, used when no keyframe applies
     * at the requested time.
     */
    private WordsKeyframe createDefaultKeyframe() {
        WordsKeyframe frame = new WordsKeyframe();
        frame.rotation = angle;
        frame.center = new Point(position.x, position.y);
        frame.setFontSizeInPercent(fontSizeInPercent);
        frame.opacity = textAlpha;
        return frame;
    }

    /**
     * Uses the joined slot texts only when a decoration file is set and it has more than one slot;
     * otherwise the plain text, never null.
     */
    public String desc() {
        if (hasPag() && textDecorator.pagCustomTexts != null && textDecorator.pagCustomTexts.size() > 1) {
            return textDecorator.desc();
        }
        return getText();
    }

    public List<WordsKeyframe> getKeyframes() {
        return keyframes;
    }

    /**
     * @param time 时间点
     * @return 该时间点的关键帧信息，位于两个关键帧之间时线性插值
     */
    public WordsKeyframe getPlayKeyframeInfo(float time) {
        // Finds prev as the latest keyframe at or before time and next as the earliest at or after
        // it. Example: keyframes at 1.0 (opacity 0.2) and 3.0 (opacity 1.0), time 2.0 gives passed
        // 1, span 2 and opacity 0.2 + 0.8 * 0.5 = 0.6; centre, rotation and font share use the
        // same formula.
        List<WordsKeyframe> frames = getKeyframes();
        WordsKeyframe defaultFrame = createDefaultKeyframe();
        // With no keyframes the static values are used, so callers always get a non-null frame
        // from this method.
        if (frames.isEmpty()) {
            return defaultFrame;
        }
        WordsKeyframe prev = null;
        WordsKeyframe next = null;
        for (WordsKeyframe keyframe : frames) {
            // Strict comparisons keep the first keyframe found when two share a time, and an exact
            // time match makes prev and next the same object, which skips interpolation below.
            if (keyframe.time <= time && (prev == null || keyframe.time > prev.time)) {
                prev = keyframe;
            }
            if (keyframe.time >= time && (next == null || keyframe.time < next.time)) {
                next = keyframe;
            }
        }
        if (prev != null && next != null && prev != next) {
            WordsKeyframe frame = new WordsKeyframe();
            double current = time;
            double passed = current - prev.time;
            double span = next.time - prev.time;
            frame.opacity = (float) (prev.opacity + (next.opacity - prev.opacity) * passed / span);
            frame.setFontSizeInPercent((float) (prev.getFontSizeInPercent()
                    + (next.getFontSizeInPercent() - prev.getFontSizeInPercent()) * passed / span));
            frame.rotation = (float) (prev.rotation + (next.rotation - prev.rotation) * passed / span);
            float x = (float) (prev.center.x + (next.center.x - prev.center.x) * passed / span);
            float y = (float) (prev.center.y + (next.center.y - prev.center.y) * passed / span);
            frame.center = new Point(x, y);
            return frame;
        }
        // Before the first or after the last keyframe the nearest one is held; it is copied
        // through JSON so the caller cannot change the stored keyframe.
        if (prev != null) {
            return new WordsKeyframe(prev.toJson());
        }
        if (next != null) {
            return new WordsKeyframe(next.toJson());
        }
        return defaultFrame;
    }

    /**
     * Counts only shader lists and animation file URIs; a type id set without any of these does
     * not make this true.
     */
    public boolean hasAnimation() {
        if (animation == null) {
            return false;
        }
        if (animation.loopShaderUris != null && !animation.loopShaderUris.isEmpty()) {
            return true;
        }
        if (animation.incomingShaderUris != null && !animation.incomingShaderUris.isEmpty()) {
            return true;
        }
        if (animation.outgoingShaderUris != null && !animation.outgoingShaderUris.isEmpty()) {
            return true;
        }
        if (!StringUtils.isEmpty(animation.incomingPagUri)) {
            return true;
        }
        if (!StringUtils.isEmpty(animation.outgoingPagUri)) {
            return true;
        }
        if (!StringUtils.isEmpty(animation.loopPagUri)) {
            return true;
        }
        return false;
    }

    /**
     * True only when a decorator exists and its pagUri has non-blank text.
     */
    public boolean hasPag() {
        return textDecorator != null && StringUtils.hasText(textDecorator.pagUri);
    }

    /**
     * True only when the decorator lists more than one text slot; a single slot or none gives
     * false.
     */
    public boolean isTextDecoratorTextAndSizeLarge() {
        if (textDecorator != null && textDecorator.pagCustomTexts != null) {
            if (textDecorator.pagCustomTexts.size() == 1) {
                RectF bounds = textDecorator.pagCustomTexts.get(0).bounds;
                return false;
            }
            return textDecorator.pagCustomTexts.size() > 1;
        }
        return false;
    }

    /**
     * Creates the stroke on first use so stroke setters and the legacy JSON keys work on entities
     * loaded without one.
     */
    private void ensureStroke() {
        if (stroke == null) {
            stroke = new ColorTextConfig.Stroke();
        }
    }

    //出入场/循环/出场动画
    public TextLayerAnimatorResult createAnimator(float current) {
        // Chooses which animation applies at current seconds after the text starts. A loop type
        // covers the whole span; otherwise the in animation runs from 0 until animationDuration,
        // and the out animation runs at the end of the span. Times between the two phases, or
        // outside the span, return null.
        if (animation == null) return null;
        // Loop types are checked first because they are stored in animationType, which would
        // otherwise be taken as an in animation.
        if (AnimHelper.Companion.getAnimTypeByIndex(animation.animationType).categoryType() == AnimCategoryType.LOOP) {
            LayoutProvider r = createAnimator(AnimCategoryType.LOOP);
            if (r == null) return null;
            return new TextLayerAnimatorResult(r, current, (float) getTimeRange().getDuration());
        }
        // Outside the text's own span nothing plays, so current below 0 or past the duration
        // returns null.
        TimeRange timeRange = getTimeRange();
        if (current < 0 || current > timeRange.getDuration()) return null;
        if (current < animation.animationDuration) {
            LayoutProvider animator = createAnimator(AnimCategoryType.IN);
            if (animator == null) {
                return null;
            }
            return new TextLayerAnimatorResult(animator, current, (float) animation.animationDuration);
        }
        //出场的动画
        double outAniDuration = Math.min(timeRange.getDuration() - animation.animationDuration, animation.outAnimationDuration);
        // The out phase is limited so it cannot start before the in phase ends. Example: span 5 s,
        // in 1 s, out 1.5 s gives min(4, 1.5) = 1.5; at current 4.0, time = 1.5 - 1 = 0.5 and t =
        // 0.33, while at current 3.0, time = -0.5 and null is returned.
        float time = (float) (outAniDuration - (timeRange.getDuration() - current));
        float t = time / (float) outAniDuration;
        if (t < 0 || t > 1) {
            return null;
        }
        LayoutProvider animator = createAnimator(AnimCategoryType.OUT);
        if (animator == null) {
            return null;
        }
        return new TextLayerAnimatorResult(animator, time, (float) outAniDuration);
    }

    /**
     * Maps the stored id for the requested phase to a new animator instance; IN and LOOP both read
     * animationType, OUT reads outAnimationType. Each call returns a new object, so animator state
     * is not shared between calls.
     */
    public LayoutProvider createAnimator(AnimCategoryType type) {
        if (animation == null) {
            return null;
        }
        AnimType animType = AnimType.none;
        switch (type) {
            case IN:
            case LOOP:
                animType = AnimHelper.Companion.getAnimTypeByIndex(animation.animationType);
                break;
            case OUT:
                animType = AnimHelper.Companion.getAnimTypeByIndex(animation.outAnimationType);
                break;
            default:
                break;
        }
        // Returns null when the stored type belongs to another phase, so asking for LOOP while an
        // in animation is stored, or the reverse, yields nothing.
        if (animType.categoryType() != type) return null;
        switch (animType) {
            case none:
                return null;
            case wordByWordSpring:
                return new RiseFadeEffect();
            case slingshot:
                return new SequentialTransformer();
            case fadeIn:
                return new FadeInAnimator();
            case wordByWord:
                return new WordByWordAnimator();
            case disolveIn:
                return new DisolveInAnimator();
            case scaleIn:
                return new FadeSlideTransformer();
            case flyIn:
                return new FlyInAnimator();
            case folderIn:
                return new FolderInAnimator();
            case wordRotationIn:
                return new SpiralFlyInEffect();
            case slideEase:
                return new SpreadHorizontalTransformer();
            case mask:
                return new StaticTextEffect();
            case wordByWord2:
                return new WordByWord2Animator();
            case wordByWord3:
                return new WordByWord3Animator();
            case filmOpen:
                return new FilmOpenAnimator();
            case spring:
                return new SpringAnimator();
            case scaleFromLarge:
                return new ScaleFadeTransformer();
            case rotation:
                return new RotateBackTransformer();
            case rotationAround:
                return new SpinShrinkTransformer();
            case slideRight:
                return new StretchHorizontalTransformer();
            case slideUp:
                return new ShiftUpTransformer();
            case slideUp2:
                return new AnimationStarter();
            case slideDown:
                return new StretchVerticalTransformer();
            case eraseDown:
                return new EraseDownAnimator();
            case karaoke:
                return new KaraokeColorEffect();
            case flyOut:
                return new FlyOutAnimator();
            case wordByWordSpringOut:
                return new WordByWordSpringOutAnimator();
            case slingshotOut:
                return new SlingshotOutAnimator();
            case disolveOut:
                return new DisolveOutAnimator();
            case wordRotationOut:
                return new WordRotationOutAnimator();
            case fadeOut:
                return new FadeOutAnimator();
            case maskOut:
                return new MaskOutAnimator();
            case filmOut:
                return new FilmOutAnimator();
            case slideEaseOut:
                return new SlideEaseOutAnimator();
            case rotationOut:
                return new RotationOutAnimator();
            case slideRightOut:
                return new SlideRightOutAnimator();
            case slideUpOut:
                return new SlideUpOutAnimator();
            case slideUp2Out:
                return new SlideUp2OutAnimator();
            case heatBeat:
                return new HeatBeatAnimator();
            case wave:
                return new WaveAnimator();
            case cyclicWordScale:
                return new CyclicWordScaleAnimator();
            case jump:
                return new JumpAnimator();
            case waggle:
                return new WaggleAnimator();
            case swing:
                return new SwingAnimator();
            case clock:
                return new ClockAnimator();
            case wiper:
                return new WiperAnimator();
            case bullet:
                return new BulletAnimator();
            case rock:
                return new RockAnimator();
            case randomSpring:
                return new StaggeredLayoutTransformer();
            case randomSpringOut:
                return new RandomSpringOutAnimator();
            case blurIn:
                return new BlurInAnimator();
            case faultyPrinter:
                return new FaultyPrinterAnimator();
            case flyDown:
                return new FlyDownAnimator();
            case randomFlyIn:
                return new ShuffledFlyInEffect();
            case wordByWord4:
                return new WordByWord4Animator();
            case lyric:
                return new LyricAnimator();
            case lyric2:
                return new Lyric2Animator();
            case handPainting:
                return new PenGestureEffect();
            case byteDance:
                return new ByteDanceAnimator();
            case typoIn:
                return new GestureSlideEffect();
            case typoIn2:
                return new GestureLineEffect();
        }
        return null;
    }

    public int getAlignment() {
        return alignment;
    }

    /**
     * Setters in this class share this pattern: an unchanged value returns early so isValid is not
     * cleared without need.
     */
    public void setAlignment(int alignment) {
        if (alignment == this.alignment) {
            return;
        }
        this.alignment = alignment;
        isValid = false;
    }

    // 弧度值，Math.PI为180度
    public float getAngle() {
        return angle;
    }

    // 角度值
    public float getAngleDegree() {
        // Converts the stored radians to degrees, for example PI / 2 gives 90.
        return (float) (angle / Math.PI * 180);
    }

    public void setAngle(float angle) {
        if (angle == this.angle) {
            return;
        }
        this.angle = angle;
        isValid = false;
    }

    /*
        设置动画
     */
    public void setAnimation(VideoTextAnimation animation) {
        // Compares by reference, so setting an equal but different animation object still clears
        // isValid.
        if (this.animation == animation) {
            return;
        }
        this.animation = animation;
        isValid = false;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        if (TextUtils.equals(backgroundColor, this.backgroundColor)) {
            return;
        }
        this.backgroundColor = backgroundColor;
        isValid = false;
    }

    public BackgroundConfig getBackgroundConfig() {
        return backgroundConfig;
    }

    /**
     * An equal config, by BackgroundConfig.equals, is not stored, so the existing instance stays
     * in place; null is accepted and stored.
     */
    public void setBackgroundConfig(BackgroundConfig backgroundConfig) {
        if (backgroundConfig == this.backgroundConfig) {
            return;
        }
        if (backgroundConfig != null && backgroundConfig.equals(this.backgroundConfig)) {
            return;
        }
        this.backgroundConfig = backgroundConfig;
        isValid = false;
    }

    /**
     * Always clears isValid, since no comparison is made for this object.
     */
    public void setColorTextConfig(ColorTextConfig colorTextConfig) {
        this.mColorTextConfig = colorTextConfig;
        isValid = false;
    }

    //文字颜色
    public String getColor() {
        return color;
    }

    /**
     * Also sets the decorator's fill colour, so a decoration file's text follows the entity's text
     * colour.
     */
    public void setColor(String color) {
        if (TextUtils.equals(color, this.color)) {
            return;
        }
        if (textDecorator != null) {
            textDecorator.pagFillColor = color;
        }
        this.color = color;
        isValid = false;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        if (TextUtils.equals(font, this.font)) {
            return;
        }
        this.font = font;
        isValid = false;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        if (TextUtils.equals(fontName, this.fontName)) {
            return;
        }
        this.fontName = fontName;
        isValid = false;
    }

    public String getFontPath(String fontDir) {
        return getFontPath(fontDir, fontName);
    }

    /**
     * 依次查找 fonts 目录下的同名文件、.ttf、.otf，都不存在时返回 fontPath
     */
    public String getFontPath(String fontDir, String name) {
        // Tries the name as given under the fonts folder, then with ".ttf", then ".otf", returning
        // the first that exists; if none exists the stored legacy fontPath is returned, which may
        // be "".
        String path = FileUtil.joinPaths(fontDir, "fonts", name);
        if (new File(path).exists()) {
            return path;
        }
        String ttfPath = FileUtil.joinPaths(fontDir, "fonts", name) + ".ttf";
        if (new File(ttfPath).exists()) {
            return ttfPath;
        }
        String otfPath = FileUtil.joinPaths(fontDir, "fonts", name) + ".otf";
        if (new File(otfPath).exists()) {
            return otfPath;
        }
        return fontPath;
    }

    public float getFontSizeInPercent() {
        return fontSizeInPercent;
    }

    /**
     * @param fontSizeInPercent 字体大小和显示宽度的比值(0 ~ 1)
     */
    public void setFontSizeInPercent(float fontSizeInPercent) {
        // Exact float comparison, so any difference, however small, clears isValid.
        if (fontSizeInPercent == this.fontSizeInPercent) {
            return;
        }
        this.fontSizeInPercent = fontSizeInPercent;
        isValid = false;
    }

    /**
     * Divides the stored pixel fontSize by the given value, for example 32 / 800 = 0.04, and
     * stores that as the share.
     */
    public void setFontSizeInPercent(int fontSize) {
        setFontSizeInPercent(this.fontSize / fontSize);
    }


    /**
     * 字体大小（像素），按当前时间点的关键帧比例乘以显示宽度
     */
    public int getFontSize(float time, android.util.Size size) {
        // With no keyframes or a negative time the stored share is used; otherwise the
        // interpolated keyframe share. Either is multiplied by the display width and truncated, so
        // 0.04 on a 1080 wide display gives 43.
        return (int) ((keyframes.isEmpty() ? fontSizeInPercent : (time < 0 ? fontSizeInPercent : getPlayKeyframeInfo(time) == null ? fontSizeInPercent : getPlayKeyframeInfo(time).getFontSizeInPercent())) * size.getWidth());
    }


    /**
     * Scales the stroke width factor and truncates, so width 2.5 at scale 3 gives 7.
     */
    public int getStrokeWidth(float scale) {
        return (int) (getStrokeWidth() * scale);
    }

    /**
     * @return 文字行间距
     */
    public float getLineSpace() {
        return lineSpace;
    }

    /**
     * @param lineSpace 文字行间距
     */
    public void setLineSpace(float lineSpace) {
        if (lineSpace == this.lineSpace) {
            return;
        }
        this.lineSpace = lineSpace;
        isValid = false;
    }

    /**
     * @return 文字透明度 0～1
     */
    public float getTextAlpha() {
        return textAlpha;
    }

    /**
     * @param textAlpha 文字透明度 0 ～ 1
     */
    public void setTextAlpha(float textAlpha) {
        if (textAlpha == this.textAlpha) {
            return;
        }
        this.textAlpha = textAlpha;
        isValid = false;
    }

    /**
     * @param time 时间点
     * @return 当前时间点显示出来的文字透明度 0～1
     */
    public float getTextAlpha(float time) {
        // getPlayKeyframeInfo returns a frame even without keyframes, and that default frame
        // carries textAlpha, so the result matches the static alpha when nothing is animated.
        WordsKeyframe keyframe = getPlayKeyframeInfo(time);
        if (keyframe == null) {
            return textAlpha;
        } else {
            return keyframe.opacity;
        }
    }

    /**
     * @return 文字背景图片
     */
    public String getTextBgImageName() {
        return textBgImageName;
    }

    /**
     * @param textBgImageName 文字背景图片，记录文件名
     */
    public void setTextBgImageName(String textBgImageName) {
        if (TextUtils.equals(textBgImageName, this.textBgImageName)) {
            return;
        }
        this.textBgImageName = textBgImageName;
        isValid = false;
    }

    /**
     * Looks for the background image as given, then in the template folder, then in its
     * textBackground subfolder, returning the first path that exists or "" when none does or the
     * name is empty.
     */
    public String getTextBgImageNameByPath(String mTemplateDir) {
        if (TextUtils.isEmpty(textBgImageName)) {
            return "";
        } else if (new File(textBgImageName).exists()) {
            return textBgImageName;
        } else if (new File(mTemplateDir + File.separator + textBgImageName).exists()) {
            return mTemplateDir + File.separator + textBgImageName;
        }
        String path = mTemplateDir + "/textBackground/" + textBgImageName;
        if (!new File(path).exists()) {
            return "";
        }
        return path;
    }


    /**
     * Joins folder and name with "/" and returns the path only when that file exists; otherwise
     * "".
     */
    public String getColorTextImageNameByPath(String tempDir, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        String path = tempDir + "/" + fileName;
        if (!new File(path).exists()) {
            return "";
        }
        return path;
    }

    public void setTextSpace(float textSpace) {
        if (textSpace == this.textSpace) {
            return;
        }
        this.textSpace = textSpace;
        isValid = false;
    }

    public float getStrokeAlpha() {
        return strokeAlpha;
    }

    public void setStrokeAlpha(float strokeAlpha) {
        if (strokeAlpha == this.strokeAlpha) {
            return;
        }
        this.strokeAlpha = strokeAlpha;
        isValid = false;
    }

    /**
     * Keeps the show time and moves the end; duration is in seconds.
     */
    public void setDuration(double duration) {
        this.end = start + duration;
    }

    /**
     * 同{@link VideoTextEntity#setDuration(double)}, 参数单位为微秒
     *
     * @see VideoTextEntity#setDuration(double)
     */
    public void setDuration(long duration) {
        // Converts microseconds to seconds, so 2,500,000 gives an end 2.5 seconds after start.
        this.end = start + (double) duration / 1.0e6;
    }

    public void setShowTime(double start) {
        this.start = start;
    }

    /**
     * @return 文字间距
     */
    public float getTextSpace() {
        return textSpace;
    }

    public ShadowConfig getShadowConfig() {
        return shadowConfig;
    }

    public void setShadowConfig(ShadowConfig shadowConfig) {
        this.shadowConfig = shadowConfig;
        isValid = false;
    }

    /**
     * The shadow distance is stored as a percentage of a radius; distance 5 with radius 200 gives
     * 10. Without a shadow config the distance is 0.
     */
    public float getShadowDistance(float radius) {
        if (shadowConfig == null) {
            return 0.0f;
        }
        return shadowConfig.distance * radius / 100;
    }

    public List<StringToken> getTokens() {
        return tokens;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to that list by the caller change
     * this entity's tokens without clearing isValid.
     */
    public void setTokens(List<StringToken> newTokens) {
        tokens = newTokens;
        isValid = false;
    }

    //描边颜色
    public String getStrokeColor() {
        return stroke == null ? "" : stroke.color;
    }

    /**
     * Compares against "" when no stroke exists, so setting "" on a stroke-less entity does
     * nothing; otherwise the stroke is created and the decorator's stroke colour updated too.
     */
    public void setStrokeColor(String strokeColor) {
        if (TextUtils.equals(strokeColor, getStrokeColor())) {
            return;
        }
        ensureStroke();
        stroke.color = strokeColor;
        if (textDecorator != null) {
            textDecorator.setStrokeColor(strokeColor);
        }
        isValid = false;
    }

    private String strokeOutColor = "";

    public String getStrokeOutColor() {
        return strokeOutColor;
    }

    public void setStrokeOutColor(String strokeOutColor) {
        if (TextUtils.equals(strokeOutColor, this.strokeOutColor)) {
            return;
        }
        this.strokeOutColor = strokeOutColor;
        isValid = false;
    }

    /**
     * @return 文字边框值，系数，可以多次乘以
     */
    public float getStrokeWidth() {
        return stroke == null ? 0 : stroke.width;
    }

    /**
     * 描边大小
     */
    public void setStrokeWidth(float strokeWidth) {
        // Also updates the decorator's stroke width; a width equal to the current value, including
        // 0 with no stroke, returns early.
        if (strokeWidth == getStrokeWidth()) {
            return;
        }
        ensureStroke();
        stroke.width = strokeWidth;
        if (textDecorator != null) {
            textDecorator.setStrokeWidth(strokeWidth);
        }
        isValid = false;
    }

    /**
     * Never returns null; an unset text is returned as "".
     */
    public String getText() {
        return StringUtils.firstNonEmpty(text, "");
    }

    public void setText(String text) {
        if (TextUtils.equals(text, this.text)) {
            return;
        }
        this.text = text;
        isValid = false;
    }

    /**
     * 文字显示区域,转换为左上角坐标
     */
    public Rect displayRect(long us, android.util.Size displaySize, String fontDir) {
        // Measures the text at the given time in microseconds, converted to seconds, then turns
        // the centre position into a top-left corner. Example: display 1080 by 1920, centre (0.5,
        // 0.5), text 200 by 100 gives x 440 and y 910.
        Rect rect;
        try {
            EditorCleaner t =
                    EditorCleaner.getInstance();
            android.util.Size size = t.measureText(this, fontDir, displaySize, (float) us / 1000000);
            float w = size.getWidth();
            float h = size.getHeight();
            float x = displaySize.getWidth() * getPosition().x - w / 2;
            float y = displaySize.getHeight() * getPosition().y - h / 2;
            rect = new Rect(x, y, w, h);
        } catch (Exception e) {
            // Any measuring failure yields a 1 by 1 rect at the origin, so callers always get a
            // rect.
            rect = new Rect(0, 0, 1, 1);
        }
        return rect;
    }

    /**
     * 中心点位置,单位是相对显示区域的比例(0 - 1)
     */
    public Point getPosition() {
        return position;
    }

    /**
     * Stores the point itself and does not clear isValid, unlike the other setters.
     */
    public void setPosition(Point position) {
        this.position = position;
    }


    /**
     * Converts a template's colour-text description into a new ColorTextConfig, replacing any
     * previous one, and sets the text colour and a fixed letter spacing of 0.08 directly,
     * bypassing the setters and isValid.
     */
    public void parseColorText(JsonObject jsonObject) {
        ColorText colorText = new ColorText(jsonObject);
        ColorTextConfig colorTextConfig = mColorTextConfig = new ColorTextConfig();
        textSpace = 0.08f;
        color = colorText.color;
        colorTextConfig.mFillContent.fillImage = colorText.imageUri;
        colorTextConfig.mFillContent.fillGradients.colors.addAll(colorText.fillGradients);
        for (String charColor : colorText.charColors) {
            ColorTextConfig.Color charColorEntry = new ColorTextConfig.Color();
            charColorEntry.color = charColor;
            colorTextConfig.mCharColors.add(charColorEntry);
        }
        for (ColorText.Stroke stk : colorText.strokes) {
            ColorTextConfig.Stroke stroke = new ColorTextConfig.Stroke();
            stroke.width = stk.width;
            // A stroke width of zero or below is replaced by 5, so every template stroke is
            // visible.
            if (stroke.width <= 0) {
                stroke.width = 5;
            }

            // Offsets are applied only when exactly two values are given; otherwise the stroke
            // keeps offset 0, 0.
            if (stk.offset.size() == 2) {
                stroke.offsetX = stk.offset.get(0).doubleValue();
                stroke.offsetY = stk.offset.get(1).doubleValue();
            }
            stroke.alpha = stk.alpha;
            stroke.color = stk.color;
            colorTextConfig.mStrokes.add(stroke);
        }
        // Text layer offsets are read without a size check, so each layer needs at least two
        // offset values.
        for (ColorText.TextLayer textLayer : colorText.multiTextLayer) {
            ColorTextConfig.TextLayer layerConfig = new ColorTextConfig.TextLayer();
            layerConfig.offsetX = textLayer.offset.get(0).doubleValue();
            layerConfig.offsetY = textLayer.offset.get(1).doubleValue();
            layerConfig.alpha = textLayer.alpha;
            layerConfig.color = textLayer.color;
            colorTextConfig.mMultiTextLayers.add(layerConfig);
        }
        // The template shadow becomes the entity's shadowConfig and is also turned into a shadow
        // layer; a negative distance is replaced by 5 before the layer's offsets are computed from
        // it.
        if (colorText.shadowConfig != null) {
            ShadowConfig shadowConfig = colorText.shadowConfig;
            this.shadowConfig = shadowConfig;
            if (shadowConfig.distance < 0) {
                shadowConfig.distance = 5;
            }
            colorTextConfig.mShadows.add(new ColorTextConfig.Shadow(shadowConfig));
        }
    }


    /**
     * @param jsonPath 文字样式json路径
     * @param path     模板目录
     */
    public void parseTextTemplate(String jsonPath, String path) {
        // Resolves template-relative data after loading: the template folder's name is prefixed to
        // the decoration, background and per-word image paths, and shader names gain that prefix
        // and ".glsl". A second call would prefix the names and divide the spacings again. Any
        // exception is logged and the remaining steps are skipped.
        try {
            // Decorator paths are resolved only when a decorator exists and the template folder
            // exists; the colour-text and shader steps below run either way.
            if (textDecorator != null && new File(path).exists()) {
                String name = new File(path).getName();
                if (backgroundConfig == null) {
                    backgroundConfig = new BackgroundConfig();
                }

                // A decoration file path that already exists is kept as is; otherwise it is made
                // relative to the template folder's name.
                if (!new File(textDecorator.pagUri).exists() && !TextUtils.isEmpty(textDecorator.pagUri)) {
                    textDecorator.pagUri = name + File.separator + textDecorator.pagUri;
                }

                // The background image's pixel size is read from the template folder, and its rect
                // becomes the text area; the rect must be set, since it is read without a null
                // check.
                if (textDecorator.backgroundImage != null && !TextUtils.isEmpty(textDecorator.backgroundImage.imageUri)) {
                    if (new File(textDecorator.backgroundImage.imageUri).exists()) {
                        textBgImageName = textDecorator.backgroundImage.imageUri;
                        backgroundConfig.fileName = textDecorator.backgroundImage.imageUri;
                    } else {
                        backgroundConfig.fileName = name + File.separator + textDecorator.backgroundImage.imageUri;
                        textBgImageName = name + File.separator + textDecorator.backgroundImage.imageUri;
                    }
                    Rect displayRect = textDecorator.backgroundImage.rect;
                    android.util.Size displaySize = KeyboardUtils.getImageSize(path + File.separator + textDecorator.backgroundImage.imageUri);
                    backgroundConfig.width = displaySize.getWidth();
                    backgroundConfig.height = displaySize.getHeight();
                    backgroundConfig.cgRectX = (int) displayRect.x;
                    backgroundConfig.cgRectY = (int) displayRect.y;
                    backgroundConfig.cgRectWidth = (int) displayRect.width;
                    backgroundConfig.cgRectHeight = (int) displayRect.height;
                }

                // The per-word image paths are rewritten in the decorator's own list, which copies
                // made earlier through EachWordImage.copyProperty share.
                if (textDecorator.eachWordImage != null) {
                    List<String> imageUris = textDecorator.eachWordImage.imageUris;
                    if (imageUris != null) {
                        for (int i = 0; i < imageUris.size(); ++i) {
                            imageUris.set(i, name + File.separator + imageUris.get(i));
                        }
                    }
                }
            }

            // Colour-text styling from the separate style file is applied only when that file
            // exists.
            if (!TextUtils.isEmpty(jsonPath) && new File(jsonPath).exists()) {
                TextStyleUtil.loadColorTextFromJson(this, jsonPath);
            }
            // Each shader name becomes folder name, separator, name and ".glsl", for example
            // "wave" in template folder "t1" gives "t1/wave.glsl" on a system where the separator
            // is "/".
            String name = new File(path).getName();
            if (this.animation != null && this.animation.incomingShaderUris != null && this.animation.incomingShaderUris.size() > 0) {
                for (int i = 0; i < this.animation.incomingShaderUris.size(); ++i) {
                    String uri = this.animation.incomingShaderUris.get(i);
                    String newRui = name + File.separator + uri + ".glsl";
                    this.animation.incomingShaderUris.set(i, newRui);
                }
            }

            if (this.animation != null && this.animation.outgoingShaderUris != null && this.animation.outgoingShaderUris.size() > 0) {
                for (int i = 0; i < this.animation.outgoingShaderUris.size(); ++i) {
                    String uri = this.animation.outgoingShaderUris.get(i);
                    String newRui = name + File.separator + uri + ".glsl";
                    this.animation.outgoingShaderUris.set(i, newRui);
                }
            }

            if (this.animation != null && this.animation.loopShaderUris != null && this.animation.loopShaderUris.size() > 0) {
                for (int i = 0; i < this.animation.loopShaderUris.size(); ++i) {
                    String uri = this.animation.loopShaderUris.get(i);
                    String newRui = name + File.separator + uri + ".glsl";
                    animation.loopShaderUris.set(i, newRui);
                }
            }
            // Template spacing values are in a larger unit than the entity uses: a text space of 2
            // becomes 0.1 and a line space of 10 becomes 1.5.
            setTextSpace(getTextSpace() / 20);
            setLineSpace(1 + getLineSpace() / 20);
        } catch (Exception e) {
            Logger.error(VideoTextEntity.class.getSimpleName(), e);
        }
    }

    public double getShowTime() {
        return start;
    }

    public double getStartTime() {
        return start;
    }

    /**
     * Builds the range from start and its length, so a start of 2 and an end of 5 give a 3 second
     * range.
     */
    public TimeRange getTimeRange() {
        return new TimeRange(start, end - start);
    }

    /**
     * Writes the keys the JSON constructor reads; colours go out as colour objects under the
     * swatch keys, and lists and optional objects are written only when present or non-empty, so
     * reloading leaves their defaults.
     */
    @Override
    public JsonElement toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("text", text);
        o.add("colorSwatch", toColorJson(color));
        // backgroundColor is dereferenced directly, so it must be non-null here; "" means no
        // background and writes no key.
        if (!backgroundColor.isEmpty()) {
            o.add("backgroundSwatch", toColorJson(backgroundColor));
        }
        o.addProperty("fontSize", fontSize);
        o.addProperty("fontSizeInPercent", fontSizeInPercent);
        o.addProperty("angle", angle);
        o.addProperty("alignment", alignment);
        o.addProperty("fontName", fontName);
        o.addProperty("font", font);
        o.addProperty("replaceable", replaceable);
        o.add("position", ModelUtils.toJsonArray(position));
        o.addProperty("textSpace", textSpace);
        o.addProperty("lineSpace", lineSpace);
        o.addProperty("textAlpha", textAlpha);
        o.addProperty("fontPath", fontPath);
        o.addProperty("textBgImageName", textBgImageName);
        // The key is spelled "stokeAlpha", and the JSON constructor reads the same spelling;
        // renaming one side alone loses the stroke alpha on reload.
        o.addProperty("stokeAlpha", strokeAlpha);
        o.addProperty("italic", italic);
        o.addProperty("isLanguageTrans", isLanguageTrans);
        o.addProperty("imageName", imageName);
        o.add("strokeOutColor", toColorJson(strokeOutColor));
        o.addProperty("srcTag", srcTag);
        o.addProperty("isAutoReg", isAutoReg);
        if (shadowConfig != null) {
            o.add("shadowConfig", shadowConfig.toJson());
        }
        if (backgroundConfig != null) {
            o.add("backgroundConfig", backgroundConfig.toJson());
        }
        if (mColorTextConfig != null) {
            o.add("mColorTextConfig", mColorTextConfig.toJson());
        }
        if (stroke != null) {
            o.add("stroke", stroke.toJson());
        }
        o.addProperty("start", start);
        o.addProperty("end", end);
        if (textDecorator != null) {
            o.add("textDecorator", textDecorator.toJson());
        }
        if (animation != null) {
            o.add("animation", animation.toJson());
        }
        // keyframes is never null, so only the empty check matters; an empty list writes no key.
        if (keyframes != null && keyframes.size() > 0) {
            JsonArray array = new JsonArray();
            for (WordsKeyframe keyframe : keyframes) {
                array.add(keyframe.toJson());
            }
            o.add("keyframes", array);
        }
        if (textMask != null) {
            o.add("textMask", textMask.toJson());
        }
        if (!tokens.isEmpty()) {
            JsonArray array = new JsonArray();
            for (StringToken item : tokens) {
                array.add(item.toJson());
            }
            o.add("tokens", array);
        }
        if (relatedAssetMetadata != null) {
            o.add("relatedAssetMetadata", relatedAssetMetadata.toJson());
        }
        if (fixedSize != null) {
            o.add("fixedSize", ModelUtils.toJsonArray(fixedSize));
        }
        return o;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        if (italic == this.italic) {
            return;
        }
        this.italic = italic;
        isValid = false;
    }

    /**
     * Result of createAnimator: the animator plus the time inside its phase and the phase length,
     * both in seconds.
     */
    public static class TextLayerAnimatorResult {
        public LayoutProvider animator;
        public float time;
        public float duration;

        public TextLayerAnimatorResult(LayoutProvider animator, float time, float duration) {
            this.animator = animator;
            this.time = time;
            this.duration = duration;
        }

        /**
         * Valid for times from 0 up to but not including the duration, so a time equal to the
         * duration is rejected.
         */
        public boolean isValid() {
            return time < duration && time >= 0;
        }
    }

    /**
     * Takes both ends from the range, so the duration follows the range's length.
     */
    public void setTimeRange(TimeRange range) {
        this.start = range.getStartTime();
        this.end = range.getEndTime();
    }

    /**
     * Shifts every keyframe by the same offset, so keyframe timing follows the text when it moves
     * on the timeline.
     */
    public void onMoveOffset(double offset) {
        for (WordsKeyframe keyframe : getKeyframes()) {
            keyframe.moveKeyframe(offset);
        }
    }

    /**
     * Shadow settings of the text; distance is a percentage used by getShadowDistance, and the
     * colour is saved as a colour object.
     */
    public static class ShadowConfig extends JsonModel<ShadowConfig> {
        public String color = "#ffffff";
        public float opacity = 1.0f;
        public float shadowBlur = 0.0f;
        public float distance = 0.0f;
        public float angle = 0.0f;

        public ShadowConfig() {

        }

        /**
         * The "colorSwatch" object is read without checks, so it must be present; the other keys
         * are read with defaults of 1 for opacity and 0 otherwise.
         */
        public ShadowConfig(JsonObject js) {
            super();
            color = VideoTextEntity.parseColor(js.get("colorSwatch").getAsJsonObject());
            opacity = ModelUtils.getFloat(js.get("opacity"), 1);
            shadowBlur = ModelUtils.getFloat(js.get("shadowBlur"), 0);
            distance = ModelUtils.getFloat(js.get("distance"), 0);
            angle = ModelUtils.getFloat(js.get("angle"), 0);
        }

        @Override
        public JsonElement toJson() {
            JsonObject o = new JsonObject();
            o.add("colorSwatch", toColorJson(color));
            o.addProperty("opacity", opacity);
            o.addProperty("shadowBlur", shadowBlur);
            o.addProperty("distance", distance);
            o.addProperty("angle", angle);
            return o;
        }

        @Override
        public void copyProperty(ShadowConfig copyEntity) {
            if (copyEntity == null) return;
            copyEntity.color = color;
            copyEntity.opacity = opacity;
            copyEntity.shadowBlur = shadowBlur;
            copyEntity.distance = distance;
            copyEntity.angle = angle;
        }
    }

    /**
     * Reads the "color" string from a colour object, giving "#ffffffff" when the key is missing.
     */
    public static String parseColor(JsonObject js) {
        return ModelUtils.getString(js.get("color"), "#ffffffff");
    }

    /**
     * Wraps a colour string in the object shape that parseColor reads back.
     */
    public static JsonObject toColorJson(String color) {
        JsonObject o = new JsonObject();
        o.addProperty("color", color);
        return o;
    }

    /**
     * Rebuilds an entity from saved JSON or template data. When deprecatedProperty is true the
     * saved id is ignored and the random id from the field initialiser stays, so the result gets a
     * new identity; the order of the steps matters because later steps such as asset, colorText
     * and stroke keys override earlier values.
     */
    public VideoTextEntity(JsonObject js, boolean deprecatedProperty) {
        super();
        if (!deprecatedProperty) id = ModelUtils.getString(js.get("id"), "");
        text = ModelUtils.getString(js.get("text"), "");
        // A plain "textColor" string wins over the "colorSwatch" object; with neither, the default
        // white from the field initialiser stays.
        if (js.has("textColor")) {
            color = ModelUtils.getString(js.get("textColor"), "#ffffff");
        } else if (js.has("colorSwatch")) {
            color = parseColor(js.get("colorSwatch").getAsJsonObject());
        }
        if (js.has("backgroundSwatch")) {
            backgroundColor = parseColor(js.get("backgroundSwatch").getAsJsonObject());
        }
        fontSize = ModelUtils.getFloat(js.get("fontSize"), (float) DEFAULT_FONT_SIZE);
        // A missing share is read as -1 rather than the default share, so callers can tell that it
        // was not saved.
        fontSizeInPercent = ModelUtils.getFloat(js.get("fontSizeInPercent"), -1);
        fontName = ModelUtils.getString(js.get("fontName"), "");
        textBgImageName = ModelUtils.getString(js.get("textBgImageName"), "");
        if (js.has("position")) {
            position = new Point(js.get("position").getAsJsonArray());
        }
        textSpace = ModelUtils.getFloat(js.get("textSpace"), 0);
        lineSpace = ModelUtils.getFloat(js.get("lineSpace"), 1f);
        textAlpha = ModelUtils.getFloat(js.get("textAlpha"), 1f);
        fontPath = ModelUtils.getString(js.get("fontPath"), "");
        font = ModelUtils.getString(js.get("font"), "");
        start = ModelUtils.getDouble(js.get("start"), 0);
        end = ModelUtils.getDouble(js.get("end"), 0);
        angle = ModelUtils.getFloat(js.get("angle"), 0);
        italic = ModelUtils.getBool(js.get("italic"), false);
        alignment = ModelUtils.getInt(js.get("alignment"), 0);
        // Read from the "stokeAlpha" key, matching toJson.
        strokeAlpha = ModelUtils.getFloat(js.get("stokeAlpha"), 1);
        replaceable = ModelUtils.getBool(js.get("replaceable"), false);
        imageName = ModelUtils.getString(js.get("imageName"), "");
        isLanguageTrans = ModelUtils.getBool(js.get("isLanguageTrans"), false);
        if (js.has("strokeOutColor")) {
            strokeOutColor = parseColor(js.get("strokeOutColor").getAsJsonObject());
        }
        srcTag = ModelUtils.getString(js.get("srcTag"), "");
        isAutoReg = ModelUtils.getBool(js.get("isAutoReg"), false);
        if (js.has("shadowConfig")) {
            shadowConfig = new ShadowConfig(js.get("shadowConfig").getAsJsonObject());
        }
        if (js.has("backgroundConfig")) {
            backgroundConfig = new BackgroundConfig(js.get("backgroundConfig").getAsJsonObject());
        }
        // A full stroke object wins; otherwise the older separate keys are used, where a swatch
        // creates the stroke and a width is applied only when a stroke already exists, so a width
        // without a swatch is dropped.
        if (js.has("stroke")) {
            stroke = new ColorTextConfig.Stroke(js.get("stroke").getAsJsonObject());
        } else {
            if (js.has("strokeSwatch")) {
                String c = parseColor(js.get("strokeSwatch").getAsJsonObject());
                ensureStroke();
                stroke.color = c;
            }
            if (js.has("strokeWidth")) {
                float strokeWidth = ModelUtils.getFloat(js.get("strokeWidth"), 0);
                if (stroke != null) {
                    stroke.width = strokeWidth;
                }
            }
        }

        // An embedded asset supplies the centre and time range, replacing the position and start
        // and end read above; if the resulting start is 0, the asset's own range start and end are
        // used.
        if (js.has("asset")) {
            MediaAsset asset = new MediaAsset(js.get("asset").getAsJsonObject(), "");
            position = asset.metadata.center;
            setTimeRange(asset.getRange());
            if (start == 0) {
                start = asset.range.startTime;
                end = asset.range.getEndTime();
            }
        }

        if (js.has("mColorTextConfig")) {
            mColorTextConfig = new ColorTextConfig(js.get("mColorTextConfig").getAsJsonObject());
        }
        if (js.has("textDecorator")) {
            textDecorator = new TextDecorator(js.get("textDecorator").getAsJsonObject());
        }
        if (js.has("animation")) {
            animation = new VideoTextAnimation(js.get("animation").getAsJsonObject());
        }
        // A colourText object runs parseColorText after mColorTextConfig was read, so it replaces
        // that config, the text colour and the shadow settings.
        if (js.has("colorText") && js.get("colorText").isJsonObject()) {
            parseColorText(js.get("colorText").getAsJsonObject());
        }
        if (js.has("keyframes")) {
            JsonArray array = js.get("keyframes").getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                keyframes.add(new WordsKeyframe(array.get(i).getAsJsonObject()));
            }
        }
        if (js.has("textMask")) {
            textMask = new TextMask(js.get("textMask").getAsJsonObject());
        }
        // Tokens are appended to the initial empty list, one per array entry, in saved order.
        if (js.has("tokens")) {
            JsonArray array = js.get("tokens").getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                tokens.add(new StringToken(array.get(i).getAsJsonObject()));
            }
        }
        if (js.has("relatedAssetMetadata")) {
            relatedAssetMetadata = new MediaAssetsComposition.RelatedAssetMetadata(js.getAsJsonObject("relatedAssetMetadata"));
        }
        if (js.has("fixedSize")) {
            fixedSize = new Size(js.get("fixedSize").getAsJsonArray());
        }
    }
}
