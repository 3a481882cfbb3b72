/*
 * Bottom popup offering camera, album, a link input and cancel, and it reports the user's choice
 * through an AudioTextListener. Camera and album taps dismiss the popup and call the listener
 * right away. The link path works differently: it opens an input dialog, sends the entered text to
 * the host activity for analysis, downloads the returned audio into the temporary download
 * directory, and only then dismisses the popup and reports the download result. The link flow only
 * works when the context is a JFTBaseActivity, because it uses that activity's loading state and
 * request helper.
 */
package app.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.MusicAnalyze;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.widget.ExitInputDialog;

import request.RequestParams;
import app.ui.tools.ActivityResponseListener;
import download.DownloadManager;
import app.file.FileUtil;
import util2.StringUtils;

import java.util.UUID;

/**
 * 文稿弹窗
 */

public class AudioTextPopup extends BasePopup {

    /**
     * Assigned after the base constructor has already run findViews and bindListeners, so it is
     * still null inside those hooks; the click lambdas read it only at tap time.
     */
    private final AudioTextListener listener;

    private Button cameraButton, albumButton, cancelButton, localOutputButton, linkButton;

    /**
     * Replaced by a new dialog on every link tap; nothing here reads it back.
     */
    private ExitInputDialog linkDialog = null;

    public AudioTextPopup(Context context, AudioTextListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Runs the whole link import: it shows a waiting state, asks the activity helper to analyze
     * the entered text, then downloads the audio the analysis points to. Each branch handled here
     * clears the loading state with a delayed dismiss.
     */
    private void downloadAudio(String url) {
        // With any other context the link path silently does nothing and shows no loading state.
        if (!(context instanceof JFTBaseActivity)) {
            return;
        }
        JFTBaseActivity activity = (JFTBaseActivity) context;
        activity.postLoadingState(TimelineEditHandler.LoadingType.Common_Waiting);
        activity.activityHelper.analyzeMusicUrl(url, new RequestParams(false, false, new ActivityResponseListener<MusicAnalyze>(activity) {
            @Override
            protected void onSuccess(MusicAnalyze bean) {
                if (bean.data == null) {
                    activity.dismissLoadingDelayed();
                    return;
                }
                // A random UUID keeps each download from colliding with earlier ones.
                // bean.data.type becomes the extension, with "m4a" passed as the fallback, so a
                // type of "mp3" gives a name like <uuid>.mp3.
                String name = UUID.randomUUID().toString() + "." + StringUtils.firstNonEmpty(bean.data.type, "m4a");
                String path = FileUtil.joinPaths(FileUtil.getTmpDownloadDir(), name);
                // The download uses bean.data.url from the analysis, not the text the user typed.
                DownloadManager.downloadAutoName(bean.data.url, path, new DownloadManager.DownloadCallbackAdapter() {
                    @Override
                    public void onFailure() {
                        // On failure the popup stays open, so the user can enter another link.
                        activity.dismissLoadingDelayed();
                    }

                    @Override
                    public void onProgress(float progress) {

                    }

                    @Override
                    public void onSuccess(String result) {
                        // Loading is cleared and the popup closed before the listener runs, so the
                        // listener is called with this popup already dismissed.
                        activity.dismissLoadingDelayed();
                        AudioTextPopup.this.dismiss();
                        listener.onLinkSelected(result);
                    }
                });
            }
        }));
    }

    private void onCameraClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onCameraSelected();
        }
    }

    private void onAlbumClick(View v) {
        dismiss();
        if (listener != null) {
            listener.onAlbumSelected();
        }
    }

    /**
     * Only closes the popup; the listener has no callback for this button.
     */
    private void onLocalOutputClick(View v) {
        dismiss();
    }

    /**
     * Leaves the popup open; it is dismissed only once a link download succeeds.
     */
    private void onLinkClick(View v) {
        showLinkDialog();
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    private void showLinkDialog() {
        // Confirming passes the raw entered text to downloadAudio; cancelling does nothing and
        // leaves this popup showing.
        linkDialog = new ExitInputDialog(context, new ExitInputDialog.InputCallback() {

            @Override
            public void sure(String content) {
                downloadAudio(content);
            }

            @Override
            public void cancel() {

            }
        }, ExitInputDialog.DialogMode.INPUT, false);
        linkDialog.setTitleText("输入链接地址");
        linkDialog.setContentLinesAndHint("请黏贴草稿地址", 1);
        linkDialog.show();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.popup_window_audio_text;
    }

    @Override
    public boolean shouldDimBackground() {
        return false;
    }

    @Override
    protected void onViewReady() {

    }

    @Override
    protected void bindListeners() {
        cameraButton.setOnClickListener((View v) -> onCameraClick(v));
        albumButton.setOnClickListener((View v) -> onAlbumClick(v));
        localOutputButton.setOnClickListener((View v) -> onLocalOutputClick(v));
        linkButton.setOnClickListener((View v) -> onLinkClick(v));
        cancelButton.setOnClickListener((View v) -> onCancelClick(v));
    }

    @Override
    protected void findViews(View root) {
        cameraButton = (Button) root.findViewById(R.id.btnCamera);
        albumButton = (Button) root.findViewById(R.id.btnAlbum);
        cancelButton = (Button) root.findViewById(R.id.btnCancel);
        localOutputButton = (Button) root.findViewById(R.id.btnLocalOutput);
        linkButton = (Button) root.findViewById(R.id.btnLink);
        // bgView is already assigned by the base constructor before findViews runs, so the mask
        // color takes effect here.
        setMaskColor(Color.parseColor("#7F000000"));
    }

    public interface AudioTextListener {

        /**
         * 相机
         */
        void onCameraSelected();

        /**
         * 从相册中选择
         */
        void onAlbumSelected();

        /**
         * 链接中选择
         */
        void onLinkSelected(String value);
    }
}
