/*
 * Fills MusicAlbumActivity.templateFolder from the launching intent when ARouter injects the
 * activity; inject must receive a MusicAlbumActivity, or the cast throws.
 */
package com.aldatro.video.ui.musicalbum;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

import com.alibaba.android.arouter.launcher.ARouter;

public class MusicAlbumActivity$$ARouter$$Autowired implements ISyringe {
    private SerializationService serializationService;

    @Override
    public void inject(Object target) {
        serializationService = ARouter.getInstance().navigation(SerializationService.class);
        MusicAlbumActivity substitute = (MusicAlbumActivity)target;
        // If the extras or the key are missing, the field keeps its current value.
        substitute.templateFolder = substitute.getIntent().getExtras() == null ? substitute.templateFolder : substitute.getIntent().getExtras().getString("templateFolder", substitute.templateFolder);
    }
}
