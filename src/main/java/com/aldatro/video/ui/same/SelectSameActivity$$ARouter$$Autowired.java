/*
 * Sets SelectSameActivity.selectedType from the int extra "selectedType" of the intent that
 * launched the activity, and fetches a serialization service through ARouter first.
 */
package com.aldatro.video.ui.same;

import com.alibaba.android.arouter.launcher.ARouter;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;

public class SelectSameActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    SelectSameActivity substitute = (SelectSameActivity)target;
    // When the extra is absent, the field keeps its current value, which is 0 from its
    // initializer.
    substitute.selectedType = substitute.getIntent().getIntExtra("selectedType", substitute.selectedType);
  }
}
