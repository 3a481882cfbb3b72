/*
 * Fills TeleprompterActivity.openCamera from the boolean intent extra "Flag_open_camera" and keeps
 * the field's current value when that extra is absent.
 */
package com.aldatro.video.ui.teleprompter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class TeleprompterActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    TeleprompterActivity substitute = (TeleprompterActivity)target;
    substitute.openCamera = substitute.getIntent().getBooleanExtra("Flag_open_camera", substitute.openCamera);
  }
}
