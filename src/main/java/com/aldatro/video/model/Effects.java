package com.aldatro.video.model;

import java.util.List;

/**
 * The filters and overlays of a PAG template.
 */
public class Effects {
    private List<Filters> filters;
    private List<OverLay> overlays;

    public List<Filters> getFilters() {
        return filters;
    }

    public List<OverLay> getOverlays() {
        return overlays;
    }

    /**
     * The file of an effect, relative to the template folder.
     */
    public static class Parameter {
        private String filePath;

        public String getFilePath() {
            return filePath;
        }
    }
}
