package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A progress bar over the whole video, cut into ranges (chapters) that may carry a label, drawn
 * in the chosen style.
 */
public class ProgressLayer extends JsonModel<ProgressLayer> {
    private final List<ProgressRange> progressRanges = new ArrayList<>();
    private ProgressStyleBean styleBean;

    public ProgressLayer() {
    }

    public ProgressLayer(JsonObject json) {
        if (json.has("progressRanges") && json.get("progressRanges").isJsonArray()) {
            JsonArray array = json.get("progressRanges").getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                progressRanges.add(new ProgressRange(array.get(i).getAsJsonObject()));
            }
        }
        if (json.has("styleBean") && json.get("styleBean").isJsonObject()) {
            styleBean = new Gson().fromJson(json.get("styleBean"), ProgressStyleBean.class);
        }
    }

    public List<ProgressRange> getProgressRanges() {
        return progressRanges;
    }

    public ProgressStyleBean getStyleBean() {
        return styleBean;
    }

    public void setStyleBean(ProgressStyleBean styleBean) {
        this.styleBean = styleBean;
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        JsonArray array = new JsonArray();
        for (ProgressRange range : progressRanges) {
            array.add(range.toJson());
        }
        json.add("progressRanges", array);
        if (styleBean != null) {
            json.add("styleBean", new Gson().toJsonTree(styleBean));
        }
        return json;
    }

    /**
     * One range of the bar. It keeps its start and length as fractions of the timeline length it
     * was made for, so the getters take the current timeline length (microseconds) and the range
     * follows when the video gets longer or shorter.
     */
    public static class ProgressRange {
        private double start;
        private double duration;
        private VideoTextEntity entity;

        /**
         * startTime and duration in microseconds of a timeline totalDuration long.
         */
        public ProgressRange(long startTime, long duration, long totalDuration) {
            this.start = ratio(startTime, totalDuration);
            this.duration = ratio(duration, totalDuration);
        }

        public ProgressRange(JsonObject json) {
            start = ModelUtils.getDouble(json.get("start"), 0);
            duration = ModelUtils.getDouble(json.get("duration"), 0);
            if (json.has("entity") && json.get("entity").isJsonObject()) {
                entity = new VideoTextEntity(json.get("entity").getAsJsonObject(), false);
            }
        }

        private static double ratio(long time, long totalDuration) {
            return totalDuration <= 0 ? 0 : time / (double) totalDuration;
        }

        public long getStartTime(long totalDuration) {
            return Math.round(start * totalDuration);
        }

        public void setStartTime(long startTime, long totalDuration) {
            this.start = ratio(startTime, totalDuration);
        }

        public long getDuration(long totalDuration) {
            return Math.round(duration * totalDuration);
        }

        public void setDuration(long duration, long totalDuration) {
            this.duration = ratio(duration, totalDuration);
        }

        public long getEndTime(long totalDuration) {
            return Math.round((start + duration) * totalDuration);
        }

        /**
         * Whether time (microseconds) lies in the range on a timeline totalDuration long; both ends
         * count.
         */
        public boolean contains(long time, long totalDuration) {
            return time >= getStartTime(totalDuration) && time <= getEndTime(totalDuration);
        }

        public VideoTextEntity getEntity() {
            return entity;
        }

        public void setEntity(VideoTextEntity entity) {
            this.entity = entity;
        }

        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("start", start);
            json.addProperty("duration", duration);
            if (entity != null) {
                json.add("entity", entity.toJson());
            }
            return json;
        }
    }
}
