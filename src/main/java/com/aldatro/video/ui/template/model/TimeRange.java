package com.aldatro.video.ui.template.model;

import model.JsonModel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A span on a timeline given by its start and its duration, both in seconds. The *L accessors
 * and the long setters give the same values in microseconds, the unit of the video engine.
 */
public class TimeRange extends JsonModel<TimeRange> {
    public static final double MICROSECONDS = 1E6;

    public double startTime;
    public double duration;

    public TimeRange() {
    }

    public TimeRange(double startTime, double duration) {
        this.startTime = startTime;
        this.duration = duration;
    }

    public TimeRange(JsonObject jsonObject) {
        this.startTime = ModelUtils.getDouble(jsonObject.get("startTime"), 0.0);
        this.duration = ModelUtils.getDouble(jsonObject.get("duration"), 0.0);
    }

    /**
     * Builds a range from a start and a duration in microseconds.
     */
    public static TimeRange fromMicrosecond(long startTime, long duration) {
        return new TimeRange(startTime / MICROSECONDS, duration / MICROSECONDS);
    }

    /**
     * The same range rounded to whole microseconds, as the engine stores it.
     */
    public static TimeRange formatNvTimeRange(TimeRange range) {
        if (range == null) {
            return new TimeRange();
        }
        return fromMicrosecond(range.getStartTimeL(), range.getDurationL());
    }

    public double getStartTime() {
        return startTime;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    /**
     * The same as {@link #setStartTime(double)}, with the start in microseconds.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime / MICROSECONDS;
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    /**
     * The same as {@link #setDuration(double)}, with the duration in microseconds.
     */
    public void setDuration(long duration) {
        this.duration = duration / MICROSECONDS;
    }

    public double getEndTime() {
        return startTime + duration;
    }

    public long getStartTimeL() {
        return Math.round(startTime * MICROSECONDS);
    }

    public long getDurationL() {
        return Math.round(duration * MICROSECONDS);
    }

    public long getEndTimeL() {
        return getStartTimeL() + getDurationL();
    }

    /**
     * Whether a time in microseconds lies in the range; both ends count.
     */
    public boolean contains(long time) {
        return time >= getStartTimeL() && time <= getEndTimeL();
    }

    /**
     * Whether a time in seconds lies in the range; both ends count.
     */
    public boolean contains(float time) {
        return time >= startTime && time <= getEndTime();
    }

    /**
     * The overlap of the two ranges, or null when they do not overlap.
     */
    public TimeRange intersect(TimeRange other) {
        if (other == null) {
            return null;
        }
        long start = Math.max(getStartTimeL(), other.getStartTimeL());
        long end = Math.min(getEndTimeL(), other.getEndTimeL());
        if (end < start) {
            return null;
        }
        return fromMicrosecond(start, end - start);
    }

    @Override
    public JsonElement toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("startTime", startTime);
        json.addProperty("duration", duration);
        return json;
    }

    @Override
    public void copyProperty(TimeRange target) {
        if (target == null) {
            return;
        }
        target.startTime = startTime;
        target.duration = duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimeRange)) return false;
        TimeRange range = (TimeRange) o;
        return getStartTimeL() == range.getStartTimeL() && getDurationL() == range.getDurationL();
    }

    @Override
    public int hashCode() {
        return Long.hashCode(getStartTimeL()) * 31 + Long.hashCode(getDurationL());
    }

    @Override
    public String toString() {
        return "TimeRange{" + startTime + ", " + duration + "}";
    }
}
