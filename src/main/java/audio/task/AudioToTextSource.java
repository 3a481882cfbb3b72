package audio.task;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AutoRegBean;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import upload.ImageUploader;

/**
 * tag is kept unchanged and passed to audioToText only after the upload succeeds. Each subscribe() call
 * uploads again.
 */
class AudioToTextSource implements ObservableOnSubscribe<AutoRegBean> {
    final JFTBaseActivity activity;
    final String path;
    final String tag;

    AudioToTextSource(final JFTBaseActivity activity, final String path, final String tag) {
        this.activity = activity;
        this.path = path;
        this.tag = tag;
    }

    @Override // ObservableOnSubscribe
    public void subscribe(final ObservableEmitter<AutoRegBean> emitter) {
        ImageUploader.getInstance().upload(activity, ImageUploader.UploadDir.audioDir, path, new AudioToTextUploadCallback(this, emitter));
    }
}
