package audio.task;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AutoRegBean;

import fd.d_2;
import fd.e_2;

import upload.ImageUploader;

/**
 * tag is kept unchanged and passed to audioToText only after the upload succeeds. Each a() call
 * uploads again.
 */
class AudioToTextSource implements e_2<AutoRegBean> {
    final JFTBaseActivity activity;
    final String path;
    final String tag;

    AudioToTextSource(final JFTBaseActivity activity, final String str, final String str2) {
        this.activity = activity;
        this.path = str;
        this.tag = str2;
    }

    @Override // fd.e_2
    public void a(final d_2<AutoRegBean> emitter) {
        ImageUploader.getInstance().upload(activity, ImageUploader.UploadDir.audioDir, path, new AudioToTextUploadCallback(this, emitter));
    }
}
