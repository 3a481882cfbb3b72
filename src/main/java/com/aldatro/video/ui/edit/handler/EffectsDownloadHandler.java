/*
 * Unpacks a bundled effects archive once per install, then offers an effect chooser popup.
 * showEditView starts the work. The flag check and unpack run on a background thread through
 * MainHandler, while every dialog, toast and popup call is posted to the main thread. A cache flag
 * shared across opens chooses between unpacking behind a progress dialog and opening the popup
 * directly. The popup's selection reaches the edit target through EffectSelectCallback.
 */
package com.aldatro.video.ui.edit.handler;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.SelectedAsset;

import java.io.IOException;

import app.popup.MusicEffectPopup;
import dialog.ProgressDialog;
import editor.EditorContext;
import log.Logger;
import media.MediaFileUtils;
import timeline.EditorListener;
import timeline.TimelinePresenter;
import util.KeyboardUtils;
import util.MainHandler;

/**
 * When shown, unpacks the bundled jy_music.zip into the app's external files directory on
 * first use, then shows the effect popup. The chosen effect is forwarded to the edit target.
 */
public class EffectsDownloadHandler<T extends EffectsDownloadHandler.EffectSelectCallback> extends TimelineEditHandler<T> {

    /**
     * Performs the unpack and reports progress and completion through CopyProgressListener.
     */
    private final MediaFileUtils zipLoader = new MediaFileUtils();
    /**
     * Created on the first showEffectPopup and reused for later opens.
     */
    private MusicEffectPopup effectPopup;
    /**
     * Built once in the constructor and shown, updated and dismissed only from main-thread posts.
     */
    private final ProgressDialog loadingDialog;


    public EffectsDownloadHandler(EditorContext context, TimelinePresenter<T> owner) {
        super(context, owner);
        loadingDialog = KeyboardUtils.createProgressDialog(getActivity());
    }

    @Override
    protected int getLayoutResId() {
        return super.getLayoutResId();
    }

    /**
     * Reads the cache flag and unpacks off the main thread; each UI change is posted back with
     * postOnMain.
     */
    private void startEffectsDownload() {
        MainHandler.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                if (zipLoader != null) {
                    try {
                        // The "hasLoadEffects" setting records a finished unpack. Once it is true,
                        // later opens go straight to the popup.
                        if (!getActivity().getCacheManager().getBoolean("hasLoadEffects")) {
                            MainHandler.getInstance().postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    if (loadingDialog != null) {
                                        loadingDialog.show();
                                    }
                                }
                            });
                            // Unpacks into the jy_music folder under the external files path.
                            // Progress is cast to int for the dialog: 42.7 becomes 42, with the
                            // text "42/100".
                            zipLoader.unzipAssets(getActivity(), "jy_music.zip", MediaFileUtils.getExternalFilesPath(getActivity()) + "/jy_music", true,
                                    new MediaFileUtils.CopyProgressListener() {
                                        @Override
                                        public void onComplete() {
                                            getActivity().getCacheManager().putBoolean("hasLoadEffects", true);

                                            // The dialog is dismissed before the popup is shown,
                                            // within one main-thread post.
                                            MainHandler.getInstance().postOnMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (loadingDialog != null) {
                                                        loadingDialog.dismiss();
                                                    }

                                                    showEffectPopup();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onProgress(float progress) {
                                            MainHandler.getInstance().postOnMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (loadingDialog != null) {
                                                        loadingDialog.setProgress((int) progress, 100, (int) progress + "/100");
                                                    }
                                                }
                                            });
                                        }
                                    });
                        } else {
                            MainHandler.getInstance().postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    showEffectPopup();
                                }
                            });
                        }
                    } catch (IOException e) {
                        Logger.error(logTag, e);
                        // A failed unpack clears the flag so the next open tries again.
                        getActivity().getCacheManager().putBoolean("hasLoadEffects", false);
                        // On failure only the dialog dismissal and an error toast run; no popup is
                        // shown.
                        MainHandler.getInstance().postOnMain(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                }

                                getActivity().showToast(getActivity().getResources().getString(R.string.me_unzip_error));
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * A null editTarget drops the choice. Otherwise it is cast to EffectSelectCallback, matching
     * the bound on T.
     */
    private void showEffectPopup() {
        if (effectPopup == null) {
            effectPopup = new MusicEffectPopup(getActivity(), new MusicEffectPopup.MusicListener() {
                @Override
                public void onMusicSelected(MediaFileUtils.FileInfo path) {
                    if (editTarget != null) {
                        ((EffectSelectCallback) editTarget).onEffectSelected(path);
                    }
                }
            });
        }

        effectPopup.showAtBottom(R.layout.activity_veditor);
    }

    @Override
    public void showEditView(SelectedAsset asset) {
        super.showEditView(asset);

        // Each show rechecks the flag, so the popup is offered on every open.
        startEffectsDownload();
    }

    /**
     * Implemented by the edit target to receive the file chosen in the popup.
     */
    public interface EffectSelectCallback extends EditorListener {
        void onEffectSelected(MediaFileUtils.FileInfo info);
    }

}
