package com.aldatro.video.model;

/**
 * Holds three export settings as plain ints: video resolution, frame rate and bitrate.
 */
public class ParamsSettingBean {
    public int compileVideoRes; //导出视频分辨率
    public int compileFps;
    public int compileBitrate;

    @Override
    public String toString() {
        return "ParamsSettingBean{" +
                "compileVideoRes=" + compileVideoRes +
                ", compileFps=" + compileFps +
                ", compileBitrate=" + compileBitrate +
                '}';
    }

    /**
     * Leaves all three values at zero.
     */
    public ParamsSettingBean() {

    }

    /**
     * Assigns the three settings in the order resolution, frame rate, bitrate.
     */
    public ParamsSettingBean(int compileVideoRes, int compileFps, int compileBitrate) {
        this.compileVideoRes = compileVideoRes;
        this.compileFps = compileFps;
        this.compileBitrate = compileBitrate;
    }
}
