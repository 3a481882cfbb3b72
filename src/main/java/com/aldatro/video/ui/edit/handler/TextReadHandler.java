/*
 * Turns text into speech audio and adds the results as attached music on the editor timeline. A
 * single conversion takes the typed text in mode 1, or the selected text entity otherwise, caches
 * the decoded audio under the composition's music folder and shows it for preview; on confirm it
 * is attached at the playhead or at the entity's start. A batch conversion runs one request per
 * chosen text entity through merged RxJava observables. Each result adds its music to the
 * composition, and then all of them are added to the timeline. The constructor registers a
 * keyboard layout listener that release removes, and showEditView must bind the views before any
 * button, watcher or voice picker runs.
 */
package com.aldatro.video.ui.edit.handler;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import app.editor2.KeyboardHeightObserver;
import app.editor2.ViewUtils;

import audio.task.MaterialVideoPresenter;

import request.ResponseListener;

import display.DensityUtils;

import app.network.CachingResponseListener;

import com.android.volley.VolleyError;
import com.douchuangzuo.ttcreate.R;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.BaseEvent;
import com.aldatro.video.model.BoardHiddenEvent;
import com.aldatro.video.model.KeyBoardEvent;
import com.aldatro.video.model.ResetCompositionEvent;
import com.aldatro.video.model.SelectedAsset;
import com.aldatro.video.model.TTSListBean;
import com.aldatro.video.model.TTSRequestBean;
import com.aldatro.video.model.TtsDoBean;
import com.aldatro.video.model.TtsDoBeanV2;
import com.aldatro.video.ui.edit.func.AudioHelper;
import com.aldatro.video.ui.edit.func.TextReadSelectFragment;
import com.aldatro.video.ui.template.model.MediaAssetsComposition;
import com.aldatro.video.ui.template.model.TimeRange;
import com.aldatro.video.ui.template.model.VideoTextEntity;
import com.aldatro.video.utils.ScreenUtils;
import com.meicam.sdk.NvsAVFileInfo;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import download.DownloadManager;

import io.reactivex.rxjava3.core.Emitter;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;

import io.reactivex.rxjava3.disposables.Disposable;

import app.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import log.Logger;

import editor.EditorContext;

import dialog.ProgressDialog;

import request.RequestParams;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.schedulers.Schedulers;

import util.HashUtils;
import util.KeyboardUtils;
import util.MainHandler;
import util.UserSession;

import timeline.EditorListener;
import timeline.TimelinePresenter;

import codec.CodecUtils;

/**
 * Editing panel handler typed by a listener that can receive music; its layout is
 * select_text_read_view and its voice picker tabs are built from a fetched voice list.
 */
public class TextReadHandler<T extends TextReadHandler.AttachedMusicListener>  extends TimelineEditHandler<T> {
    /**
     * Decides the input source and where music goes. 1 takes typed text, shows the input container
     * and deletes temporary files on release; any other value reads the selected text entity. 2
     * also enables the batch label and posts a composition reset instead of calling the listener.
     */
    private final int mode;
    /**
     * Mirror of the input field kept by the text watcher; the keyboard callback reads it to pick
     * the next button's label.
     */
    private String inputText;
    private LinearLayout topView;
    private ViewGroup boardView;
    private EditText inputView;
    private TextView nextButton;
    private ImageView deleteButton;
    private TextView countText;
    private ImageView clearButton;
    private TextView ok;
    private TextView allCountText;
    private SmartTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Created per batch run; generateEntityAudio only counts progress while it is non-null.
     */
    private ProgressDialog ttsProgressDialog;

