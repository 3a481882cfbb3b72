/*
 * Groups layer descriptions, all LayerInfo, into lists for concatenated videos, bitmap layers,
 * audio layers and effects, plus one background layer. A cut duration in microseconds and a ratio
 * type that starts at -1 sit beside them. LayerInfo carries source, trim range, speed, reverse, in
 * and out animations, mirroring, volume, picture values, transform, type flags and shader data.
 * BitmapLayerInfo adds text styling.
 */
package com.aldatro.video.model;

import java.util.List;

public class DraftsBean {


    public List<LayerInfo> concatVideos;
    public long cutDurationUs = 0;
    public List<LayerInfo> bitmapLayers;
    public LayerInfo backgroundLayer;
    public List<LayerInfo> lsoAudioLayers;
    public List<LayerInfo> lsoEffects;
    public int ratioType = -1;



    /**
     * Text styling for a bitmap layer: colour, float size, alpha, font path, and shade and border
     * values, each with its own colour.
     */
    public static class BitmapLayerInfo {

        public String text;
        public boolean isText;
        public int textColor;
        public float textSize;
        public int alpha;
        public String fontPath;
        public int fontShade;
        public int fontShadeColor;
        public int fontBorder;
        public int fontBorderColor;

        @Override
        public String toString() {
            return "BitmapLayerInfo{" +
                    "text='" + text + '\'' +
                    ", isText=" + isText +
                    ", textColor=" + textColor +
                    ", textSize=" + textSize +
                    ", alpha=" + alpha +
                    ", fontPath='" + fontPath + '\'' +
                    ", fontShade=" + fontShade +
                    ", fontShadeColor=" + fontShadeColor +
                    ", fontBorder=" + fontBorder +
                    ", fontBorderColor=" + fontBorderColor +
                    '}';
        }
    }

    public static class LayerInfo {

        public List<String> shaderPaths;
        public String colorPath;
        public String maskPath;
        public String transitionMaskPath;
        public String srcPath;// 源视频路径
        public long cutStartTime;// 裁剪起始时间
        public long cutEndTime;// 裁剪截至时间
        public boolean isReverser;
        public float speed;

        public String inAnim;
        public long inAnimDuration;
        public String outAnim;
        public long outAnimDuration;
        public boolean mirrorY;// Y轴镜像处理 左右
        public boolean mirrorX; // X轴镜像 上下

        public float volume;
        /**
         * The seven float values from here to puGuang are stored and printed as given; this class
         * checks no range on them.
         */
        public float liangDu;
        public float duiBi;
        public float baoHe;
        public float ruiHua;
        public float pingHeng;
        public float seDu;
        public float puGuang;

        public float rotation;
        public float positionX, positionY;
        public float width, height;
        public float alpha;

        /**
         * The three flags start false and are set independently, so nothing here keeps more than
         * one from being true.
         */
        public boolean isClip = false;
        public boolean isVideo = false;
        public boolean isGif = false;

        public long transitionDurationUs;
        public String clipDrawableName;// 裁剪图片叠加
        public long startTimeOfComp;// 在全部片段中的位置

        /**
         * Each ShaderItem bundles its own paths with a duration and an in/out flag, apart from the
         * plain shaderPaths list.
         */
        public  List<ShaderItem> shaderItems;
        public int backgroundColorId;

         /**
          * Has no default, so it stays null unless assigned or read from input.
          */
         public BitmapLayerInfo bitmapLayerInfo;
         public boolean loadEnd;
         /**
          * Starts at -1 instead of the int default 0.
          */
         public int filterPosition = -1;
         public boolean isMH;
         public String path;

        /**
         * Prints every field except shaderPaths; nested bitmap info and shader items print through
         * their own toString.
         */
        @Override
        public String toString() {
            return "LayerInfo{" +
                    "srcPath='" + srcPath + '\'' +
                    ", cutStartTime=" + cutStartTime +
                    ", cutEndTime=" + cutEndTime +
                    ", isReverser=" + isReverser +
                    ", speed=" + speed +
                    ", inAnim='" + inAnim + '\'' +
                    ", inAnimDuration=" + inAnimDuration +
                    ", outAnim='" + outAnim + '\'' +
                    ", outAnimDuration=" + outAnimDuration +
                    ", mirrorY=" + mirrorY +
                    ", mirrorX=" + mirrorX +
                    ", volume=" + volume +
                    ", liangDu=" + liangDu +
                    ", duiBi=" + duiBi +
                    ", baoHe=" + baoHe +
                    ", ruiHua=" + ruiHua +
                    ", pingHeng=" + pingHeng +
                    ", seDu=" + seDu +
                    ", puGuang=" + puGuang +
                    ", rotation=" + rotation +
                    ", positionX=" + positionX +
                    ", positionY=" + positionY +
                    ", width=" + width +
                    ", height=" + height +
                    ", alpha=" + alpha +
                    ", isClip=" + isClip +
                    ", isVideo=" + isVideo +
                    ", isGif=" + isGif +
                    ", clipDrawableName='" + clipDrawableName + '\'' +
                    ", startTimeOfComp=" + startTimeOfComp +
                    ", backgroundColorId=" + backgroundColorId +
                    ", bitmapLayerInfo=" + bitmapLayerInfo +
                    ", loadEnd=" + loadEnd +
                    ", filterPosition=" + filterPosition +
                    ", isMH=" + isMH +
                    ", colorPath='" + colorPath + '\'' +
                    ", maskPath='" + maskPath + '\'' +
                    ", path='" + path + '\'' +
                    ", shaderItems=" + shaderItems +
                    ", transitionDurationUs=" + transitionDurationUs +
                    ", transitionMaskPath=" + transitionMaskPath +
                    '}';
        }
    }



    public static class ShaderItem {
        public long realDurationUS;
        public boolean outOrIn ;
        public List<String>  paths;

        /**
         * The duration argument goes into realDurationUS unchanged; no unit conversion happens
         * here.
         */
        public ShaderItem(List<String>  paths,long realDurationS,boolean outOrIn) {
            this.realDurationUS = realDurationS;
            this.paths = paths;
            this.outOrIn = outOrIn;
        }

        /**
         * Labels the duration realDurationS in the text and leaves outOrIn out.
         */
        @Override
        public String toString() {
            return "ShaderItem{" +
                    "paths=" + paths +
                    ", realDurationS=" + realDurationUS +
                    '}';
        }
    }

    /**
     * Prints the layer lists and cut duration but not ratioType; each LayerInfo expands through
     * its own toString.
     */
    @Override
    public String toString() {
        return "DraftsBean{" +
                "concatVideos=" + concatVideos +
                ", cutDurationUs=" + cutDurationUs +
                ", bitmapLayers=" + bitmapLayers +
                ", backgroundLayer=" + backgroundLayer +
                ", lsoAudioLayers=" + lsoAudioLayers +
                ", lsoEffects=" + lsoEffects +
                '}';
    }
}
