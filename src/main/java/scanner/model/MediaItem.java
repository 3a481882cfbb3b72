package scanner.model;

/**
 * One file found by MediaScanner: duration in microseconds, size in bytes, modification time in
 * milliseconds since the epoch.
 */
public class MediaItem {
    private final String name;
    private final String path;
    private final long duration;
    private final long size;
    private final long dateModified;

    public MediaItem(String name, String path, long duration, long size, long dateModified) {
        this.name = name;
        this.path = path;
        this.duration = duration;
        this.size = size;
        this.dateModified = dateModified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    public long getDateModified() {
        return dateModified;
    }
}