    public TextReadHandler(EditorContext context, RelativeLayout root, int mode, TimelinePresenter<T> presenter) {
        super(context, root, presenter);
        this.mode = mode;

        // Resizes the tool board to the keyboard height while the keyboard shows and back to a
        // fixed 265 dp when it hides, so the board stays above the keyboard.
        keyboardHelper = new KeyboardHeightObserver(getActivity(), new KeyboardHeightObserver.KeyboardListener() {
            @Override
            public void onKeyboardHidden() {
                //复原工具栏
                if (boardView != null) {
                    ViewGroup.LayoutParams layoutParams = boardView.getLayoutParams();
                    layoutParams.height = DensityUtils.dpToPx(getActivity(), 265.0f);
                    boardView.setLayoutParams(layoutParams);
                    nextButton.setText("关闭");
                }
            }

            @Override
            public void onKeyboardShown(int height) {
                // 调整工具栏的位置
                if (boardView != null) {
                    ViewGroup.LayoutParams layoutParams = boardView.getLayoutParams();
                    layoutParams.height = height;
                    boardView.setLayoutParams(layoutParams);
                    // With text present the next button ends editing; with empty text the same
                    // button closes the panel, matching onNextClick.
                    if (!TextUtils.isEmpty(inputText)) {
                        nextButton.setText("下一步");
                    } else {
                        nextButton.setText("关闭");
                    }
                }
            }
        });

        // Registered only here and removed in release, so the two sides must be changed together.
        getActivity().getWindow().getDecorView().getViewTreeObserver()
                .addOnGlobalLayoutListener(keyboardHelper.getLayoutListener());

        // Fetched early so the voice list may be ready by showEditView; if the response arrives
        // before the views exist, setupVoicePicker finds no tab views and only a later call builds
        // them.
        loadVoiceList();
    }

    /**
     * Attaches the previewed single conversion. Without audioFile (nothing converted yet, or the
     * text was edited since), it starts a conversion instead and OK must be pressed again once it
     * is ready.
     */
    private void addAudioFileAsMusic() {
        if (audioFile == null) {
            convertCurrentText();
            return;
        }

        reportEdit("文本朗读");

        MediaAssetsComposition.AttachedMusic attachedMusic = new MediaAssetsComposition.AttachedMusic();
        NvsAVFileInfo avFileInfo = ViewUtils.getAVFileInfo(audioFile.getAbsolutePath());
        long playhead = getCurrentTime();
        // Only the start of this range is read; its 3,000,000 µs length is unused. It starts at
        // the playhead unless a text entity is selected, in which case the music lines up with
        // that entity's start.
        TimeRange timeRange = TimeRange.fromMicrosecond(playhead,3000000L);
        if(getSelectedText() != null){
            timeRange = TimeRange.fromMicrosecond(getSelectedText().getTimeRange().getStartTimeL(),3000000L);
        }
        attachedMusic.startTime=((double)timeRange.getStartTimeL())/microsecondUnit;
        attachedMusic.musicTrimRange.setStartTime(0L);
        // Without file info the trim duration keeps its default.
        if (avFileInfo != null) {
            attachedMusic.musicTrimRange.setDuration(avFileInfo.getDuration());
        }
        attachedMusic.music.setUrl(audioFile.getAbsolutePath(), getComposition().editorDirectory);
        attachedMusic.music.name = audioName;
        // Mode 2 resets the whole composition through the event bus; other modes hand the music to
        // the edit target, which must implement AttachedMusicListener for the cast. Both paths add
        // it to the composition first.
        if (mode == 2) {
            getComposition().getAttachedMusic().add(attachedMusic);
            getEventBus().post(new ResetCompositionEvent(getComposition()));
            getActivity().showToast("转换成功，请至音乐模块下查看");
        } else {
            getComposition().getAttachedMusic().add(attachedMusic);
            EditorListener listener = editTarget;
            if (listener != null) {
                ((AttachedMusicListener) listener).addMusic(attachedMusic, getCurrentTime());
            }
        }
        // Runs in both modes; because onOkClick set confirmed before reaching here, the following
        // release keeps audioFile on disk.
        getTimelineController().addAttachedMusic(attachedMusic);
        release();
    }

