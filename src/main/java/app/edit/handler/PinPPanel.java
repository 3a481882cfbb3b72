/*
 * Edits the picture-in-picture layer over the current clip. showEditView finds the main asset at
 * the current time, takes the layer from the selection or the first layer at that time, and
 * toggles the add, change, remove and volume controls. Picked media flows through
 * MediaPickListener into applyMedia. applyMedia either builds a new layer, from the host's
 * template layer when there is one, or swaps the existing layer's file. The apply button closes
 * the panel and tells the host that editing is done.
 */
package app.edit.handler;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.google.gson.JsonObject;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsClip;
import com.widget.BubbleSeekBar;

import app.editor2.ViewUtils;
import editor.EditorContext;
import timeline.EditorListener;
import timeline.TimelinePresenter;

import java.util.ArrayList;
import java.util.List;

//画中画编辑
public class PinPPanel <T extends PinPPanel.Host> extends TimelineEditHandler<T> {
    private Button btnAdd;
    private Button btnChange;
    private ImageView ivRemove;
    //声音控制
    private LinearLayout llVoice;
    private BubbleSeekBar volumeSeekBar;
    private TextView tvStart;
    private TextView tvCenter;
    private TextView tvEnd;

    /**
     * The main-track asset at the current time. New layers take their duration from its range and
     * their showing time from its clip.
     */
    private MediaAsset asset;
    private float defaultVolume = 10;
    /**
     * The layer being edited, or null when none exists. It decides which buttons refreshLayerViews
     * shows.
     */
    private LayerAssetComposition layerComposition;

    public PinPPanel(EditorContext editorContext, RelativeLayout parent, TimelinePresenter<T> p) {
        super(editorContext, parent, p);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_book_p_in_p;
    }

