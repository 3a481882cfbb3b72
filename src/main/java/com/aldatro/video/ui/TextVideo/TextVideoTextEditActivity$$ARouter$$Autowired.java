/*
 * Copies the launch Intent's extras into the @Autowired fields of TextVideoTextEditActivity when
 * inject is called on it; if an extra is absent, the field keeps the value it already had.
 */
package com.aldatro.video.ui.TextVideo;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class TextVideoTextEditActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    TextVideoTextEditActivity substitute = (TextVideoTextEditActivity)target;
    substitute.autoResource = substitute.getIntent().getBooleanExtra("isAutoResource", substitute.autoResource);
    substitute.fromDraft = substitute.getIntent().getBooleanExtra("isFromDraft", substitute.fromDraft);
    // getExtras() returns null when the Intent has no extras, so the field keeps its value instead
    // of being read.
    substitute.templateFolder = substitute.getIntent().getExtras() == null ? substitute.templateFolder : substitute.getIntent().getExtras().getString("templateFolder", substitute.templateFolder);
  }
}
