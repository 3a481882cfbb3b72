package com.aldatro.video.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * History of the audio files made from text, newest first; stored as JSON in the preferences.
 */
public class TextAudioListBean {
    public List<TextItem> items = new ArrayList<>();

    public static class TextItem {
        public String name;
        public String filePath;
        public String localPath;
        /** When the file was made, in milliseconds. */
        public long time;
        /** Length of the audio, in microseconds. */
        public long duration;

        /**
         * Two entries are the same history item when they point at the same file.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof TextItem)) {
                return false;
            }
            return Objects.equals(filePath, ((TextItem) o).filePath);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(filePath);
        }
    }
}
