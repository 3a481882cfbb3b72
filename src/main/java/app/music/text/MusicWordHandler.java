/*
 * Manages lyric editing for the music track attached to the video timeline, shown as a draggable,
 * scalable overlay on the preview. Lyrics arrive either as pasted LRC text from inputDialog or as
 * a picked file handled in dispatchActivityResult, and both paths end in applyLrcText, which
 * formats the text from the current time, pushes the change to the timeline controller, swaps the
 * menu and binds the overlay. The overlay lives in the rl_video container and is kept in step with
 * playback by a time observer registered in the constructor. Menu taps arrive through
 * handleAction, and menuListener removes the overlay once the menu goes back to the MusicItem
 * type.
 */
package app.music.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Size;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.FormatLrcBean;
import com.aldatro.video.model.FuncItemType;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.VEditorStyleSetHeaderModel;
import com.aldatro.video.ui.edit.handler.TimelineEditHandler;
import com.aldatro.video.ui.edit.handler.TextStyleHandler;
import com.aldatro.video.ui.edit.handler.musicword.view.MusicWordControlView;
import com.aldatro.video.ui.edit.menu.EditMenuManager;
import com.aldatro.video.ui.edit.menu.MenuInfoListener;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.MusicText;
import com.aldatro.video.ui.template.model.Point;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.aldatro.video.widget.ExitInputDialog;
import app.network.CachingResponseListener;
import request.RequestParams;
import io.reactivex.rxjava3.functions.Consumer;
import log.Logger;
import editor.EditorContext;
import util.FileUtils;
import timeline.EditorListener;
import timeline.TimelinePresenter;

import java.util.List;

/**
 * T is the listener type held in the inherited editTarget; every use of editTarget here is
 * null-checked first.
 */
public class MusicWordHandler<T extends MusicWordHandler.MusicWordCallback> extends TimelineEditHandler<T> {
    /**
     * Null until the first bind; after removeMusicWordView it stays non-null but detached, and
     * bindMusicWordView detects that through getParent() and builds a fresh view.
     */
    private MusicWordControlView musicWordView;
    private final RelativeLayout container;
    /**
     * Created on the first effect tap, added to childHandlers and then reused for later taps.
     */
    private MusicTextAnimHandler<MusicTextAnimHandler.AnimRefreshable> effectPanel;
    /**
     * Rebuilt on each call to showTextStylePanel and released by its own finishEditing callback.
     */
    private TextStyleHandler<TextStyleHandler.TextStyleListener> textStylePanel;

    public interface MusicWordCallback extends EditorListener {
        public abstract void showEditor();
        public abstract void onTabChanged(int mode);
        public abstract void refreshPreview();
    }

