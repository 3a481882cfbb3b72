/*
 * Copies launch Intent extras into a PuzzleActivity's routed fields. type_radio and
 * type_template_file are read from the extras bundle only when one exists. tools_init_selected is
 * read with getIntExtra. Each field keeps its current value when its key is absent.
 */
package com.aldatro.video.ui.edit.puzzle;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class PuzzleActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    PuzzleActivity substitute = (PuzzleActivity)target;
    substitute.typeRadio = substitute.getIntent().getExtras() == null ? substitute.typeRadio : substitute.getIntent().getExtras().getString("type_radio", substitute.typeRadio);
    substitute.templateFile = substitute.getIntent().getExtras() == null ? substitute.templateFile : substitute.getIntent().getExtras().getString("type_template_file", substitute.templateFile);
    substitute.initialTool = substitute.getIntent().getIntExtra("tools_init_selected", substitute.initialTool);
  }
}
