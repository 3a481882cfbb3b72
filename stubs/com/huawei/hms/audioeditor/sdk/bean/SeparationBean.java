// Stand-in for Huawei HMS Audio Editor Kit (not served): one separated stem.
package com.huawei.hms.audioeditor.sdk.bean;

public class SeparationBean {
    public String instrument;
    public String outAudioPath;

    public SeparationBean(String instrument, String outAudioPath) {
        this.instrument = instrument;
        this.outAudioPath = outAudioPath;
    }
}
