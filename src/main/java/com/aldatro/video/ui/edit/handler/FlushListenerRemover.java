/*
 * Listener that removes itself from the given PAGView on its first flush callback, so it reacts to
 * one flush only.
 */
package com.aldatro.video.ui.edit.handler;

import org.libpag.PAGView;

class FlushListenerRemover implements PAGView.PAGFlushListener {

    private final GifFrameCapture gifFrameCapture;

    private final PAGView pagView;

    FlushListenerRemover(GifFrameCapture gifFrameCapture, PAGView pagView) {
        this.gifFrameCapture = gifFrameCapture;
        this.pagView = pagView;
    }

    @Override
    public void onFlush() {
        pagView.removePAGFlushListener(this);
    }


}
