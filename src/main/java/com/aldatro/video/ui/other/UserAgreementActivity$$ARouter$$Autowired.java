/*
 * Copies the "tag_to_recharge" boolean extra from the launching Intent into
 * UserAgreementActivity.toRecharge when inject is called. If the extra is absent, the field keeps
 * its current value, which is false unless set earlier.
 */
package com.aldatro.video.ui.other;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class UserAgreementActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    UserAgreementActivity substitute = (UserAgreementActivity)target;
    substitute.toRecharge = substitute.getIntent().getBooleanExtra("tag_to_recharge", substitute.toRecharge);
  }
}
