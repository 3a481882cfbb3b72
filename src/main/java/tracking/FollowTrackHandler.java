/*
 * Makes a picture-in-picture clip follow an object detected in the video. showEditView places a
 * selection overlay over the preview and runs detection on the current frame. After the user picks
 * an object, startTracking opens a progress dialog and runs trackAllFrames on a background thread.
 * That loop samples frames across the clip's span, matches the object of the same type nearest its
 * previous position, and turns each match into a follow keyframe. Progress updates and the final
 * refresh are posted back to the main thread.
 */
package tracking;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.douchuangzuo.ttcreate.R;
import com.huawei.hms.mlsdk.objects.MLObject;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.RebuildAllKeyframeView;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.StartEvent;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.handler.follow.FollowItemViewGroup;
import com.aldatro.video.ui.template.model.Keyframe;
import com.aldatro.video.ui.template.model.LayerAssetComposition;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.Point;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;

import app.editor2.ViewUtils;

import hms.ImageSegmenter;

import java.util.List;

import util.KeyboardUtils;
import util.MainHandler;

import editor.EditorContext;

import dialog.ProgressDialog;

import timeline.TimelinePresenter;

import log.Logger;

public class FollowTrackHandler<T> extends TimelineEditHandler<T> {
    /**
     * videoLayout's width and height serve as the frame size that detected box centers are divided
     * by to get 0–1 coordinates.
     */
    private final RelativeLayout mainVideoLayout = getActivity().findViewById(R.id.rl_main_video);
    private final RelativeLayout videoLayout = getActivity().findViewById(R.id.rl_video);
    /**
     * Shows the detected objects and holds the user's choice. It is recreated by showEditView and
     * removed by release.
     */
    private FollowItemViewGroup followView;
    private TextView startFollowText;
    private TextView resetText;
    /**
     * Assigned in startTracking before the background work starts, because trackAllFrames posts
     * the progress updates and the dismiss that read this field.
     */
    private ProgressDialog progressDialog;

    public FollowTrackHandler(EditorContext context, RelativeLayout timelineLayout, TimelinePresenter<T> presenter) {
        super(context, timelineLayout, presenter);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.func_follow_layout;
    }

    //开始跟踪
    private void startTracking() {
        // Tracking needs both a chosen object and a selected media asset; if either is missing the
        // method stops here, and in the second case without a toast.
        MLObject object = followView.getSelectedMLObject();
        if (object == null) {
            getActivity().showToast("请选择需要跟踪的对象");
            return;
        }
        SelectedAsset selectedAsset = getSelected();
        if (selectedAsset == null || selectedAsset.selectedMediaAsset == null) {
            return;
        }
        progressDialog = KeyboardUtils.showProgressDialog(getActivity());
        progressDialog.setProgress(0, 100, "跟踪处理中：0/100");
        reportEdit("画中画跟踪");
        NvsTimeline timeline = getTimelineController().getTimeline();
        // The timeline is captured on this thread and passed in, so every sampled frame and the
        // final setTimeline use the same timeline object.
        MainHandler.getInstance().runInBackground(() -> trackAllFrames(selectedAsset, timeline, object));

    }

    //检测当前帧中可跟踪的对象
    private void detectTargets() {
        // A null detection result ends the method with a hint, while an empty list continues and
        // is shown to the user as empty.
        Bitmap bitmap = NvsStreamingContext.getInstance().grabImageFromTimeline(getTimeline(), getCurrentTime(), new NvsRational(1, 1));
        List<MLObject> list = ImageSegmenter.getInstance().detectObjects(bitmap);
        if (list == null) {
            getActivity().showToast("未检测到可跟踪对象，请换个时间点");
            return;
        }
        ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
        Size videoSize = new Size(layoutParams.width, layoutParams.height);
        MediaAsset asset = getSelectedAsset();
        if (asset != null) {
            Point cameraCenter = asset.metadata.center;
            for (MLObject object : list) {
                Rect rect = object.getBorder();
                int cx = rect.left + (rect.width() / 2);
                int cy = rect.top + (rect.height() / 2);
                Point target = new Point((double) cx / videoSize.getWidth() - cameraCenter.x, (double) cy / videoSize.getHeight() - cameraCenter.y);
                // Object centers are normalized by the preview size and compared with the asset's
                // center. For example, a box centered at (540, 960) in a 1080×1920 preview is
                // (0.5, 0.5); with the asset center at (0.49, 0.52), the offsets 0.01 and -0.02
                // are both within 0.03, so that object is dropped. The break means only the first
                // such object is removed.
                if (Math.abs(target.x) <= 0.03 && Math.abs(target.y) <= 0.03) { //与素材中心重合的对象需要移除
                    list.remove(object);
                    break;
                }
            }
        }
        followView.setObjects(list);
        if (list.isEmpty()) {
            getActivity().showToast("未检测到可跟踪对象，请换个时间点");
        } else {
            getActivity().showToast("请选择需要跟踪的对象");
        }
    }