    /**
     * Field initializers such as inputDialog run right after the super call, so inputDialog
     * already exists when the body below configures its title, tips and five-line hint.
     */
    public MusicWordHandler(EditorContext editorContext,
                            RelativeLayout parentLayout, TimelinePresenter<T> cb) {
        super(editorContext, parentLayout, cb);
        this.container = getActivity().findViewById(R.id.rl_video);
        inputDialog.setTitleText("黏贴");
        inputDialog.setTipsText("请黏贴标准的 .lrc文件格式的文本");
        inputDialog.showTips();
        inputDialog.setContentLinesAndHint("[00:18.48]你好\n[00:22.51]我在这", 5);

        // On each time tick the overlay is moved to match the lyric line for that time, but only
        // while the overlay exists and music is attached.
        editorContext.observeTime(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) throws Throwable {
                if(musicWordView != null && getAttachedMusic() != null) {
                    musicWordView.updateMusicWordBounds(getComposition(), getAttachedMusic(), aLong);
                }
            }
        });
    }

    /**
     * Serves as the refresh hook handed to the animation panel, so effect changes show at once at
     * the current playhead.
     */
    private void refreshMusicWordView() {
        if(musicWordView != null) {
            MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
            musicWordView.updateMusicWordBounds(getComposition(), attachedMusic, getCurrentTime());
        }
    }

    /**
     * getEditText returns null here, so the style panel works on getSelected() rather than on a
     * text field; the array below limits the panel to nine tabs and opens on Define.
     */
    private void showTextStylePanel() {
        textStylePanel = new TextStyleHandler<TextStyleHandler.TextStyleListener>(editorContext, parentLayout, createEditCallback(new TextStyleHandler.TextStyleListener() {
            @Override
            public void finishEditing() {
                textStylePanel.release();
            }

            @Override
            public EditText getEditText() {
                return null;
            }
        }));
        VEditorStyleSetHeaderModel.TextStyleType[] textStyleTypes = new VEditorStyleSetHeaderModel.TextStyleType[]{
                VEditorStyleSetHeaderModel.TextStyleType.Define,
                VEditorStyleSetHeaderModel.TextStyleType.Font,
                VEditorStyleSetHeaderModel.TextStyleType.FontSize,
                VEditorStyleSetHeaderModel.TextStyleType.ColorText,
                VEditorStyleSetHeaderModel.TextStyleType.FontColor,
                VEditorStyleSetHeaderModel.TextStyleType.FontSpace,
                VEditorStyleSetHeaderModel.TextStyleType.BorderColor,
                VEditorStyleSetHeaderModel.TextStyleType.Alpha,
                VEditorStyleSetHeaderModel.TextStyleType.ShadowColor,
        };
        textStylePanel.setStyleTypes(textStyleTypes);
        textStylePanel.bindWithType(getSelected(), VEditorStyleSetHeaderModel.TextStyleType.Define);
        textStylePanel.setOkVisible(true);
    }

    /**
     * Returns the stored flag from before this call; the toast shows only the first time a key is
     * seen, because the flag is then saved as true. Callers in handleAction ignore the return
     * value.
     */
    private boolean checkOncePrompt(String key, String txt) {
        boolean hasIt = getActivity().getCacheManager().getBoolean(key);
        if(!hasIt) {
            getActivity().showToast(txt);
            getActivity().getCacheManager().putBoolean(key, true);
        }
        return hasIt;
    }

    /**
     * With no attached music or no musicText, any existing overlay is removed and nothing is
     * bound. Otherwise a full-size overlay is created when none is attached, and the gesture
     * listener is set again on each call.
     */
    private void bindMusicWordView() {
        MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
        if(attachedMusic == null || attachedMusic.musicText == null) {
            if(musicWordView != null) {
                container.removeView(musicWordView);
            }
            return;
        }
        if(musicWordView == null || musicWordView.getParent() == null) {
            musicWordView = new MusicWordControlView(getActivity());
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(musicWordView, lp);
        }

        musicWordView.updateMusicWordBounds(getComposition(), attachedMusic, getCurrentTime());
        musicWordView.setTransformTouchEventListener(new MusicWordControlView.TransformListener() {
            @Override
            public void onScaleAndRotate(float scale, float rotation) {
                MediaAssetsComposition.AttachedMusic attachedMusic = getAttachedMusic();
                if(attachedMusic != null) {
                    List<VideoTextEntity> videoTextEntities = attachedMusic.musicText.videoTextEntities;
                    // An empty entity list ends the gesture with no timeline update.
                    if(videoTextEntities.isEmpty()) {
                        return;
                    }
                    for (VideoTextEntity videoTextEntity : videoTextEntities) {
                        videoTextEntity.setFontSizeInPercent(videoTextEntity.getFontSizeInPercent() * scale);
                    }
                    getTimelineController().updateAttachedMusic(attachedMusic);
                    if(musicWordView != null) {
                        musicWordView.updateMusicWordBounds(getComposition(), attachedMusic, getCurrentTime());
                    }
                }
            }

            @Override
            public void onDrag(PointF fromPoint, PointF toPoint) {
                MusicText musicText = attachedMusic.musicText;
                if(musicText == null || musicText.videoTextEntities.isEmpty()) {
                    return;
                }
                // Pixel offsets become fractions of the preview size: a 54 px drag on a 1080 px
                // wide preview adds 0.05 to each entity's x.
                float offsetX = toPoint.x - fromPoint.x;
                float offsetY = toPoint.y - fromPoint.y;
                Size sourceResolution = getComposition().getVideoPreviewSize();
                for (VideoTextEntity videoTextEntity : musicText.videoTextEntities) {
                    Point position = videoTextEntity.getPosition();
                    position.x += (offsetX / sourceResolution.getWidth());
                    position.y += (offsetY / sourceResolution.getHeight());
                }
                getTimelineController().refreshTimeline();
                if(musicWordView != null) {
                    musicWordView.updateMusicWordBounds(getComposition(), attachedMusic, getCurrentTime());
                }
            }
        });
    }

    /**
     * prepareMusicUpdate runs before musicText is changed and updateAttachedMusic after it, so the
     * controller sees the state from before and after the edit.
     */
    private void applyLrcText(String text) {
        MediaAssetsComposition.AttachedMusic attachedMusic = editorContext.getAttachedMusic();
        if(attachedMusic == null) {
            return;
        }
        getTimelineController().prepareMusicUpdate(attachedMusic);
        attachedMusic.musicText.formatLrcText(getCurrentTime(), text);
        getTimelineController().updateAttachedMusic(attachedMusic);

        // Going back and then pushing MusicItemWord again replaces the current menu, and
        // menuListener is registered so a later return to MusicItem tears down the overlay.
        EditMenuManager.getInstance().goBack();
        EditMenuManager.getInstance().addListener(menuListener);
        EditMenuManager.getInstance().pushMenu(FuncItemType.MusicItemWord, getSelected(), this::handleAction);

        bindMusicWordView();
        getActivity().showToast("点击编辑可调整播放位置");
    }

    /**
     * Empties the lyric entity list with no null check on the attached music; the overlay is
     * removed only when editTarget is set.
     */
    private void clearMusicWords() {
        MediaAssetsComposition.AttachedMusic attachedMusic = editorContext.getAttachedMusic();
        getTimelineController().prepareMusicUpdate(attachedMusic);
        attachedMusic.musicText.videoTextEntities.clear();
        EditMenuManager.getInstance().goBack();
        EditMenuManager.getInstance().pushMenu(FuncItemType.MusicItemWord, getSelected(), this::handleAction);
        if(editTarget != null) {
            editTarget.refreshPreview();

            removeMusicWordView();
        }
        EditMenuManager.getInstance().goBack();
    }

    /**
     * An empty string is ignored; otherwise the string goes to activityHelper.formatLrc, and only
     * a non-empty text in the response reaches applyLrcText.
     */
    private void fetchLrcText(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        getActivity().activityHelper.formatLrc(uuid,
                new RequestParams(false, false, new CachingResponseListener<FormatLrcBean>() {

                    @Override
                    public void onResponse(FormatLrcBean lrcText) {
                        super.onResponse(lrcText);
                        String text = lrcText.data.text;
                        if(TextUtils.isEmpty(text)) {
                            return;
                        }
                        applyLrcText(text);
                    }
        }));
    }

    /**
     * Confirming an empty input does nothing, and cancel has no effect, so the current lyrics stay
     * unchanged.
     */
    private final ExitInputDialog inputDialog = new ExitInputDialog(getActivity(), new ExitInputDialog.InputCallback() {
        @Override
        public void sure(String input) {
            if(TextUtils.isEmpty(input)) {
                return;
            }
            applyLrcText(input);
        }

        @Override
        public void cancel() {

        }
    }, ExitInputDialog.DialogMode.INPUT, false);

    /**
     * Only results with RESULT_OK and a data URI are handled; any other result for this request is
     * dropped without a message.
     */
    @Override
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        super.dispatchActivityResult(requestCode, resultCode, data);
        // 10001 must match the request code passed to openFilePicker in handleAction.
        if (requestCode == 10001) {
            if (resultCode == Activity.RESULT_OK && data.getData() != null) { //选择文件
                try {
                    Uri uri = data.getData();
                    String value = ScreenUtils.getFilePathFromUri(getActivity(), uri);
                    // The path must end in .lrc, compared in lower case, so a file named SONG.LRC
                    // is accepted.
                    if(!TextUtils.isEmpty(value) && value.toLowerCase().endsWith(".lrc")) {
                        String lrcText = FileUtils.readStringFromPath(value);
                        fetchLrcText(lrcText);
                    } else {
                        getActivity().showToast("请选择合法的lrc歌词文件");
                    }
                } catch (Exception ex) {
                    Logger.logError(logTag, ex);
                    getActivity().showToast("请选择合法的lrc歌词文件");
                }
            }
        }
    }

    /**
     * The overlay is taken off the container after the base class releases its resources.
     */
    @Override public void release() {
        super.release();
        removeMusicWordView();
    }

    @Override
    public void handleAction(int menuID) {
        // The base handler sees each menu ID first, and editTarget.onTabChanged below runs for
        // every ID, including ones not matched here.
        super.handleAction(menuID);
        switch (menuID) {
            case 115: // pick a .lrc file
                checkOncePrompt("music_lic_export", "请选择标准的 .lrc 格式的文件");
                ScreenUtils.openFilePicker(getActivity(), 10001);
                break;
            case 114: // paste .lrc text
                checkOncePrompt("music_lic_copy", "请黏贴标准的 .lrc 格式的文本");
                inputDialog.show();
                break;
            // Clears every lyric entity of the attached music.
            case 119:
                clearMusicWords();
                break;
            // Opens the text style panel for the selected asset.
            case 117:
                showTextStylePanel();
                break;
            case 118:
                if(effectPanel == null) {
                    // The anti-aliased cast lambda makes the panel refresh the overlay whenever an
                    // animation changes.
                    childHandlers.add(effectPanel = new MusicTextAnimHandler(editorContext, parentLayout, createEditCallback(
                            (MusicTextAnimHandler.AnimRefreshable) () -> refreshMusicWordView())
                    ));
                }
                effectPanel.showEditView(getSelected());
                break;
            // Asks the callback to show its editor, then pushes the MusicTextItem menu for the
            // selected asset.
            case 116:
                if(editTarget != null) {
                    editTarget.showEditor();
                }
                EditMenuManager.getInstance().pushMenu(FuncItemType.MusicTextItem, getSelected(), this::handleAction);
                break;
            // Only refreshes the preview through the callback.
            case -1000:
                if (editTarget != null) {
                    editTarget.refreshPreview();
                }
                break;
            default:
                break;
        }
        if (editTarget != null) {
            editTarget.onTabChanged(menuID);
        }
    }

    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        // A selection event with attached music binds the overlay; any other selection event
        // removes it.
        if(event instanceof SelectedAsset) {
            if(((SelectedAsset)event).selectedAttachedMusic != null) {
                bindMusicWordView();
            } else {
                removeMusicWordView();
            }
        }
    }

    @Override
    public void showEditView(SelectedAsset selectedAsset) {
        super.showEditView(selectedAsset);
        // The listener is registered before the menu is pushed, and the overlay is bound last,
        // once the menu is in place.
        EditMenuManager.getInstance().addListener(menuListener);
        EditMenuManager.getInstance().pushMenu(FuncItemType.MusicItemWord, selectedAsset, this::handleAction);
        bindMusicWordView();
    }

    /**
     * Keeps the view reference, so a later bind can tell from getParent() that the view has to be
     * recreated.
     */
    private void removeMusicWordView() {
        if(musicWordView != null && container != null) {
            container.removeView(musicWordView);
        }
    }

    private final MenuInfoListener menuListener = new MenuInfoListener() {
        @Override public void onMenuInfoChanged(EditMenuManager.MenuInfo menuInfo) {
            // Reacts only to the MusicItem menu type; it unregisters itself first, so it fires
            // once per registration.
            if(menuInfo.getType() == FuncItemType.MusicItem) {
                EditMenuManager.getInstance().removeListener(menuListener);
                if(editTarget != null) {
                    editTarget.refreshPreview();
                    removeMusicWordView();
                }
            }
        }
    };
}
