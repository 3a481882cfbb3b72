/*
 * Copies the "videoUrl" extra from the launching intent into ExtractImgActivity's videoUrl field
 * when ARouter's inject runs on that activity.
 */
package com.aldatro.video.ui.editor.view;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class ExtractImgActivity$$ARouter$$Autowired implements ISyringe {
    private SerializationService serializationService;

    @Override
    public void inject(Object target) {
        serializationService = ARouter.getInstance().navigation(SerializationService.class);
        ExtractImgActivity substitute = (ExtractImgActivity)target;
        // Without extras, or without that key, the field keeps the value it already had instead of
        // becoming null.
        substitute.videoUrl = substitute.getIntent().getExtras() == null ? substitute.videoUrl : substitute.getIntent().getExtras().getString("videoUrl", substitute.videoUrl);
    }
}
