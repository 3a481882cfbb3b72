// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

/** Types of the app's own GL transitions. The stand-in keeps the renderers but never calls them. */
public class NvsCustomVideoTransition {

    public interface Renderer {
        void onInit();

        void onCleanup();

        void onPreloadResources();

        void onRender(RenderContext renderContext);
    }

    public static class VideoFrame {
        public int texId;
        public int width;
        public int height;
    }

    public static class RenderContext {
        public VideoFrame outGoingVideoFrame;
        public VideoFrame comingInVideoFrame;
        public VideoFrame outputVideoFrame;
        public long effectTime;
        public long effectStartTime;
        public long effectEndTime;
    }
}
