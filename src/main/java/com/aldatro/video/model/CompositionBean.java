/*
 * Maps a composition JSON document onto plain objects for Gson: an overall duration in
 * microseconds, a size, and a body under the key "super". That body lists assets, layers, effects,
 * attached music, background settings and text entities. Several nested classes are inner, not
 * static, so creating them by hand with new needs an enclosing CompositionBean instance.
 */
package com.aldatro.video.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.List;

import menu.BlendBean;

public class CompositionBean {


    public long realDurationUs;
    public int[] size;
    /**
     * The JSON key is "super", a Java keyword, so the field gets another name and is mapped back
     * through SerializedName.
     */
    @SerializedName("super")
    public SuperBean superBean;



    public static class Music {

        public String url;
        public float duration;
    }

    public static class AttachedMusic {


        public float startTime;
        public float musicTrimRangeStart;
        public float musicTrimRangeEnd;
        /**
         * Starts as an empty Music so its fields can be set without a null check, though parsed
         * input may replace it.
         */
        public Music music = new Music();


    }

    public static class SuperBean {
        public String uuid;
        /**
         * Typed as Object, so Gson fills this list with maps, lists, strings, numbers or booleans
         * rather than typed entities.
         */
        public List<Object> videoTextEntities;

        public List<AssetBean> assets;
        public BackgroundEnv backgroundEnv;
        public List<AttachedMusic> attachedMusic;
        public List<EffectBean> effects;

        public List<LayerBean> layers;


        /**
         * Prints uuid, text entities, assets, background and music only; effects and layers are
         * left out.
         */
        @Override
        public String toString() {
            return "SuperBean{" +
                    "uuid='" + uuid + '\'' +
                    ", videoTextEntities=" + videoTextEntities +
                    ", assets=" + assets +
                    ", backgroundEnv=" + backgroundEnv +
                    ", attachedMusic=" + attachedMusic +
                    '}';
        }
    }



    public class BackgroundEnv {

        /**
         * The background colour is kept as a string, next to a float factor and a realtime blur
         * switch.
         */
        public String color;
        public float factor;
        public boolean realtimeBlur;
    }

    public static class AssetBean {

        public String assetId;
        public String compositionUri;
        public float volume;
        public float trimEnd;
        public float trimStart;

        /**
         * Has no SerializedName, so the JSON key is the field name blendBean itself.
         */
        public BlendBean blendBean;

        public boolean clipAnimationFullscreen;
        public int[] size;
        public Metadata metadata;

        public boolean replaceable;

        /** clip animation */
        public int clipAnimationIn;
        public float realStartTime; //timeline 开始时间
        public float realDuration;  //timeline 实际视频增加时长

        public VideoAdjustBean videoAdjust;

        public AssetAnimation assetAnimation;

        public boolean isLayerReplace;

        /**
         * assetId, blendBean, metadata, videoAdjust and isLayerReplace are left out of this text.
         */
        @Override
        public String toString() {
            return "AssetBean{" +
                    "trimEnd=" + trimEnd +
                    ", trimStart=" + trimStart +
                    ", compositionUri='" + compositionUri + '\'' +
                    ", volume=" + volume +
                    ", clipAnimationFullscreen=" + clipAnimationFullscreen +
                    ", size=" + Arrays.toString(size) +
                    ", replaceable=" + replaceable +
                    ", clipAnimationIn=" + clipAnimationIn +
                    ", realStartTime=" + realStartTime +
                    ", realDuration=" + realDuration +
                    ", assetAnimation=" + assetAnimation +
                    '}';
        }
    }

    public class VideoAdjustBean {
        public int blend;
    }

    public class LayerBean {
        public AssetBean asset;
        public RemoteEffect remoteEffect;
        /**
         * Unlike the single float times on assets and effects, a layer's start time is an array of
         * floats.
         */
        public float[] startTime;
    }

    public class Metadata {

        public float[] center;
        public float scale;
    }

    public class AssetAnimation {
        public int animation;
        public String remoteAnimationUrl;
        public float duration;
        public boolean realtimeBlur;

        /**
         * realtimeBlur is left out of this text.
         */
        @Override
        public String toString() {
            return "AssetAnimation{" +
                    "animation=" + animation +
                    ", remoteAnimationUrl='" + remoteAnimationUrl + '\'' +
                    ", duration=" + duration +
                    '}';
        }
    }



    public class EffectBean {
        public float end;
        public float start;
        public int type;
        public RemoteEffect remoteEffect;


    }

    public class RemoteEffect {
        public String url;
        public int type;
        public String uri;
        public float volume;
        /**
         * Prints url and type only; uri and volume are left out.
         */
        @Override
        public String toString() {
            return "RemoteEffect{" +
                    "url='" + url + '\'' +
                    ", type=" + type +
                    '}';
        }
    }
}