    private String cachedText;
    private String audioName;
    /**
     * Voice chosen in the picker; while null, OK stays disabled once the picker fragments exist.
     */
    private TTSListBean.Item selectedVoice;
    /**
     * Latest single-conversion output; the text watcher clears it on every edit, so edited text
     * forces a new conversion.
     */
    private File audioFile;
    private KeyboardHeightObserver keyboardHelper;
    /**
     * Paths written by convertCurrentText in this session; recreated in showEditView and deleted
     * on release in mode 1.
     */
    private List<String> tempFiles;
    private TTSListBean voiceList;
    private List<JFTBaseFragment> fragments;
    /**
     * Set by OK, cleared by showEditView and closeWithCallback; tells release to spare audioFile.
     */
    private boolean confirmed;

    /**
     * Receives a single converted music outside mode 2, together with the current playhead.
     */
    public interface AttachedMusicListener extends EditorListener {
        void addMusic(MediaAssetsComposition.AttachedMusic music, long currentTime);
    }
    /**
     * Text entities to convert: the selected one by default, replaced wholesale by the batch
     * popup.
     */
    private List<VideoTextEntity> entities = new ArrayList<>();
    /**
     * Musics produced by the current batch run; reset at each run's start and added to the
     * timeline by applyGeneratedMusics.
     */
    List<MediaAssetsComposition.AttachedMusic> generatedMusics =  new ArrayList<>();

    /**
     * Adds one batch result to the composition, named after the start of its text. Example:
     * "Hello\nworld again" is longer than 10 characters, so it becomes "Hello\nworl" and then
     * "Helloworl"; texts of 10 characters or fewer keep their line breaks.
     */
    private void addEntityMusic(VideoTextEntity entity,String audioFileName) {
        String text = entity.getText();
        if (text.length() > 10) {
            text = text.substring(0, 10).replace("\n", "").trim();
        }

        // A composition music whose URL equals this path makes the call return early, so a
        // repeated batch does not attach the same file twice; nothing goes into generatedMusics
        // then either.
        List<MediaAssetsComposition.AttachedMusic> attached = getComposition().getAttachedMusic();
        for (MediaAssetsComposition.AttachedMusic existing:attached){
            if(existing.music.getUrl().equals(audioFileName)){
                return;
            }
        }

        NvsAVFileInfo avFileInfo = ViewUtils.getAVFileInfo(audioFileName);

        MediaAssetsComposition.AttachedMusic attachedMusic = new MediaAssetsComposition.AttachedMusic();
        attachedMusic.startTime=entity.getTimeRange().startTime;
        // Trim starts at 0; its duration comes from the file info when readable, otherwise it
        // stays 0, and music.duration is that duration cast to int.
        attachedMusic.musicTrimRange = new TimeRange(0.0,0.0);
        if (avFileInfo != null) {
            attachedMusic.musicTrimRange.setDuration(avFileInfo.getDuration());
        }
        attachedMusic.music.setUrl(audioFileName, getComposition().editorDirectory);
        attachedMusic.music.name = text;
        attachedMusic.music.duration = (int)attachedMusic.musicTrimRange.getDuration();
        generatedMusics.add(attachedMusic);

        getComposition().getAttachedMusic().add(attachedMusic);
    }

    /**
     * Completed-task counter shared by every task of a batch and reset at each run.
     */
    private int doneCount = 0;

    private interface ResultCallback {
        void onResult(Boolean success);
    }

    /**
     * Converts each entity in entities with the selected voice and reports once the last task
     * finishes. A voice without an id reports success at once, with no dialog and no music.
     */
    private void convertAllEntities(ResultCallback callback) {
        generatedMusics =  new ArrayList<>();
        String voiceId = selectedVoice.id;
        if (voiceId == null) {
            callback.onResult(true);
            return;
        }
        ttsProgressDialog=KeyboardUtils.createProgressDialog(getActivity());
        // One deferred observable per entity; merge subscribes to all of them, so the requests run
        // side by side.
        List<Observable<Integer>> ou = new ArrayList<>();
        // Kept as float so the progress division in generateEntityAudio is not integer division.
        float totalCount = entities.size();
        doneCount = 0;
        ttsProgressDialog.setProgress(0, 100, "语音转换中：0/100");
        for (int i = 0; i < entities.size(); i++) {
            VideoTextEntity entity= entities.get(i);
            // Each entity's task is subscribed on the io executor, its request is posted to the
            // main thread, and its results are delivered on the main thread.
            Observable<Integer> obsvervable = createAudioTask(voiceId, entity, totalCount)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io());
            ou.add(obsvervable);
        }

