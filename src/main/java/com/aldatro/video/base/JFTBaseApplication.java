package com.aldatro.video.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.utils.Consts;
import com.huawei.hms.audioeditor.common.agc.HAEApplication;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

import request.RequestDispatcher;
import config.ConfigStore;
import executor.BackgroundExecutor;
import log.Logger;
import menu.TemplateResourceDownloader;
import tracker.ActivityTracker;
import util.AdSdkInitializer;
import util.UserSession;
import wechat.WeChatSignIn;

/**
 * The app's process-wide objects: settings, user session, background work, WeChat API, template
 * resources, the preview-video cache and the list of live activities.
 */
public class JFTBaseApplication extends Application {
    public static JFTBaseApplication instance;

    /** The WeChat app id is left as the code names it elsewhere (SettingActivity): a placeholder. */
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI wxApi;
    private TemplateResourceDownloader storage;
    private PreviewCache previewCache;
    private FileCache fileCache;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initRouter();
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        getUserManager().startLoad();
        // Umeng may only be pre-initialised before the user agrees to the privacy policy.
        try {
            UMConfigure.preInit(this, null, null);
        } catch (Exception e) {
            Logger.error("JFTBaseApplication", e);
        }
    }

    /**
     * Starts the SDKs that need the user's consent; SplashActivity calls it once the policy is
     * agreed. Safe to call on every launch: each init runs once per process.
     */
    public void initSdks() {
        try {
            UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, null);
            AdSdkInitializer.init(this, null);
            String apiKey = getUserManager().getLoginHint();
            if (apiKey != null) {
                HAEApplication.getInstance().setApiKey(apiKey);
            }
        } catch (Exception e) {
            Logger.error("JFTBaseApplication", e);
        }
    }

    /** Settings and small caches; the same store as ConfigStore.getInstance(). */
    public ConfigStore getPrefs() {
        return ConfigStore.getInstance();
    }

    public UserSession getUserManager() {
        return UserSession.getInstance();
    }

    /** Runs background work: files, logs, compositions and images. */
    public Executor getExecutor() {
        return BackgroundExecutor.getInstance();
    }

    public synchronized IWXAPI getWxApi() {
        if (wxApi == null) {
            wxApi = WeChatSignIn.wrap(this, WXAPIFactory.createWXAPI(this, WX_APP_ID, true));
            wxApi.registerApp(WX_APP_ID);
        }
        return wxApi;
    }

    public synchronized TemplateResourceDownloader getStorage() {
        if (storage == null) {
            storage = new TemplateResourceDownloader(this);
        }
        return storage;
    }

    public static PreviewCache getCache(Context context) {
        JFTBaseApplication app = (JFTBaseApplication) context.getApplicationContext();
        synchronized (app) {
            if (app.previewCache == null) {
                app.previewCache = new PreviewCache(new File(app.getCacheDir(), "preview_videos"), app.getExecutor());
            }
            return app.previewCache;
        }
    }

    public synchronized FileCache getFileCache() {
        if (fileCache == null) {
            fileCache = new FileCache(new File(getFilesDir(), "download"));
        }
        return fileCache;
    }

    /** The holder of the app's process-wide objects, which is the application itself. */
    public JFTBaseApplication getAppComponent() {
        return this;
    }

    /** Where presenters send backend calls: the screen in front, or null when none can. */
    public RequestDispatcher getRepository() {
        Activity activity = getCurrentActivity();
        return activity instanceof RequestDispatcher ? (RequestDispatcher) activity : null;
    }

    public Activity getCurrentActivity() {
        return ActivityTracker.getInstance().getCurrentActivity();
    }

    public void finishAllActivities() {
        ActivityTracker.getInstance().finishAll();
    }

    /** Ends the process once its activities are finished. */
    public void killApp() {
        finishAllActivities();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * ARouter finds its route tables by scanning dex files, which a JVM host lacks; it reads its own
     * cache instead when the app version did not change, so the cache is seeded with the tables.
     */
    private void initRouter() {
        Set<String> tables = new HashSet<>();
        tables.add("com.alibaba.android.arouter.routes.ARouter$$Root$$app");
        tables.add("com.alibaba.android.arouter.routes.ARouter$$Providers$$app");
        tables.add("com.alibaba.android.arouter.routes.ARouter$$Root$$arouterapi");
        tables.add("com.alibaba.android.arouter.routes.ARouter$$Providers$$arouterapi");
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            SharedPreferences.Editor editor = getSharedPreferences(Consts.AROUTER_SP_CACHE_KEY, MODE_PRIVATE).edit();
            editor.putStringSet(Consts.AROUTER_SP_KEY_MAP, tables);
            editor.putString(Consts.LAST_VERSION_NAME, info.versionName);
            editor.putInt(Consts.LAST_VERSION_CODE, info.versionCode);
            editor.apply();
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ARouter.init(this);
    }

    /**
     * Preview videos played from the network: a video is streamed from its URL the first time and
     * saved in the background, later plays read the saved file.
     */
    public static class PreviewCache {
        private final File dir;
        private final Executor executor;
        private final Set<String> loading = new HashSet<>();

        PreviewCache(File dir, Executor executor) {
            this.dir = dir;
            this.executor = executor;
        }

        /** The saved file's path when the video is cached, else the URL (and caching starts). */
        public String getProxyUrl(String url) {
            if (url == null || !url.startsWith("http")) {
                return url;
            }
            File file = new File(dir, UUID.nameUUIDFromBytes(url.getBytes()).toString());
            if (file.exists()) {
                return file.getAbsolutePath();
            }
            save(url, file);
            return url;
        }

        private void save(String url, File file) {
            synchronized (loading) {
                if (!loading.add(url)) {
                    return;
                }
            }
            executor.execute(() -> {
                File part = new File(dir, file.getName() + ".part");
                try (InputStream in = new URL(url).openStream()) {
                    dir.mkdirs();
                    Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    part.delete();
                    Logger.error("PreviewCache", e);
                } finally {
                    synchronized (loading) {
                        loading.remove(url);
                    }
                }
            });
        }
    }

    /** Downloaded material files, looked up by their stored name. */
    public static class FileCache {
        private final File dir;

        FileCache(File dir) {
            this.dir = dir;
        }

        public boolean contains(String name) {
            return name != null && new File(dir, name).exists();
        }
    }
}
