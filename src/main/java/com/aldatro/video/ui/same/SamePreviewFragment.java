/*
 * Shows a looping video preview of one template item and, on request, downloads that template's
 * archive, checks what it unpacked to, and routes the user through a media picker into one of two
 * editor screens. Playback uses a MediaPlayer tied to the SurfaceView's lifetime through
 * surfaceCallback. Lifecycle methods, taps and editor launches pause or resume it, and
 * playPosition, wasPlaying and shouldPlay carry that state between those calls. The template path
 * starts at bindDownloadButton, which relies on movieItem having been set by newInstance. The
 * download callback hands the unpacked folder to handleDownloadedTemplate, which picks a branch
 * from the item's type string. Reading template.json and composition.json happens on a background
 * thread, and the picker or editor launches for composition templates are posted back to the main
 * thread.
 */
package com.aldatro.video.ui.same;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import request.RequestParams;

import com.alibaba.android.arouter.launcher.ARouter;

import com.douchuangzuo.ttcreate.R;
import com.google.gson.Gson;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;
import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.base.JFTBaseApplication;
import com.aldatro.video.base.JFTBaseFragment;
import com.aldatro.video.model.MaterialLimitBean;
import com.aldatro.video.model.PhotoMovieListBean;
import com.aldatro.video.model.TemplateBean;
import com.aldatro.video.ui.template.model.MagicEffect;
import com.aldatro.video.ui.template.model.MediaAsset;
import com.aldatro.video.ui.template.model.TemplateMediaAssetsComposition;
import com.aldatro.video.utils.ScreenUtils;

import download.BatchDownloader;
import download.DownloadManager;

import app.file.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import log.Logger;

import util.DirDeleter;
import util.HashUtils;
import util.MainHandler;
import util.StatusBarUtils;

import org.libpag.PAGFile;

