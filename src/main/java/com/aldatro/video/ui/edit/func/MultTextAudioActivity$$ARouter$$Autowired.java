/*
 * Copies the int extra "fromIntent" from the launching Intent into
 * MultTextAudioActivity.fromIntent when ARouter injects the activity, keeping the field's current
 * value (0 by default) when the extra is absent.
 */
package com.aldatro.video.ui.edit.func;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class MultTextAudioActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    MultTextAudioActivity substitute = (MultTextAudioActivity)target;
    substitute.fromIntent = substitute.getIntent().getIntExtra("fromIntent", substitute.fromIntent);
  }
}
