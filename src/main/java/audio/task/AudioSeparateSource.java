package audio.task;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AudioSeparate;

import fd.d_2;
import fd.e_2;

import upload.ImageUploader;

/**
 * Every call to a() uploads the file at path again, and the whole separation flow starts over.
 */
class AudioSeparateSource implements e_2<AudioSeparate> {
    final JFTBaseActivity activity;
    final String path;

    AudioSeparateSource(final JFTBaseActivity activity, final String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override // fd.e_2
    public void a(final d_2<AudioSeparate> emitter) {
        ImageUploader.getInstance().upload(activity, ImageUploader.UploadDir.audioDir, path, new AudioSeparateUploadCallback(this, emitter));
    }
}
