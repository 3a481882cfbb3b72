/*
 * Fills the activity's videoUrl field from the launching intent's extras under the key "videoUrl".
 * It keeps the field's current value when there are no extras or the key is absent, so a missing
 * extra leaves it null.
 */
package com.aldatro.video.ui.img;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class GifCustomActivity$$ARouter$$Autowired implements ISyringe {
    private SerializationService serializationService;

    @Override
    public void inject(Object target) {
        serializationService = ARouter.getInstance().navigation(SerializationService.class);
        GifCustomActivity substitute = (GifCustomActivity) target;
        substitute.videoUrl = substitute.getIntent().getExtras() == null ? substitute.videoUrl : substitute.getIntent().getExtras().getString("videoUrl", substitute.videoUrl);
    }
}
