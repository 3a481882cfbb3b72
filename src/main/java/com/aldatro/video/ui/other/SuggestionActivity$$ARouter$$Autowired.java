/*
 * Copies the "type_suggestion" int extra from the launching Intent into SuggestionActivity.type
 * when inject is called. If the extra is absent, the field keeps its current value, which is 0 by
 * default.
 */
package com.aldatro.video.ui.other;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class SuggestionActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    SuggestionActivity substitute = (SuggestionActivity)target;
    substitute.type = substitute.getIntent().getIntExtra("type_suggestion", substitute.type);
  }
}
