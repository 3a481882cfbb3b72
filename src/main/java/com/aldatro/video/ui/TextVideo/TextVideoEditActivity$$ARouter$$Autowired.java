/*
 * Copies the launching intent's extras into TextVideoEditActivity's @Autowired fields for ARouter:
 * isAutoResource, text, configString, templateFolder and isFromDraft. When an extra is absent, its
 * field keeps the value it already holds.
 */
package com.aldatro.video.ui.TextVideo;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class TextVideoEditActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    TextVideoEditActivity substitute = (TextVideoEditActivity)target;
    substitute.autoResource = substitute.getIntent().getBooleanExtra("isAutoResource", substitute.autoResource);
    // The String extras are read through getExtras(), which can be null, so each one checks for
    // null first. The boolean extras use getBooleanExtra with the field itself as the default.
    substitute.inputText = substitute.getIntent().getExtras() == null ? substitute.inputText : substitute.getIntent().getExtras().getString("text", substitute.inputText);
    substitute.configString = substitute.getIntent().getExtras() == null ? substitute.configString : substitute.getIntent().getExtras().getString("configString", substitute.configString);
    substitute.templateFolder = substitute.getIntent().getExtras() == null ? substitute.templateFolder : substitute.getIntent().getExtras().getString("templateFolder", substitute.templateFolder);
    substitute.fromDraft = substitute.getIntent().getBooleanExtra("isFromDraft", substitute.fromDraft);
  }
}
