package lyric;

/**
 * One row of a lyric (teleprompter) text: its content, its start time and duration in
 * milliseconds, and its start as shown text.
 */
public class LrcRow {
    private String content = "";
    private long startTime;
    private long duration;
    private String timeText = "";

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getTimeText() {
        return timeText;
    }

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }
}
