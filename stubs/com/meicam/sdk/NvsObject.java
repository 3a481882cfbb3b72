// Stand-in for the Meishe video engine (com.meicam.sdk): a plain model with media work handed to
// Debian's ffmpeg/ffprobe; it renders no effects.
package com.meicam.sdk;

import java.util.HashMap;
import java.util.Map;

/** Base of the timeline objects: keeps the attachments the caller hangs on it. */
public class NvsObject {
    private final Map<String, Object> attachments = new HashMap<>();

    public void setAttachment(String key, Object value) {
        attachments.put(key, value);
    }

    public Object getAttachment(String key) {
        return attachments.get(key);
    }
}
