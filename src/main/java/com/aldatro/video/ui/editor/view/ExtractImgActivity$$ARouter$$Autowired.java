package com.aldatro.video.ui.editor.view;

import router.Router;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

/**
 * Fills videoUrl from the intent extra "videoUrl". The current value is kept when there are no
 * extras or the key is absent.
 */
public class ExtractImgActivity$$ARouter$$Autowired implements ISyringe {
    private SerializationService serializationService;

    @Override
    public void inject(Object target) {
        serializationService = Router.getInstance().getService(SerializationService.class);
        ExtractImgActivity substitute = (ExtractImgActivity)target;
        substitute.videoUrl = substitute.getIntent().getExtras() == null ? substitute.videoUrl : substitute.getIntent().getExtras().getString("videoUrl", substitute.videoUrl);
    }
}
