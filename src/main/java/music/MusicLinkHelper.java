/*
 * Checks the clipboard each time a registered activity starts. When the copied text holds a link
 * on one of the listed music domains, the text is sent for server analysis and the result is
 * offered in an add-music dialog. Confirming downloads the audio as an mp3 into the audio folder,
 * checks that it has a positive duration, and posts events so the local audio list refreshes and
 * the track is added. Two static fields are shared by every activity: a cache of analyzed texts
 * that stops the same text prompting twice, and a flag that allows one dialog at a time. The
 * package-private statics only forward to private methods.
 */
package music;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.aldatro.video.base.JFTBaseActivity;
import com.aldatro.video.model.AddMusicEvent;
import com.aldatro.video.model.MusicAnalyze;
import com.aldatro.video.model.RefreshLocalAudioEvent;
import com.aldatro.video.widget.ExitInputDialog;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsStreamingContext;

import request.RequestParams;

import app.ui.tools.ActivityResponseListener;

import audio.task.MaterialVideoPresenter;

import download.DownloadManager;

import tracker.RequestTracker;

import org.greenrobot.eventbus.EventBus;

import media.MediaFileUtils;

import dialog.ProgressDialog;

import util.KeyboardUtils;
import util.MainHandler;

import util2.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Clipboard music link detection (supports QQ / Netease / Kugou / Kuwo).
 */
public class MusicLinkHelper {

    /**
     * Matched as plain substrings of the first URL found, so a domain string anywhere in that URL
     * counts.
     */
    private static final String[] musicDomains = {"qq.com", "163.com", "kugou.com", "kuwo.cn"};

    /**
     * Keyed by the whole clipboard text. Entries are added only when analysis returns data, and
     * nothing here removes them. A failed analysis is therefore retried on the next start, but a
     * successful one is not offered again.
     */
    private static final Map<String, MusicAnalyze.Data> analyzedCache = new HashMap<>();
    /**
     * Set while an add-music dialog is up. It is cleared on cancel, on either confirm path, and
     * when the activity pauses or is destroyed.
     */
    private static boolean dialogShowing = false;

