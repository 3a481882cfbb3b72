/*
 * Copies the intent extra "fromTextVideo" into WordScriptActivity's field when the router injects
 * that activity.
 */
package com.aldatro.video.ui.videoscript;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class WordScriptActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    WordScriptActivity substitute = (WordScriptActivity)target;
    // If the extra is absent, the field's current value (false by default) is kept.
    substitute.fromTextVideo = substitute.getIntent().getBooleanExtra("fromTextVideo", substitute.fromTextVideo);
  }
}
