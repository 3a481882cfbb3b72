// Stand-in for Huawei HMS Audio Editor Kit (not served): voice types, each with the ffmpeg audio
// filter this stand-in uses for it.
package com.huawei.hms.audioeditor.sdk;

public enum VoiceTypeCommon {
    NORMAL("anull"),
    CUTE("asetrate=44100*1.5,aresample=44100,atempo=0.667"),
    FEMALE("asetrate=44100*1.25,aresample=44100,atempo=0.8"),
    MALE("asetrate=44100*0.8,aresample=44100,atempo=1.25"),
    MONSTER("asetrate=44100*0.6,aresample=44100,atempo=1.667"),
    SEASONED("asetrate=44100*0.9,aresample=44100,atempo=1.111,lowpass=f=3000"),
    CYBERPUNK("aresample=44100,acrusher=bits=8:mix=0.6,aphaser"),
    MIX("aresample=44100,aecho=0.8:0.88:60:0.4"),
    SYNTH("aresample=44100,vibrato=f=8:d=0.3,acrusher=bits=10:mix=0.4"),
    TRILL("aresample=44100,tremolo=f=10:d=0.7"),
    WAR("aresample=44100,aecho=0.8:0.9:1000:0.3,highpass=f=300,lowpass=f=3000");

    final String filter;

    VoiceTypeCommon(String filter) {
        this.filter = filter;
    }
}