        Observable
                .merge(ou)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Integer>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(Integer integer) {
                        // Batch completion hangs on this check. Each task emits doneCount before
                        // incrementing it, so the task that finishes last emits size - 1. For
                        // example, with 4 entities the fourth finisher emits 3. The increment only
                        // runs while ttsProgressDialog is non-null, so the dialog must exist before
                        // any task finishes.
                        if(integer == ou.size() -1){
                            ttsProgressDialog.dismiss();
                            callback.onResult(true);
                        }
                    }

                    // Errors and normal completion only close the dialog; the callback is reached
                    // from onNext alone.
                    @Override
                    public void onError(Throwable t) {
                        ttsProgressDialog.dismiss();

                    }

                    @Override
                    public void onComplete() {
                        ttsProgressDialog.dismiss();
                    }
                });
    }

    /**
     * Runs requestEntityAudio on the main thread and turns its result into one emission followed
     * by completion. The success flag is not checked, so a failed entity still advances the
     * counter. Example: with 4 entities, the second result sets doneCount to 2 and progress to (2
     * / 4.0) * 100 = 50.
     */
    private void generateEntityAudio(String voiceId, VideoTextEntity entity, float totalCount, Emitter<Integer> emitter) throws Throwable {
        MainHandler.getInstance().postOnMain(() -> requestEntityAudio(voiceId, entity, new ResultCallback() {
            @Override
            public void onResult(Boolean success) {
                emitter.onNext(doneCount);
                if (ttsProgressDialog != null) {
                    doneCount++;
                    int progress = (int) ((doneCount / totalCount) * 100.0f);
                    ttsProgressDialog.setProgress(progress, 100, "语音转换中：" + progress + "/100");
                }

                emitter.onComplete();
            }
        }));
    }

    /**
     * Gates run in order: login, then VIP, then the choice between the single and batch paths;
     * each gate stops the flow and OK must be pressed again. Exceptions are logged rather than
     * thrown.
     */
    private void confirmAndConvert() {
        try {
            if (!getActivity().isLoggedIn()) {
                getActivity().login(false);
                return;
            }

            if (!UserSession.getInstance().isVip()) {
                getActivity().showVipPurchase("文本朗读");
                return;
            }

            // The single path covers no chosen entities or no voice.
            if (entities.isEmpty() || selectedVoice == null) {
                addAudioFileAsMusic();
                return;
            }

            // A one-entity list that is just the current selection also takes the single path and
            // reuses the previewed file.
            if (entities.size() == 1 && entities.get(0) == getSelectedText()) {
                addAudioFileAsMusic();
                return;
            }

            // More than one entity, or one other than the selection, goes through the batch
            // conversion.
            convertAllEntities(b -> {
                applyGeneratedMusics(b);
            });
        }catch (Exception e){
            Logger.logException(logTag,e);
        }
    }

    /**
     * OK and clear share one state: both disabled with OK grey and clear at half alpha, or both
     * enabled at full colour.
     */
    private void setOkEnabled(boolean enabled) {
        if (enabled == false) {
            ok.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_a5a5a5));
            ok.setEnabled(false);
            clearButton.setEnabled(false);
            clearButton.setAlpha(0.5f);
        } else {
            ok.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
            ok.setEnabled(true);
            clearButton.setEnabled(true);
            clearButton.setAlpha(1f);
        }
    }

    /**
     * Produces one audio file for preview. Mode 1 reads typed text; other modes read the selected
     * entity and stop quietly when none is selected. Empty text shows a toast instead, and
     * selectedVoice must be set.
     */
    private void convertCurrentText() {
        String content = "";
        if(mode == 1){
            content = inputText;
        }else{
            if(getSelectedText() == null){
                return;
            }
            content = getSelectedText().getText();
        }
        if (TextUtils.isEmpty(content)) {
            getActivity().showToast("请输入文本内容");
            return;
        }
        // Name and path come from the text hash and voice id, so an earlier conversion of the same
        // text and voice is reused from disk without a request.
        audioName = buildAudioName(selectedVoice.id, content);
        String path = getAudioPath(selectedVoice.id, content);
        File f = new File(path);
        // Reused files are not added to tempFiles, so release does not delete them.
        if (f.exists()) {
            audioFile = f;
            ScreenUtils.showPopupDialogCancelable(getActivity(), R.layout.select_text_read_view, f.getAbsolutePath(), audioName, false);
            return;
        }
        showLoading(LoadingType.NONE);
        // Response bytes are decoded and written on a background thread; the UI steps after it are
        // posted back to the main thread.
        getActivity().activityHelper.textToSpeech(content, selectedVoice.id, 1.0f, new RequestParams(false, false, new CachingResponseListener<TtsDoBean>() {
            @Override
            public void onResponse(TtsDoBean response, String cacheKey, ResponseListener<TtsDoBean> r) {
                super.onResponse(response, cacheKey, r);

                try {
                    MainHandler.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            final File f;
                            try {
                                f = FileUtil.writeBytesToFile(CodecUtils.decode(response.data.rawData), path);
                            } catch (Exception e) {
                                Logger.logMessage("TextReadHandler", e.getMessage());
                                MainHandler.getInstance().postOnMain(() -> {
                                    dismissLoading();
                                    getActivity().showToast("转换出错");
                                });
                                return;
                            }
                            MainHandler.getInstance().postOnMain(new Runnable() {
                                @Override
                                public void run() {
                                    dismissLoading();
                                    if (f != null) {
                                        // Only files written here are recorded for deletion on
                                        // release.
                                        tempFiles.add(path);
                                        audioFile = f;
                                        ScreenUtils.showPopupDialogCancelable(getActivity(), R.layout.select_text_read_view,
                                                f.getAbsolutePath(), audioName, false);
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    getActivity().showToast("转换出错");
                    Logger.logMessage("TextReadHandler", e.getMessage());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                getActivity().showToast("转换出错");
                dismissLoading();
            }
        }));

    }

    /**
     * Adapts the download callbacks to ResultCallback, mapping success and failure to true and
     * false and ignoring progress.
     */
    private void downloadAudio(String url,String destDir,String fileName,ResultCallback callback) {
        DownloadManager.downloadNoUnzip(url, destDir, fileName, new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onProgress(float progress) {

            }

            @Override
            public void onFailure() {
                callback.onResult(false);
            }

            @Override
            public void onSuccess(String directory) {
                callback.onResult(true);
            }
        });
    }

    /**
     * Cache key for audio: content hash, underscore, voice id; a hash "9f3a" with voice "v7" gives
     * "9f3a_v7".
     */
    private String buildAudioName(String voiceId, String content) {
        return HashUtils.hash(content) + "_" + voiceId;
    }

    private String getMusicDirectory() {
        return FileUtil.joinPaths(getComposition().editorDirectory, "musics");
    }

    /**
     * Gives paths such as <editorDirectory>/musics/9f3a_v7.mp3; requestEntityAudio builds the same
     * path, so single and batch conversions share one cache.
     */
    private String getAudioPath(String voiceId, String content) {
        String audioName = buildAudioName(voiceId, content);
        return FileUtil.joinPaths(getMusicDirectory(), audioName + ".mp3");
    }

    /**
     * Builds the voice tabs only when the views are bound. The selection callback requires VIP,
     * then converts the current text right away with the new voice.
     */
    private void setupVoicePicker() {
        if(tabLayout != null && viewPager != null){
            fragments = AudioHelper.getInstance().loadFragments(getActivity(), tabLayout, viewPager, voiceList, new TextReadSelectFragment.SelectListener() {
                @Override
                public void onItemSelected(TTSListBean.Item item) {
                    if (!UserSession.getInstance().isVip()) {
                        getActivity().showVipPurchase("文本朗读");
                        return;
                    }
                    selectedVoice = item;
                    convertCurrentText();
                    refreshVoiceFragments();
                }

                @Override
                public TTSListBean.Item getSelectedItem() {
                    return selectedVoice;
                }
            });
        }
        refreshVoiceFragments();
    }

    /**
     * Finishes a batch: adds each generated music to the timeline, resets the composition and
     * shows the toast only when something was generated, and always releases. The success flag is
     * not read.
     */
    private void applyGeneratedMusics(Boolean b) {
        if(!generatedMusics.isEmpty()){
            reportEdit("文本朗读");
        }
        for (MediaAssetsComposition.AttachedMusic m:generatedMusics){
            getTimelineController().addAttachedMusic(m);
        }
        if(!generatedMusics.isEmpty()){
            getEventBus().post(new ResetCompositionEvent(getComposition()));
            getActivity().showToast("转换成功，请至音乐模块下查看");
        }
        release();
    }

    /**
     * Deselecting leaves OK and clear disabled through refreshVoiceFragments.
     */
    private void onClearClick(View v) {
        selectedVoice = null;
        refreshVoiceFragments();
    }

    /**
     * Gets one entity's audio into the music folder and attaches it; each branch calls callback
     * once. The file name matches getAudioPath, so a file cached by a single conversion is reused
     * here without a request.
     */
    private void requestEntityAudio(String voiceId, VideoTextEntity entity, ResultCallback callback) {
        String fileName = buildAudioName(voiceId, entity.getText()) + ".mp3";
        String musicDirectory = getMusicDirectory();
        String audioFileName = FileUtil.joinPaths(musicDirectory, fileName);
        if (FileUtil.fileExists(audioFileName)) {
            addEntityMusic(entity,audioFileName);
            callback.onResult(true);
            return;
        }
        List<TTSRequestBean> requests = new ArrayList<>();
        requests.add(new TTSRequestBean(voiceId, entity.getText(), 1.0f));
        MaterialVideoPresenter pre = new MaterialVideoPresenter(getActivity());
        // Unlike convertCurrentText, this endpoint returns a download URL, saved under the same
        // file name.
        pre.textToSpeech(requests, new RequestParams(false, false, new CachingResponseListener<TtsDoBeanV2>() {
            @Override
            public void onResponse(TtsDoBeanV2 response, String cacheKey, ResponseListener<TtsDoBeanV2> r) {
                super.onResponse(response, cacheKey, r);
                try {
                    downloadAudio(response.data.url, musicDirectory, fileName, new ResultCallback() {
                        @Override
                        public void onResult(Boolean success) {
                            if (Boolean.TRUE.equals(success)) {
                                addEntityMusic(entity,audioFileName);
                            }
                            callback.onResult(success);
                        }
                    });
                } catch (Exception e) {
                    Logger.logException(logTag,e);
                    callback.onResult(false);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                callback.onResult(false);
            }
        }));
    }

    /**
     * The first tap on a locked field unlocks it and opens the keyboard; later taps do nothing
     * extra.
     */
    private void onEditClick(View v) {
        if (!inputView.isFocusable() && !inputView.isFocusableInTouchMode()) {
            inputView.setFocusable(true);
            inputView.setFocusableInTouchMode(true);
            KeyboardUtils.showKeyboard(v);
        }

    }

    /**
     * With text and an active field it only ends editing; with empty text or a locked field it
     * closes the panel.
     */
    private void onNextClick(View v) {
        if(!TextUtils.isEmpty(inputView.getText().toString()) && inputView.isFocusable()){
            inputView.setFocusable(false);
            inputView.setFocusableInTouchMode(false);
            KeyboardUtils.hideKeyboard(inputView);
        }else {
            release();
        }
    }
    @Override
    public void release() {
        try {
            inputText = "";
            getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardHelper.getLayoutListener());
            // Cleanup runs only in mode 1; files recorded in other modes stay on disk.
            if(mode == 1){
                if(tempFiles != null){
                    for (String f:tempFiles){
                        // 已确认时保留当前使用的音频文件
                        if(confirmed){
                            if(audioFile == null || !audioFile.getAbsolutePath().equals(f)){
                                FileUtil.deleteFile(f);
                            }
                        }else {
                            FileUtil.deleteFile(f);
                        }
                    }
                }
            }
            cachedText = "";
            if(inputView != null){
                inputView.setFocusable(false);
                inputView.setFocusableInTouchMode(false);
                KeyboardUtils.hideKeyboard(inputView);
            }
            super.release();
        }catch (Exception e){
            Logger.logException(logTag,e);
        }
    }

    private void onDeleteClick(View v) {
        inputView.setText("");
    }
    /**
     * Sets confirmed first so a release triggered by the conversion keeps the used audio file, and
     * locks the field before converting.
     */
    private void onOkClick(View v) {
        confirmed=true;
        inputView.setFocusable(false);
        inputView.setFocusableInTouchMode(false);
        confirmAndConvert();
    }

    /**
     * Replaces the list rather than merging, then refreshes the batch label.
     */
    private void onEntitiesSelected(List<VideoTextEntity> r) {
        this.entities = r;
        updateCountText();
    }

    /**
     * Opens the batch chooser with the current list; its result replaces entities.
     */
    private void onAllClick(View v) {
        TextSelectPopup pw = new TextSelectPopup(getActivity(), getComposition(),entities);
        pw.setListener(r -> onEntitiesSelected(r));
        pw.showAtBottom(R.layout.fragment_music_layout);
    }

    /**
     * Empty handler that makes contentView clickable, so taps on the panel background are consumed
     * instead of reaching views beneath.
     */
    private static void onBoardClick(View v) {
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.select_text_read_view;
    }
    /**
     * Locks the field and hides the keyboard. The panel is released only when the text is blank,
     * and confirmed is cleared so release deletes every temporary file.
     */
    @Override
    protected void closeWithCallback(EditCallback onComplete, boolean isCrossClick) {
        inputView.setFocusable(false);
        inputView.setFocusableInTouchMode(false);
        hideKeyboard();
        if(TextUtils.isEmpty(inputView.getText().toString().trim())){
            confirmed=false;
            release();
        }
    }
    /**
     * Closes the panel when the board is hidden or when a new selection leaves no text selected.
     */
    @Override
    public void handleEvent(BaseEvent event) {
        super.handleEvent(event);
        if (event instanceof BoardHiddenEvent) {
            release();
        } else if (event instanceof SelectedAsset) {
            if(getSelectedText() == null){
                release();
            }
        }
    }

    @Override
    public void showEditView(SelectedAsset playableAsset) {
        super.showEditView(playableAsset);
        getEventBus().post(new KeyBoardEvent(false));
        tempFiles = new ArrayList<>();
        confirmed = false;
        topView = contentView.findViewById(R.id.ll_edit_container);
        boardView = contentView.findViewById(R.id.ll_board);
        inputView=contentView.findViewById(R.id.et_content);
        nextButton=contentView.findViewById(R.id.tv_next);
        deleteButton=contentView.findViewById(R.id.iv_del);
        countText=contentView.findViewById(R.id.tv_num);
        clearButton= contentView.findViewById(R.id.iv_clear);
        ok= contentView.findViewById(R.id.tv_product_ok);
        allCountText = contentView.findViewById(R.id.tv_all);
        tabLayout = contentView.findViewById(R.id.viewpagertab);
        viewPager = contentView.findViewById(R.id.viewpager);

        clearButton.setOnClickListener(v -> onClearClick(v));

        inputView.setOnClickListener(v -> onEditClick(v));

        inputView.addTextChangedListener(new TextWatcher() {
            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Any edit drops the previous conversion so OK must convert the new text.
                    audioFile = null;
                    inputText = s.toString();
                    // Over 300 characters, setText re-enters this watcher with the cut text, which
                    // resets inputText to 300 characters, so the selection lands at the end.
                    // Pasting up to 305 characters leaves 300 and shows 300/300.
                    if (inputText.length() > 300) {
                        inputView.setText(inputText.substring(0, 300));
                        inputView.setSelection(inputText.length());
                        countText.setText("300/300");
                        getActivity().showToast("最多输入300个文字");
                    } else {
                        countText.setText(inputText.length() + "/300");
                    }

                    if (TextUtils.isEmpty(inputText)) {
                        deleteButton.setVisibility(View.GONE);
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                    if (TextUtils.isEmpty(inputText)) {
                        nextButton.setText("关闭");
                    } else {
                        nextButton.setText("下一步");
                    }
                }catch (Exception e){
                    Logger.logException(logTag,e);
                }
            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        boardView.setVisibility(View.VISIBLE);

        // Mode 1 shows the input container and moves the cursor to the end of any kept text; other
        // modes hide it and lock the field.
        if(mode == 1){
            topView.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(inputView.getText().toString())){
                inputView.setSelection(inputView.getText().toString().length());
            }
        }else{
            inputView.setFocusable(false);
            inputView.setFocusableInTouchMode(false);
            topView.setVisibility(View.GONE);
        }
        ViewUtils.addClickEffect(nextButton);
        nextButton.setOnClickListener(v -> onNextClick(v));
        deleteButton.setOnClickListener(v -> onDeleteClick(v));
        ok.setOnClickListener(v -> onOkClick(v));

        contentView.setOnClickListener(v -> onBoardClick(v));

        // Each session starts with just the selected text entity, or none.
        entities = new ArrayList<>();
        if(getSelectedText() != null){
            entities.add(getSelectedText());
        }
        // Batch label only in mode 2 with more than one text entity in the composition.
        boolean showAllCount = mode == 2 && getComposition().videoTextEntities.size() > 1;
        allCountText.setVisibility(showAllCount?View.VISIBLE:View.GONE);
        updateCountText();
        allCountText.setOnClickListener(v -> onAllClick(v));

        // Reuses a voice list fetched earlier, such as by the constructor; otherwise loadVoiceList
        // builds the picker when the response arrives.
        if(voiceList == null){
            loadVoiceList();
        }else{
            setupVoicePicker();
        }
    }

    private void loadVoiceList() {
        // Uses the cache key "ttsListV2"; the response becomes voiceList and builds the picker.
        getActivity().activityHelper.requestTtsList(new RequestParams(false, true, "ttsListV2", new CachingResponseListener<TTSListBean>() {
            @Override
            public void onResponse(TTSListBean response, String cacheKey, ResponseListener<TTSListBean> r) {
                super.onResponse(response, cacheKey, r);
                voiceList = response;
                setupVoicePicker();
            }
        }));
    }

    /**
     * Guard for calls before the views are bound. The label is the batch text plus the count in
     * parentheses, so 3 entities append "(3)" and an empty list gets no parentheses.
     */
    private void updateCountText() {
        if(allCountText == null){
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("批量朗读");
        if(entities.size()>0){
            sb.append("(");
            sb.append(entities.size());
            sb.append(")");
        }
        allCountText.setText(sb.toString());
    }

    /**
     * Calls onEmpty on every picker fragment and syncs OK and clear with selectedVoice; with no
     * fragments yet it does nothing.
     */
    private void refreshVoiceFragments() {
        if (fragments != null && !fragments.isEmpty()) {
            for (JFTBaseFragment fragment : fragments) {
                fragment.onEmpty();
            }
            setOkEnabled(selectedVoice != null);
        }
    }

    private void hideKeyboard() {
        KeyboardUtils.hideKeyboard(inputView);
    }

    /**
     * Deferred wrapper: generateEntityAudio runs only when merge subscribes, once per
     * subscription.
     */
    private Observable<Integer> createAudioTask(String voiceId, VideoTextEntity entity, float totalCount) {
        return Observable.create(emitter -> {
            generateEntityAudio(voiceId, entity, totalCount, emitter);
        });
    }
}
