package com.aldatro.video.base;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.android.arouter.utils.Consts;

import java.util.HashSet;
import java.util.Set;

public class JFTBaseApplication extends Application {
    public static JFTBaseApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        initRouter();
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
}
