/*
 * Copies launch-intent extras into a PuzzleImgActivity's routed fields, keeping each field's
 * current value when its extra is missing.
 */
package com.aldatro.video.ui.edit.puzzleimg;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class PuzzleImgActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    PuzzleImgActivity substitute = (PuzzleImgActivity)target;
    substitute.typeRadio = substitute.getIntent().getExtras() == null ? substitute.typeRadio : substitute.getIntent().getExtras().getString("type_radio", substitute.typeRadio);
    substitute.templateFilePath = substitute.getIntent().getExtras() == null ? substitute.templateFilePath : substitute.getIntent().getExtras().getString("type_template_file", substitute.templateFilePath);
    substitute.initialSelectedAction = substitute.getIntent().getIntExtra("tools_init_selected", substitute.initialSelectedAction);
  }
}