    //检测出当前帧中所有物体后，返回与指定物体距离最近的物体
    private MLObject findClosestObject(List<MLObject> list, int typeId, Point pre, Size videoSize) {
        // Among objects with the given type identity, picks the one whose normalized center is
        // nearest pre by straight-line distance. When pre is null it returns the first object of
        // that type. If there is no object of that type, it returns null. Ties keep the earlier
        // object, because only a strictly smaller distance replaces it.
        if (list == null) {
            return null;
        }
        MLObject closeObject = null;
        double minDistance = Double.MAX_VALUE;
        for (MLObject object : list) {
            //过滤掉不是同类的物体
            if (object.getTypeIdentity() != typeId) {
                continue;
            }
            if (pre == null) {
                return object;
            }
            //计算出与上一帧最近的物体
            Rect rect = object.getBorder();
            int cx = rect.left + (rect.width() / 2);
            int cy = rect.top + (rect.height() / 2);
            Point center = new Point((double) cx / videoSize.getWidth(), (double) cy / videoSize.getHeight());
            double dx = center.x - pre.x;
            double dy = center.y - pre.y;
            double distance = Math.sqrt(dx * dx + dy * dy);
            if (null == closeObject) {
                closeObject = object;
            }
            if (distance < minDistance) {
                closeObject = object;
                minDistance = distance;
            }
        }
        return closeObject;
    }

    private void updateProgress(int progress) {
        // Reached only through postOnMain, so the dialog is updated on the main thread.
        progressDialog.setProgress(progress, 100, "跟踪处理中：" + progress + "/100");
    }

    //跟踪完成
    private void onTrackingFinished(MediaAsset asset, NvsTimeline timeline) {
        // Runs on the main thread after sampling ends. It closes the dialog, redraws the asset's
        // keyframes, re-applies the captured timeline, then posts the selection and a rebuild
        // event so that other views refresh.
        progressDialog.dismiss();
        resetEditor();
        timelineLayout.updateKeyFrameForAsset(asset);
        getTimelineController().refreshAsset(asset);
        getTimelineController().setTimeline(timeline);
        getEventBus().post(getSelected());
        getEventBus().post(new RebuildAllKeyframeView());
    }