    @Override
    public void showEditView(final SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        // Without an asset at the current time the method returns here, so no views are looked up
        // and no listeners are bound.
        if (null == (asset = getTimelineController().getAssetAtPosition(getCurrentTime()))) {
            return;
        }
        contentView.findViewById(R.id.iv_sure_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSureClicked();
            }
        });
        volumeSeekBar = contentView.findViewById(R.id.bubbleSeekBar);
        tvStart = contentView.findViewById(R.id.tv_start);
        tvCenter = contentView.findViewById(R.id.tv_center);
        tvEnd = contentView.findViewById(R.id.tv_end);

        llVoice = contentView.findViewById(R.id.ll_voice);

        btnAdd = contentView.findViewById(R.id.btn_add);
        btnChange=contentView.findViewById(R.id.btn_p_in_p_change);
        ivRemove = contentView.findViewById(R.id.iv_p_in_p_del);

        btnChange.setOnClickListener(this::onPickMediaClicked);
        ivRemove.setOnClickListener(this::onRemoveClicked);
        btnAdd.setOnClickListener(this::onChangeClicked);

        //获取画中画
        if (null != getSelectedAsset()) {
            // A selected asset takes priority. Otherwise the first layer at the current time is
            // used, and an empty or null list leaves layerComposition null.
            layerComposition = getTimelineController().findLayerComposition(getSelectedAsset());
        } else {
            layerComposition = null;
            long timelineUs = getCurrentTime();
            List<LayerAssetComposition> layerAssetCompositions = getTimelineController().getLayersAtTime(timelineUs);
            if (null != layerAssetCompositions && layerAssetCompositions.size() > 0) {
                layerComposition = layerAssetCompositions.get(0);
            }
        }
        refreshLayerViews();

        // Volume goes straight into the layer's asset in updateVolume; the engine takes it when the
        // bar is released.
        volumeSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressReleased(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat) {
                // This relies on layerComposition being set, and the volume row is visible only
                // when a video layer exists.
                getTimelineController().applyVolume(layerComposition.asset);
            }

            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                try {
                    // The new value is written into the layer's asset on every drag step.
                    updateVolume(progressFloat);
                } catch (Exception e) {
                    log.Logger.error(logTag, e);
                }
            }

            @Override
            public void onProgressFinished(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressFinished(bubbleSeekBar, progress, progressFloat, fromUser);
                reportEdit("音量");
            }
        });

    }

    //视频画中画--选择媒体
    private void onPickMediaClicked(View view) {
        if (null == editTarget) {
            return;
        }
        // Opens the media picker with an empty selection list. Results arrive in
        // MediaPickListener, which applies only the first item.
        ScreenUtils.openAllPickerWithPermission(getActivity(), 1, new ArrayList<>(), new MediaPickListener(this));
    }

    private void refreshLayerViews() {
        // With a layer, only change and remove are offered, and the volume row appears only for
        // video. Without a layer, only the add button shows.
        if (null != layerComposition) {
            btnAdd.setVisibility(View.GONE);
            ivRemove.setVisibility(View.VISIBLE);
            btnChange.setVisibility(View.VISIBLE);
            if (layerComposition.asset.getMediaType() == MediaAsset.MediaType.VIDEO) {
                llVoice.setVisibility(View.VISIBLE);
                volumeSeekBar.setProgress(layerComposition.asset.volume);
                updateVolume(layerComposition.asset.volume);
            } else {
                llVoice.setVisibility(View.GONE);
            }

        } else {
            btnAdd.setVisibility(View.VISIBLE);
            llVoice.setVisibility(View.GONE);
            ivRemove.setVisibility(View.GONE);
            btnChange.setVisibility(View.GONE);
        }

    }

    //画中画处理
    static class MediaPickListener implements OnResultCallbackListener<LocalMedia> {
        final PinPPanel panel;

        MediaPickListener(PinPPanel panel) {
            this.panel = panel;
        }

        @Override
        public void onResult(List<LocalMedia> result) {
            if (null != result && result.size() > 0) {
                panel.applyMedia(result.get(0));
            }
        }

        @Override
        public void onCancel() {
        }
    }

    //画中画--删除图层
    private void onRemoveClicked(View view) {
        if (null == editTarget) {
            return;
        }
        if (null == layerComposition) {
            return;
        }
        reportEdit("删除");
        // The layer's asset is removed from the timeline, and the layer is then cleared so that
        // the add button shows again.
        getTimelineController().removeAsset(layerComposition.asset);
        resetEditor();
        layerComposition = null;
        refreshLayerViews();
    }

    //画中画--添加图层，复用选择媒体的流程
    private void onChangeClicked(View view) {
        // The add button reuses the change flow through performClick, which runs the change
        // button's click listener from code.
        btnChange.performClick();
    }

    //媒体处理
    private void applyMedia(LocalMedia localMedia) {
        if (null == editTarget) {
            return;
        }

        // There are three cases: no layer with a host template layer, no layer without a template,
        // or an existing layer whose file is replaced.
        if (null == layerComposition) {
            if (null != editTarget.getPinPComposition()) {
                //以模板图层的数据创建新图层
                NvsClip clip = getTimelineController().getVideoClip(asset);
                // The template layer is copied by serializing it to JSON and building a new
                // composition from that JSON, which is then pointed at the picked file.
                JsonObject jsonObject = (JsonObject) editTarget.getPinPComposition().toJson();
                LayerAssetComposition composition = new LayerAssetComposition(jsonObject, getComposition().editorDirectory);

                composition.showingTime = (double) clip.getInPoint() / microsecondUnit;

                composition.asset.range.setStartTime(0);
                // The layer lasts as long as the main asset's range and starts at offset 0 in its
                // own media.
                composition.asset.range.setDuration(asset.range.duration);
                composition.asset.setRealPath(localMedia.getRealPath(), getComposition().editorDirectory, MediaAsset.AssetType.PINP);
                layerComposition = composition;
                getComposition().layers.add(layerComposition);
                getTimelineController().addLayer(layerComposition);
            } else {
                MediaAsset subAsset = new MediaAsset(localMedia.getRealPath(), new TimeRange(0, asset.range.duration), getComposition().editorDirectory);
                LayerAssetComposition composition = new LayerAssetComposition(subAsset, false);
                // Without a template, the layer is fitted to the preview size and then halved, so
                // a fitted 1080x1920 becomes 540x960.
                composition.size = ViewUtils.fitSize(subAsset, getTimelineController().getPreviewSize());
                composition.size = new Point(composition.size.x / 2, composition.size.y / 2);
                composition.showingTime = (double) getTimelineController().getVideoClip(asset).getInPoint() / microsecondUnit;
                //设置默认值
                subAsset.range.setDuration(asset.range.duration);
                // Only video gets an explicit start offset of 0.
                if (composition.asset.getMediaType() == MediaAsset.MediaType.VIDEO) {
                    composition.asset.range.setStartTime(0);
                }

                layerComposition = composition;
                getComposition().layers.add(layerComposition);
                getTimelineController().addLayer(layerComposition);
            }
        } else {
            layerComposition.asset.setRealPath(localMedia.getRealPath(), getComposition().editorDirectory, MediaAsset.AssetType.PINP);
            // After the path is swapped, the asset re-reads its file info before the controller
            // refreshes it.
            layerComposition.asset.reSetFileInfo(); //更新文件信息
            getTimelineController().refreshAsset(layerComposition.asset);
        }
        resetEditor();
        refreshLayerViews();
    }

    /**
     * Closes with preview off, and on close the host gets onEditDone and the view is removed.
     * Volume needs no write-back here because updateVolume has already stored it in the asset.
     */
    public void onSureClicked() {
        if (null == editTarget) {
            return;
        }

        closeWithPreviewOff(new TimelineEditHandler.EditCallback() {
            @Override
            public void onConfirm() {
                setEmptyCloseCallback();
            }

            @Override
            public void close() {
                if (null != editTarget) {
                    editTarget.onEditDone();
                }
                parentLayout.removeView(contentView);
                setEmptyCloseCallback();
            }
        });

    }

    @SuppressLint("SetTextI18n")
    private void updateVolume(float aa) {
        float clamped;
        if (aa > 300) {
            clamped = 300;
        } else {
            clamped = aa;
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvStart.getLayoutParams();
        layoutParams.weight = aa;
        tvStart.setLayoutParams(layoutParams);
        LinearLayout.LayoutParams endParams = (LinearLayout.LayoutParams) tvEnd.getLayoutParams();
        endParams.weight = 300 - clamped;

        tvEnd.setLayoutParams(endParams);
        if (null != layerComposition) {
            layerComposition.asset.volume = (int) clamped;
        }

        tvCenter.setText((int) clamped + "%");
    }

    /**
     * The host supplies an optional template layer for new picture-in-picture layers and is told
     * when editing finishes.
     */
    public interface Host extends EditorListener {
        LayerAssetComposition getPinPComposition();

        void onEditDone();
    }
}