    public static void registerDialogCleanup(JFTBaseActivity activity) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        // Activity.registerActivityLifecycleCallbacks exists from API 29, so on older systems no
        // clipboard check is set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(@NonNull Activity started) {
                    // The clipboard is read in a task posted to the decor view rather than inside
                    // onActivityStarted itself. From Android 10, only the app with input focus can
                    // read clipboard data.
                    started.getWindow().getDecorView().post(() ->
                            handleClipboardLink(KeyboardUtils.getClipboardText(), (JFTBaseActivity) started));
                }

                @Override
                public void onActivityResumed(@NonNull Activity activity) {
                }

                @Override
                public void onActivityPaused(@NonNull Activity activity) {
                    // Clearing the flag on pause lets the next start show a dialog again, even if
                    // one was left open.
                    setDialogShowing(false);
                }

                @Override
                public void onActivityStopped(@NonNull Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(@NonNull Activity activity) {
                    // The callback is registered on a single activity, so it removes itself when
                    // that activity is destroyed.
                    activity.unregisterActivityLifecycleCallbacks(this);
                    setDialogShowing(false);
                }
            });
        }
    }

    /**
     * Returns the live map, so callers share the same entries.
     */
    static Map<String, MusicAnalyze.Data> getAnalyzedCache() {
        return analyzedCache;
    }

    static void setDialogShowing(boolean showing) {
        dialogShowing = showing;
    }

    static void openAddMusicDialog(MusicAnalyze.Data data, JFTBaseActivity activity) {
        showAddMusicDialog(data, activity);
    }

    static void handleClipboardLink(String url, JFTBaseActivity activity) {
        parseShareLink(url, activity);
    }

    static void startDownload(MusicAnalyze.Data data, JFTBaseActivity activity) {
        downloadAndAddMusic(data, activity);
    }

    private static void showAddMusicDialog(MusicAnalyze.Data data, JFTBaseActivity activity) {
        // Because of the dialogShowing check, a second detection while a dialog is up is dropped.
        if (activity == null || activity.isDestroyed() || activity.isFinishing() || dialogShowing) {
            return;
        }
        dialogShowing = true;
        final ExitInputDialog dialog = new ExitInputDialog(activity, new ExitInputDialog.InputCallback() {
            @Override
            public void cancel() {
                setDialogShowing(false);
            }

            @Override
            public void sure(String inputText) {
                // The plain confirm clears the lyrics before downloading, so the added track
                // carries empty lyrics; the lyrics button below keeps them.
                dialogShowing = false;
                data.lyrics = "";
                startDownload(data, activity);
            }
        }, ExitInputDialog.DialogMode.EXIT, false);
        dialog.setTitleText("检测到音乐");
        dialog.setTipsText(data.title);
        dialog.setSureText("添加音乐");
        // The lyrics option is added only when the analysis returned lyrics.
        if (StringUtils.isNotEmpty(data.lyrics)) {
            dialog.showSureWithLrc(view -> {
                onAddMusicConfirmed(dialog, data, activity, view);
            });
        }
        dialog.show();
    }

    private static void downloadAndAddMusic(MusicAnalyze.Data data, JFTBaseActivity activity) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        ProgressDialog progressDialog = KeyboardUtils.showProgressDialog(activity);
        DownloadManager.downloadNoUnzip(data.url, MediaFileUtils.audioDir, data.title + ".mp3", new DownloadManager.DownloadCallbackAdapter() {
            @Override
            public void onProgress(float pro) {
                // Progress is on a 0 to 100 scale. For example, 42.5 sets the bar to 42 and the
                // label to "42.5/100".
                progressDialog.setProgress((int) pro, 100, pro + "/100");
            }

            @Override
            public void onSuccess(String filePath) {
                progressDialog.dismiss();
                // The file is accepted only if the streaming SDK can read it and reports a
                // positive duration. Otherwise it is deleted and a toast is shown.
                NvsAVFileInfo fileInfo = NvsStreamingContext.getInstance().getAVFileInfo(filePath);
                if (fileInfo == null || fileInfo.getDuration() <= 0) {
                    new File(filePath).delete();
                    activity.showToast("音频解析出错，可联系客服咨询");
                    return;
                }
                // The refresh event is posted from the callback's thread, while the add event is
                // posted on the main thread.
                EventBus.getDefault().post(new RefreshLocalAudioEvent());
                File file = new File(filePath);
                // Size and modification time are read from the file on disk.
                MediaFileUtils.FileInfo result = new MediaFileUtils.FileInfo(data.title, filePath, fileInfo.getDuration(), file.length(), file.lastModified());
                MainHandler.getInstance().postOnMain(() -> postAddMusicEvent(result, data));
            }

            private static void postAddMusicEvent(MediaFileUtils.FileInfo result, MusicAnalyze.Data data) {
                EventBus.getDefault().post(new AddMusicEvent(result, data.lyrics));
            }

            @Override
            public void onFailure() {
                progressDialog.dismiss();
                activity.showToast("下载失败");
            }
        });
    }

    /**
     * Collects every match of the platform's web URL pattern, in order. Text with no link gives an
     * empty array.
     */
    private static String[] extractUrls(String shareText) {
        List<String> list = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(shareText);
        while (matcher.find()) {
            list.add(matcher.group());
        }
        return list.toArray(new String[list.size()]);
    }

    private static void onAddMusicConfirmed(ExitInputDialog dialog, MusicAnalyze.Data data, JFTBaseActivity activity, View view) {
        dialogShowing = false;
        dialog.dismiss();
        downloadAndAddMusic(data, activity);
    }

    private static void parseShareLink(String shareText, JFTBaseActivity activity) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) {
            return;
        }
        if (StringUtils.isEmpty(shareText)) {
            return;
        }
        // Checked before any parsing, so text that was already analyzed does nothing.
        if (analyzedCache.containsKey(shareText)) {
            return;
        }
        String[] urls = extractUrls(shareText);
        if (urls.length == 0) {
            return;
        }
        boolean urlMatch = false;
        for (String domain : musicDomains) {
            // Only the first URL is tested.
            if (urls[0].contains(domain)) {
                urlMatch = true;
                break;
            }
        }
        if (!urlMatch) {
            return;
        }
        activity.showToast("检测到您复制的分享音乐链接，正在解析");
        KeyboardUtils.prepareRequest();
        // The whole shared text is sent, not only the extracted URL.
        new MaterialVideoPresenter(activity).analyzeMusicUrl(shareText, new RequestParams(false, false, new ActivityResponseListener<MusicAnalyze>(activity) {
            @Override
            protected void onSuccess(MusicAnalyze music) {
                // Called before the null check, so it runs for every successful response.
                RequestTracker.finish();
                if (music.data == null) {
                    return;
                }
                analyzedCache.put(shareText, music.data);
                // The dialog is opened through a post to the main thread.
                MainHandler.getInstance().postOnMain(() -> addAnalyzedMusic(music, activity));
            }

            private static void addAnalyzedMusic(MusicAnalyze music, JFTBaseActivity activity) {
                openAddMusicDialog(music.data, activity);
            }
        }));
    }
}
