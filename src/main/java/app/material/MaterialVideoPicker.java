/*
 * Decides whether a library video downloads at once or only after the user buys VIP or watches a
 * reward ad, then drives the grid row's progress while the file downloads. onItemClick either
 * downloads directly or stores the clicked item in the pending fields and shows a popup. The
 * popup's ad path later reads those fields back to start the same download. The LocalMedia
 * progress doubles as a busy flag: a value above 0 blocks new clicks, and -1 after a failure
 * allows a retry.
 */
package app.material;

import com.douchuangzuo.ttcreate.R;
import com.luck.picture.lib.entity.LocalMedia;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.ui.picselect.adapter.MyCustomPictureImageGridAdapter;
import com.aldatro.video.ui.picselect.widget.CompletedView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import app.popup.VipOrAdPopup;
import config.ConfigStore;
import download.DownloadManager;
import app.file.FileUtil;
import log.Logger;
import util.UserSession;

public class MaterialVideoPicker {

    private static final String TAG = "MaterialVideoPicker";

    /**
     * These four fields hold the last click that reached the popup; a later click overwrites them,
     * so the ad callback downloads the most recent one.
     */
    private JFTBaseFragment fragment;
    private LocalMedia media;
    private CompletedView view;
    private int position;
    private MyCustomPictureImageGridAdapter adapter;
    private VipOrAdPopup dialog;

    public MaterialVideoPicker(JFTBaseFragment fragment) {
        this.fragment = fragment;
        dialog = new VipOrAdPopup(fragment.getContext(), new VipOrAdPopup.VipOrAdListener() {
            @Override
            public void onBuyVip() {
                // Casts the host activity to JFTBaseActivity; any failure, including a host of
                // another type, is logged rather than thrown.
                try {
                    ((JFTBaseActivity) getFragment(MaterialVideoPicker.this).getActivity()).showVipPurchase("素材库");
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }

            @Override
            public void onLookAd() {
                try {
                    if (getFragment(MaterialVideoPicker.this) != null) {
                        ((JFTBaseActivity) getFragment(MaterialVideoPicker.this).getActivity())
                                .showRewardAd(new JFTBaseActivity.RewardCallback() {
                                    @Override
                                    public void onRewardVerified(Object data) {
                                        // Both a verified reward and a closed ad start the pending
                                        // download. The put of 2 runs after the increment inside
                                        // recordLookAndDownload and replaces it, and 2 is the
                                        // value onItemClick's free-use check compares against.
                                        startDownload(MaterialVideoPicker.this,
                                                getAdapter(MaterialVideoPicker.this),
                                                getPosition(MaterialVideoPicker.this),
                                                getMedia(MaterialVideoPicker.this),
                                                getView(MaterialVideoPicker.this));
                                        ConfigStore.getInstance().put("isMaterialLibLookTime", 2L);
                                    }

                                    @Override
                                    public void onRewardClosed() {
                                        startDownload(MaterialVideoPicker.this,
                                                getAdapter(MaterialVideoPicker.this),
                                                getPosition(MaterialVideoPicker.this),
                                                getMedia(MaterialVideoPicker.this),
                                                getView(MaterialVideoPicker.this));
                                        ConfigStore.getInstance().put("isMaterialLibLookTime", 2L);
                                    }
                                }, getFragment(MaterialVideoPicker.this).getResources().getString(R.string.tt_ad_codeId_face_magic));
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e);
                }
            }
        });
    }

    private void downloadMaterial(final CompletedView completedView,
                                  final MyCustomPictureImageGridAdapter adapter,
                                  final LocalMedia media,
                                  final int position) {
        // Returns without downloading when the fragment or its context is gone; otherwise an
        // analytics event is sent for each attempt.
        if (fragment == null || fragment.getContext() == null) {
            return;
        }
        MobclickAgent.onEvent(fragment.getContext(), "MATERIAL_VIDEO");
        // The file name comes from FileUtil using path and MIME type, and the file goes into the
        // material download directory.
        String saveName = FileUtil.buildDownloadFileName(media.getPath(), media.getMimeType());
        DownloadManager.download(media.getPath(), FileUtil.getMaterialDownloadDir(), saveName,
                false, false, new DownloadManager.DownloadCallback() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onProgress(float progress) {
                        // Stored progress never drops below 3, so the item keeps counting as busy
                        // in onItemClick even on a report of 0; the ring view gets the raw value
                        // truncated to an int.
                        media.setProgress(Math.max(3, progress));
                        if (completedView != null) {
                            completedView.setProgress((int) progress);
                        }
                        if (adapter != null) {
                            adapter.notifyItemChanged(position);
                        }
                    }

                    @Override
                    public void onSuccess(String result) {
                        if (getFragment(MaterialVideoPicker.this) != null &&
                                getFragment(MaterialVideoPicker.this).getContext() != null) {
                            // Each successful download adds one to dayDownloadCount in AppPrefs;
                            // this happens only while the fragment still has a context.
                            int count = AppPrefs.getInstance(
                                    getFragment(MaterialVideoPicker.this).getContext()).getInt("dayDownloadCount", 0);
                            AppPrefs.getInstance(
                                    getFragment(MaterialVideoPicker.this).getContext()).putInt("dayDownloadCount", count + 1);
                        }
                        if (media != null) {
                            // The callback's result is kept as the item's real path before the row
                            // is redrawn.
                            media.setRealPath(result);
                        }
                        if (adapter != null) {
                            adapter.notifyItemChanged(position);
                        }
                    }

                    @Override
                    public void onFailure() {
                        if (getFragment(MaterialVideoPicker.this) != null) {
                            getFragment(MaterialVideoPicker.this).showToast("下载失败");
                        }
                        // -1 is not above 0, so onItemClick accepts the next click on this item as
                        // a retry.
                        media.setProgress(-1);
                        if (adapter != null) {
                            adapter.notifyItemChanged(position);
                        }
                    }
                });
    }

