package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.aldatro.video.ui.edit.data.AnimType;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.animation.KaraokeColorEffect;
import app.file.FileUtil;
import app.transition.EffectRenderer;

/**
 * The lyrics shown with an attached music: one text per lyric line, timed on the timeline in
 * seconds, laid out by the lyric layout animTypeId (an AnimType musicText id) and coloured with
 * animColor as each line plays. byteDanceFilePath is the dance picture of the musicText2 layout.
 */
public class MusicText extends JsonModel<MusicText> {
    public static final String MUSIC_TEXT_FOLDER = "musicText";
    /** How long the last lyric line stays when nothing follows it, in seconds. */
    private static final double LAST_LINE_DURATION = 3.0;
    /** One [mm:ss], [mm:ss.xx] or [mm:ss:xx] time tag of an .lrc line. */
    private static final Pattern TIME_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

    public List<VideoTextEntity> videoTextEntities = new ArrayList<>();
    public int animTypeId = AnimType.musicText1.getId();
    public String animColor = "";
    private String byteDanceFilePath = "";

    public MusicText() {
    }

    public MusicText(JsonObject json) {
        if (json.has("videoTextEntities") && json.get("videoTextEntities").isJsonArray()) {
            JsonArray array = json.get("videoTextEntities").getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                videoTextEntities.add(new VideoTextEntity(array.get(i).getAsJsonObject(), false));
            }
        }
        animTypeId = ModelUtils.getInt(json.get("animTypeId"), animTypeId);
        animColor = ModelUtils.getString(json.get("animColor"), "");
        byteDanceFilePath = ModelUtils.getString(json.get("byteDanceFilePath"), "");
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        JsonArray array = new JsonArray();
        for (VideoTextEntity entity : videoTextEntities) {
            array.add(entity.toJson());
        }
        json.add("videoTextEntities", array);
        json.addProperty("animTypeId", animTypeId);
        json.addProperty("animColor", animColor);
        json.addProperty("byteDanceFilePath", byteDanceFilePath);
        return json;
    }

    /**
     * target gets copies of the lyric lines, so the two do not share them.
     */
    @Override
    public void copyProperty(MusicText target) {
        super.copyProperty(target);
        if (target == null) return;
        List<VideoTextEntity> entities = new ArrayList<>();
        for (VideoTextEntity entity : videoTextEntities) {
            VideoTextEntity copy = new VideoTextEntity();
            entity.copyProperty(copy);
            entities.add(copy);
        }
        target.videoTextEntities = entities;
        target.animTypeId = animTypeId;
        target.animColor = animColor;
        target.byteDanceFilePath = byteDanceFilePath;
    }

    /**
     * Replaces the lyric lines with those of an .lrc text whose times count from startTime
     * (microseconds on the timeline). Each line lasts until the next time tag; a line with several
     * tags is shown at each of them; lines without a time tag (title, artist...) and empty lines
     * are not shown. The new lines keep the place of the old first line.
     */
    public void formatLrcText(long startTime, String text) {
        List<double[]> times = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        if (text != null) {
            for (String raw : text.split("\\r?\\n|\\r")) {
                Matcher matcher = TIME_TAG.matcher(raw);
                List<Double> lineTimes = new ArrayList<>();
                int end = 0;
                while (matcher.find() && matcher.start() == end) {
                    lineTimes.add(parseTag(matcher));
                    end = matcher.end();
                }
                String lyric = raw.substring(end).trim();
                for (Double time : lineTimes) {
                    times.add(new double[]{time, lines.size()});
                    lines.add(lyric);
                }
            }
        }
        Collections.sort(times, (a, b) -> Double.compare(a[0], b[0]));

        Point position = getPosition();
        float fontSizeInPercent = videoTextEntities.isEmpty()
                ? VideoTextEntity.DEFAULT_FONT_SIZE_IN_PERCENT : videoTextEntities.get(0).getFontSizeInPercent();
        double offset = startTime / TimeRange.MICROSECONDS;
        List<VideoTextEntity> entities = new ArrayList<>();
        for (int i = 0; i < times.size(); i++) {
            String lyric = lines.get((int) times.get(i)[1]);
            if (lyric.isEmpty()) {
                continue;
            }
            double start = times.get(i)[0];
            double end = i + 1 < times.size() ? times.get(i + 1)[0] : start + LAST_LINE_DURATION;
            if (end <= start) {
                continue;
            }
            VideoTextEntity entity = new VideoTextEntity();
            entity.setText(lyric);
            entity.setPosition(new Point(position.x, position.y));
            entity.setFontSizeInPercent(fontSizeInPercent);
            entity.setTimeRange(new TimeRange(offset + start, end - start));
            entities.add(entity);
        }
        videoTextEntities = entities;
    }

    private static double parseTag(Matcher matcher) {
        double seconds = Integer.parseInt(matcher.group(1)) * 60 + Integer.parseInt(matcher.group(2));
        String fraction = matcher.group(3);
        if (fraction != null) {
            seconds += Integer.parseInt(fraction) / Math.pow(10, fraction.length());
        }
        return seconds;
    }

    /**
     * Moves every lyric line by -offset seconds: offset is the music's old start minus its new
     * start.
     */
    public void refreshPosition(double offset) {
        for (VideoTextEntity entity : videoTextEntities) {
            TimeRange range = entity.getTimeRange();
            entity.setTimeRange(new TimeRange(range.getStartTime() - offset, range.getDuration()));
        }
    }

    /**
     * Fits the lyric lines to the music's range on the timeline (seconds): lines wholly outside it
     * are dropped, lines across its ends are cut to it.
     */
    public void refreshMusicText(TimeRange musicRange) {
        List<VideoTextEntity> entities = new ArrayList<>();
        for (VideoTextEntity entity : videoTextEntities) {
            TimeRange range = entity.getTimeRange();
            double start = Math.max(range.getStartTime(), musicRange.getStartTime());
            double end = Math.min(range.getEndTime(), musicRange.getEndTime());
            if (end <= start) {
                continue;
            }
            if (start != range.getStartTime() || end != range.getEndTime()) {
                entity.setTimeRange(new TimeRange(start, end - start));
            }
            entities.add(entity);
        }
        videoTextEntities = entities;
    }

    /**
     * The centre of the lyrics: that of the first line, or low in the middle of the frame when
     * there is none.
     */
    public Point getPosition() {
        if (videoTextEntities.isEmpty()) {
            return new Point(0.5f, 0.8f);
        }
        return videoTextEntities.get(0).getPosition();
    }

    /**
     * The rotation of the first line in radians, 0 when there is none.
     */
    public float getRotation() {
        return videoTextEntities.isEmpty() ? 0f : videoTextEntities.get(0).getAngle();
    }

    /**
     * The animator of the playing line: the karaoke colouring in animColor. The dance layout
     * (musicText2) animates each line itself and has none.
     */
    public EffectRenderer createAnimator() {
        if (animTypeId == AnimType.musicText2.getId()) {
            return null;
        }
        return new KaraokeColorEffect();
    }

    /**
     * The animator of the change between two lines; no layout has one.
     */
    public EffectRenderer createInAnimator() {
        return null;
    }

    /**
     * Copies the dance picture at filePath into the musicText folder of editorDirectory (a file
     * already there is used as it is) and keeps the copy's path.
     */
    public void setByteDanceFilePath(String editorDirectory, String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            byteDanceFilePath = "";
            return;
        }
        File folder = new File(editorDirectory, MUSIC_TEXT_FOLDER);
        File source = new File(filePath);
        if (folder.getAbsolutePath().equals(source.getAbsoluteFile().getParent())) {
            byteDanceFilePath = source.getAbsolutePath();
            return;
        }
        String target = FileUtil.joinPaths(folder.getAbsolutePath(), source.getName());
        byteDanceFilePath = FileUtil.copyFile(filePath, target) == 0 ? target : filePath;
    }

    public String getByteDanceFileUri() {
        return byteDanceFilePath;
    }
}
