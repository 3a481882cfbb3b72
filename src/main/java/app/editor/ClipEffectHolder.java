/*
 * Groups effect objects with video clips: every constructor starts a new effects list and adds any
 * given effect, only the clip-and-track-effect constructor adds to clips, and none of them assigns
 * clip.
 */
package app.editor;

import com.meicam.sdk.NvsFx;
import com.meicam.sdk.NvsTrackVideoFx;
import com.meicam.sdk.NvsVideoClip;

import java.util.ArrayList;
import java.util.List;

public class ClipEffectHolder {
    public NvsVideoClip clip;
    public List<NvsVideoClip> clips = new ArrayList<>();
    public List<NvsFx> effects;

    public ClipEffectHolder() {
        effects = new ArrayList<>();
    }

    public ClipEffectHolder(NvsFx effect) {
        effects = new ArrayList<>();
        effects.add(effect);
    }

    public ClipEffectHolder(NvsVideoClip clip, NvsTrackVideoFx effect) {
        effects = new ArrayList<>();
        clips.add(clip);
        effects.add(effect);
    }

}