public class SamePreviewFragment extends JFTBaseFragment {
    @BindView(R.id.surfaceView)
    SurfaceView surfaceView;
    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_desc)
    TextView tvDesc;
    @BindView(R.id.iv_pause)
    ImageView ivPause;

    @BindView(R.id.avLoading)
    LinearLayout avLoading;
    /**
     * Assigned in setupSurface. surfaceCreated hands it to setDisplay before resetting, then binds
     * the display again through surfaceView.getHolder().
     */
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private Uri previewUri;//预览地址
    /**
     * Playback offset in milliseconds, stored by pauseAndSavePosition. When the surface is created
     * again, the prepared listener seeks here, so the preview continues where it stopped; it
     * starts at 0.
     */
    private int playPosition = 0;
    private Unbinder unbinder;
    private PhotoMovieListBean.PhotoMovieItem movieItem;//模版详细数据
    private String categoryId;//分类id
    /**
     * Set true in setupSurface before the surface exists, so onStart does not register the
     * callback a second time. It is cleared when the surface is destroyed, when preparation fails,
     * or when there is no item; resumePlayback only starts the player while it is true.
     */
    private boolean surfaceReady = false; // 防止重复创建 SurfaceView
    /**
     * Flipped by taps on the surface and cleared by pausePlayer. It is checked on seek completion
     * and in onResume, so a pause the user chose survives lifecycle changes; after pausePlayer,
     * only a tap sets it back to true.
     */
    private boolean shouldPlay = true;  // 是否应该播放视频
    /**
     * Run at the end of handleDownloadedTemplate for every type, including unrecognized archives.
     * For types 11 and 3 it runs before the background processing has finished.
     */
    private Runnable finishCallback;//模版处理后执行的回调

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceReady = true;
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            mediaPlayer.setDisplay(surfaceHolder);
            try {
                // reset returns the player to the idle state, which setDataSource needs. This
                // matters when the surface comes back after surfaceDestroyed has stopped the
                // player.
                mediaPlayer.reset();
                // The preview plays through the cache proxy URL. movieItem must have been set by
                // newInstance. Without it there is nothing to play, so the surface stays unready.
                if (movieItem == null) {
                    surfaceReady = false;
                    return;
                }
                String preViewPath = JFTBaseApplication.getCache(getActivity()).getProxyUrl(movieItem.preview);
                mediaPlayer.setDataSource(getActivity(), Uri.parse(preViewPath));
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                mediaPlayer.setDisplay(surfaceView.getHolder());
                // 设置循环播放
                mediaPlayer.setLooping(true);
                mediaPlayer.prepareAsync();
                // Preparation finishes asynchronously and is reported later on the main looper, so
                // registering the listener just after prepareAsync still catches it.
                mediaPlayer.setOnPreparedListener(mp -> {
                    if (null == mediaPlayer) {
                        return;
                    }
                    // The player seeks first and only starts once the seek completes, so the first
                    // frame shown is the saved position. With playPosition 0 it plays from the
                    // beginning.
                    mediaPlayer.seekTo(playPosition);
                    // 跳转完成后播放
                    mediaPlayer.setOnSeekCompleteListener(mp1 -> {
                        if (shouldPlay) mediaPlayer.start();
                        // The loading overlay is hidden 500 ms after the seek. The null check
                        // covers views cleared by unbinding in onDestroyView before the delay
                        // runs.
                        MainHandler.getInstance().postOnMainDelayed(() -> {
                            if (avLoading != null) {
                                avLoading.setVisibility(View.GONE);
                            }

                        }, 500);
                    });
                });
                // Returning false tells MediaPlayer the error was not handled, so it goes on to
                // the completion listener, and none is set here.
                mediaPlayer.setOnErrorListener((mp, what, extra) -> false);
            } catch (IOException e) {
                // Clearing the flag keeps resumePlayback from starting a player whose preparation
                // failed.
                surfaceReady = false;
                Logger.error(TAG, e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false; // 更新状态
            // Stopping leaves the player in the stopped state; the next surfaceCreated resets it
            // and prepares again. The resume position is whatever pauseAndSavePosition stored
            // last.
            if (mediaPlayer != null) mediaPlayer.stop();
        }
    };

    private boolean wasPlaying = false;//暂停前是否在播放

    /**
     * 初始化 SurfaceHolder 并添加回调
     */
    private void setupSurface() {
        // The flag is set before the surface is created so that a repeated onStart skips this
        // setup. Removing the callback and then adding it keeps exactly one registration.
        surfaceReady = true;
        avLoading.setVisibility(View.VISIBLE);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.removeCallback(surfaceCallback);
        surfaceHolder.addCallback(surfaceCallback);
    }

    /**
     * 开始下载模版
     */
    private void startDownload(TextView button, PhotoMovieListBean.PhotoMovieItem model) {
        // The button is disabled while downloading, so a second tap cannot start a parallel
        // download of the same archive.
        button.setEnabled(false);
        button.setText("开始下载");
        button.setBackgroundResource(R.drawable.audio_downloading);
        String url = model.zip;
        String targetDir = FileUtil.getTemplateUnzipDir();  // 解压目标目录
        // The task id is a hash of the archive URL, so the same template always maps to the same
        // id.
        String tempId = HashUtils.hash(url);
        DownloadManager.downloadAndUnzip(url, targetDir, tempId, new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onProgress(float percentage) {
                // The fraction is cut off, not rounded: 42.7 shows as "42%".
                button.setText(((int) percentage) + "%");
            }

            @Override
            public void onSuccess(String downloadedFilePath) {
                button.setEnabled(true);
                button.setText("开始制作");
                button.setBackgroundResource(R.drawable.select_video_clip_output);
                File file = new File(downloadedFilePath);
                // The unpacked path is split into parent and name. For /x/y/tpl, result is "/x/y/"
                // and clockPath is "tpl", and handleDownloadedTemplate joins them again.
                String result = file.getParent() + "/";
                String clockPath = file.getName();
                handleDownloadedTemplate(result, clockPath, model);
            }

            @Override
            public void onFailure() {
                button.setEnabled(true);
                showToast("下载失败");
                button.setBackgroundResource(R.drawable.audio_download);
            }
        });


    }

    /**
     * 显示预览当前界面
     *
     * @param model 模版详细数据
     */
    public static SamePreviewFragment newInstance(PhotoMovieListBean.PhotoMovieItem model) {
        SamePreviewFragment fragment = new SamePreviewFragment();
        fragment.movieItem = model;
        return fragment;
    }

    @Override
    public void initViews(View... views) {
        super.initViews(views);
        setStatusBarVisible(false);
        // 取消状态栏透明
        StatusBarUtils.setTransparent(false, getActivity());
    }

    @Override
    public View createContentView() {
        // Inflating with a null parent means layout parameters on the XML root are not applied.
        return getLayoutInflater().inflate(R.layout.same_preview_page, null);
    }

    /**
     * 在工作线程中处理模版
     *
     * @param unzipDir  模版解压目录
     * @param itemModel 模版详细数据
     */
    public void scheduleProcess(String unzipDir, PhotoMovieListBean.PhotoMovieItem itemModel) {
        // processTemplate does file reads and JSON parsing, so it runs off the main thread; it
        // posts its UI steps back itself.
        MainHandler.getInstance().runInBackground(() -> processTemplate(unzipDir, itemModel));
    }

    /**
     * 打开编辑界面
     *
     * @param moduleName 模板名称
     * @param filePath   模板解压目录或 main.pag 路径
     * @param musicPath  背景音乐地址
     * @param isMainPag  true：main.pag存在
     */
    public void openEditor(String moduleName, String filePath, String musicPath, boolean isMainPag) {
        // With a PAG file, the picker limit equals the number of replaceable images in it.
        // Otherwise template.json is read in the background by openMaterialPicker.
        if (isMainPag) {
            PAGFile pagFile = PAGFile.Load(filePath);
            int replaceablePAGImageCount = pagFile.numImages();
            String[] maskDatas = new String[replaceablePAGImageCount];
            for (int i = 0; i < replaceablePAGImageCount; i++) {
                // Each entry is five random characters plus "0". pickReplaceableMedia fills the
                // same slot with the asset's duration.
                maskDatas[i] = HashUtils.randomString(5) + "0";
            }
            ScreenUtils.openMediaPicker(getActivity(), replaceablePAGImageCount, true, true, maskDatas, new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(List<LocalMedia> medias) {
                            try {
                                // If the picker returns a list that is not an ArrayList, the cast
                                // throws, the error is logged below, and no navigation happens.
                                ArrayList<LocalMedia> localMedias = (ArrayList) medias;
                                //打开视频编辑
                                ARouter.getInstance().build("/ui/same/SameEditorActivity")
                                        .withString("moduleName", moduleName)
                                        .withString("filePath", filePath)
                                        .withString("musicPath", musicPath)
                                        .withBoolean("isMainPag", isMainPag)
                                        .withParcelableArrayList("medias", localMedias)
                                        .navigation();
                                // The preview is paused after navigating, so it does not keep
                                // playing behind the editor.
                                schedulePause();
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                            }

                        }

                        @Override
                        public void onCancel() {

                        }
                    }
            );
        } else {
            MainHandler.getInstance().runInBackground(() -> openMaterialPicker(filePath, moduleName, musicPath, isMainPag));
        }
    }

    public void deleteTemplateZip() {
        // Cancels any download still running for this item's archive; onDestroy calls it.
        if (movieItem != null) DownloadManager.cancelDownload(movieItem.zip);
    }

    /**
     * 根据模版视频宽高适配SurfaceView大小
     */
    public void adjustSurfaceSize() {
        // The scale factor is the larger of the width and height ratios, so dividing both sides by
        // it fits the video inside the surface and keeps its aspect. Example: a 1080x1920 video on
        // a 1080x1600 surface gives ratios 1.0 and 1.2, max 1.2, and a centred 900x1600 surface. A
        // null player throws inside the try and is only logged.
        try {
            int videoWidth = mediaPlayer.getVideoWidth();
            int videoHeight = mediaPlayer.getVideoHeight();
            int surfaceWidth = surfaceView.getWidth();
            int surfaceHeight = surfaceView.getHeight();
            int currentOrientation = getResources().getConfiguration().orientation;
            float max = 0.f;
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                max = Math.max((float) videoWidth / surfaceWidth, (float) videoHeight / surfaceHeight);
            } else {
                max = Math.max((float) videoWidth / surfaceWidth, (float) videoHeight / surfaceHeight);
            }
            // 视频缩小到原来的 1/max
            videoWidth = (int) Math.ceil(videoWidth / max);
            videoHeight = (int) Math.ceil(videoHeight / max);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(videoWidth, videoHeight);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            surfaceView.setLayoutParams(params);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 使用下载按钮开始下载模版
     *
     * @param button         显示下载状态的按钮
     * @param categoryId     分类id
     * @param finishCallback 模版处理后回调
     */
    public void bindDownloadButton(TextView button, String categoryId, Runnable finishCallback) {
        // The callback and category are stored before downloading because later steps read them:
        // categoryId is passed to the template editor.
        this.finishCallback = finishCallback;
        this.categoryId = categoryId;
        startDownload(button, movieItem);
    }

    /**
     * 保存当前播放状态并暂停
     */
    public void savePlaybackState() {
        if (mediaPlayer != null) {
            // The running state is recorded before pausing, so restorePlaybackState resumes only
            // if the preview was actually playing.
            wasPlaying = mediaPlayer.isPlaying();
        }
        pauseAndSavePosition();
    }

    /**
     * 恢复视频播放状态
     */
    public void restorePlaybackState() {
        if (mediaPlayer != null && wasPlaying) {
            resumePlayback();
        }
    }

    public void pauseAndSavePosition() {
        try {
            if (mediaPlayer != null) {
                // The saved offset is also used by the prepared listener when the surface is
                // recreated.
                playPosition = mediaPlayer.getCurrentPosition();
                mediaPlayer.pause();
                // After onDestroyView, ivPause is null; the exception is caught and logged.
                ivPause.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    public void releasePlayer() {
        if (mediaPlayer != null) {
            // The field is set to null after release, so onStart or surfaceCreated build a fresh
            // player instead of using a released one.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void resumePlayback() {
        // While the surface is not ready, nothing starts here. Playback then begins through
        // surfaceCreated's prepare, seek and start sequence.
        if (surfaceReady) {
            startPlayback(playPosition, previewUri);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Views are bound to the view that the base class inflated through createContentView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released first, then any unfinished template download is cancelled.
        releasePlayer();
        deleteTemplateZip();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding sets the bound view fields back to null, which the delayed overlay task checks
        // for.
        unbinder.unbind();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseAndSavePosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pause the user chose, or one set by pausePlayer after opening an editor, is not undone
        // when the fragment comes back.
        if (shouldPlay) {
            resumePlayback();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 初始化视频播放器
        try {
            // A player is created when none exists. surfaceCreated reuses it, because it only
            // creates one when the field is null.
            if (mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            // The stream type is set before any data source, as MediaPlayer requires it before
            // preparation.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Every size report from the decoder fits the surface again through adjustSurfaceSize.
            mediaPlayer.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> onVideoSizeChanged(mediaPlayer, width, height));
            if (movieItem != null) {
                // previewUri keeps the raw preview address, while surfaceCreated plays the cache
                // proxy URL built from the same field.
                previewUri = Uri.parse(movieItem.preview);
                tvDesc.setText(movieItem.desc);
                tvTitle.setText(movieItem.title);
            }
            surfaceView.setBackgroundColor(Color.parseColor("#00000000"));
            // The surface is set up only once until surfaceDestroyed clears the flag.
            if (!surfaceReady) {
                setupSurface();
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    @OnClick
    public void onViewClick(View v) {
        super.onViewClick(v);
        if (v.getId() == R.id.surfaceView) {
            // 点击 SurfaceView 切换播放和暂停状态
            if (mediaPlayer != null) {
                // Example: while playing with shouldPlay true, a tap sets it false and pauses. A
                // second tap sets it true and starts. If onPause paused the player while
                // shouldPlay stayed true, the first tap sets it false and pauses again, and the
                // next tap starts it.
                shouldPlay = !shouldPlay; // 切换播放状态
                if (!mediaPlayer.isPlaying() && shouldPlay) {
                    mediaPlayer.start();
                    ivPause.setVisibility(View.GONE);
                } else {
                    mediaPlayer.pause();
                    ivPause.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 视频尺寸更新，配合adjustSurfaceSize()方法
     */
    private void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // The callback's arguments are ignored; adjustSurfaceSize reads the sizes from the field
        // player and from the view.
        adjustSurfaceSize();
    }


    /**
     * 暂停播放
     */
    private void pausePlayer() {
        try {
            // Clearing shouldPlay keeps onResume from restarting the preview when the user returns
            // from the editor.
            shouldPlay = false; // 更新状态为暂停
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            ivPause.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 获取可替换素材时长
     *
     * @param mediaAssets 模版信息对象
     */
    public static List<Float> getReplaceableDurations(TemplateMediaAssetsComposition mediaAssets) {
        // The result holds one duration per replaceable asset, in the composition's order; with no
        // asset list it is empty. processTemplate opens the editor directly when the result is
        // empty.
        List<MediaAsset> replaceableAssets = mediaAssets.getReplaceableAssets();
        mediaAssets.getReplaceableAssets();
        if (replaceableAssets == null) return new ArrayList<>();
        List<Float> lengthTimeList = new ArrayList<>();
        for (MediaAsset mediaAsset : replaceableAssets) {
            float duration = (float) mediaAsset.getRange().getDuration();
            lengthTimeList.add(duration);
        }
        return lengthTimeList;
    }

    /**
     * 获取当前模板可替换素材是否需要人脸
     *
     * @param mediaAssets 模版信息对象
     */
    private List<Boolean> getMagicFaceFlags(TemplateMediaAssetsComposition mediaAssets) {
        // Flags follow the same asset order as getReplaceableDurations, so index i in both lists
        // describes the same slot. A slot needs a face if its effect sets requireFace or has type
        // "face".
        List<Boolean> flags = new ArrayList<>();
        List<MediaAsset> assets = mediaAssets.getReplaceableAssets();
        mediaAssets.getReplaceableAssets();
        if (assets == null) return new ArrayList<>();
        for (MediaAsset asset : assets) {
            if (!asset.hasMagicEffect()) {
                flags.add(false);
            } else {
                // 根据MagicEffect的type看是否是人脸特效 face requireFace
                MagicEffect magicEffect = asset.magicEffect;
                boolean isFace = (magicEffect.requireFace || "face".equals(magicEffect.type));
                flags.add(isFace);
            }
        }
        return flags;
    }

    /**
     * 暂停播放视频
     */
    private void schedulePause() {
        // Posting to the main handler lets picker callbacks and background work pause the player
        // and touch ivPause on the main thread.
        MainHandler.getInstance().postOnMain(this::pausePlayer);
    }

    /**
     * 继续播放
     */
    private void startPlayback(int position, Uri uri) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
            // The pause icon is hidden even when there is no player.
            ivPause.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    /**
     * 处理下载完成的模版
     *
     * @param templateName 文件所在目录
     * @param filePath     文件名
     * @param templateJson 模版详细数据
     */
    private void handleDownloadedTemplate(String templateName, String filePath, PhotoMovieListBean.PhotoMovieItem templateJson) {

        // Type "10": a template.json leads to the material picker, otherwise a main.pag leads to
        // the PAG picker, and with neither the archive is deleted and a flag keyed by the folder
        // name is stored as false. Types "11" and "3" go to background composition processing; any
        // other type only runs the callback.
        if (TextUtils.equals(templateJson.type, "10")) {
            String templateJsonPath = templateName + filePath + File.separator + "template.json";
            File file = new File(templateJsonPath);
            String musicPath = templateName + filePath + File.separator + "music.mp3";
            if (file.exists()) {
                // templateName already ends with "/", so this path holds a double separator, which
                // resolves to the same folder.
                openEditor(templateJson.title, templateName + File.separator + filePath, musicPath, false);
                reportTemplateUse(templateJson.id);
            } else {
                String pagPath = templateName + filePath + File.separator + "main.pag";
                File pagFile = new File(pagPath);
                if (pagFile.exists()) {// main.pag
                    openEditor(templateJson.title, pagPath, musicPath, true);
                    reportTemplateUse(templateJson.id);
                } else {//无法识别，删除压缩包
                    JFTBaseApplication.instance.getPrefs().putBoolean(filePath, false);
                    showToast("很抱歉，该模版无法识别，请重新下载尝试");
                    FileUtil.deleteDownloadedFile(templateJson.zip);
                }
            }
        } else if (TextUtils.equals(templateJson.type, "11")) {
            scheduleProcess(templateName + filePath, templateJson);
        } else if (TextUtils.equals(templateJson.type, "3")) {
            scheduleProcess(templateName + filePath, templateJson);
        }
        // The callback runs as soon as the branch is dispatched, not when the background
        // processing or the editor finishes.
        if (finishCallback != null) {
            finishCallback.run();
        }
    }

    private void openMaterialPicker(String unzipDir, String moduleName, String musicPath, boolean isMainPag) {
        try {
            // The file is read line by line and joined without line breaks, which keeps the JSON
            // valid.
            StringBuilder stringBuilder = new StringBuilder();
            String path = unzipDir + File.separator + "template.json";
            File file = new File(path);
            InputStream inputStream;
            InputStreamReader inputStreamReader;
            inputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            bufferedReader.close();
            inputStreamReader.close();
            Gson objectMapper = new Gson();
            String jsonString = stringBuilder.toString();
            // Gson returns null for an empty file; the next line then throws, and the error is
            // logged by the outer catch without opening a picker.
            TemplateBean response = objectMapper.fromJson(jsonString, TemplateBean.class);
            MaterialLimitBean material_limit = response.getMaterial_limit();
            // The limit defaults to 15 and only takes max_counts when it is between 1 and 15: a
            // value of 9 gives 9, while 0 or 20 gives 15.
            int replaceablePAGImageCount = 15;
            if (material_limit != null && material_limit.max_counts > 0 && material_limit.max_counts <= 15) {
                replaceablePAGImageCount = material_limit.max_counts;
            }
            String[] maskData = new String[replaceablePAGImageCount];
            for (int i = 0; i < replaceablePAGImageCount; i++) {
                maskData[i] = HashUtils.randomString(5) + "0";
            }
            ScreenUtils.openMediaPicker(getActivity(), replaceablePAGImageCount, true, true, maskData, new OnResultCallbackListener<LocalMedia>() {
                @Override
                public void onResult(List<LocalMedia> medias) {
                    try {
                        ArrayList<LocalMedia> localMedias = (ArrayList) medias;
                        //打开视频编辑

                        ARouter.getInstance().build("/ui/same/SameEditorActivity")
                                .withString("moduleName", moduleName)
                                .withString("filePath", unzipDir)
                                .withString("musicPath", musicPath)
                                .withBoolean("isMainPag", isMainPag)
                                .withParcelableArrayList("medias", localMedias)
                                .navigation();
                        // The preview is paused after handing off to the editor, the same as in
                        // the PAG branch.
                        schedulePause();
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }

                }

                @Override
                public void onCancel() {

                }
            });
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }

    private void processTemplate(String unzipDir, PhotoMovieListBean.PhotoMovieItem itemModel) {
        String compositionJson = FileUtil.readTextFile(FileUtil.joinPaths(unzipDir, "composition.json"));
        // A missing or empty composition.json deletes both the downloaded archive and the unpacked
        // folder, so the next attempt downloads again; the toast is posted to the main thread.
        if (TextUtils.isEmpty(compositionJson)) {
            FileUtil.deleteDownloadedFile(itemModel.zip);
            DirDeleter.delete(new File(unzipDir));
            MainHandler.getInstance().postOnMain(() -> showParseError());
            return;
        }
        TemplateMediaAssetsComposition composition = new TemplateMediaAssetsComposition(unzipDir);
        // The template is applied with an empty batch callback before replaceable durations and
        // face flags are read from the composition.
        JFTBaseApplication.instance.getStorage().applyTemplate((JFTBaseActivity) getActivity(), composition, new BatchDownloader.BatchCallbackAdapter());
        List<Float> durations = getReplaceableDurations(composition);
        List<Boolean> list = getMagicFaceFlags(composition);
        // With no replaceable slots the editor opens with an empty media list; otherwise the user
        // first picks one item per slot.
        if (durations.size() <= 0) {
            MainHandler.getInstance().postOnMain(() -> openTemplateEditor(unzipDir, itemModel));
            return;
        }
        MainHandler.getInstance().postOnMain(() -> pickReplaceableMedia(durations, list, itemModel, unzipDir));
    }

    private void showParseError() {
        showToast("模版解析异常, 请重新下载");
    }

    /**
     * Launching with request code 1 sends the editor's result back to the hosting activity.
     */
    private void openTemplateEditor(String unzipDir, PhotoMovieListBean.PhotoMovieItem itemModel) {
        // 启动模版编辑器
        ARouter.getInstance().build("/ui/same/TemplateMeiCeActivity")
                .withString("filePath", unzipDir)
                .withInt("isFree", itemModel.free)
                .withString("categoryId", categoryId)
                .withString("templateName", itemModel.title)
                .withParcelableArrayList("medias", new ArrayList<>())
                .navigation(getActivity(), 1);
        // 上报模版使用统计
        reportTemplateUse(itemModel.id);
        // 暂停预览播放
        schedulePause();
    }

    private void reportTemplateUse(String tempId) {
        try {
            // A failed report is only logged, so statistics never block opening the editor.
            TemplateApi.reportUse(tempId, new RequestParams(false, false, this));
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }


    private void pickReplaceableMedia(List<Float> durations, List<Boolean> list, PhotoMovieListBean.PhotoMovieItem itemModel, String unzipDir) {
        try {
            // One pick per replaceable slot. Each mask string is five random characters followed
            // by the slot's duration, so a 2.5-second slot gives a string ending in "2.5".
            int mediaCountLimit = durations.size();
            String[] maskData = new String[mediaCountLimit];
            for (int i = 0; i < durations.size(); i++) {
                maskData[i] = HashUtils.randomString(5) + durations.get(i);
            }
            // The face flags are passed next to maskData with matching indexes, so the picker can
            // tell which slots need a face.
            ScreenUtils.openAllPickerWithOptions(
                    (JFTBaseActivity) getActivity(),
                    mediaCountLimit,
                    true,
                    false,
                    maskData,
                    list,
                    new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(List<LocalMedia> medias) {
                            try {
                                // A result that is not an ArrayList fails here, is logged, and
                                // leaves the preview running with no editor launched.
                                ArrayList<LocalMedia> localMedias = (ArrayList) medias;
                                // 启动模版编辑器
                                ARouter.getInstance().build("/ui/same/TemplateMeiCeActivity")
                                        .withInt("isFree", itemModel.free)
                                        .withString("filePath", unzipDir)
                                        .withString("categoryId", categoryId)
                                        .withString("templateName", itemModel.title)
                                        .withParcelableArrayList("medias", localMedias)
                                        .navigation(getActivity(), 1);
                                // 上报模版使用统计
                                reportTemplateUse(itemModel.id);
                                // 暂停预览播放
                                schedulePause();
                            } catch (Exception e) {
                                Logger.error(TAG, e);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    }
            );
        } catch (Exception e) {
            Logger.error(TAG, e);
        }
    }
}
