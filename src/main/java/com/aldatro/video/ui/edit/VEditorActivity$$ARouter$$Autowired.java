/*
 * Copies the launching intent's extras into VEditorActivity's four routed fields, each keeping its
 * current value when its key is absent, so it must run after the activity has its intent.
 */
package com.aldatro.video.ui.edit;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class VEditorActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    VEditorActivity substitute = (VEditorActivity)target;
    // The string keys need the bundle check because getExtras() is null when the intent carries no
    // extras; getIntExtra already falls back to the given default.
    substitute.typeRadio = substitute.getIntent().getExtras() == null ? substitute.typeRadio : substitute.getIntent().getExtras().getString("type_radio", substitute.typeRadio);
    substitute.templateFile = substitute.getIntent().getExtras() == null ? substitute.templateFile : substitute.getIntent().getExtras().getString("type_template_file", substitute.templateFile);
    substitute.toolsInitSelected = substitute.getIntent().getIntExtra("tools_init_selected", substitute.toolsInitSelected);
    substitute.toolsInitSecondSelected = substitute.getIntent().getIntExtra("tools_init_second_selected", substitute.toolsInitSecondSelected);
  }
}
