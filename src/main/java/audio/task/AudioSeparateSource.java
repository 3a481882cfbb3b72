package audio.task;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AudioSeparate;

import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;

import upload.ImageUploader;

/**
 * Every call to subscribe() uploads the file at path again, and the whole separation flow starts over.
 */
class AudioSeparateSource implements ObservableOnSubscribe<AudioSeparate> {
    final JFTBaseActivity activity;
    final String path;

    AudioSeparateSource(final JFTBaseActivity activity, final String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override // ObservableOnSubscribe
    public void subscribe(final ObservableEmitter<AudioSeparate> emitter) {
        ImageUploader.getInstance().upload(activity, ImageUploader.UploadDir.audioDir, path, new AudioSeparateUploadCallback(this, emitter));
    }
}
