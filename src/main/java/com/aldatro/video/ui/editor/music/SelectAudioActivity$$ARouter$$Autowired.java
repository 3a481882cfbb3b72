/*
 * Copies the selectedType and selectFrom int extras from the launching intent into
 * SelectAudioActivity. Each field's current value serves as the default, so a missing extra leaves
 * it unchanged (0 unless set earlier).
 */
package com.aldatro.video.ui.editor.music;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class SelectAudioActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    SelectAudioActivity substitute = (SelectAudioActivity)target;
    substitute.selectedType = substitute.getIntent().getIntExtra("selectedType", substitute.selectedType);
    substitute.selectFrom = substitute.getIntent().getIntExtra("selectFrom", substitute.selectFrom);
  }
}
