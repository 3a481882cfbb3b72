/*
 * Copies two string extras from the launching intent into a CoverActivity instance: type_radio
 * into typeRadio and type_template_file into templateFilePath. A field keeps its current value
 * when the intent has no extras bundle or the key is missing. It also looks up the router's
 * SerializationService.
 */
package com.aldatro.video.ui.edit;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class CoverActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    CoverActivity substitute = (CoverActivity)target;
    substitute.typeRadio = substitute.getIntent().getExtras() == null ? substitute.typeRadio : substitute.getIntent().getExtras().getString("type_radio", substitute.typeRadio);
    substitute.templateFilePath = substitute.getIntent().getExtras() == null ? substitute.templateFilePath : substitute.getIntent().getExtras().getString("type_template_file", substitute.templateFilePath);
  }
}
