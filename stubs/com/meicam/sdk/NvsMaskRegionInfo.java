// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

/** Mask regions kept as set; the stand-in does not draw masks. */
public class NvsMaskRegionInfo {
    final List<RegionInfo> regions = new ArrayList<>();

    public void addRegionInfo(RegionInfo info) {
        regions.add(info);
    }

    public static class RegionInfo {
        final int type;
        final List<NvsPosition2D> points = new ArrayList<>();

        public RegionInfo(int type) {
            this.type = type;
        }

        public void setPoints(List<NvsPosition2D> points) {
            this.points.clear();
            this.points.addAll(points);
        }
    }
}