    //进行所有帧的跟踪 耗时操作
    private void trackAllFrames(SelectedAsset selectedAsset, NvsTimeline timeline, MLObject object) {
        MediaAsset asset = selectedAsset.selectedMediaAsset;
        LayerAssetComposition baseComposition = getTimelineController().findLayerComposition(asset);
        // Without the layer composition there is no time span or size to work from, so the method
        // only closes the dialog.
        if (baseComposition == null) {
            MainHandler.getInstance().postOnMain(() -> progressDialog.dismiss());
            return;
        }
        long startTime = baseComposition.getShowingTimeL();
        // The span starts where the layer appears and lasts for the asset's duration, cut off at
        // the end of the timeline.
        long endTime = Math.min(baseComposition.getShowingTimeL() + asset.range.getDurationL(), getTimeline().getDuration());
        //先删除之前所有的关键帧
        asset.keyframes.clear();
        ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
        Size videoSize = new Size(layoutParams.width, layoutParams.height);
        Point cameraCenter = asset.metadata.getCenter();
        Point previousCenter = null;
        Point firstCenter = null;
        MLObject originObject = object;
        // Read once. Every keyframe divides the composition size by this value on each axis, so
        // all keyframes share the same scale and only their centers differ.
        Point firstCenterPoint = ViewUtils.getDisplaySize(asset, getTimelineController().getPreviewSize());
        //按固定间隔取帧检测
        for (long time = startTime; time < endTime; time += 1000000 / 45) {
            Bitmap bitmap = NvsStreamingContext.getInstance().grabImageFromTimeline(timeline, Math.min(time, getTimeline().getDuration()), new NvsRational(1, 1));
            List<MLObject> list = ImageSegmenter.getInstance().detectObjects(bitmap);
            MLObject result = findClosestObject(list, originObject.getTypeIdentity(), previousCenter, videoSize);
            if (result != null) {
                Keyframe keyframe = new Keyframe();
                keyframe.setTimeL(time - startTime);
                keyframe.isFollow = true;
                keyframe.scale = baseComposition.size.x / firstCenterPoint.x;
                keyframe.scaleX = baseComposition.size.x / firstCenterPoint.x;
                keyframe.scaleY = baseComposition.size.y / firstCenterPoint.y;
                keyframe.rotation = asset.metadata.rotation;
                keyframe.opacity = (float) asset.videoAdjust.getOpacity();
                Rect rect = result.getBorder();
                int cx = rect.left + (rect.width() / 2);
                int cy = rect.top + (rect.height() / 2);
                Point point = new Point((double) cx / videoSize.getWidth(), (double) cy / videoSize.getHeight());
                previousCenter = new Point(point.x, point.y);
                // The first match anchors the clip: its keyframe keeps the asset's center, and
                // later keyframes move by the object's offset from that first position. For
                // example, a first center of (0.5, 0.4), a later center of (0.6, 0.35) and a
                // camera center of (0.5, 0.5) give (0.6, 0.45).
                if (null == firstCenter) {
                    keyframe.center = new Point(cameraCenter.x, cameraCenter.y);
                    firstCenter = point;
                } else {
                    //计算出当前帧相对于第一帧的差值，在镜头中心体现
                    keyframe.center = new Point(point.x - firstCenter.x + cameraCenter.x, point.y - firstCenter.y + cameraCenter.y);
                }
                asset.keyframes.add(keyframe);
                try {
                    Thread.sleep(1);
                    // Progress is (time - startTime) / (endTime - startTime). For example, startTime
                    // 0, time 2000000 and endTime 4000000 give 50. Frames with no match add no
                    // keyframe and post no progress.
                    int progress = (int) ((float) (time - startTime) / (endTime - startTime) * 100);
                    MainHandler.getInstance().postOnMain(() -> updateProgress(progress));
                } catch (InterruptedException e) {
                    Logger.error(logTag, e);
                }
            }
        }
        // Posted once after the loop, including when no frame matched and the keyframe list is
        // left empty.
        MainHandler.getInstance().postOnMain(() -> onTrackingFinished(asset, timeline));
    }

    private void onStartClick(View v) {
        startTracking(); //开始跟踪
    }

    private void onResetClick(View v) {
        MediaAsset asset = getSelectedAsset();
        if (asset == null) {
            return;
        }
        // Detection runs again on the current frame so that a new target can be picked.
        detectTargets(); //重新选取跟踪目标进行跟踪
        timelineLayout.updateKeyFrameForAsset(asset);
        getTimelineController().refreshAsset(asset);
        getEventBus().post(new RebuildAllKeyframeView());
    }

    @Override
    public void release() {
        super.release();
        // followView stays null until showEditView runs, so release may be called before any
        // overlay exists.
        if (mainVideoLayout != null && followView != null) {
            mainVideoLayout.removeView(followView);
        }
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        if (event instanceof SelectedAsset) {
            if (((SelectedAsset) event).selectedMediaAsset == null) {
                //释放一下资源
                release();
            }
        } else if (event instanceof StartEvent) {
            // 释放一下资源
            release();
        }
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        // Any earlier overlay is removed first, so only one overlay sits over the preview.
        if (followView != null) {
            mainVideoLayout.removeView(followView);
        }
        followView = new FollowItemViewGroup(getActivity());
        ViewGroup.LayoutParams layoutParams = videoLayout.getLayoutParams();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutParams.width, layoutParams.height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mainVideoLayout.addView(followView, params);
        // Runs after the overlay is added, because detectTargets passes its results to followView.
        detectTargets();
        startFollowText = contentView.findViewById(R.id.tv_start_follow);
        resetText = contentView.findViewById(R.id.tv_reset);
        startFollowText.setOnClickListener(v -> onStartClick(v));
        resetText.setOnClickListener(v -> onResetClick(v));
    }
}
