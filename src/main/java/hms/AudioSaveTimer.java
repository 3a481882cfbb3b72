/*
 * Saves the open audio-clip editor's project every ten seconds while that editor is alive. start
 * registers an app-wide activity lifecycle listener and starts an RxJava interval. Each tick
 * arrives on the main thread, takes the current top activity and, if it is the clip editor, finds
 * its audio editor field by reflection and asks it to save. release disposes the interval and
 * unregisters the listener. It runs when the clip editor activity is destroyed, or when the owner
 * replaces this timer with a new one.
 */
package hms;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hms.audioeditor.sdk.HuaweiAudioEditor;
import com.huawei.hms.audioeditor.ui.editor.clip.AudioClipsActivity;
import com.aldatro.video.base.JFTBaseApplication;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import log.Logger;
import util2.StringUtils;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * 定时保存音频草稿
 */
public class AudioSaveTimer {

    /**
     * Null until start runs and disposed by release; it holds only the interval from the latest
     * start call.
     */
    private Disposable timerSubscription;

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {

        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {

        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {

        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            // Only the clip editor's destruction stops the timer; other activities closing leave
            // the interval running.
            if(activity instanceof AudioClipsActivity) {
                release();
            }
        }
    };

    public void release(){
        if(timerSubscription != null){
            timerSubscription.dispose();
        }
        JFTBaseApplication.instance.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }
    /**
     * 开始监听，超过10秒后保存草稿
     */
    public void start(){
        JFTBaseApplication.instance.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // The interval emits its first tick after ten seconds and then one every ten seconds (0,
        // 1, 2, …). Any exception thrown by a save ends this stream, because subscribe is given no
        // error handler, so later saves stop.
        timerSubscription = Observable.interval(10L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((time) -> {
                    saveProjectOnTimeout(time);
                });
    }

    private static void saveProjectOnTimeout(Long time) throws Throwable {
        // 保存工程
        Activity topActivity = JFTBaseApplication.instance.getCurrentActivity();
        // When another activity is on top nothing is saved, and the next tick checks again.
        if(topActivity instanceof AudioClipsActivity) {
            ((AudioClipsActivity) topActivity).onPause();

            // Only fields declared on the activity's runtime class are scanned, not inherited
            // ones, and they are matched by exact type name. The first non-null editor found is
            // saved and the method returns, so each tick saves at most once.
            Field[] declaredFields = topActivity.getClass().getDeclaredFields();
            for (Field field : declaredFields) {
                if(StringUtils.isEqual(field.getType().getName(), HuaweiAudioEditor.class.getName())) {
                    field.setAccessible(true);
                    HuaweiAudioEditor editor = (HuaweiAudioEditor) field.get(topActivity);
                    if(editor != null) {
                        editor.saveProject((retCode, errorMsg) -> logSaveResult(retCode, errorMsg));
                        return;
                    }
                }
            }

        }
    }

    /**
     * Only the message is written, under this tag; the return code is not logged.
     */
    private static void logSaveResult(int retCode, String errorMsg) {
        Logger.debug("HWAudioObserverTimer", errorMsg);
    }
}