    private void downloadIfMissing(CompletedView completedView,
                                   MyCustomPictureImageGridAdapter adapter,
                                   LocalMedia item,
                                   int position) {
        // Starts a download only when FileUtil finds no local copy for this path and MIME type;
        // otherwise the progress set beforehand stays as it is.
        File localFile = FileUtil.getMaterialFile(item.getPath(), item.getMimeType());
        if (localFile == null) {
            downloadMaterial(completedView, adapter, item, position);
        }
    }

    private void recordLookAndDownload(MyCustomPictureImageGridAdapter adapter,
                                       int position,
                                       LocalMedia item,
                                       CompletedView completedView) {
        // Marks the item busy with progress 3 and redraws it before the download starts, so the
        // row reacts at once and repeat clicks are ignored.
        item.setProgress(3);
        adapter.notifyItemChanged(position);
        // Every click that gets here, VIP or not, adds one to the shared counter. Starting from 0,
        // the first two non-VIP clicks download directly (0, then 1, are below 2), and the third,
        // at 2, opens the popup.
        int count = ConfigStore.getInstance().getInt("isMaterialLibLookTime") + 1;
        ConfigStore.getInstance().put("isMaterialLibLookTime", count);
        downloadIfMissing(completedView, adapter, item, position);
    }

    public void cancelDownloads() {
        DownloadManager.clearCache();
    }

    public void onItemClick(MyCustomPictureImageGridAdapter adapter,
                            int position,
                            LocalMedia item,
                            CompletedView completedView) {
        if (item == null) {
            return;
        }
        // A progress above 0 means a download is under way for this item, so the click is dropped.
        if (item.getProgress() > 0) {
            return;
        }
        if (UserSession.getInstance().isVip() || ConfigStore.getInstance().getInt("isMaterialLibLookTime") < 2) {
            recordLookAndDownload(adapter, position, item, completedView);
            return;
        }
        // Saved so the ad callback can download this item once the popup is answered.
        this.adapter = adapter;
        this.position = position;
        this.media = item;
        this.view = completedView;
        dialog.showAtBottom(R.layout.my_custom_activity_pic_select);
    }

    /**
     * These static accessors let the anonymous listeners reach the picker's fields through
     * MaterialVideoPicker.this.
     */
    private static CompletedView getView(MaterialVideoPicker picker) {
        return picker.view;
    }

    private static LocalMedia getMedia(MaterialVideoPicker picker) {
        return picker.media;
    }

    private static int getPosition(MaterialVideoPicker picker) {
        return picker.position;
    }

    private static MyCustomPictureImageGridAdapter getAdapter(MaterialVideoPicker picker) {
        return picker.adapter;
    }

    private static JFTBaseFragment getFragment(MaterialVideoPicker picker) {
        return picker.fragment;
    }

    private static void startDownload(MaterialVideoPicker picker,
                                      MyCustomPictureImageGridAdapter adapter,
                                      int position,
                                      LocalMedia item,
                                      CompletedView completedView) {
        // Sends the ad callback through the same path a free click takes, so the counter and busy
        // flag are handled identically.
        picker.recordLookAndDownload(adapter, position, item, completedView);
    }
}
